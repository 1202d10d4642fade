/*
 * Robolectric tests for how the bridge plugin reacts to the WebView. They check which load errors
 * bring up the offline screen, how its retry button behaves, which links leave the app for another
 * one, and which page messages are ignored. The WebViewClient under test is the one the app
 * installed, called directly with hand-built requests and errors.
 */
package com.norbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PuenteAppTest {

    private MainActivity actividad;
    private WebView web;
    private WebViewClient cliente;

    /**
     * Each test starts a fresh app and takes the client the bridge set on its WebView.
     */
    private void iniciar() throws Exception {
        actividad = Arranque.iniciar().get();
        web = actividad.getBridge().getWebView();
        cliente = shadowOf(web).getWebViewClient();
    }

    /**
     * A minimal GET request in which only the URL and whether it targets the main frame vary.
     */
    private static WebResourceRequest pedido(String url, boolean principal) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int codigo, String descripcion) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return codigo; }
            @Override public CharSequence getDescription() { return descripcion; }
        };
    }

    /**
     * The offline view is added lazily, so a missing view counts as hidden.
     */
    private boolean sinConexionVisible() {
        View pantalla = actividad.findViewById(R.id.sin_conexion);
        return pantalla != null && pantalla.getVisibility() == View.VISIBLE;
    }

    /**
     * Only a main-frame connection failure shows the offline screen. A sub-resource failure, an
     * SSL error on another origin and a main-frame ERR_ABORTED are all ignored.
     */
    @Test
    public void sinConexionAparecePorErrorDeRedYReintentaLaUrlFallida() throws Exception {
        iniciar();
        String fallida = "http://127.0.0.1:8089/facturas";
        WebResourceError rechazo = error(WebViewClient.ERROR_UNKNOWN, "net::ERR_CONNECTION_REFUSED");
        cliente.onReceivedError(web, pedido("http://127.0.0.1:8089/logo.png", false), rechazo);
        cliente.onReceivedSslError(web, new SslErrorHandler() { },
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"),
                        "https://otro.example/"));
        cliente.onReceivedError(web, pedido(fallida, true), error(WebViewClient.ERROR_BAD_URL, "net::ERR_ABORTED"));
        assertFalse(sinConexionVisible());

        cliente.onReceivedError(web, pedido(fallida, true), rechazo);
        assertTrue(sinConexionVisible());
        // Finishing the failed load does not hide the screen; only a page that becomes visible
        // does.
        cliente.onPageFinished(web, fallida);
        assertTrue(sinConexionVisible());

        // The first retry loads the URL that failed. The second press calls reload instead, which
        // is counted once.
        actividad.findViewById(R.id.sin_conexion_reintentar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fallida, shadowOf(web).getLastLoadedUrl());
        actividad.findViewById(R.id.sin_conexion_reintentar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A new page starting and committing hides the screen and leaves the WebView visible.
        cliente.onPageStarted(web, fallida, null);
        cliente.onPageCommitVisible(web, fallida);
        assertFalse(sinConexionVisible());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * URLs of the app's own origin, and about, data and blob URLs, stay in the WebView. Another
     * origin opens in an external app as a new task, and a toast appears when no app can take it.
     */
    @Test
    public void losEnlacesDeOtroOrigenSeAbrenEnOtraApp() throws Exception {
        iniciar();
        for (String propio : new String[]{"http://127.0.0.1:8089/ayuda", "about:blank",
                "data:text/plain,hola", "blob:http://127.0.0.1:8089/1f2e"}) {
            assertFalse(propio, cliente.shouldOverrideUrlLoading(web, pedido(propio, true)));
        }
        assertNull(shadowOf(actividad).getNextStartedActivity());

        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://otro.example/ayuda", true)));
        Intent abierto = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals("https://otro.example/ayuda", abierto.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierto.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, as on a
        // device with no browser.
        shadowOf(actividad.getApplication()).checkActivities(true);
        cliente.shouldOverrideUrlLoading(web, pedido("https://otro.example/ayuda", true));
        assertEquals(actividad.getString(R.string.enlace_sin_app), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Non-JSON text, an unknown tipo and a message with no tipo produce neither a toast nor a
     * dialog, while tipo error shows the download error toast.
     */
    @Test
    public void losMensajesDeLaPaginaSinTipoConocidoNoHacenNada() throws Exception {
        iniciar();
        Arranque.mensaje("no es JSON");
        Arranque.mensaje("{\"tipo\":\"otro\"}");
        Arranque.mensaje("{\"nombre\":\"a.csv\"}");
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());

        Arranque.mensaje("{\"tipo\":\"error\"}");
        assertEquals(actividad.getString(R.string.descarga_error), ShadowToast.getTextOfLatestToast());
    }
}
