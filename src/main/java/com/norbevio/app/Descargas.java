/*
 * Handles downloads from the WebView's download listener: blob: and data: URLs are always let
 * through, while http(s) URLs pass only when Origen.de returns this object's origen for them, and
 * the page is then asked through JavaScript to fetch the content and send it back in base 64.
 * guardarBase64 decodes it on the single background thread hilo and guardarFlujo routes it by
 * type: an APK goes to cache and then to the installer, a PDF goes to a FileProvider cache for
 * VisorPdfActivity, and anything else goes to Downloads/NorbeVio. Results and dialogs are posted
 * back to the main thread through principal. The field pendiente links instalar with alVolver,
 * which must be called after returning from the install-permission settings screen.
 */
package com.norbevio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Descargas de la cáscara, por dos caminos con distinto nivel de confianza:
 *  - blob:/data:, que se aceptan vengan de donde vengan (son archivos locales);
 *  - http(s), cuyo origen debe ser exactamente el de esta app.
 * La descarga se pide a la página, que devuelve el contenido en base 64.
 * El .apk se instala desde caché propia, detrás del permiso "instalar apps
 * desconocidas"; los PDF se abren en el visor propio y el resto se guarda en
 * Descargas/NorbeVio.
 */
final class Descargas {

    /**
     * Subfolder under the public Downloads directory; it is also shown as the prefix of the saved
     * path in the completion dialog.
     */
    private static final String CARPETA = "NorbeVio";
    private static final String DOCUMENTOS = "documentos";
    private static final String ACTUALIZACION = "actualizacion";
    /**
     * Package-visible limit on base 64 text. Base 64 grows data by 4/3, so 21 MiB of bytes is 28
     * MiB encoded, which matches MAXIMO_BYTES.
     */
    static final int MAXIMO_BASE64 = 28 * 1024 * 1024;
    /**
     * Enforced by copiar on every copy: 21 × 1024 × 1024 = 22,020,096 bytes.
     */
    private static final long MAXIMO_BYTES = 21L * 1024 * 1024;
    static final String MIME_APK = "application/vnd.android.package-archive";

    private final Activity actividad;
    private final WebView web;
    private final String origen;
    /**
     * A single thread serializes all file work, so saves, cleanups and post-permission writes
     * never run concurrently.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();
    private final Handler principal = new Handler(Looper.getMainLooper());

    /**
     * Set by instalar only when the install permission is missing. alVolver reads it and the
     * dialog buttons clear it.
     */
    private File pendiente = null;          // instalación a la espera del ajuste
    /**
     * Used only by alDescargar for duplicate suppression, together with ultimaVez.
     */
    private String ultimaUrl = "";          // anti repetición
    private long ultimaVez = 0;

    Descargas(Activity actividad, WebView web, String origen) {
        this.actividad = actividad;
        this.web = web;
        this.origen = origen;
        // Limpieza inicial de los documentos viejos del visor.
        hilo.execute(() -> limpiarDocumentos(actividad));
    }

