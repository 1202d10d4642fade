package com.norbevio.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Actividad principal: el WebView de Capacitor con el plugin {@link PuenteApp}. Muestra la marca
 * del tema de inicio hasta que la primera página es visible, y la pantalla de sin conexión
 * encima del WebView cuando el servidor no responde.
 */
public class MainActivity extends BridgeActivity {

    private boolean conMarca = true;
    private View sinConexion;
    /** Tarea que espera el permiso de almacenamiento (Android 9 y anteriores). */
    private Runnable conPermiso;
    private Runnable sinPermiso;
    private ActivityResultLauncher<String> pedirAlmacenamiento;

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        registerPlugin(PuenteApp.class);
        super.onCreate(estadoGuardado);
        // BridgeActivity cambia al tema sin marca: la marca queda de fondo hasta la primera página.
        getWindow().setBackgroundDrawableResource(R.drawable.splash_marca);
        bridge.getWebView().setVisibility(View.INVISIBLE);
        pedirAlmacenamiento = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), concedido -> {
                    Runnable tarea = concedido ? conPermiso : sinPermiso;
                    conPermiso = null;
                    sinPermiso = null;
                    if (tarea != null) tarea.run();
                    if (!concedido) {
                        Toast.makeText(this, R.string.descarga_permiso, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Quita la marca de inicio y muestra el WebView; solo la primera vez hace algo. */
    void primeraPaginaVisible() {
        if (!conMarca) return;
        conMarca = false;
        getWindow().setBackgroundDrawableResource(R.color.ecf_fondo);
        bridge.getWebView().setVisibility(View.VISIBLE);
    }

    /** Muestra la pantalla de sin conexión encima del WebView. */
    void mostrarSinConexion() {
        if (sinConexion == null) {
            WebView web = bridge.getWebView();
            ViewGroup padre = (ViewGroup) web.getParent();
            sinConexion = LayoutInflater.from(this).inflate(R.layout.sin_conexion, padre, false);
            sinConexion.findViewById(R.id.sin_conexion_reintentar).setOnClickListener(v -> {
                PuenteApp puente = PuenteApp.activo();
                if (puente != null) puente.reintentar();
            });
            padre.addView(sinConexion);
        }
        sinConexion.setVisibility(View.VISIBLE);
    }

    void ocultarSinConexion() {
        if (sinConexion != null) sinConexion.setVisibility(View.GONE);
    }

    /** Ejecuta la tarea con permiso de escribir en Descargas (desde Android 10 no hace falta);
     *  si el permiso se niega, ejecuta siNo. */
    void conPermisoDeAlmacenamiento(Runnable siNo, Runnable tarea) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            tarea.run();
            return;
        }
        conPermiso = tarea;
        sinPermiso = siNo;
        pedirAlmacenamiento.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onBackPressed() {
        WebView web = bridge.getWebView();
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        new AlertDialog.Builder(this, R.style.DialogoECF)
                .setTitle(R.string.salir_titulo)
                .setPositiveButton(R.string.salir_si, (d, w) -> finish())
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }
}
