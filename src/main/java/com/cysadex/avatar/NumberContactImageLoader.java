/*
 * Loads contact photos keyed by phone number, first resolving each number to a contact ID.
 */
package com.cysadex.avatar;

import android.content.Context;
import android.os.Handler;

import com.cysadex.vm.exceptions.ContactNotFoundException;

public class NumberContactImageLoader extends AbstractContactImageLoader<String> {

  public NumberContactImageLoader(Context context, Handler uiHandler,
      ImageSize imageSize) {
    super(context, uiHandler, imageSize);
  }

  @Override
  protected Long getContactId(final String imageKey) {
    Long contactId = null;
    try {
      contactId = mContactNumberUtils.contactIdFromNumber(imageKey);
    } catch (ContactNotFoundException e) {
      // A number with no matching contact gives a null ID instead of letting the exception reach
      // the loader thread.
      contactId = null;
    }
    return contactId;
  }
}
