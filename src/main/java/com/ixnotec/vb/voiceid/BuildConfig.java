package com.ixnotec.vb.voiceid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixnotec.vb.voiceid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "1.4.2";
  public static final String EVENT_SERVER_URL = "https://biometrics.voice-service.example:4433/EventServer";
  public static final String NSS_PROJECT = "voiceid_app";
  public static final String NSS_SERVER_URL = "https://biometrics.voice-service.example/Middleware/MiddlewareService.svc";
}
