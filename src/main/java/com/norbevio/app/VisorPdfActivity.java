package com.norbevio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Visor integrado: {@link PdfRenderer} convierte cada página del PDF en una imagen que se
 * presenta en HTML dentro de un WebView.
 *
 * <p>La vista integrada muestra hasta {@link #MAXIMO_PAGINAS} páginas a ancho de
 * pantalla; para documentos más largos, el documento completo se obtiene con «Abrir con…».</p>
 */
public class VisorPdfActivity extends AppCompatActivity {
    /**
     * Intent extra with the name shown in the title and used by share, print and save; a missing
     * or empty value becomes "documento.pdf".
     */
    static final String EXTRA_NOMBRE = "nombre";

    /**
     * Longer documents render only this many pages, followed by a notice paragraph.
     */
    private static final int MAXIMO_PAGINAS = 60;
    /**
     * The asset loader and the base URL passed to loadDataWithBaseURL both use this host; if they
     * differed, the relative image URLs would not be intercepted.
     */
    private static final String DOMINIO = "appassets.androidplatform.net";

    /**
     * Rendering executor; shutdownNow in onDestroy interrupts it, and the page loop checks the
     * interrupt flag before each page.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from the renderer so a save is not queued behind page rendering; onDestroy uses
     * shutdown, which lets a copy already queued finish.
     */
    private final ExecutorService guardando = Executors.newSingleThreadExecutor();
    private Uri pdf;
    private String nombre;
    /**
     * Set only when a PDF URI is present, so it stays null on the error path and onDestroy checks
     * for that.
     */
    private File carpeta;
    private ActivityResultLauncher<String> pedirAlmacenamiento;
    private TextView estado;
    private TextView subtitulo;
    private WebView paginas;

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(estadoGuardado);
        setContentView(R.layout.visor_pdf);
        Window ventana = getWindow();
        // Draws behind the system bars; the listener below pads the root by the bar and cutout
        // insets and consumes them so children don't pad again.
        WindowCompat.setDecorFitsSystemWindows(ventana, false);
        WindowInsetsControllerCompat controlBarras = WindowCompat.getInsetsController(ventana,
                ventana.getDecorView());
        controlBarras.setAppearanceLightStatusBars(false);
        controlBarras.setAppearanceLightNavigationBars(false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.visor_raiz), (vis, insets) -> {
            Insets barras = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            vis.setPadding(barras.left, barras.top, barras.right, barras.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        pdf = getIntent().getData();
        nombre = getIntent().getStringExtra(EXTRA_NOMBRE);
        if (nombre == null || nombre.isEmpty()) nombre = "documento.pdf";
        ((TextView) findViewById(R.id.visor_titulo)).setText(nombre);
        estado = findViewById(R.id.visor_estado);
        paginas = findViewById(R.id.visor_paginas);
        subtitulo = findViewById(R.id.visor_subtitulo);
        pedirAlmacenamiento = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                concedido -> {
                    if (concedido) guardar();
                    else Toast.makeText(this, R.string.descarga_permiso, Toast.LENGTH_LONG).show();
                });
        findViewById(R.id.visor_volver).setOnClickListener(v -> finish());
        findViewById(R.id.visor_guardar).setOnClickListener(v -> alTocarGuardar());
        findViewById(R.id.visor_compartir).setOnClickListener(v ->
                Descargas.compartir(this, pdf, "application/pdf", nombre));
        findViewById(R.id.visor_imprimir).setOnClickListener(v ->
                Impresion.imprimirPdf(this, pdf, nombre));
        findViewById(R.id.visor_abrir_con).setOnClickListener(v ->
                Descargas.abrir(this, pdf, "application/pdf", nombre));
        // Tooltips need API 26; each button reuses its content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) for (int idBoton : new int[]
                {R.id.visor_volver, R.id.visor_guardar, R.id.visor_compartir, R.id.visor_imprimir,
                        R.id.visor_abrir_con}) {
            View boton = findViewById(idBoton);
            boton.setTooltipText(boton.getContentDescription());
        }
        // Without a URI, the WebView is never configured and nothing is rendered.
        if (pdf == null) {
            mostrarError();
            return;
        }
        // A timestamped subfolder of cache/visor; its name becomes the first segment of every
        // image src.
        carpeta = new File(getCacheDir(), "visor/" + System.currentTimeMillis());
        prepararWebView();
        // Opening the file, rendering bitmaps and writing JPEGs run off the UI thread.
        hilo.execute(this::dibujar);
    }

    @Override
    protected void onDestroy() {
        hilo.shutdownNow();
        guardando.shutdown();
        // Files are deleted before the folder because File.delete fails on a non-empty directory.
        if (carpeta != null) {
            File[] imagenes = carpeta.listFiles();
            if (imagenes != null) for (File f : imagenes) //noinspection ResultOfMethodCallIgnored
                f.delete();
            //noinspection ResultOfMethodCallIgnored
            carpeta.delete();
        }
        if (paginas != null) {
            // The WebView is detached from its parent and pointed at about:blank before destroy().
            if (paginas.getParent() instanceof ViewGroup) ((ViewGroup) paginas.getParent()).removeView(paginas);
            paginas.loadUrl("about:blank");
            paginas.destroy();
            paginas = null;
        }
        super.onDestroy();
    }

    private void prepararWebView() {
        WebSettings s = paginas.getSettings();
        s.setJavaScriptEnabled(false); // el visor solo muestra páginas estáticas
        // File and content URLs are off; page images reach the WebView only through the asset
        // loader.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        paginas.setBackgroundColor(ContextCompat.getColor(this, R.color.ecf_fondo));
        WebViewAssetLoader cargador = new WebViewAssetLoader.Builder()
                .setDomain(DOMINIO)
                .addPathHandler("/visor/", new WebViewAssetLoader.InternalStoragePathHandler(
                        this, carpeta.getParentFile()))
                .build();
        paginas.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView vista, WebResourceRequest pedido) {
                // Requests the loader does not match return null and fall back to default WebView
                // handling.
                return cargador.shouldInterceptRequest(pedido.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest pedido) {
                return true; // este documento no permite enlaces
            }
        });
    }

    private void dibujar() {
        // try-with-resources closes the descriptor after rendering, whether or not an exception is
        // thrown.
        try (ParcelFileDescriptor archivo = getContentResolver().openFileDescriptor(pdf, "r")) {
            if (archivo == null) throw new IOException("sin PDF");
            if (!carpeta.isDirectory() && !carpeta.mkdirs()) throw new IOException("sin caché");
            // Twice the screen width, clamped to 900–1600: a 540 px screen gives 1080, a 360 px
            // screen gives 720 raised to 900, and a 1080 px screen gives 2160 cut to 1600.
            int anchoPx = Math.min(1600, Math.max(900,
                    getResources().getDisplayMetrics().widthPixels * 2));
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">")
                    .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, "
                            + "minimum-scale=1, maximum-scale=6, user-scalable=yes\">")
                    .append("<style>html,body{margin:0;background:#f0f4f8;font:13px sans-serif;color:#5a6b80}")
                    .append("main{max-width:900px;margin:0 auto;padding:10px 10px 24px}")
                    .append("img{display:block;width:100%;height:auto;margin:0 0 12px;background:#fff;")
                    .append("box-shadow:0 1px 3px rgba(20,36,59,.18);border-radius:2px}")
                    .append("p{text-align:center;margin:4px 0 0}</style></head><body><main>");
            try (PdfRenderer documento = new PdfRenderer(archivo)) {
                int total = documento.getPageCount();
                int aDibujar = Math.min(total, MAXIMO_PAGINAS);
                for (int i = 0; i < aDibujar; i++) {
                    if (Thread.currentThread().isInterrupted()) return;
                    try (PdfRenderer.Page pagina = documento.openPage(i)) {
                        // Keeps the page's aspect ratio: a 612×792 page at 1080 px wide gives
                        // round(1080·792/612) = round(1397.6) = 1398.
                        int altoPx = Math.round((float) anchoPx * pagina.getHeight() / pagina.getWidth());
                        Bitmap imagen = Bitmap.createBitmap(anchoPx, altoPx, Bitmap.Config.ARGB_8888);
                        // Fills the bitmap white first so areas the page leaves transparent don't
                        // turn dark in the JPEG, which has no alpha channel.
                        imagen.eraseColor(Color.WHITE);
                        pagina.render(imagen, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        String archivoImagen = "p" + (i + 1) + ".jpg";
                        try (OutputStream salida = new FileOutputStream(new File(carpeta, archivoImagen))) {
                            imagen.compress(Bitmap.CompressFormat.JPEG, 88, salida);
                        }
                        // Frees the pixel memory before the next page allocates its own bitmap.
                        imagen.recycle();
                        html.append("<img src=\"").append(carpeta.getName()).append('/').append(archivoImagen)
                                .append("\" alt=\"Página ").append(i + 1)
                                .append("\" width=\"").append(anchoPx)
                                .append("\" height=\"").append(altoPx).append("\">");
                    }
                }
                // Example: a 75-page PDF renders 60 images and then shows "Se muestran 60 de 75
                // páginas".
                if (total > aDibujar) html.append("<p>Se muestran ").append(aDibujar).append(" de ")
                        .append(total).append(" páginas. Use «Abrir con…» para ver el documento completo.</p>");
            }
            String htmlFinal = html.append("</main></body></html>").toString();
            runOnUiThread(() -> {
                // The activity may have been finished or destroyed while rendering; paginas is
                // null after onDestroy.
                if (isFinishing() || isDestroyed() || paginas == null) return;
                paginas.loadDataWithBaseURL("https://" + DOMINIO + "/visor/", htmlFinal,
                        "text/html", "UTF-8", null);
                paginas.setVisibility(View.VISIBLE);
                estado.setVisibility(View.GONE);
            });
        } catch (IOException | RuntimeException e) {
            // An unreadable URI, a missing cache folder or a PdfRenderer failure all end in the
            // error text.
            runOnUiThread(this::mostrarError);
        } finally {
            // Interrupted by onDestroy, which may have emptied the folder before this thread made it
            // or wrote its last image: what this thread left is deleted here.
            if (Thread.currentThread().isInterrupted()) {
                File[] imagenes = carpeta.listFiles();
                if (imagenes != null) for (File f : imagenes) //noinspection ResultOfMethodCallIgnored
                    f.delete();
                //noinspection ResultOfMethodCallIgnored
                carpeta.delete();
            }
        }
    }

    private void alTocarGuardar() {
        if (pdf == null) return;
        // Below API 29, writing needs WRITE_EXTERNAL_STORAGE; the launcher's callback calls
        // guardar once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pedirAlmacenamiento.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        guardar();
    }

    private void guardar() {
        // The URI and name are captured in locals so the background task works with the values
        // present at the tap.
        Uri origen = pdf;
        String nombreSalida = nombre;
        guardando.execute(() -> {
            try {
                InputStream entrada = getContentResolver().openInputStream(origen);
                if (entrada == null) throw new IOException("sin PDF");
                Descargas.escribirEnDescargas(this, nombreSalida, "application/pdf", entrada);
                runOnUiThread(() -> {
                    // The activity may be gone by the time the copy ends.
                    if (isDestroyed()) return;
                    subtitulo.setText(R.string.visor_guardado);
                    Toast.makeText(this, getString(R.string.visor_guardado) + "/" + nombreSalida,
                            Toast.LENGTH_LONG).show();
                });
            } catch (IOException | RuntimeException e) {
                // Uses the application context because the activity may already be destroyed.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                        R.string.descarga_error, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void mostrarError() {
        // mostrarError can run late through runOnUiThread from the renderer.
        if (isDestroyed()) return;
        estado.setText(R.string.visor_error);
        estado.setVisibility(View.VISIBLE);
        if (paginas != null) paginas.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intencion) { // si llega un documento nuevo con la pantalla en memoria
        super.onNewIntent(intencion);
        // setIntent makes the recreated onCreate read the new document's URI and name.
        setIntent(intencion);
        recreate();
    }
}
