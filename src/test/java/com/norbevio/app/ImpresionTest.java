/*
 * Robolectric tests for printing, with the system print service replaced by a recorder of each
 * job's name and document. A page message must print at once with a trimmed title. An HTML
 * fragment must print only once its own WebView finishes loading. The PDF viewer's print button
 * must write the file's exact bytes, and a device without a print service must get a toast.
 */
package com.norbevio.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    /**
     * Job names in the order the stub received them, with the matching remote adapters at the same
     * indexes.
     */
    private final List<String> trabajos = new ArrayList<>();
    private final List<IPrintDocumentAdapter> documentos = new ArrayList<>();

    /** Android's PrintManager, with the system's print spooler replaced by one that records each job. */
    private void conServicioDeImpresion(Activity actividad) {
        // IPrintManager.Default answers every call with defaults and only print is overridden.
        // Returning null is enough because the tests inspect only the recorded arguments.
        IPrintManager servicio = new IPrintManager.Default() {
            @Override
            public Bundle print(String nombre, IPrintDocumentAdapter documento, PrintAttributes atributos,
                                String paquete, int app, int usuario) {
                trabajos.add(nombre);
                documentos.add(documento);
                return null;
            }
        };
        // The PrintManager is installed on the activity's base context, where the activity's
        // getSystemService looks it up.
        ShadowContextImpl contexto = Shadow.extract(actividad.getBaseContext());
        contexto.setSystemService(Context.PRINT_SERVICE, new PrintManager(actividad, servicio, 0, 0));
    }

    @Test
    public void laPaginaYUnHtmlDeLaPaginaSeImprimen() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        conServicioDeImpresion(actividad);
        Arranque.mensaje("{\"tipo\":\"imprimir\",\"titulo\":\" Factura 7 \"}");
        Arranque.mensaje("{\"tipo\":\"imprimirHtml\",\"html\":\"<h1>Recibo</h1>\",\"base\":\"http://127.0.0.1:8089/\"}");
        // Only the page job exists so far, because the HTML job waits for its fragment to load.
        assertEquals(List.of("Factura 7"), trabajos);

        // The fragment WebView is private to Impresion, so reflection reads it while it is still
        // pending.
        WebView fragmento = ReflectionHelpers.getField(
                ReflectionHelpers.getField(PuenteApp.activo(), "impresion"), "fragmento");
        ShadowWebView.LoadDataWithBaseURL cargado = shadowOf(fragmento).getLastLoadDataWithBaseURL();
        assertEquals("http://127.0.0.1:8089/", cargado.baseUrl);
        assertEquals("<h1>Recibo</h1>", cargado.data);
        // Simulating the end of loading triggers the print, and since the message had no title,
        // the job takes the app name.
        shadowOf(fragmento).getWebViewClient().onPageFinished(fragmento, "http://127.0.0.1:8089/");
        assertEquals(List.of("Factura 7", actividad.getString(R.string.app_name)), trabajos);
    }

    @Test
    public void elVisorImprimeLosBytesDelPdf() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File pdf = new File(app.getCacheDir(), "factura.pdf");
        // ISO-8859-1 maps each char of the test PDF string to one byte, so the file holds the
        // bytes exactly as written.
        Files.write(pdf.toPath(), VisorPdfActivityTest.PDF.getBytes(ISO_8859_1));
        VisorPdfActivity visor = Robolectric.buildActivity(VisorPdfActivity.class,
                new Intent(app, VisorPdfActivity.class).setData(Uri.fromFile(pdf)).putExtra("nombre", "factura.pdf"))
                .setup().get();
        conServicioDeImpresion(visor);
        visor.findViewById(R.id.visor_imprimir).performClick();
        assertEquals(List.of("factura.pdf"), trabajos);

        // The recorded object is the framework's remote wrapper, and its mDocumentAdapter field
        // holds the adapter Impresion built.
        PrintDocumentAdapter documento = ReflectionHelpers.getField(documentos.get(0), "mDocumentAdapter");
        File impreso = new File(app.getCacheDir(), "impreso.pdf");
        try (ParcelFileDescriptor destino = ParcelFileDescriptor.open(impreso,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            // An empty WriteResultCallback is enough because the test compares files and not
            // callback results.
            documento.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destino, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() { });
        }
        // The printed output must equal the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(impreso.toPath()));
    }

    @Test
    public void sinServicioDeImpresionSeAvisa() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        ((ShadowContextImpl) Shadow.extract(actividad.getBaseContext())).removeSystemService(Context.PRINT_SERVICE);
        // With the service removed, getSystemService returns null and the message ends in the
        // toast.
        Arranque.mensaje("{\"tipo\":\"imprimir\",\"titulo\":\"Factura 7\"}");
        assertEquals(actividad.getString(R.string.imprimir_sin_servicio), ShadowToast.getTextOfLatestToast());
    }
}
