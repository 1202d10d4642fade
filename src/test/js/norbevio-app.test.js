// Runs assets/norbevio-app.js in Node with a stand-in NorbeVioNativo that records what is posted.
'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const http = require('node:http');
const path = require('node:path');
const vm = require('node:vm');
const { Blob } = require('node:buffer');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/norbevio-app.js'), 'utf8');

function pagina(origen) {
  const enviados = [];
  const window = {
    location: new URL(origen + '/inicio'),
    document: { title: 'Factura 7' },
    NorbeVioNativo: { postMessage: (texto) => enviados.push(JSON.parse(texto)) },
    fetch, URL, btoa,
  };
  window.window = window;
  vm.runInNewContext(script, window);
  const siguiente = () => new Promise((listo) => {
    const espera = setInterval(() => {
      if (enviados.length) { clearInterval(espera); listo(enviados.shift()); }
    }, 5);
  });
  return { window, siguiente };
}

test('downloads post the file in base 64, or an error', async () => {
  const servidor = http.createServer((pedido, respuesta) => {
    if (pedido.url !== '/informe.csv') { respuesta.writeHead(404); respuesta.end(); return; }
    respuesta.writeHead(200, { 'Content-Type': 'text/csv' });
    respuesta.end('a;b\n1;2\n');
  });
  await new Promise((listo) => servidor.listen(0, '127.0.0.1', listo));
  const origen = 'http://127.0.0.1:' + servidor.address().port;
  try {
    const { window, siguiente } = pagina(origen);

    window.__ecfAppDescargar(URL.createObjectURL(new Blob(['ñ,1'], { type: 'text/csv' })), 'a.csv');
    assert.deepStrictEqual(await siguiente(), {
      tipo: 'guardar', nombre: 'a.csv', mime: 'text/csv',
      datos: Buffer.from('ñ,1').toString('base64'),
    });

    window.__ecfAppDescargar(origen + '/informe.csv', 'informe.csv');
    assert.deepStrictEqual(await siguiente(), {
      tipo: 'guardar', nombre: 'informe.csv', mime: 'text/csv',
      datos: Buffer.from('a;b\n1;2\n').toString('base64'),
    });

    window.__ecfAppDescargar(origen + '/falta.csv', 'falta.csv');
    assert.deepStrictEqual(await siguiente(), { tipo: 'error' });
  } finally {
    servidor.close();
  }
});

test('window.print asks the app to print the page', async () => {
  const { window, siguiente } = pagina('http://127.0.0.1:8089');
  window.print();
  assert.deepStrictEqual(await siguiente(), { tipo: 'imprimir', titulo: 'Factura 7' });
});
