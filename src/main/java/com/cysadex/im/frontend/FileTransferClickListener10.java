/*
 * Carries the URI, flag, id and text captured for one file-transfer row and, when the row's view
 * is clicked, hands them with the clicked view to IMAdapter's handler numbered 10, which does all
 * the work.
 */
package com.cysadex.im.frontend;

import android.net.Uri;
import android.view.View;

public final class FileTransferClickListener10 implements View.OnClickListener {

    private final IMAdapter adapter;
    private final Uri uri;
    private final boolean flag;
    private final long id;
    private final String text;

    public FileTransferClickListener10(IMAdapter adapter, Uri uri, boolean flag, long id, String text) {
        this.adapter = adapter;
        this.uri = uri;
        this.flag = flag;
        this.id = id;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        this.adapter._lambda$bindViewForFileTransfer$10$IMAdapter(this.uri, this.flag, this.id, this.text, view);
    }
}