    /** Atiende el DownloadListener del visor y pide la descarga a la página. */
    void alDescargar(String url, String agente, String disposicion, String mime,
                     long longitud) {
        // A null URL is ignored without any message.
        if (url == null) return;
        boolean blob = url.startsWith("blob:") || url.startsWith("data:");
        // Las URL http(s) solo se aceptan desde el origen de la app.
        if (!blob && !origen.equals(Origen.de(url))) return;

        // Anti repetición: la misma URL dentro de 4 segundos se ignora.
        long ahora = SystemClock.uptimeMillis();
        // The window counts from the last accepted request, because ignored repeats do not refresh
        // ultimaVez. Accepted at t=1000, the same URL at t=4500 is dropped and at t=5200 is
        // accepted.
        if (url.equals(ultimaUrl) && ahora - ultimaVez < 4000) return;
        ultimaUrl = url;
        ultimaVez = ahora;

        // The sanitized name goes into the page call, and guardarBase64 sanitizes it again once
        // the real type is known.
        String nombre = nombreSeguro(URLUtil.guessFileName(url, disposicion, mime), mime);
        // blob: and data: content is already local, so only http(s) downloads show a "downloading"
        // toast.
        if (!blob) {
            Toast.makeText(actividad, actividad.getString(R.string.descarga_bajando, nombre),
                    Toast.LENGTH_SHORT).show();
        }
        // La página descarga el contenido y lo devuelve por el puente.
        String js = "window.__ecfAppDescargar ? (window.__ecfAppDescargar("
                + JSONObject.quote(url) + "," + JSONObject.quote(nombre)
                + "), true) : false";
        // WebView calls are posted to the main thread. The script evaluates to "true" only when
        // the page defines __ecfAppDescargar, and any other value, including "false", shows the
        // error toast.
        principal.post(() -> web.evaluateJavascript(js, valor -> {
            if (!"true".equals(valor)) {
                Toast.makeText(actividad, R.string.descarga_error, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /** Guarda un archivo recibido en base 64 desde la página. */
    void guardarBase64(String nombre, String mime, String base64) {
        // Decoding and writing run on hilo, off the caller's thread.
        hilo.execute(() -> {
            try {
                // Malformed base 64 throws IllegalArgumentException, which is caught below and
                // shown as the generic error toast.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Only the bare type is kept, so "text/CSV; charset=utf-8" becomes "text/csv". A
                // null or empty type is guessed from the name's extension.
                String tipo = (mime == null || mime.isEmpty())
                        ? mimeDe(nombre)
                        : mime.split(";")[0].trim().toLowerCase(Locale.ROOT);
                guardarFlujo(nombreSeguro(nombre, tipo), tipo, new ByteArrayInputStream(bytes));
            } catch (IllegalArgumentException | IOException e) {
                principal.post(() -> Toast.makeText(actividad, R.string.descarga_error,
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Routing order matters: APK first, then PDF, so neither of these ever reaches the public
     * Downloads folder.
     */
    private void guardarFlujo(String nombre, String mime, InputStream in) throws IOException {
        // An APK is recognized by type or by the ".apk" ending of the already sanitized name.
        if (MIME_APK.equals(mime) || nombre.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            File apk = guardarActualizacion(actividad, in);
            // instalar may show a dialog and start activities, so it runs on the main thread.
            principal.post(() -> instalar(apk));
            return;
        }
        if ("application/pdf".equals(mime)) {
            // Los PDF van al visor propio.
            Uri uri = guardarParaVer(actividad, nombre, in);
            principal.post(() -> listo(uri, nombre, mime));
            return;
        }
        // On Android 10 and later the MediaStore path is used directly, without asking for a
        // storage permission first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = escribirEnDescargas(actividad, nombre, mime, in);
            principal.post(() -> listo(uri, nombre, mime));
            return;
        }
        // Android 9 para abajo: se copia a caché y se escribe en Descargas
        // después de obtener el permiso de almacenamiento.
        File tmp = File.createTempFile("descarga", ".tmp", actividad.getCacheDir());
        copiar(in, new FileOutputStream(tmp));
        principal.post(() -> {
            // The storage-permission flow exists only on MainActivity; without it, or when the
            // permission is denied, the temp file is deleted.
            if (!(actividad instanceof MainActivity)) {
                tmp.delete();
                return;
            }
            ((MainActivity) actividad).conPermisoDeAlmacenamiento(tmp::delete, () ->
                hilo.execute(() -> {
                    try {
                        Uri uri = escribirEnDescargas(actividad, nombre, mime,
                                new FileInputStream(tmp));
                        principal.post(() -> listo(uri, nombre, mime));
                    } catch (IOException | IllegalArgumentException e) {
                        principal.post(() -> Toast.makeText(actividad, R.string.descarga_error,
                                Toast.LENGTH_LONG).show());
                    } finally {
                        // The temp file is deleted whether the write succeeds or fails.
                        tmp.delete();
                    }
                }));
        });
    }

    /** Guarda el paquete de actualización en la caché de la app. */
    private static File guardarActualizacion(Context c, InputStream in) throws IOException {
        File dir = new File(c.getCacheDir(), ACTUALIZACION);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // copiar is never reached on this path, so the input is closed here before failing.
            in.close();
            throw new IOException("sin caché");
        }
        // A fixed file name means each downloaded update overwrites the previous one.
        File apk = new File(dir, "norbevio.apk");
        copiar(in, new FileOutputStream(apk));
        return apk;
    }

    /** Entrega el paquete al instalador si es de esta misma app; si falta el
     *  permiso de instalar, lo pide y deja el paquete pendiente. */
    private void instalar(File apk) {
        // Clearing first means a package that is rejected or installed now is never retried by
        // alVolver.
        pendiente = null;
        if (actividad.isFinishing()) return;
        // getPackageArchiveInfo parses the file and yields null if it is not a readable package. A
        // package whose name differs from this app's is deleted and rejected.
        PackageInfo info = actividad.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), 0);
        if (info == null || !actividad.getPackageName().equals(info.packageName)) {
            apk.delete();
            Toast.makeText(actividad, R.string.actualizacion_invalida, Toast.LENGTH_LONG).show();
            return;
        }
        // From Android 8 each app needs the per-app "install unknown apps" grant before handing an
        // APK to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !actividad.getPackageManager().canRequestPackageInstalls()) {
            pendiente = apk;
            new AlertDialog.Builder(actividad, R.style.DialogoECF)
                    .setTitle(R.string.actualizacion_permiso_titulo)
                    .setMessage(R.string.actualizacion_permiso_texto)
                    .setPositiveButton(R.string.actualizacion_permiso_ir, (d, w) -> {
                        try {
                            // Opens the settings page for this package only; the result is picked
                            // up in alVolver.
                            actividad.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + actividad.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            pendiente = null;
                            Toast.makeText(actividad, R.string.descarga_sin_app,
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.cerrar, (d, w) -> pendiente = null)
                    .show();
            return;
        }
        // The authority must match a FileProvider declared with packageName + ".fileprovider". The
        // same authority is used everywhere in this class.
        Uri uri = FileProvider.getUriForFile(actividad,
                actividad.getPackageName() + ".fileprovider", apk);
        // The read grant lets the installer open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MIME_APK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            actividad.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(actividad, R.string.descarga_sin_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Al volver del ajuste: si ya se concedió el permiso, se instala el
     *  paquete pendiente. */
    void alVolver() {
        // A local copy of the field is taken, because instalar resets the field.
        File pendiente = this.pendiente;
        // The cached APK may have been removed meanwhile, for example by cache clearing.
        if (pendiente == null || !pendiente.isFile()) return;
        // Installation is retried only if the grant is now present; otherwise pendiente stays set
        // for a later return.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || actividad.getPackageManager().canRequestPackageInstalls()) {
            instalar(pendiente);
        }
    }

    /** Guarda el documento en la caché compartida por FileProvider para
     *  mostrarlo en el visor. */
    private static Uri guardarParaVer(Context c, String nombre, InputStream in)
            throws IOException {
        // Each new document first triggers a cleanup of entries older than one hour.
        limpiarDocumentos(c);
        File dir = new File(c.getCacheDir(), DOCUMENTOS);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("sin caché");
        }
        // The name comes from nombreSeguro, so it has no path separators. A document with the same
        // name replaces the previous one.
        File doc = new File(dir, nombre);
        copiar(in, new FileOutputStream(doc));
        return FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", doc);
    }

    /** Hace una copia en caché antes de entregar el archivo a otra app; si no
     *  se puede, devuelve la URI original. Las copias de más de una hora se
     *  borran. */
    private static Uri copiaParaOtraApp(Activity actividad, Uri fuente, String nombre) {
        // The copy places the file under the app's FileProvider so the receiving app gets a read
        // grant on it. Any failure falls back to the original URI.
        try {
            File dir = new File(actividad.getCacheDir(), "compartir");
            if (!dir.isDirectory() && !dir.mkdirs()) return fuente;
            File[] viejos = dir.listFiles();
            if (viejos != null) {
                for (File viejo : viejos) {
                    // Copies older than 3,600,000 ms (one hour) are removed before a new one is
                    // written.
                    if (System.currentTimeMillis() - viejo.lastModified() > UNA_HORA_MS) {
                        viejo.delete();
                    }
                }
            }
            // A null type only sanitizes the name and keeps its extension as it is.
            File copia = new File(dir, nombreSeguro(nombre, null));
            InputStream in = actividad.getContentResolver().openInputStream(fuente);
            // openInputStream can return null, and in that case the source URI is used.
            if (in == null) return fuente;
            copiar(in, new FileOutputStream(copia));
            return FileProvider.getUriForFile(actividad, actividad.getPackageName() + ".fileprovider", copia);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            return fuente;
        }
    }

    private static final long UNA_HORA_MS = 60 * 60 * 1000L;

    /** Borra los documentos del visor con más de una hora. */
    static void limpiarDocumentos(Context c) {
        // listFiles returns null when the directory does not exist yet, so there is nothing to
        // clean.
        File[] viejos = new File(c.getCacheDir(), DOCUMENTOS).listFiles();
        if (viejos == null) return;
        long ahora = System.currentTimeMillis();
        for (File v : viejos) {
            // A file modified 61 minutes ago is deleted, while one modified 59 minutes ago stays.
            if (ahora - v.lastModified() > UNA_HORA_MS) v.delete();
        }
    }

    /** Deja el archivo en la carpeta Descargas y devuelve su URI. */
    static Uri escribirEnDescargas(Context c, String nombre, String mime, InputStream in)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return guardarMediaStore(c, nombre, mime, in);
        }
        // Before Android 10 the file is written directly to the public directory. guardarFlujo
        // requests the storage permission before calling this path.
        File dir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                CARPETA);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            throw new IOException("sin carpeta");
        }
        File destino = new File(dir, nombre);   // mismo nombre → sobreescribe
        copiar(in, new FileOutputStream(destino));
        // Scanning registers the new file so it appears in media and download listings.
        MediaScannerConnection.scanFile(c, new String[]{destino.getAbsolutePath()},
                new String[]{mime}, null);
        // The file is returned as a FileProvider URI so it can be opened or shared with a read
        // grant.
        return FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", destino);
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static Uri guardarMediaStore(Context c, String nombre, String mime, InputStream in)
            throws IOException {
        ContentResolver cr = c.getContentResolver();
        Uri coleccion = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The trailing slash matters because the query below compares RELATIVE_PATH by exact
        // string equality.
        String ruta = Environment.DIRECTORY_DOWNLOADS + "/" + CARPETA + "/";

        // Si ya hay un archivo con el mismo nombre en la carpeta, se sobreescribe
        // en vez de crear otro.
        Uri destino = null;
        // The query looks for an existing entry with the same display name in the same folder.
        try (Cursor cur = cr.query(coleccion, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{nombre, ruta}, null)) {
            // Only the first match is reused.
            if (cur != null && cur.moveToFirst()) {
                destino = ContentUris.withAppendedId(coleccion, cur.getLong(0));
            }
        } catch (RuntimeException ignorado) { /* si la consulta falla, se crea uno nuevo */ }

        if (destino == null) {
            ContentValues meta = new ContentValues();
            meta.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
            // Binario genérico si no hay tipo.
            meta.put(MediaStore.MediaColumns.MIME_TYPE, mime.isEmpty()
                    ? "application/octet-stream" : mime);
            meta.put(MediaStore.MediaColumns.RELATIVE_PATH, ruta);
            // IS_PENDING 1 hides the entry from other apps until the write finishes.
            meta.put(MediaStore.MediaColumns.IS_PENDING, 1);
            destino = cr.insert(coleccion, meta);
            if (destino == null) throw new IOException("no se pudo crear el archivo");
        } else {
            ContentValues meta = new ContentValues();
            // A reused entry is also marked pending while it is rewritten.
            meta.put(MediaStore.MediaColumns.IS_PENDING, 1);
            cr.update(destino, meta, null, null);
        }

        // Mode "wt" truncates, so overwriting a longer file leaves no leftover tail.
        try (OutputStream out = cr.openOutputStream(destino, "wt")) {
            if (out == null) throw new IOException("sin salida");
            copiar(in, out);
        } catch (IOException e) {
            // On a write failure the entry is deleted, including a previously existing file that
            // was being overwritten.
            cr.delete(destino, null, null);
            throw e;
        }
        ContentValues listo = new ContentValues();
        // Clearing IS_PENDING publishes the finished file.
        listo.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(destino, listo, null, null);
        return destino;
    }

    /** Copia y cierra ambos flujos; falla si se pasa de MAXIMO_BYTES. */
    private static void copiar(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed on every exit, including the size-limit exception.
        try (InputStream entrada = in; OutputStream salida = out) {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int leido;
            while ((leido = entrada.read(buffer)) > 0) {
                total += leido;
                // The check runs before writing, so the chunk that crosses the limit is never
                // written. Exactly 22,020,096 bytes pass, while one byte more throws.
                if (total > MAXIMO_BYTES) throw new IOException("archivo muy grande");
                salida.write(buffer, 0, leido);
            }
        }
    }

    /** Avisa y ofrece: los PDF van al visor propio; el resto muestra un diálogo
     *  para abrir o compartir. */
    private void listo(Uri uri, String nombre, String mime) {
        // Nothing is shown once the activity is closing.
        if (actividad.isFinishing()) return;
        if ("application/pdf".equals(mime)) {
            // The PDF viewer receives the URI with a read grant and the display name in the
            // "nombre" extra.
            Intent i = new Intent(actividad, VisorPdfActivity.class);
            i.setData(uri);
            i.putExtra("nombre", nombre);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            actividad.startActivity(i);
            return;
        }
        // The dialog offers to open the file with another app or to share it.
        new AlertDialog.Builder(actividad, R.style.DialogoECF)
                .setTitle(R.string.descarga_lista_titulo)
                .setMessage(CARPETA + "/" + nombre)
                .setPositiveButton(R.string.descarga_abrir,
                        (d, w) -> abrir(actividad, uri, mime, nombre))
                .setNeutralButton(R.string.descarga_compartir,
                        (d, w) -> compartir(actividad, uri, mime, nombre))
                .setNegativeButton(R.string.cerrar, null)
                .show();
    }

    /** Abre lo guardado con otra app, con permiso temporal de lectura. */
    static void abrir(Activity c, Uri uri, String mime, String nombre) {
        // The copy avoids handing out the Downloads or MediaStore URI itself.
        Uri vista = copiaParaOtraApp(c, uri, nombre);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(vista, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, R.string.descarga_sin_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Comparte lo guardado; el ClipData lleva el permiso temporal de lectura
     *  al destino elegido. */
    static void compartir(Activity actividad, Uri uri, String mime, String nombre) {
        Uri dest = copiaParaOtraApp(actividad, uri, nombre);
        // EXTRA_STREAM carries the file to classic receivers, while the ClipData carries the read
        // grant through the chooser.
        Intent envio = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, dest)
                .putExtra(Intent.EXTRA_TITLE, nombre)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        envio.setClipData(ClipData.newUri(actividad.getContentResolver(), nombre, dest));
        try {
            actividad.startActivity(Intent.createChooser(envio, actividad.getString(R.string.compartir_con)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(actividad, R.string.descarga_sin_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Nombre seguro: sin rutas ni caracteres raros, sin punto adelante, de 100
     *  caracteres como máximo y con la extensión que corresponde al tipo. Las
     *  extensiones `.bin` y `.php` se reemplazan. */
    static String nombreSeguro(String nombre, String mime) {
        String n = nombre == null ? "" : nombre;
        // Only the part after the last '/' or '\' is kept, so "../../x.pdf" becomes "x.pdf".
        int i = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (i >= 0) n = n.substring(i + 1);
        // Characters outside the allowed set, which includes Spanish accented vowels and ñ, become
        // '_'.
        n = n.replaceAll("[^A-Za-z0-9 ._()\\-áéíóúÁÉÍÓÚñÑ]", "_").trim();
        while (n.startsWith(".")) n = n.substring(1);
        // A name made of a single disallowed character, like "?", ends up as "_" and is replaced
        // by "archivo".
        if (n.isEmpty() || n.equals("_")) n = "archivo";
        // The 100-character limit applies before an extension is appended, so a result can be
        // longer by that extension.
        if (n.length() > 100) n = n.substring(0, 100);

        String esperada = mime == null ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // CSV is forced to "csv" regardless of what the type map returns.
        if ("text/csv".equals(mime)) esperada = "csv";
        // With no known extension for the type, the cleaned name is returned unchanged.
        if (esperada == null) return n;

        int punto = n.lastIndexOf('.');
        // The condition punto > 0 means a dot at the start is never read as an extension.
        String ext = punto > 0 ? n.substring(punto + 1).toLowerCase(Locale.ROOT) : "";
        // Se respeta la extensión si ya corresponde al tipo.
        String delExt = ext.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The existing extension is kept if it equals the expected one or maps back to the same
        // type.
        if (ext.equals(esperada) || (delExt != null && delExt.equals(mime))) return n;

        // Only ".bin" and ".php" are dropped before appending: "informe.php" with application/pdf
        // becomes "informe.pdf", but "datos.txt" becomes "datos.txt.pdf".
        if (punto > 0 && (ext.equals("bin") || ext.equals("php"))) {
            n = n.substring(0, punto);
        }
        return n + "." + esperada;
    }

    /**
     * Guesses a type from the name's extension for payloads that arrive without one.
     */
    private static String mimeDe(String nombre) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(
                nombre == null ? "" : nombre.replace(' ', '_'));
        String tipo = ext == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        // An unknown or missing extension falls back to the generic binary type.
        return tipo != null ? tipo : "application/octet-stream";
    }
}
