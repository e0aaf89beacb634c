package org.obdevik.datalogger.android.core;

/**
 * The application-wide build configuration variables.
 */
public final class BuildConfig {

    /**
     * The DEBUG build configuration flag.
     */
    public static final boolean DEBUG = true;
    
}
