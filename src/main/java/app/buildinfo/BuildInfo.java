/*
 * Compile-time constants for this build: its application id, a release type with debugging off,
 * and its version code and name.
 */
package app.buildinfo;

public final class BuildInfo {
  public static final String APPLICATION_ID = "co.telvoria.daftarche";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 300;
  public static final String VERSION_NAME = "3.0.0";
}
