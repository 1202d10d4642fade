/*
 * Sends three kinds of content to Android's print framework: the main WebView's current page, an
 * HTML string rendered in a separate WebView created for it, and a PDF read from a content Uri and
 * streamed unchanged. Each path derives a job name, builds a PrintDocumentAdapter and hands it to
 * the shared imprimir helper, which shows a toast instead when there is no print service. The HTML
 * path is asynchronous: printing happens in onPageFinished, and the fragmento field ties that
 * callback to the latest request.
 */
package com.norbevio.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Impresión con el {@link PrintManager} de Android: la página del WebView, un fragmento HTML
 * (en un WebView propio) o un PDF tal cual.
 */
final class Impresion {

    private final Activity actividad;
    private final WebView web;
    /** WebView del fragmento HTML en curso; la referencia lo mantiene vivo hasta imprimirlo. */
    private WebView fragmento;

    Impresion(Activity actividad, WebView web) {
        this.actividad = actividad;
        this.web = web;
    }

    /** Imprime la página actual; el trabajo lleva el título de la página o el de la app. */
    void imprimirPagina(String titulo) {
        String nombre = nombreTrabajo(titulo);
        imprimir(actividad, nombre, web.createPrintDocumentAdapter(nombre));
    }

    /** Carga el HTML en un WebView propio con esa URL base y lo imprime al terminar la carga. */
    void imprimirHtml(String html, String base, String titulo) {
        String nombre = nombreTrabajo(titulo);
        WebView vista = new WebView(actividad);
        // Keeping the view in a field keeps it reachable while it loads, because this code never
        // attaches it to a window.
        fragmento = vista;
        vista.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // A later imprimirHtml call has replaced fragmento, so this older view finishes
                // without printing. Clearing the field afterwards turns a repeated onPageFinished
                // for the same view into a no-op.
                if (fragmento != v) return;
                fragmento = null;
                imprimir(actividad, nombre, v.createPrintDocumentAdapter(nombre));
            }
        });
        // An empty base becomes a null base URL, and base itself must not be null. The content is
        // declared as UTF-8 HTML.
        vista.loadDataWithBaseURL(base.isEmpty() ? null : base, html, "text/html", "UTF-8", null);
    }

    /** Entrega al sistema de impresión los bytes del PDF como documento. */
    static void imprimirPdf(Activity actividad, Uri pdf, String nombre) {
        imprimir(actividad, nombre, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes antes, PrintAttributes ahora,
                                 CancellationSignal cancelar, LayoutResultCallback resultado,
                                 Bundle extras) {
                if (cancelar.isCanceled()) {
                    resultado.onLayoutCancelled();
                    return;
                }
                // The page count is left unknown, and the true flag reports the layout as changed
                // on every call.
                resultado.onLayoutFinished(new PrintDocumentInfo.Builder(nombre)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] paginas, ParcelFileDescriptor destino,
                                CancellationSignal cancelar, WriteResultCallback resultado) {
                try (InputStream in = actividad.getContentResolver().openInputStream(pdf);
                     OutputStream out = new FileOutputStream(destino.getFileDescriptor())) {
                    // openInputStream can return null. Turning that into an IOException sends it
                    // down the same onWriteFailed path as read errors.
                    if (in == null) throw new IOException("sin PDF");
                    byte[] buffer = new byte[16 * 1024];
                    // Copies in 16 KiB chunks and checks for cancellation before each write, so a
                    // cancelled job stops within one chunk and leaves the output partly written.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelar.isCanceled()) {
                            resultado.onWriteCancelled();
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                    // The whole PDF was copied, so all pages are reported as written whatever
                    // ranges were requested.
                    resultado.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException | RuntimeException e) {
                    // RuntimeException is caught as well, so failures thrown while opening or
                    // reading the Uri end in onWriteFailed and are not propagated.
                    resultado.onWriteFailed(e.getMessage());
                }
            }
        });
    }

    private String nombreTrabajo(String titulo) {
        // A null or blank title falls back to the app name. Any other title is trimmed, so "
        // Factura 7 " becomes "Factura 7".
        return titulo == null || titulo.trim().isEmpty()
                ? actividad.getString(R.string.app_name) : titulo.trim();
    }

    private static void imprimir(Activity actividad, String nombre, PrintDocumentAdapter adaptador) {
        // getSystemService can return null when the device has no print service. The user then
        // gets a toast and no job is queued.
        PrintManager impresora = (PrintManager) actividad.getSystemService(Context.PRINT_SERVICE);
        if (impresora == null) {
            Toast.makeText(actividad, R.string.imprimir_sin_servicio, Toast.LENGTH_LONG).show();
            return;
        }
        // Null attributes let the print dialog start from its own defaults.
        impresora.print(nombre, adaptador, null);
    }
}
