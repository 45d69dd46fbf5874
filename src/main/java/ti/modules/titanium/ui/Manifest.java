package ti.modules.titanium.ui;

public final class Manifest {
    /**
     * Holds the same strings as com.obnora.app.Manifest; keep both copies identical.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obnora.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.obnora.app.permission.MAPS_RECEIVE";
    }

    public Manifest() {
    }
}
