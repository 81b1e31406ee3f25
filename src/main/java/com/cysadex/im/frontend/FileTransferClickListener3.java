/*
 * Captures a row's position, item view, flag, id, context and text when a file-transfer row is
 * bound, then forwards them unchanged with the clicked view to IMAdapter's handler numbered 3. The
 * values are fixed at bind time, so a row bound again needs a new listener to pass new values.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.view.View;

public final class FileTransferClickListener3 implements View.OnClickListener {

    private final IMAdapter adapter;
    private final int position;
    private final View itemView;
    private final boolean flag;
    private final long id;
    private final Context context;
    private final String text;

    public FileTransferClickListener3(IMAdapter adapter, int position, View itemView, boolean flag, long id, Context context, String text) {
        this.adapter = adapter;
        this.position = position;
        this.itemView = itemView;
        this.flag = flag;
        this.id = id;
        this.context = context;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        this.adapter._lambda$bindViewForFileTransfer$3$IMAdapter(this.position, this.itemView, this.flag, this.id, this.context, this.text, view);
    }
}
