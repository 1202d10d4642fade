/*
 * Connects a Capacitor web page to native Android features. On load it works out the server
 * origin, creates the download and print helpers, and installs its own WebView client. It also
 * registers a message listener and a startup script, both limited to that origin. JSON messages
 * from the page reach recibir, which picks saving, printing or an error toast by "tipo" and posts
 * UI work to the main thread. The client keeps same-origin navigation inside the WebView and hands
 * other URLs to external apps. It records load failures in errorEnCarga and ultimaFallida, which
 * decide the offline screen and tell reintentar what to reload.
 */
package com.norbevio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin Capacitor <b>NorbeVioApp</b>: une la página web con funciones nativas de la app:
 * descargas, impresión, enlaces externos y la pantalla de sin conexión.
 *
 * <p>Guarda una referencia estática débil a la instancia activa ({@link #activo()}) para que
 * otras clases la encuentren, por ejemplo para llamar a {@link #reintentar}.
 */
@CapacitorPlugin(name = "NorbeVioApp")
public class PuenteApp extends Plugin {

    private static final String TAG = "NorbeVioApp";
    /** Nombre del objeto que el WebView expone a la página para enviar mensajes. */
    static final String OBJETO_JS = "NorbeVioNativo";

    /** Handler del hilo principal, para las tareas de UI. */
    private final Handler principal = new Handler(Looper.getMainLooper());

    /**
     * Created in load; handleOnResume checks it for null in case a resume arrives before load.
     */
    private Descargas descargas;
    private Impresion impresion;
    /**
     * servidor is the server URL, or the app URL when none is set; origen, derived from it, is the
     * one origin allowed for messages, the startup script and in-WebView navigation.
     */
    private Uri servidor;
    private String origen;

    /** true si el script quedó registrado para ejecutarse al inicio de cada documento; si no,
     *  se inyecta en onPageFinished. */
    private boolean scriptAlInicio = false;
    /**
     * Stays empty when the asset could not be read, which turns off both ways of injecting it.
     */
    private String script = "";

    /** true mientras la navegación actual falló por red o SSL: evita ocultar la pantalla de
     *  sin conexión. */
    private boolean errorEnCarga = false;

    /** Última URL que falló al cargar; la usa {@link #reintentar}. */
    private String ultimaFallida;

    /** Instancia activa del plugin (referencia débil). */
    private static WeakReference<PuenteApp> activo = new WeakReference<>(null);

    /**
     * Returns null before load has run or after the instance has been collected, so callers must
     * check the result.
     */
    static PuenteApp activo() {
        return activo.get();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (descargas != null) descargas.alVolver();
    }

    @Override
    public void load() {
        // Published first, so activo() returns this instance from here on.
        activo = new WeakReference<>(this);

        Bridge bridge = getBridge();
        WebView web = bridge.getWebView();
        // A non-null getServerUrl takes precedence over getAppUrl.
        servidor = Uri.parse(bridge.getServerUrl() != null
                ? bridge.getServerUrl() : bridge.getAppUrl());
        origen = Origen.de(servidor);

        descargas = new Descargas(getActivity(), web, origen);
        impresion = new Impresion(getActivity(), web);

        // From here on, navigation, page lifecycle and load errors go through ClienteWeb.
        bridge.setWebViewClient(new ClienteWeb(bridge));
        web.setDownloadListener(descargas::alDescargar);

        script = leerScript();
        // The same one-origin set limits both the message listener and the document-start script.
        Set<String> permitidos = Collections.singleton(origen);
        // On WebViews without WEB_MESSAGE_LISTENER no listener is added, so page messages never
        // reach recibir.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    web, OBJETO_JS, permitidos,
                    (vista, mensaje, fuente, principalFrame, contestar) -> {
                        // Solo se aceptan mensajes del origen del servidor.
                        if (!origen.equals(Origen.de(fuente))) return;
                        // permitidos already filters by origin; the lambda compares the sender's
                        // origin again before dispatching.
                        recibir(mensaje.getData());
                    });
        }

        // If the feature is missing or the script is empty, scriptAlInicio stays false and
        // onPageFinished injects the script instead.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) && !script.isEmpty()) {
            try {
                WebViewCompat.addDocumentStartJavaScript(web, script, permitidos);
                scriptAlInicio = true;
            } catch (IllegalArgumentException e) {
                // After this failure scriptAlInicio stays false, so the onPageFinished fallback is
                // used.
                Logger.warn(TAG, "No se pudo registrar el script de inicio");
            }
        }
    }

    // === Lo que me pide la página ===

    private void recibir(String json) {
        // Límite de tamaño del mensaje: 28 MiB.
        if (json == null || json.length() > Descargas.MAXIMO_BASE64) return;
        // The size check above counts String characters, so the cap is 29,360,128 chars; longer
        // messages are dropped silently.
        JSONObject msg;
        try {
            msg = new JSONObject(json);
        } catch (JSONException e) {
            return; // no es JSON
        }
        // optString defaults mean missing keys never throw; a missing or unknown "tipo" matches no
        // case and the message is ignored.
        switch (msg.optString("tipo", "")) {
            case "guardar":
                // Defaults when keys are absent: name "archivo", with empty mime and data.
                descargas.guardarBase64(
                        msg.optString("nombre", "archivo"),
                        msg.optString("mime", ""),
                        msg.optString("datos", ""));
                break;
            case "imprimir":
                // msg is effectively final, so the posted lambda reads it later on the main
                // thread.
                principal.post(() -> impresion.imprimirPagina(msg.optString("titulo", "")));
                break;
            case "imprimirHtml":
                principal.post(() -> impresion.imprimirHtml(
                        msg.optString("html", ""),
                        msg.optString("base", ""),
                        msg.optString("titulo", "")));
                break;
            case "error":
                // La página avisa de una descarga fallida: se muestra el mensaje de error.
                principal.post(() -> Toast.makeText(
                        getActivity(), R.string.descarga_error, Toast.LENGTH_LONG).show());
                break;
        }
    }

    /** Lee {@code norbevio-app.js} de assets/. Si falta, lo avisa en el log y devuelve una
     *  cadena vacía. */
    private String leerScript() {
        // Reads in 8192-byte chunks and decodes UTF-8 only at the end, so a multibyte character
        // split across chunks stays whole.
        try (InputStream in = getContext().getAssets().open("norbevio-app.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Logger.error(TAG, "Falta norbevio-app.js", e);
            return "";
        }
    }

    // === Reintento ===

    /** Vuelve a cargar la última URL que falló, o recarga la página actual. */
    void reintentar() {
        WebView web = getBridge().getWebView();
        // WebView calls must run on the main thread; getUrl is read inside the posted task so it
        // reflects the state when the task runs.
        principal.post(() -> {
            String ahora = web.getUrl();
            // If the failed URL is still the current one, it reloads; if the WebView shows another
            // URL, it loads the failed one; with no recorded failure, it reloads the current page.
            if (ultimaFallida != null && ultimaFallida.equals(ahora)) {
                web.reload();
            } else if (ultimaFallida != null) {
                web.loadUrl(ultimaFallida);
            } else {
                web.reload();
            }
        });
    }

    // === El WebView: navegación y fallos de red ===

    private MainActivity actividad() {
        // Returns null when the plugin is hosted by another activity; callers then skip the
        // offline and splash updates.
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    private class ClienteWeb extends BridgeWebViewClient {
        ClienteWeb(Bridge bridge) { super(bridge); }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Lowercased so that "HTTPS" and "https" compare equal; a URI with no scheme gives "",
            // matches no local scheme and falls through to the origin check.
            String esquema = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            // Esquemas locales: los maneja el propio WebView.
            if ("about".equals(esquema) || "data".equals(esquema) || "blob".equals(esquema)
                    || "javascript".equals(esquema)) return false;
            // Mismo origen: se carga en el WebView.
            if (origen.equals(Origen.de(uri))) return false;
            // Otros orígenes se abren fuera solo en el marco principal o tras un gesto del
            // usuario; en cualquier caso no se cargan aquí.
            if (request.isForMainFrame() || request.hasGesture()) abrirFuera(uri);
            // Returning true stops the WebView from loading; a foreign subframe navigation without
            // a user gesture is therefore dropped without opening anything.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icono) {
            super.onPageStarted(view, url, icono);
            // Reset at the start of each navigation, so an earlier failure does not keep the
            // offline screen up after a successful load.
            errorEnCarga = false;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Sin error de carga, la página ya es visible: se quitan el splash y la pantalla
            // de sin conexión.
            if (!errorEnCarga) {
                // onPageCommitVisible and onPageFinished can both hide the screens; whichever
                // fires first on a clean load does it.
                MainActivity act = actividad();
                if (act != null) {
                    act.primeraPaginaVisible();
                    act.ocultarSinConexion();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Unlike onPageCommitVisible, primeraPaginaVisible runs here even after a failure, so
            // the splash goes away while the offline screen stays.
            MainActivity act = actividad();
            if (act != null) {
                // La pantalla de sin conexión solo se oculta si la carga no falló.
                act.primeraPaginaVisible();
                if (!errorEnCarga) act.ocultarSinConexion();
            }
            // Sin script de inicio, se inyecta al terminar la carga de una página propia.
            if (!scriptAlInicio && !script.isEmpty()
                    && origen.equals(Origen.de(Uri.parse(url)))) {
                // This fallback runs only after the load completes, later than document-start
                // injection; the null callback discards the result.
                view.evaluateJavascript(script, null);
            }
        }

        // Todo error SSL cancela la carga; si es del servidor propio, se muestra la pantalla
        // de sin conexión.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // super is not called, so every SSL error is cancelled here, whatever its origin.
            handler.cancel();
            // Errors from other origins are cancelled without marking a failure or showing the
            // offline screen.
            if (error != null && origen.equals(Origen.de(error.getUrl()))) {
                errorEnCarga = true;
                ultimaFallida = error.getUrl();
                MainActivity act = actividad();
                if (act != null) act.mostrarSinConexion();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources and iframes leave the page and the offline state unchanged.
            if (!request.isForMainFrame()) return;
            String descripcion = String.valueOf(error.getDescription());
            // ERR_CACHE_MISS: se vuelve a pedir la misma URL.
            if (descripcion.contains("ERR_CACHE_MISS")) {
                // Returns before the network checks, so a cache miss never sets errorEnCarga or
                // ultimaFallida.
                view.loadUrl(request.getUrl().toString());
                return;
            }
            // Either a matching numeric code or matching description text counts as a network
            // failure; any other error leaves errorEnCarga and the offline screen as they were.
            if (esErrorDeRed(error.getErrorCode()) || esTextoDeRed(descripcion)) {
                errorEnCarga = true;
                ultimaFallida = request.getUrl().toString();
                MainActivity act = actividad();
                if (act != null) act.mostrarSinConexion();
            }
        }
    }

    /** Códigos de error del WebView que muestran la pantalla de sin conexión. */
    private static boolean esErrorDeRed(int codigo) {
        return codigo == WebViewClient.ERROR_HOST_LOOKUP     // sin DNS
                || codigo == WebViewClient.ERROR_CONNECT     // nadie escuchando
                || codigo == WebViewClient.ERROR_TIMEOUT     // se colgó
                || codigo == WebViewClient.ERROR_IO
                || codigo == WebViewClient.ERROR_PROXY_AUTHENTICATION
                || codigo == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
    }

    /** Textos de error de Chromium que indican falta de red. */
    private static boolean esTextoDeRed(String texto) {
        // The "ERR_CONNECTION_" prefix matches the whole family of names, for example
        // ERR_CONNECTION_REFUSED and ERR_CONNECTION_RESET.
        return texto.contains("ERR_INTERNET_DISCONNECTED")
                || texto.contains("ERR_NAME_NOT_RESOLVED")
                || texto.contains("ERR_CONNECTION_")
                || texto.contains("ERR_ADDRESS_UNREACHABLE")
                || texto.contains("ERR_NETWORK_CHANGED")
                || texto.contains("ERR_TIMED_OUT")
                || texto.contains("ERR_PROXY_CONNECTION_FAILED");
    }

    /** Abre la URL con otra app; avisa si no hay ninguna que la pueda abrir. */
    private void abrirFuera(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The target app opens in its own task instead of on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the URI, the user only sees this toast; nothing else
            // happens.
            Toast.makeText(getActivity(), R.string.enlace_sin_app, Toast.LENGTH_LONG).show();
        }
    }
}
