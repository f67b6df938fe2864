package com.fenbelio.adwell;

/** Declaration of application manifest content. */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name prefixed with the application package.
         */
        public static final String MAPS_RECEIVE="com.fenbelio.adwell.permission.MAPS_RECEIVE";
    }
}
