/*
 * Robolectric tests for the download flow, run end to end through the real activity. They go
 * through the WebView's DownloadListener, through page messages of type guardar delivered via
 * Arranque.mensaje, and through the dialogs, toasts, intents and files that result. The helpers
 * build those messages and read back, through MediaStore, what landed in Downloads/NorbeVio. The
 * cases cover origin filtering, suppression of repeats, the Android 9 storage permission, APK
 * updates, file-name sanitising and the size limit.
 */
package com.norbevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DescargasTest {

    /**
     * Builds the message the page sends after fetching a file. The bytes travel as Base64 without
     * line breaks, inside JSON whose tipo is guardar.
     */
    static String guardar(String nombre, String mime, byte[] datos) throws Exception {
        return new JSONObject().put("tipo", "guardar").put("nombre", nombre).put("mime", mime)
                .put("datos", Base64.encodeToString(datos, Base64.NO_WRAP)).toString();
    }

    /** What the file of that name in Downloads/NorbeVio holds, through MediaStore; null if none. */
    static String enDescargas(ContentResolver cr, String nombre) throws Exception {
        Uri coleccion = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Filters the primary volume's Downloads collection by display name and by the NorbeVio
        // relative path, so a file of the same name in another folder doesn't match.
        try (Cursor cur = cr.query(coleccion, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{nombre, "Download/NorbeVio/"}, null)) {
            // No matching row means nothing was saved under that name.
            if (!cur.moveToFirst()) return null;
            // Appending the row's _ID to the collection Uri addresses that single item, and its
            // bytes are decoded as UTF-8.
            try (InputStream in = cr.openInputStream(Uri.withAppendedPath(coleccion, cur.getString(0)))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Reads the title of an AppCompat AlertDialog through the view id its layout uses for the
     * title.
     */
    static String titulo(Dialog dialogo) {
        return ((TextView) dialogo.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * A download from another origin is ignored. A download from the app's own origin asks the
     * page to fetch the file, and the save that follows offers to open it.
     */
    @Test
    public void unCsvDelMismoOrigenSeGuardaEnDescargas() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        WebView web = actividad.getBridge().getWebView();
        DownloadListener oyente = shadowOf(web).getDownloadListener();
        oyente.onDownloadStart("https://otro.example/informe.csv", "", "", "text/csv", 8);
        shadowOf(Looper.getMainLooper()).idle();
        // No script was evaluated, so the cross-origin URL never reached the page.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        oyente.onDownloadStart("http://127.0.0.1:8089/api/informe", "",
                "attachment; filename=\"informe.csv\"", "text/csv", 8);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener hands the URL and the name to the page's __ecfAppDescargar function,
        // quoting both as JSON strings.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__ecfAppDescargar("
                + JSONObject.quote("http://127.0.0.1:8089/api/informe") + ",\"informe.csv\")"));

        // The page answers with the bytes. The charset parameter of the MIME type must not reach
        // the open intent, which expects plain text/csv.
        Arranque.mensaje(guardar("informe.csv", "text/csv; charset=utf-8", "a;b\n1;2\n".getBytes()));
        // Saving runs in the background, so the test pumps the main looper until the ready dialog
        // appears.
        Arranque.esperar(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals(actividad.getString(R.string.descarga_lista_titulo), titulo(dialogo));
        ((AlertDialog) dialogo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an ACTION_VIEW whose content Uri, served by the app's
        // FileProvider under compartir, returns the saved bytes.
        Intent abrir = shadowOf(actividad).getNextStartedActivity();
        try (InputStream in = actividad.getContentResolver().openInputStream(abrir.getData())) {
            assertEquals("a;b\n1;2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals("text/csv", abrir.getType());
        assertEquals("content://com.norbevio.app.fileprovider/compartir/informe.csv", abrir.getDataString());
    }

    /**
     * Repeated starts of the same URL are swallowed for four seconds. At 3999 ms the
     * evaluated-script callback is unchanged, and 1 ms later a new evaluation replaces it.
     */
    @Test
    public void laMismaUrlSeIgnoraDuranteCuatroSegundos() throws Exception {
        WebView web = Arranque.iniciar().get().getBridge().getWebView();
        DownloadListener oyente = shadowOf(web).getDownloadListener();
        String url = "blob:http://127.0.0.1:8089/7c1d";
        oyente.onDownloadStart(url, "", "", "text/csv", 8);
        shadowOf(Looper.getMainLooper()).idle();
        // The callback of the evaluated script identifies the request, so a different callback
        // means the listener acted again.
        ValueCallback<String> primera = shadowOf(web).getLastEvaluatedJavascriptCallback();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        oyente.onDownloadStart(url, "", "", "text/csv", 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(primera, shadowOf(web).getLastEvaluatedJavascriptCallback());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        oyente.onDownloadStart(url, "", "", "text/csv", 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(primera, shadowOf(web).getLastEvaluatedJavascriptCallback());
        // The page lacks the script: the download ends in the error toast.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(web.getContext().getString(R.string.descarga_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With SDK_INT forced to Android 9, a save waits for WRITE_EXTERNAL_STORAGE. A denial shows a
     * toast and leaves no temporary file. Once the permission is granted, the file is written
     * straight into the public Downloads/NorbeVio folder.
     */
    @Test
    public void enAndroid9ElArchivoEsperaElPermisoDeAlmacenamiento() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        int sdk = Build.VERSION.SDK_INT;
        // The static SDK_INT affects every version check in this process, so the finally block
        // restores it even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File carpeta = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "NorbeVio");
        // On a device the public folders lie in the external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(carpeta.getParentFile().getParentFile().toPath());
        try {
            Arranque.mensaje(guardar("a.csv", "text/csv", "1".getBytes()));
            // The permission request shows up as an activity started for result, carrying the
            // requested permission names.
            Arranque.esperar(() -> shadowOf(actividad).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult pedido = shadowOf(actividad).getNextStartedActivityForResult();
            String[] permisos = pedido.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permisos);
            // Answering through onRequestPermissionsResult reaches the launcher registered in
            // MainActivity.onCreate, which runs the denial task and shows the toast.
            actividad.onRequestPermissionsResult(pedido.requestCode, permisos, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(actividad.getString(R.string.descarga_permiso), ShadowToast.getTextOfLatestToast());
            // The cache must hold no file whose name starts with descarga, which shows the denied
            // save left nothing behind.
            assertEquals(0, actividad.getCacheDir().list((d, n) -> n.startsWith("descarga")).length);

            shadowOf(actividad.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Arranque.mensaje(guardar("b.csv", "text/csv", "2".getBytes()));
            Arranque.esperar(() -> ShadowDialog.getLatestDialog() != null);
            // a.csv was dropped on denial and not kept for later, while b.csv holds exactly its
            // one byte.
            assertFalse(new File(carpeta, "a.csv").exists());
            assertEquals("2", new String(Files.readAllBytes(new File(carpeta, "b.csv").toPath())));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * An APK that is not this app is refused with the invalid-update toast, and no activity is
     * started. The bytes come from target/otra.apk, which must exist when the test runs.
     */
    @Test
    public void elApkDeOtraAppSeRechaza() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        Arranque.mensaje(guardar("otra.apk", Descargas.MIME_APK, Files.readAllBytes(Paths.get("target/otra.apk"))));
        Arranque.esperar(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(actividad.getString(R.string.actualizacion_invalida), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    /**
     * An APK of this app first asks for permission to install unknown apps. The install intent
     * follows only after that permission is granted and the activity resumes.
     */
    @Test
    public void unaActualizacionDeEstaAppVaAlInstaladorTrasElPermiso() throws Exception {
        ActivityController<? extends MainActivity> controlador = Arranque.iniciar();
        MainActivity actividad = controlador.get();
        Arranque.mensaje(guardar("norbevio.apk", Descargas.MIME_APK, Files.readAllBytes(Paths.get("target/app.apk"))));
        Arranque.esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(actividad.getString(R.string.actualizacion_permiso_titulo), titulo(dialogo));
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(actividad).getNextStartedActivity().getAction());

        // Granting install permission and cycling through pause and resume starts the installer.
        // Its Uri lies under the FileProvider's actualizacion path and carries a read grant.
        shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(true);
        controlador.pause().resume();
        Intent instalar = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Descargas.MIME_APK, instalar.getType());
        assertEquals("content://com.norbevio.app.fileprovider/actualizacion/norbevio.apk", instalar.getDataString());
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * The expected sanitising is as follows. Path segments and leading dots are dropped, and
     * characters such as ':' and '*' become '_'. Outer spaces are trimmed, and a long name is cut
     * to 100 characters before the extension is added. An extension matching the MIME type is kept
     * whatever its case, and archivo is used when nothing usable remains.
     */
    @Test
    public void nombreSeguro() {
        assertEquals("x.pdf", Descargas.nombreSeguro("../..\\x.pdf", "application/pdf"));
        // informe.php swaps its extension for .pdf, whereas datos.txt keeps its own and gains
        // .pdf.
        assertEquals("informe.pdf", Descargas.nombreSeguro("informe.php", "application/pdf"));
        assertEquals("datos.txt.pdf", Descargas.nombreSeguro("datos.txt", "application/pdf"));
        assertEquals("foto.JPG", Descargas.nombreSeguro("foto.JPG", "image/jpeg"));
        assertEquals("oculto.csv", Descargas.nombreSeguro("..oculto", "text/csv"));
        assertEquals("año 2024_enero_.csv", Descargas.nombreSeguro(" año 2024:enero* ", "text/csv"));
        assertEquals("archivo", Descargas.nombreSeguro("?", null));
        assertEquals("a".repeat(100) + ".csv", Descargas.nombreSeguro("a".repeat(120), "text/csv"));
    }

    /**
     * 21 MiB is the largest size that is saved. One byte more gives the error toast and no file,
     * while exactly 21 MiB is stored whole.
     */
    @Test
    public void unArchivoDeMasDe21MiBNoSeGuarda() throws Exception {
        MainActivity actividad = Arranque.iniciar().get();
        // Calls Descargas directly with the app's origin and skips the page message.
        Descargas descargas = new Descargas(actividad, actividad.getBridge().getWebView(), "http://127.0.0.1:8089");
        descargas.guardarBase64("grande.bin", "text/plain",
                Base64.encodeToString(new byte[21 * 1024 * 1024 + 1], Base64.NO_WRAP));
        Arranque.esperar(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(actividad.getString(R.string.descarga_error), ShadowToast.getTextOfLatestToast());
        // A .bin name sent as text/plain is looked up as .txt, the extension its MIME type gives.
        assertNull(enDescargas(actividad.getContentResolver(), "grande.txt"));

        descargas.guardarBase64("justo.bin", "text/plain",
                Base64.encodeToString(new byte[21 * 1024 * 1024], Base64.NO_WRAP));
        Arranque.esperar(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(21 * 1024 * 1024, enDescargas(actividad.getContentResolver(), "justo.txt").length());
    }
}
