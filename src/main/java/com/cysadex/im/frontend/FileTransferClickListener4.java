/*
 * Captures a row's position, item view, flag, id, context and text when a file-transfer row is
 * bound, then forwards them unchanged with the clicked view to IMAdapter's handler numbered 4. It
 * holds the same fields as the listener for handler 3 and differs only in the handler it calls.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.view.View;

public final class FileTransferClickListener4 implements View.OnClickListener {

    private final IMAdapter adapter;
    private final int position;
    private final View itemView;
    private final boolean flag;
    private final long id;
    private final Context context;
    private final String text;

    public FileTransferClickListener4(IMAdapter adapter, int position, View itemView, boolean flag, long id, Context context, String text) {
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
        this.adapter._lambda$bindViewForFileTransfer$4$IMAdapter(this.position, this.itemView, this.flag, this.id, this.context, this.text, view);
    }
}
