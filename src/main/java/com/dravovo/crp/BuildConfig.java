package com.dravovo.crp;

/**
 * Automatic generated class.
 */
public final class BuildConfig {
    /**
     * "true" if debug.
     */
    public static final boolean DEBUG = false;
}
