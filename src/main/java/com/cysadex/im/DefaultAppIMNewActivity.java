package com.cysadex.im;

import android.app.Activity;
import android.os.Bundle;

import com.cysadex.log.Logger;

// Receives SEND or SENDTO intents; only logs that one arrived
public class DefaultAppIMNewActivity extends Activity {

    private static final Logger sLog = new Logger (DefaultAppIMNewActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The intent is only logged; its data is never read and the activity is not finished here.
        sLog.d("Received SEND or SENDTO intent");
    }
}
