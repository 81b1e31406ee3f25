/*
 * Signs the engine in, opens StandaloneSettingsActivity and flips its Wi-Fi calling switch. A
 * locally built AccessionService provides the binder for the app's binds and the engine context. A
 * Mailbox is added to the engine's database, and its id is saved in shared preferences as the
 * current mailbox. After the click, the stored choice must be false and an UNREGISTER action must
 * be among the services the app started.
 */
package com.cysadex.settings.frontend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen of this brand: its switch turns Wi-Fi calling off and on.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneSettingsActivityTest
{
    @Test
    public void wifiCallingSwitchStoresTheChoiceAndUnregisters()
    {
        Application app = RuntimeEnvironment.getApplication();
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, AccessionService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessionService.class), binder);
        // Signed in: the engine holds a mailbox (its server is this machine's closed port 9).
        LocalBinderInterface engine = (LocalBinderInterface) binder;
        EngineContext context = (EngineContext) engine.getEngineContextInterface();
        new Mailbox("127.0.0.1:9", "", false, "5551234", context.getMailboxManager(), context)
                .add(context.getDb());
        // The screen reads the mailbox id from preferences, so it is set to the _id of the mailbox
        // the account now reports.
        MailboxId.setInSharedPrefs(app, engine.getAccountInterface().getCurrentMailbox().getAsLong("_id"));

        StandaloneSettingsActivity activity =
                Robolectric.buildActivity(StandaloneSettingsActivity.class).setup().get();
        // Runs the work the bind and setup posted, so the switch shows its final state before it
        // is checked.
        ShadowLooper.idleMainLooper();

        Switch wifiCalling = activity.findViewById(R.id.switch_button);
        // The switch starts on and enabled for a signed-in mailbox with no stored choice.
        assertTrue(wifiCalling.isChecked());
        assertTrue(wifiCalling.isEnabled());

        wifiCalling.performClick();

        // The default of true means an unwritten value would fail this check, so false proves the
        // choice was stored.
        assertFalse(Constants.getBoolean(app, "com.cysadex.cp.Gamma.VoWiFi", true));
        List<String> actions = new ArrayList<>();
        // Every started-service intent is drained, because the UNREGISTER may not be the first one
        // started.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
        {
            actions.add(i.getAction());
        }
        assertTrue(actions.toString(), actions.contains("com.cysadex.cp.Gamma.call.action.UNREGISTER"));
    }
}
