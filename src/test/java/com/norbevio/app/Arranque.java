package com.norbevio.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does: the manifest's launcher intent, with a WebView installed. */
final class Arranque {
    private Arranque() {
    }

    static ActivityController<? extends MainActivity> iniciar() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps each authority's folders in a static cache; each test has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Intent lanzar = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norbevio.app");
        Class<? extends MainActivity> actividad = Class.forName(lanzar.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        return Robolectric.buildActivity(actividad, lanzar).setup();
    }

    /** A message from the page, as the WebView's listener hands it to PuenteApp. */
    static void mensaje(String json) {
        ReflectionHelpers.callInstanceMethod(PuenteApp.activo(), "recibir",
                ClassParameter.from(String.class, json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the background work of the app makes the condition true. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 3000 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicion.getAsBoolean());
    }
}
