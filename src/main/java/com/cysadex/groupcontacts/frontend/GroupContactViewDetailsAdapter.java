/*
 * Fills a list of group contact members, with each row showing the name, initials, presence
 * indicator, status text and contact picture. Rows are inflated through the activity of the owning
 * GroupContactViewDetailsFragment, and pictures are set asynchronously by the shared image loader,
 * keyed by contact id. setContents replaces all items at once and sends a single change
 * notification.
 */
package com.cysadex.groupcontacts.frontend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.PresenceLevel;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupContactViewDetailsAdapter extends ArrayAdapter<ContactsListData> {

    private static final Logger sLog = new Logger(GroupContactViewDetailsAdapter.class);
    /**
     * Keyed by the contact's Long id, the same id used for each row's picture.
     */
    private final AbstractContactImageLoader<Long> mContactImageLoader;
    /**
     * Used only to reach the fragment's activity for its layout inflater, so rows can be created
     * only while the fragment is attached.
     */
    private final GroupContactViewDetailsFragment mHelper;

    /**
     * @param mContactImageLoader Contact image loader for updating participant images
     * @param mHelper Helper class as provided by GroupContactViewDetailsFragment
     */
    public GroupContactViewDetailsAdapter(Context context,
                           AbstractContactImageLoader<Long> mContactImageLoader,
                           GroupContactViewDetailsFragment mHelper) {
        // Starts empty; items arrive through setContents.
        super(context, R.layout.im_view_participants_list_item, new ArrayList<>());
        this.mContactImageLoader = mContactImageLoader;
        this.mHelper = mHelper;
    }

    /**
     * Return the view for a given position in the ListView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsListData item = getItem(position);
        View view;

        // A recycled row is safe to reuse because every field below is overwritten, so no data
        // from an earlier contact is left behind.
        if (convertView == null) {
            // create a new view
            sLog.d("inflate a new view");
            view = mHelper.getActivity().getLayoutInflater().inflate(R.layout.im_view_participants_list_item, null);
        } else {
            // reuse/overwrite an old view
            sLog.d("convert an existing view");
            view = convertView;
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.contactPicture);
        TextView contactName = (TextView) view.findViewById(R.id.contactName);
        TextView initials = (TextView) view.findViewById(R.id.invite_participants_contact_item_initials);
        TextView itemText = (TextView) view.findViewById(R.id.itemText);
        ImageView presenceIndicator = (ImageView)view.findViewById(R.id.presenceIndicator);

        contactName.setText(item.getDisplayName());
        initials.setText(Utils.initialsFromName(item.getDisplayName()));

        // A contact with no presence gets the not-a-buddy indicator level and empty status text.
        if (item.getPresence() != null) {
            // Show the contact's presence indicator and status text
            presenceIndicator.setImageLevel(item.getPresence().level);
            itemText.setText(item.getPresence().status);
        } else {
            presenceIndicator.setImageLevel(PresenceLevel.PRESENCE_NOT_A_BUDDY.getLevel(0));
            itemText.setText("");
        }

        sLog.i("Loading contact image for: ", item.getId());
        // The picture is requested again on each bind, so a recycled row's old picture is replaced
        // for this contact.
        mContactImageLoader.setContactImage(item.getId(), imageView);

        return view;
    }

    /**
     * Set the contents of the adapter.
     */
    public void setContents(List<ContactsListData> contacts) {
        // Turning off notify-on-change keeps clear() and each add() from refreshing the list one
        // by one. The single notifyDataSetChanged at the end refreshes once. A null list just
        // leaves the adapter empty.
        setNotifyOnChange(false);
        clear();
        if (contacts != null) {
            for (ContactsListData contact : contacts) {
                add(contact);
            }
        }
        notifyDataSetChanged();
    }
}
