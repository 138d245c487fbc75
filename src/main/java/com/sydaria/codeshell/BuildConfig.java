package com.sydaria.codeshell;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sydaria.codeshell";
  public static final String BUILD_TYPE = "release";
  /** 壳的接口版本。 */
  public static final int SHELL_API = 9;
  /** 厂商公钥（SPKI 的 base64）。 */
  public static final String CODE_SIGN_PUBKEY =
          "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEiC/C+be5Rd8nsM6UvN5OI7gHE55v753AmKPcxUTouxcH4B7gTm0+17N5YVpf9fSHHaoMHtTTGyy1DzuuJmT5gw==";
}
