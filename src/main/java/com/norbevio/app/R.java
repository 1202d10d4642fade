package com.norbevio.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ecf_azul = 2131034162;
        public static int ecf_azul2 = 2131034163;
        public static int ecf_azul_fin = 2131034164;
        public static int ecf_azul_osc = 2131034165;
        public static int ecf_borde = 2131034166;
        public static int ecf_celeste = 2131034167;
        public static int ecf_cian = 2131034168;
        public static int ecf_cian_texto = 2131034169;
        public static int ecf_fondo = 2131034170;
        public static int ecf_gris = 2131034171;
        public static int ecf_tinta = 2131034172;

        private color() {
        }
    }

    public static final class drawable {
        public static int boton_cian = 2131165264;
        public static int ic_abrir_con = 2131165275;
        public static int ic_compartir = 2131165282;
        public static int ic_guardar = 2131165283;
        public static int ic_imprimir = 2131165284;
        public static int ic_launcher_background = 2131165285;
        public static int ic_launcher_foreground = 2131165286;
        public static int ic_launcher_monochrome = 2131165287;
        public static int ic_sin_conexion = 2131165288;
        public static int ic_volver = 2131165289;
        public static int splash_marca = 2131165304;
        public static int tarjeta = 2131165305;

        private drawable() {
        }
    }

    public static final class id {
        public static int sin_conexion = 2131230867;
        public static int sin_conexion_reintentar = 2131230868;
        public static int sin_conexion_tarjeta = 2131230869;
        public static int visor_abrir_con = 2131230914;
        public static int visor_compartir = 2131230915;
        public static int visor_estado = 2131230916;
        public static int visor_guardar = 2131230917;
        public static int visor_imprimir = 2131230918;
        public static int visor_paginas = 2131230919;
        public static int visor_raiz = 2131230920;
        public static int visor_subtitulo = 2131230921;
        public static int visor_titulo = 2131230922;
        public static int visor_volver = 2131230923;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int sin_conexion = 2131427371;
        public static int visor_pdf = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int actualizacion_invalida = 2131558427;
        public static int actualizacion_permiso_ir = 2131558428;
        public static int actualizacion_permiso_texto = 2131558429;
        public static int actualizacion_permiso_titulo = 2131558430;
        public static int app_name = 2131558432;
        public static int cancelar = 2131558440;
        public static int cerrar = 2131558441;
        public static int compartir_con = 2131558442;
        public static int custom_url_scheme = 2131558443;
        public static int descarga_abrir = 2131558444;
        public static int descarga_bajando = 2131558445;
        public static int descarga_compartir = 2131558446;
        public static int descarga_error = 2131558447;
        public static int descarga_imprimir = 2131558448;
        public static int descarga_lista_titulo = 2131558449;
        public static int descarga_permiso = 2131558450;
        public static int descarga_sin_app = 2131558451;
        public static int enlace_sin_app = 2131558452;
        public static int imprimir_sin_servicio = 2131558453;
        public static int package_name = 2131558455;
        public static int salir_si = 2131558456;
        public static int salir_titulo = 2131558457;
        public static int sin_conexion_aviso = 2131558459;
        public static int sin_conexion_conectando = 2131558460;
        public static int sin_conexion_reintentar = 2131558461;
        public static int sin_conexion_texto = 2131558462;
        public static int sin_conexion_titulo = 2131558463;
        public static int title_activity_main = 2131558465;
        public static int visor_abrir_con = 2131558466;
        public static int visor_cargando = 2131558467;
        public static int visor_error = 2131558468;
        public static int visor_guardado = 2131558469;
        public static int visor_guardar = 2131558470;
        public static int visor_sin_guardar = 2131558471;
        public static int volver = 2131558472;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int BotonBarra = 2131624107;
        public static int DialogoECF = 2131624108;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }
}
