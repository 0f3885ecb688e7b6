package com.kakao.fotolab.corinne;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f080023;
    }

    public static final class raw {
        public static final int cor_alphablend_fs = 0x7f070000;
        public static final int cor_basic_fs = 0x7f070001;
        public static final int cor_basic_vs = 0x7f070002;
        public static final int cor_brightness_fs = 0x7f070003;
        public static final int cor_cartoon2_fs = 0x7f070004;
        public static final int cor_cartoon_fs = 0x7f070005;
        public static final int cor_contrast_fs = 0x7f070006;
        public static final int cor_contrast_lookup = 0x7f070007;
        public static final int cor_curve_fs = 0x7f070008;
        public static final int cor_grid_fs = 0x7f070009;
        public static final int cor_lightenblend_fs = 0x7f07000a;
        public static final int cor_lightness_fs = 0x7f07000b;
        public static final int cor_loko_fs = 0x7f07000c;
        public static final int cor_loko_lookup = 0x7f07000d;
        public static final int cor_lookup_fs = 0x7f07000e;
        public static final int cor_oes_fs = 0x7f07000f;
        public static final int cor_oldtime_fs = 0x7f070010;
        public static final int cor_oldtime_random256 = 0x7f070011;
        public static final int cor_overlay_fs = 0x7f070012;
        public static final int cor_rgb3d_fs = 0x7f070013;
        public static final int cor_saturation_fs = 0x7f070014;
        public static final int cor_screenblend_fs = 0x7f070015;
        public static final int cor_simplelookup_fs = 0x7f070016;
        public static final int cor_sketch_curves = 0x7f070017;
        public static final int cor_sketch_fs = 0x7f070018;
        public static final int cor_softlight_fs = 0x7f070019;
        public static final int cor_stretch_fs = 0x7f07001a;
        public static final int cor_unsharp_fs = 0x7f07001b;
        public static final int cor_vignette_colorburn_fs = 0x7f07001c;
        public static final int cor_vignette_fs = 0x7f07001d;
        public static final int cor_vignette_multiply_fs = 0x7f07001e;
        public static final int cor_vignette_overlay_fs = 0x7f07001f;
        public static final int cor_vignette_softlight_fs = 0x7f070020;
    }
}
