package com.norvavia.rtveprep;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvavia.rtveprep";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.4.0-beta.3";
  public static final String DISTRIBUTION = "web";
  public static final String LICENSE_API_URL = "https://api.vendor.example/rtve";
  public static final String UPDATE_URL = "https://vendor.example/apps/rtve-prep/version.json";
  public static final String STORE_URL = "https://vendor.example/apps/rtve-prep/";
  public static final String PURCHASE_VERIFIER_URL = "";
  public static final String RECEIPT_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsNV7kbsAgQfIiCmUwd9B7fXj4gnH99CJ9yXGZpV0hsIS7bvidfN1a+NffuOuOCuEqI9DBpSkA3bHC8evhXC/n2tTPkKYZAJjEhtJVbndeWpsc5Xd0dmXfb0Ka/yvS5SZGDJkX20C0I7VgdUg7XCvGtXZtR/uxUxkJTlIG6flHhV6wrQWhEEvyxFAwZ69QlBtI5S7WXT2wI48WUw5H3GvEVYHcD78mGUE9c/ZOz29TCnsW8VmpQ/XRUrs1XImfui/hxHPDodx+Q/OiPgs4n+kBHvW8SdHHM2xmfXYm5OLHErQiilDegUgsP+VFF0SawVpNI0lN5PFNH19d7i6DOb2SQIDAQAB";
}
