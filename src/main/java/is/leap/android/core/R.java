package is.leap.android.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static final int leap_dialog_root = 2131230900;
    }
}
