package global.cloudcoin.qmail;

public final class R {
    public static final class style {
        public static int Theme_QMail = 0x7f09000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;

        private xml() {}
    }

    private R() {}
}
