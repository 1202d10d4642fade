package com.norbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPuenteYLaMarcaHastaLaPrimeraPagina() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        WebView web = actividad.getBridge().getWebView();

        assertEquals("http://127.0.0.1:8089", shadowOf(web).getLastLoadedUrl());
        assertSame(actividad, PuenteApp.activo().getActivity());
        assertNotNull(shadowOf(web).getDownloadListener());
        assertEquals(View.INVISIBLE, web.getVisibility());

        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "http://127.0.0.1:8089/");
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
