/*
 * Runs GroupContactEditActivity end to end under Robolectric. The test binds a real
 * AccessionService, adds a mailbox, opens the activity to create a group from one chat recipient,
 * names the group through the dialog and reads the result back through GroupContactManager. The
 * steps have to run in this order: the binding and the mailbox come first, the list must have
 * loaded before its checked count is read, and the name dialog is looked up only after the save
 * menu item is clicked.
 */
package com.cysadex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.cysadex.common.MailboxId;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.Mailbox;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.groupcontacts.frontend.GroupContactEditActivity;
import com.cysadex.im.frontend.IMRecipient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A group contact made from chosen chat recipients is named by the user and stored with them as
 * its members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupContactEditTest
{
    @Test
    public void savingANewGroupContactStoresItsNameAndMembers() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and bound by hand, then registered with the shadow application,
        // so a bindService for AccessionService connects to this binder.
        AccessionService service = Robolectric.buildService(AccessionService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, AccessionService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AccessionService.class), binder);
        LocalBinderInterface engine = (LocalBinderInterface) binder;
        EngineContext context = (EngineContext) engine.getEngineContextInterface();
        // A mailbox row is added to the engine's database, and the id of the engine's current
        // mailbox is then written to shared preferences.
        new Mailbox("127.0.0.1:9", "", false, "5551234", context.getMailboxManager(), context)
                .add(context.getDb());
        MailboxId.setInSharedPrefs(app, engine.getAccountInterface().getCurrentMailbox().getAsLong("_id"));

        ArrayList<IMRecipient> members = new ArrayList<>();
        members.add(IMRecipient.fromJid("Ann", "ann@im.example"));
        // The create action, with the edit flag false, opens the screen with the recipients passed
        // as a parcelable list extra.
        Intent intent = new Intent(app, GroupContactEditActivity.class)
                .setAction("com.cysadex.cp.Gamma.imaction.CREATE_GROUP_CONTACT")
                .putParcelableArrayListExtra("GROUP_CONTACT_MEMBER", members)
                .putExtra("GROUP_CONTACT_EDIT", false);
        GroupContactEditActivity activity =
                Robolectric.buildActivity(GroupContactEditActivity.class, intent).setup().get();

        // The chosen recipient is listed and ticked once the rows have loaded.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The rows are not ready when setup returns, so the loop sleeps and drains the main looper
        // up to 100 times, 20 ms apart (about two seconds), until an adapter appears.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++)
        {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(list.getAdapter());
        assertEquals(1, list.getCheckedItemCount());

        // Saving asks for the name first.
        shadowOf(activity).clickMenuItem(1);
        // Idling runs pending main-thread work, such as fragment transactions, before the dialog
        // fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment nameDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("GroupContactSetNameDialogFragment");
        AlertDialog dialog = (AlertDialog) nameDialog.getDialog();
        ((EditText) dialog.findViewById(R.id.group_contact_name)).setText("Team");
        // The positive button is pressed after the name is typed, and the looper is idled again
        // before the stored groups are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // One stored group named Team, with Ann's address as its only member, shows that both the
        // name and the member were saved.
        List<GroupContact> groups = GroupContactManager.getGroupContacts(app);
        assertEquals(1, groups.size());
        assertEquals("Team", groups.get(0).getDisplayName());
        List<IMRecipient> stored = GroupContactManager.getGroupContactMembersAsIMRecipients(app, groups.get(0).getId());
        assertEquals(1, stored.size());
        assertEquals("ann@im.example", stored.get(0).getAddress());
    }
}
