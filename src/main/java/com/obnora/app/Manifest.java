package com.obnora.app;

public final class Manifest {
    /**
     * Permission names under the com.obnora.app package, exposed as string constants.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obnora.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.obnora.app.permission.MAPS_RECEIVE";
    }

    public Manifest() {
    }
}
