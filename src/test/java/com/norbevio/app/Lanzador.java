package com.norbevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does, and prints what it shows (see README).
 * Not a test: surefire runs it only when asked with -Dtest=Lanzador.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void iniciar() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        WebView web = actividad.getBridge().getWebView();
        View sinConexion = actividad.findViewById(R.id.sin_conexion);
        System.out.println("Actividad: " + actividad.getClass().getName()
                + ", plugin " + PuenteApp.activo().getPluginHandle().getId());
        System.out.println("WebView carga: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Pantalla: " + (sinConexion != null && sinConexion.isShown() ? "sin conexión"
                : web.getVisibility() == View.VISIBLE ? "página web" : "marca de inicio (splash_marca)"));
    }
}
