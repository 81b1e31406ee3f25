package com.cysadex.engine;

import android.content.ContentValues;

/**
 * Base for indications tied to one mailbox that can store their values as ContentValues.
 */
abstract class MailboxServiceIndication extends ServiceIndication {

  MailboxServiceIndication(
      String tag, EngineContextInterface context, long mailboxId, String indication) {
    super(tag, context, mailboxId, indication);
  }

  /**
   * Store this indication's values in the given ContentValues.
   */
  abstract void saveValues(ContentValues values);
}
