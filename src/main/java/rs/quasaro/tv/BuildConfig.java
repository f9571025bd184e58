package rs.quasaro.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "rs.quasaro.tv";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "a166605";
  public static final String APPLICATION_NAME = "";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 222170200;
  public static final String VERSION_NAME = "2.17.2";
  public static final String BRANCH_NAME = "2023-04-11T11:49:59";
  public static final String BRANCH_COMMIT_SHA = "";
  public static final String ENVIRONMENT = "Telenor_Serbia_Prod";
  public static final String PARTNER_ID = "";
  public static final String APP_SCHEME = "kux-rn";
  public static final String ENDPOINT = "";
  public static final String DEFAULT_USER = "";
  public static final String DEFAULT_PASSWORD = "";
  public static final String APP_ID = "rs.quasaro.tv";
  public static final String IS_PRODUCTION = "true";
  public static final String IS_SENTRY_ENABLED = "true";
  public static final String KS = "";
  public static final String YOUBORA_ACCOUNT_ID = "";
  public static final String SPLASH_BACKGROUND = "#002340";
  public static final String SPLASH_IMG_SPINNER = "null";
  public static final String SPLASH_TYPE = "mp4";
  public static final String APP_STORE_FILE = "keystore.keystore";
  public static final String APP_STORE_PASSWORD = "<STORE_PASSWORD>";
  public static final String APP_STORE_KEY_ALIAS = "tv.upload.key";
  public static final String APP_STORE_KEY_PASSWORD = "<KEY_PASSWORD>";
}
