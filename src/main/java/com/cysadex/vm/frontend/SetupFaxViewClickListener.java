/*
 * Forwards a click on a message's fax view to the adapter. It passes along the message id, tag and
 * expanded flag that were captured when the listener was built, so each listener carries its own
 * row's state.
 */
package com.cysadex.vm.frontend;

import android.view.View;

public final class SetupFaxViewClickListener implements View.OnClickListener
{
  private final MessageCursorAdapter adapter;
  private final long messageId;
  private final MessageCursorAdapter.Tag tag;
  private final boolean expanded;

  public SetupFaxViewClickListener(final MessageCursorAdapter adapter, final long messageId, final MessageCursorAdapter.Tag tag, final boolean expanded)
  {
    this.adapter = adapter;
    this.messageId = messageId;
    this.tag = tag;
    this.expanded = expanded;
  }

  @Override
  public final void onClick(final View view)
  {
    adapter._lambda$setupFaxView$13$MessageCursorAdapter(messageId, tag, expanded, view);
  }
}
