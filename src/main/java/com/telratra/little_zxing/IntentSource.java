package com.telratra.little_zxing;

/** Represents the source of the Intent that caused the app to start. */
public enum IntentSource {

  /**
   * The possible origins of the starting Intent. NONE covers a start from none of the others.
   */
  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE;

}
