/*
 * Opens the screens and dialogs used to view, create, edit, delete and start chats with group
 * contacts, and expands group contacts into their member recipients. Most entry points build an
 * Intent whose extras are keyed "GROUP_CONTACT_ID", "GROUP_CONTACT_NAME", "GROUP_CONTACT_MEMBER"
 * and "GROUP_CONTACT_EDIT", then start it from the Context given to the constructor, so the
 * receiving activities must read the same keys. createGroupContact and the add-to-group chooser
 * both lead into the private start methods, after checking roster entries or asking the user which
 * group to use. Starting a group chat is different: it sends a request to a service together with
 * a result receiver instead of opening an activity.
 */
package com.cysadex.groupcontacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.CreateMUCFromGroupContactResultReceiver;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class to deduplicate code relating to Group Contacts.
 */
public class GroupContactHelper {

    private static final Logger sLog = new Logger(GroupContactHelper.class);

    /**
     * Context used for the Intents and dialogs built here. The exceptions are showErrorDialog,
     * which takes its own Context, and startGroupChatWithGroupContact, which starts the service
     * from the Activity passed in. Several methods call show() on dialogs built from this Context,
     * so it must be able to host a window.
     */
    private final Context mContext;

    public GroupContactHelper(Context context) {
        mContext = context;
    }

    /**
     * Builds the dialog on the caller's context instead of mContext. The OK button only logs, and
     * AlertDialog's default behaviour closes the dialog when it is clicked.
     */
    public void showErrorDialog(Context context, int titleResId, int messageResId) {
        sLog.i("Show an error dialog, title: ", titleResId, ", message: ", messageResId);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.global_OK, (dialog, which) -> sLog.user("Clicked OK on error message dialog"));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void startViewGroupContactActivity(long groupContactId, boolean readOnly) {
        sLog.d("Firing Intent to GroupContactViewDetailsActivity");

        Intent intent = new Intent(mContext, GroupContactViewDetailsActivity.class);
        intent.putExtra("GROUP_CONTACT_ID", groupContactId);
        intent.putExtra("read only", readOnly);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing details activity in the task to the front and
        // clears whatever is above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mContext.startActivity(intent);
    }

    /**
     * Start an Activity to create a new Group Contact with the given name.
     *
     * If passed a non-empty ArrayList of IMRecipients, the Group Contact created will have
     * those recipients as members.
     */
    public void createGroupContact(String groupContactName, ArrayList<IMRecipient> groupContactMembers) {

        // Any member without a roster entry turns this false and is left out of validGroupMembers.
        // For example, with three recipients of which one is not on the roster, two are kept and
        // the dialog is shown. An empty list stays true and opens the create screen with an empty
        // member list. A null list throws at size().
        boolean validRecipients = true;
        ArrayList<IMRecipient> validGroupMembers = new ArrayList<>(groupContactMembers.size());
        for (IMRecipient recipient : groupContactMembers) {
            if (IMUtils.hasRosterEntry(mContext, recipient.getAddress())) {
                validGroupMembers.add(recipient);
            } else {
                validRecipients = false;
            }
        }

        if (validRecipients) {
            startCreateGroupContactActivity(groupContactName, validGroupMembers);
        } else {
            // Lets the user decide whether to go on with only the members that matched.
            showUnmatchedRecipientDialog(groupContactName, validGroupMembers);
        }

    }

