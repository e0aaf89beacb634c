/*
 * Builds the datahub endpoint URLs from one host that is read once, at class load, from the system
 * property datahub.api.host, falling back to the production API host. The account, beacon and
 * datalogger URLs add fixed /v1 paths to that host, and the registration URL adds an action query
 * to the account URL. The file also holds millisecond timing constants.
 */
package org.obdevik.datalogger.android;

public final class ApiConfig {

  // Various hosts used by the application for api access.

  public static final String PROD_API_HOST = "http://api.datahub.example:8080";
  public static final String BETA_API_HOST = "http://api-beta.datahub.example:8080";
  public static final String DEV_API_HOST = "http://localhost:8080";

  public static final String PROD_WWW_HOST = "http://www.datahub.example";
  public static final String BETA_WWW_HOST = "http://www-beta.datahub.example:8080";
  public static final String DEV_WWW_HOST = "http://localhost:8080";

  // The datahub host: the system property datahub.api.host, else production.
  public static final String API_HOST = System.getProperty("datahub.api.host", PROD_API_HOST);
  /**
   * The trailing slash lets callers append a relative path directly to this base.
   */
  public static final String API_BASE_URL = API_HOST + "/v1/";

  public static final String ACCOUNT_URL = API_HOST + "/v1/account.do";
  public static final String BEACON_URL = API_HOST + "/v1/beacon.do";
  public static final String DATALOGGER_URL = API_HOST + "/v1/datalogger.do";
  /**
   * The result is the account URL followed by ?action=register, so it follows whichever host
   * API_HOST resolved to.
   */
  public static final String REGISTER_URL = ACCOUNT_URL + "?action=register";
  public static final String REGISTRATION_DOC_TAG = "RegistrationRequest";

  public static final int AUTH_TOKEN_TTL = 1000 * 60 * 15; // 15mins

  public static final int ONE_MINUTE = 1000 * 60;

  /**
   * Returns the value fixed at class load, so setting the system property later has no effect
   * here.
   */
  public static String getRegistrationUrl() {
    return REGISTER_URL;
  }

}
