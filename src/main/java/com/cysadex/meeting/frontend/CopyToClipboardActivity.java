/*
 * Copies the "text to copy" extra to the primary clipboard as a plain-text clip, shows a long
 * toast, and finishes inside the same onCreate, so the activity never stays on screen.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * Copies the given text to the clipboard and brings up a toast
 * to notify the user.
 */
public class CopyToClipboardActivity extends Activity {
    private static final Logger sLog = new Logger(CopyToClipboardActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is passed on unchanged and may be null, in which case the clip holds null
        // text.
        String text = getIntent().getStringExtra("text to copy");
        copyToClipboard(text);

        ToastDisplayer displayer = new ToastDisplayer(this);
        displayer.showToast(R.string.meeting_copy_url_button_clicked, Toast.LENGTH_LONG);
        finish();
    }
    
    private void copyToClipboard(String text) {
        sLog.i("Copying meeting URL to clipboard: ", text);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The label only describes the clip; the text is what gets pasted.
        ClipData clip = ClipData.newPlainText("Meeting URL", text);
        clipboard.setPrimaryClip(clip);
    }
}
