package com.cysadex.common.frontend;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cysadex.call.LockScreenContext;
import com.cysadex.call.LockScreenContextFactory;
import com.cysadex.common.Ringer;
import com.cysadex.cp.Gamma.R;

/**
 * This class can be used as a starting point for implementing an Activity that is designed
 * to appear and be interacted with while the phone is locked.
 */
public abstract class AbstractAnswerLockScreen extends AnalysedActivity {
    protected LockScreenContext mContext;
    private Ringer mRinger;
    private static final LockScreenContextFactory sContextFactory =
            new LockScreenContextFactory();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Each creation takes a fresh context from the factory, which is shared by all instances
        // of this class.
        mContext = sContextFactory.getNewContext(this);

        // Remove the title bar, turn the screen on and display over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features and flags are set before the content view because requestWindowFeature
        // has to be called before any content is added.
        setContentView(getLayout());

        TextView pointlessText = (TextView) findViewById(R.id.pointlessText);
        // The layout from getLayout() need not contain this view.
        if (pointlessText != null) {
            pointlessText.setText(R.string.pointless_string_wifi);
        }
    }

    /**
     * Until startRinger() has run, mRinger is null and every key goes straight to the normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Let the ringer handle hardware key presses first.
        if (mRinger != null && mRinger.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected abstract int getLayout();

    protected void startRinger() {
        // The ringer is created once and reused on later starts.
        if (mRinger == null) {
            mRinger = new Ringer(this);
        }
        mRinger.start();
    }

    protected void stopRinger(boolean insideMainThread) {
        // Does nothing if the ringer was never started.
        if (mRinger != null) {
            mRinger.stop(insideMainThread);
        }
    }
}
