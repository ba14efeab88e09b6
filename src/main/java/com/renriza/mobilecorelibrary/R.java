package com.renriza.mobilecorelibrary;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int _1080p=0x7f0e0000;
        public static final int _720p=0x7f0e0001;
        public static final int shader_fsh=0x7f0e0007;
        public static final int shader_fsh_nv12=0x7f0e0008;
        public static final int shader_vsh=0x7f0e0009;
        public static final int vga=0x7f0e000b;

        private raw() {

        }
    }
}