    private void showUnmatchedRecipientDialog(final String groupContactName,
                                              final ArrayList<IMRecipient> groupContactMembers) {

        // Continue opens the create screen with the filtered members. Cancel closes the dialog and
        // creates nothing.
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.group_contact_unmatched_recipient_dialog_title)
            .setMessage(R.string.group_contact_unmatched_recipient_dialog_message)
            .setPositiveButton(R.string.global_Continue, (dialog, which) -> startCreateGroupContactActivity(groupContactName, groupContactMembers))
            .setNegativeButton(R.string.global_Cancel, (dialog, which) -> dialog.dismiss())
            .show();
    }

    /**
     * Start an Activity to create a new Group Contact.
     */
    public void startCreateGroupContactActivity() {
        // With a null name and null members, neither extra is added, so the edit screen opens
        // blank.
        startCreateGroupContactActivity(null, null);
    }

    private void startCreateGroupContactActivity(String groupContactName,
                                                 ArrayList<IMRecipient> groupContactMembers) {
        AnalyticsAgent.logEvent("Group Contact creating");

        Intent intent = new Intent(mContext, GroupContactEditActivity.class);
        // The create action together with "GROUP_CONTACT_EDIT" false tells
        // GroupContactEditActivity to create a new group rather than edit one.
        intent.setAction("com.cysadex.cp.Gamma.imaction.CREATE_GROUP_CONTACT");
        if (groupContactName != null) {
            intent.putExtra("GROUP_CONTACT_NAME", groupContactName);
        }
        // A null list leaves the extra out. An empty list is still put.
        if (groupContactMembers != null) {
            intent.putParcelableArrayListExtra("GROUP_CONTACT_MEMBER", groupContactMembers);
        }
        intent.putExtra("GROUP_CONTACT_EDIT", false);
        mContext.startActivity(intent);
    }

    /**
     * Start an Activity to edit a Group Contact.
     */
    public void startEditGroupContactActivity(long groupContactId) {
        // With null members, the Intent carries only the id and the edit flag.
        startEditGroupContactActivity(groupContactId, null);
    }

    private void startEditGroupContactActivity(long groupContactId,
                                               ArrayList<IMRecipient> groupContactMembers) {

        AnalyticsAgent.logEvent("Group Contact edit");

        Intent intent = new Intent(mContext, GroupContactEditActivity.class);
        // The edit action and "GROUP_CONTACT_EDIT" true tell the same activity to load the group
        // with this id. Any members passed are sent along so they can be added.
        intent.setAction("com.cysadex.cp.Gamma.imaction.ACTION_EDIT_GROUP_CONTACT");
        intent.putExtra("GROUP_CONTACT_ID", groupContactId);
        if (groupContactMembers != null) {
            intent.putParcelableArrayListExtra("GROUP_CONTACT_MEMBER", groupContactMembers);
        }
        intent.putExtra("GROUP_CONTACT_EDIT", true);
        mContext.startActivity(intent);
    }

    /**
     * Helper method to show a dialog to create a group chat. The Group Chat name is set as the Group Contact name.
     */
    public void startGroupChatWithGroupContact(Activity activity, long groupId) {
        AnalyticsAgent.logEvent("Group Contact start group chat");

        // pre-populate the name
        GroupContact groupContact = GroupContactManager.getGroupContact(mContext, groupId);

        // The same member list is used twice: the receiver keeps it as the invite list, and it is
        // turned into the JIDs sent to the service.
        ArrayList<IMRecipient> recipientsToInvite = GroupContactManager.getGroupContactMembersAsIMRecipients(mContext, groupId);
        CreateMUCFromGroupContactResultReceiver receiver = new CreateMUCFromGroupContactResultReceiver(new Handler(), activity, recipientsToInvite);

        // jidsForRecipients takes an array, so the list is copied into one of the same size.
        IMRecipient[] recipients = recipientsToInvite.toArray(new IMRecipient[recipientsToInvite.size()]);
        String[] remoteJids = IMUtils.jidsForRecipients(recipients, IMSystemHolder.getIMSystem(activity));

        // The service creates the chat and reports back through the receiver. The chat subject
        // comes from the group contact's display name.
        activity.startService(new Intent(activity, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.im.action.CREATE_GROUP_CHAT")
                .putExtra("receiver", receiver)
                .putExtra("remote jids", remoteJids)
                .putExtra("subject", GroupChatManager.getNewGroupChatFromGroupContactDefaultSubject(groupContact.getDisplayName())));
    }

    /**
     * Helper method to show a dialog to add a user to an existing Group Contact or create a new one
     */
    public void startGroupContactChooser(final IMRecipient recipient) {
        sLog.d("Showing group contact chooser");

        final Collection<GroupContact> groupContacts = GroupContactManager.getGroupContacts(mContext);
        final GroupContact[] groupContactArray = groupContacts.toArray(new GroupContact[groupContacts.size()]);
        // One more slot than there are group contacts, because index 0 holds the "create new"
        // entry. Each group name sits one position after its index in groupContactArray. For
        // example, with groups A and B the items are [create new, A, B].
        String[] items = new String[groupContactArray.length + 1];

        items[0] = mContext.getString(R.string.group_contact_create_new);
        for (int i = 0; i < groupContactArray.length; i++) {
            items[i+1] = groupContactArray[i].getDisplayName();
        }

        // Item 0 starts out checked and the selection listener is null, so the choice is read only
        // when OK is clicked. The default is to create a new group.
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.contacts_add_to_group_contact)
            .setSingleChoiceItems(items, 0, null)
            .setPositiveButton(R.string.global_OK, (dialog, which) -> {
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                // Either way, the one recipient is passed as the member list.
                ArrayList<IMRecipient> groupContactMembers = new ArrayList<>();
                groupContactMembers.add(recipient);

                if (selectedPosition == 0) {
                    sLog.user("Clicked Create New Group Contact");
                    startCreateGroupContactActivity(null, groupContactMembers);
                } else {
                    // Subtracts 1 to undo the offset of the "create new" entry. With [create new,
                    // A, B], position 2 selects groupContactArray[1], which is B.
                    long selectedGroupContactId = groupContactArray[selectedPosition - 1].getId();
                    sLog.user("Selected group contact: ", selectedGroupContactId);
                    startEditGroupContactActivity(selectedGroupContactId, groupContactMembers);
                }
            })
            .setNegativeButton(R.string.global_Cancel, (dialog, which) -> {
                sLog.user("Clicked Cancel");
                dialog.dismiss();
            })
            .show();
    }

    /**
     * With a non-null activity, the dialog is built and shown directly. Otherwise a DialogFragment
     * is shown through fm under the tag "DeleteGroupContactDialog", so fm must be non-null in that
     * case.
     */
    public void deleteGroupContact(FragmentManager fm,
                                   long groupContactId,
                                   Activity activity) {
        // Launch delete group contact dialog
        if (activity != null) {
            DeleteGroupContactDialog.buildDialog(
                    activity,
                    groupContactId,
                    activity).show();
        } else {
            DeleteGroupContactDialog.newInstance(
                    groupContactId).show(
                    fm,
                    "DeleteGroupContactDialog");
        }
    }

    /*
     * Helper methods to deal with group contacts
     */

    /**
     * Expand any group contacts in the set of IMRecipients to the actual recipients, removing
     * duplicates.
     *
     * @param recipients Collection of IMRecipients which may contain group contacts
     * @return Set of IMRecipients which are just contacts.
     */
    public Set<IMRecipient> unpackRecipients(Collection<IMRecipient> recipients) {
        // A HashSet drops duplicates, as judged by IMRecipient's equals and hashCode, and keeps no
        // order. A person who is in two groups, or who is also listed directly, ends up once.
        Set<IMRecipient> unpackedRecipients = new HashSet<>();
        for (IMRecipient recipient: recipients) {
            if (recipient.isGroupContact()) {
                // The recipient's contact id is used as the group contact id. Its members are
                // added as they are, with no further check for nested group contacts.
                long groupContactId = recipient.getContactId(mContext);
                Collection<IMRecipient> groupContactMembers = GroupContactManager.getGroupContactMembersAsIMRecipients(mContext, groupContactId);
                unpackedRecipients.addAll(groupContactMembers);
            } else {
                unpackedRecipients.add(recipient);
            }
        }

        return unpackedRecipients;
    }

    /**
     * Returns true at the first group contact found. An empty collection gives false.
     */
    public boolean doesRecipientsIncludeGroupContact(Collection<IMRecipient> recipients) {
        for (IMRecipient recipient : recipients) {
            if (recipient.isGroupContact()) {
                return true;
            }
        }
        return false;
    }
}
