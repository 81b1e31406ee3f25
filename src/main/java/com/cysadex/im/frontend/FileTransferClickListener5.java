/*
 * Captures a row's position, item view, flag, id, context, text and URI when a file-transfer row
 * is bound, then forwards them unchanged with the clicked view to IMAdapter's handler numbered 5.
 * It is the only one of these row listeners that passes both the item view and a URI.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public final class FileTransferClickListener5 implements View.OnClickListener {

    private final IMAdapter adapter;
    private final int position;
    private final View itemView;
    private final boolean flag;
    private final long id;
    private final Context context;
    private final String text;
    private final Uri uri;

    public FileTransferClickListener5(IMAdapter adapter, int position, View itemView, boolean flag, long id, Context context, String text, Uri uri) {
        this.adapter = adapter;
        this.position = position;
        this.itemView = itemView;
        this.flag = flag;
        this.id = id;
        this.context = context;
        this.text = text;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        this.adapter._lambda$bindViewForFileTransfer$5$IMAdapter(this.position, this.itemView, this.flag, this.id, this.context, this.text, this.uri, view);
    }
}
