package org.obdevik.datalogger.android;

public final class BuildConfig {

  public final static boolean DEBUG = true;

}
