/*
 * Starts ChooseContactNumberActivity with a bound engine, a current mailbox and contacts
 * permissions granted. It then re-creates the activity and checks that the new instance still has
 * its tagged list fragment and its action bar. The service binder is registered with the shadow
 * application before the activity is built, so a bindService for AccessionService reaches that
 * binder.
 */
package com.cysadex.contacts.frontend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.cysadex.common.MailboxId;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.Mailbox;
import com.cysadex.permissions.PermissionGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen for picking a contact's number keeps its list and toolbar when it is re-created, as
 * after the device is turned.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseContactNumberTest
{
    @Test
    public void contactListSurvivesRecreation()
    {
        Application app = RuntimeEnvironment.getApplication();
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, AccessionService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessionService.class), binder);
        LocalBinderInterface engine = (LocalBinderInterface) binder;
        EngineContext context = (EngineContext) engine.getEngineContextInterface();
        new Mailbox("127.0.0.1:9", "", false, "5551234", context.getMailboxManager(), context)
                .add(context.getDb());
        MailboxId.setInSharedPrefs(app, engine.getAccountInterface().getCurrentMailbox().getAsLong("_id"));
        // Grants each permission string in the CONTACTS group to the shadow application before the
        // activity is built.
        shadowOf(app).grantPermissions(PermissionGroup.CONTACTS.getPermissionStrings());

        ActivityController<ChooseContactNumberActivity> controller =
                Robolectric.buildActivity(ChooseContactNumberActivity.class).setup();
        // recreate takes the activity through destruction and a new creation with saved state, the
        // way a configuration change does.
        controller.recreate();

        // After recreate, get returns the new instance, not the one built by setup.
        ChooseContactNumberActivity activity = controller.get();
        // The fragment is found by the tag it was added under, so a missing tag after re-creation
        // fails here.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("chooseContactNumberFragment"));
        assertNotNull(activity.getSupportActionBar());
    }
}
