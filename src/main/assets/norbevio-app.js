// NorbeVio: page script that PuenteApp injects into the web app's own pages. Downloads and printing
// go to the app as JSON messages through NorbeVioNativo.
(function () {
  'use strict';

  function enviar(mensaje) {
    NorbeVioNativo.postMessage(JSON.stringify(mensaje));
  }

  function base64(bytes) {
    var binario = '';
    for (var i = 0; i < bytes.length; i += 0x8000) {
      binario += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(binario);
  }

  // Descargas.alDescargar: fetches the file (blob:, data: or this page's origin) and posts it in base 64.
  window.__ecfAppDescargar = function (url, nombre) {
    var destino = new URL(url, location.href);
    var local = destino.protocol === 'blob:' || destino.protocol === 'data:';
    if (!local && destino.origin !== location.origin) {
      enviar({ tipo: 'error' });
      return;
    }
    var mime = '';
    fetch(destino.href, { credentials: 'same-origin' })
      .then(function (respuesta) {
        if (!respuesta.ok) throw new Error('HTTP ' + respuesta.status);
        return respuesta.blob();
      })
      .then(function (archivo) {
        mime = archivo.type;
        return archivo.arrayBuffer();
      })
      .then(function (datos) {
        enviar({ tipo: 'guardar', nombre: nombre, mime: mime, datos: base64(new Uint8Array(datos)) });
      })
      .catch(function () {
        enviar({ tipo: 'error' });
      });
  };

  // The page's print goes to the app's native printing.
  window.print = function () {
    enviar({ tipo: 'imprimir', titulo: document.title });
  };
})();
