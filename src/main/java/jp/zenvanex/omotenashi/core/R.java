package jp.zenvanex.omotenashi.core;

import androidx.annotation.XmlRes;

public final class R {
    private R() {
    }

    public static final class xml {
        @XmlRes
        public static int backup_settings = 0x7f140001;
        @XmlRes
        public static int data_extraction_rules = 0x7f140003;

        private xml() {
        }
    }
}
