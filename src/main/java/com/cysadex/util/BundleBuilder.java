/*
 * Wraps one Bundle whose puts chain. build returns that same Bundle, so later puts through the
 * builder still change it.
 */
package com.cysadex.util;

import android.os.Bundle;

/**
 * Builds a Bundle through chained calls, e.g. BundleBuilder.create().putString(k, v).build().
 */
public class BundleBuilder {

  private final Bundle mBundle = new Bundle();

  private BundleBuilder() {
  }

  public static BundleBuilder create() {
    return new BundleBuilder();
  }

  public BundleBuilder putString(String key, String value) {
    mBundle.putString(key, value);
    return this;
  }

  public Bundle build() {
    return mBundle;
  }
}
