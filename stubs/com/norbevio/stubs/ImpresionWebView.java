/*
 * Stand-in for the host's page renderer. Robolectric's WebView renders nothing, and its
 * createPrintDocumentAdapter gives null, which Android's PrintManager refuses. This shadow gives a
 * plain adapter in its place: it lays out one document with the job's name and, having no rendered
 * page to write, reports the write as failed. Only the tests' configuration
 * (src/test/resources/robolectric.properties) loads it.
 */
package com.norbevio.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ImpresionWebView extends ShadowWebView {

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String nombre) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes antes, PrintAttributes ahora, CancellationSignal cancelar,
                                 LayoutResultCallback resultado, Bundle extras) {
                resultado.onLayoutFinished(new PrintDocumentInfo.Builder(nombre).build(), true);
            }

            @Override
            public void onWrite(PageRange[] paginas, ParcelFileDescriptor destino, CancellationSignal cancelar,
                                WriteResultCallback resultado) {
                resultado.onWriteFailed("no page renderer under Robolectric");
            }
        };
    }
}
