package jp.co.zenvanex.iabplugin;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131820575;

        private string() {
        }
    }
}
