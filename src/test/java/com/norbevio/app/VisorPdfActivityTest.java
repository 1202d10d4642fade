/*
 * Robolectric tests for the PDF viewer activity that drive it through three scenarios: a PDF
 * handed over from the main screen's downloads, a file that is not a PDF, and a viewer destroyed
 * while its source has not yet delivered any bytes. The tests find views by id, wait with
 * Arranque.esperar for work done off the main thread, and read the intents the viewer starts. The
 * PDF constant is parsed by the test renderer, which yields one page size per page object.
 */
package com.norbevio.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VisorPdfActivityTest {

    /** Two pages: US Letter, inherited from /Pages, and A4 landscape. */
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/MediaBox[0 0 612 792]>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n"
            + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 842 595]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    @Test
    public void unPdfDescargadoSeMuestraYSeGuardaCompartePorOtraApp() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        Arranque.mensaje(DescargasTest.guardar("factura.pdf", "application/pdf", PDF.getBytes(ISO_8859_1)));
        // The viewer intent is only available once MainActivity has started it, so the test polls
        // until one is queued.
        Arranque.esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
        VisorPdfActivity visor = Robolectric.buildActivity(VisorPdfActivity.class,
                shadowOf(actividad).getNextStartedActivity()).setup().get();
        assertEquals("factura.pdf", ((TextView) visor.findViewById(R.id.visor_titulo)).getText().toString());
        WebView paginas = visor.findViewById(R.id.visor_paginas);
        Arranque.esperar(() -> paginas.getVisibility() == View.VISIBLE);
        // The status view stays hidden when loading succeeds.
        assertEquals(View.GONE, visor.findViewById(R.id.visor_estado).getVisibility());
        String html = shadowOf(paginas).getLastLoadDataWithBaseURL().data;
        // Each page is scaled to a width of 900 and keeps its aspect ratio, so 792 × 900 / 612 ≈
        // 1164.7 rounds to 1165. For the landscape page, 595 × 900 / 842 ≈ 636.
        assertTrue(html, html.contains("alt=\"Página 1\" width=\"900\" height=\"1165\""));
        assertTrue(html, html.contains("alt=\"Página 2\" width=\"900\" height=\"636\""));

        visor.findViewById(R.id.visor_guardar).performClick();
        TextView subtitulo = visor.findViewById(R.id.visor_subtitulo);
        Arranque.esperar(() -> subtitulo.getText().toString().equals(visor.getString(R.string.visor_guardado)));
        // The saved copy in Downloads must match the original bytes exactly.
        assertEquals(PDF, DescargasTest.enDescargas(visor.getContentResolver(), "factura.pdf"));

        visor.findViewById(R.id.visor_compartir).performClick();
        // Sharing starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        Intent envio = shadowOf(visor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("content://com.norbevio.app.fileprovider/compartir/factura.pdf",
                envio.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        visor.findViewById(R.id.visor_abrir_con).performClick();
        Intent ver = shadowOf(visor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
    }

    @Test
    public void unPdfIlegibleMuestraElError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File roto = new File(app.getCacheDir(), "roto.pdf");
        Files.write(roto.toPath(), "no es un PDF".getBytes(ISO_8859_1));
        VisorPdfActivity visor = Robolectric.buildActivity(VisorPdfActivity.class,
                new Intent(app, VisorPdfActivity.class).setData(Uri.fromFile(roto))).setup().get();
        TextView estado = visor.findViewById(R.id.visor_estado);
        // A file that does not start with the PDF header makes the renderer throw, and the status
        // view then shows the error text.
        Arranque.esperar(() -> estado.getText().toString().equals(visor.getString(R.string.visor_error)));
        assertEquals(View.VISIBLE, estado.getVisibility());
    }

    @Test
    public void salirAntesDeQueLlegueElPdfNoDejaCarpetaEnCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A named pipe stands for a slow document source: opening it waits for the writer.
        File lento = new File(app.getCacheDir(), "lento.pdf");
        // mkfifo must exist on the host and exit with 0, otherwise the test fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", lento.getPath()).start().waitFor());
        ActivityController<VisorPdfActivity> visor = Robolectric.buildActivity(VisorPdfActivity.class,
                new Intent(app, VisorPdfActivity.class).setData(Uri.fromFile(lento))).setup();
        // Both private fields are read before destroy, so they can still be checked after the
        // activity is gone.
        File carpeta = ReflectionHelpers.getField(visor.get(), "carpeta");
        ExecutorService hilo = ReflectionHelpers.getField(visor.get(), "hilo");
        visor.destroy();
        // The source answers only once the viewer is gone.
        new FileOutputStream(lento).close();
        // The result is true only if the executor was shut down and its last task has finished.
        assertTrue(hilo.awaitTermination(30, TimeUnit.SECONDS));
        // The cache folder must be removed even though the data arrived after destroy.
        assertFalse(carpeta.exists());
    }
}
