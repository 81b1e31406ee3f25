/*
 * Loads contact photos keyed directly by contact ID, so the key is already the ID the base loader
 * uses.
 */
package com.cysadex.avatar;

import android.content.Context;
import android.os.Handler;

public class IDContactImageLoader extends AbstractContactImageLoader<Long> {

  public IDContactImageLoader(Context context, Handler uiHandler,
      AbstractContactImageLoader.ImageSize imageSize) {
    super(context, uiHandler, imageSize);
  }

  @Override
  protected Long getContactId(final Long imageKey) {
    return imageKey;
  }
}
