package com.norbevio.app;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does: the manifest's launcher intent, with a WebView installed. */
final class Arranque {
    private Arranque() {
    }

    static ActivityController<? extends MainActivity> iniciar() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent lanzar = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norbevio.app");
        Class<? extends MainActivity> actividad = Class.forName(lanzar.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        return Robolectric.buildActivity(actividad, lanzar).setup();
    }
}
