package dev.poca.android;

/**
 * Automatic field
 */
public final class BuildConfig {

  /**
   * Automatic field
   */
  public static final String APPLICATION_ID = "dev.poca.android";
  /**
   * Automatic field
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Automatic field
   */
  public static final int VERSION_CODE = 8;

  /**
   * Automatic field
   */
  public static final boolean DEBUG = false;

  /**
   * Automatic field
   */
  public static final String VERSION_NAME = "0.5.1";

  /**
   * Automatic field
   */
  public static final String FALLBACK_STUN_SERVER = "stun:stun.l.google.com:19302";

  /**
   * Automatic field
   */
  public static final String ICE_TRANSPORT_POLICY = "all";

  /**
   * Automatic field
   */
  public static final String API_BASE_URL = "https://poca.example";
}
