/*
 * Stand-in for the host's PDF engine. Android's PdfRenderer is native code that Robolectric lacks, so
 * this plain renderer lets VisorPdfActivity run under the tests: it reads the page objects and their
 * /MediaBox sizes from the file and draws each page as a blank white sheet. Only the tests'
 * configuration (src/test/resources/robolectric.properties) loads it; the app uses Android's own.
 */
package com.norbevio.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class RenderizadorPdf {
    private static final Pattern PAGINA = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern CAJA = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s*]");

    @RealObject
    private PdfRenderer real;
    private ParcelFileDescriptor archivo;
    private final List<int[]> paginas = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor archivo) throws IOException {
        this.archivo = archivo;
        // The descriptor stays open: PdfRenderer owns it until close.
        String texto = new String(new FileInputStream(archivo.getFileDescriptor()).readAllBytes(),
                StandardCharsets.ISO_8859_1);
        if (!texto.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        // A page without its own /MediaBox inherits the first one (from /Pages), else US Letter.
        int[] heredada = caja(texto, new int[]{612, 792});
        for (String objeto : texto.split("endobj")) {
            if (PAGINA.matcher(objeto).find()) paginas.add(caja(objeto, heredada));
        }
        if (paginas.isEmpty()) throw new IOException("file not in PDF format or corrupted");
    }

    private static int[] caja(String texto, int[] otra) {
        Matcher m = CAJA.matcher(texto);
        if (!m.find()) return otra;
        return new int[]{
                Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return paginas.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int indice) {
        if (indice < 0 || indice >= paginas.size()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page pagina = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, indice));
        ((Pagina) Shadow.extract(pagina)).tamano = paginas.get(indice);
        return pagina;
    }

    @Implementation
    protected void close() {
        try {
            archivo.close();
        } catch (IOException ignorado) {
            // Android's close does not report it either.
        }
    }

    /** One page: its size in points, drawn as a white sheet. */
    @Implements(PdfRenderer.Page.class)
    public static class Pagina {
        private int[] tamano;

        @Implementation
        protected void __constructor__(PdfRenderer documento, int indice) {
        }

        @Implementation
        protected int getWidth() {
            return tamano[0];
        }

        @Implementation
        protected int getHeight() {
            return tamano[1];
        }

        @Implementation
        protected void render(Bitmap destino, Rect recorte, Matrix transformacion, int modo) {
            destino.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
