package com.norbevio.app;

import android.net.Uri;

import java.util.Locale;

/**
 * Origen de una URL: {@code esquema://host[:puerto]}, en minúsculas, o null si la URL no tiene
 * esquema o host. Dos URL son del mismo origen cuando sus orígenes son iguales.
 */
final class Origen {
    private Origen() {
    }

    static String de(Uri uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null
                || uri.getHost().isEmpty()) return null;
        String origen = uri.getScheme().toLowerCase(Locale.ROOT) + "://"
                + uri.getHost().toLowerCase(Locale.ROOT);
        return uri.getPort() == -1 ? origen : origen + ":" + uri.getPort();
    }

    static String de(String url) {
        return url == null ? null : de(Uri.parse(url));
    }
}
