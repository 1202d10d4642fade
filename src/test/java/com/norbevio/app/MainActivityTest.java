/*
 * Robolectric tests of the main activity. It loads the local server's address with the bridge
 * plugin and the download listener attached, and keeps the WebView hidden until the first page
 * becomes visible. On back it goes back in history, or asks before finishing when there is no
 * history.
 */
package com.norbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPuenteYLaMarcaHastaLaPrimeraPagina() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        WebView web = actividad.getBridge().getWebView();

        assertEquals("http://127.0.0.1:8089", shadowOf(web).getLastLoadedUrl());
        assertSame(actividad, PuenteApp.activo().getActivity());
        assertNotNull(shadowOf(web).getDownloadListener());
        // Still invisible, because the splash background shows until a page commits.
        assertEquals(View.INVISIBLE, web.getVisibility());

        // The onPageCommitVisible call on the bridge's client is what reveals the WebView.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "http://127.0.0.1:8089/");
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void atrasVuelveEnLaWebYSinHistorialPideConfirmarLaSalida() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        WebView web = actividad.getBridge().getWebView();
        shadowOf(web).setCanGoBack(true);
        actividad.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // With history, the back press only navigates and no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(web).setCanGoBack(false);
        actividad.onBackPressed();
        AlertDialog salir = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(actividad.getString(R.string.salir_titulo), DescargasTest.titulo(salir));
        // Showing the dialog does not finish the activity; only its positive button does.
        assertFalse(actividad.isFinishing());
        salir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actividad.isFinishing());
    }
}
