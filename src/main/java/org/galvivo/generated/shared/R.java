package org.galvivo.generated.shared;

public final class R {

    private R() {}

    public static final class xml {
        public static final int hive_backup_rules       = 0x7f140001;
        public static final int hive_network_security_config = 0x7f140002;

        private xml() {}
    }
}
