package com.dravovo.crp;

/**
 * Automatic generated class holding all permission values in AndroidManifest.xml.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The name is the package name plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = "com.dravovo.crp.permission.C2D_MESSAGE";
    }
}
