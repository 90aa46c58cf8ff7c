package com.ws.WondersoftRetailer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
