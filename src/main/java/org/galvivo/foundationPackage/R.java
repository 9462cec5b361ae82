package org.galvivo.foundationPackage;

public final class R {

    private R() {}

    public static final class xml {
        public static final int shared_paths                           = 0x7f140005;

        private xml() {}
    }

    public static final class style {
        public static final int Theme_Hive_Overlay                     = 0x7f12013c;

        private style() {}
    }

    public static final class string {
        public static final int app_name                               = 0x7f110026;

        private string() {}
    }
}
