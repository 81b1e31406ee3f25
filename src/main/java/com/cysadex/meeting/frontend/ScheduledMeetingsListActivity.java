/*
 * Lists the scheduled meetings passed in the launching intent and lets the user join, invite to or
 * cancel each one. mMeetings backs the adapter, so positions from clicks and context menus index
 * it directly. A successful cancel removes the meeting from mMeetings and refreshes the adapter.
 * Join and invite need the AccessionMeetingHelper and cancel needs the meeting interface, both set
 * in onServiceConnected. Before that, join and invite do nothing and cancel shows an error toast.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.meeting.ScheduledMeetingInterface;

import java.util.ArrayList;

/**
 * Lists the user's scheduled meetings (passed in the extra "scheduled meetings"). Tapping one
 * joins it; its context menu invites people to it or cancels it.
 */
public class ScheduledMeetingsListActivity extends LoggedInActivity
{
    private static final Logger sLog = new Logger(ScheduledMeetingsListActivity.class);

    private static final int MENU_INVITE = 1;
    private static final int MENU_CANCEL = 2;

    /**
     * This list is the adapter's own backing list. Any change to it must be made on the UI thread
     * and followed by notifyDataSetChanged.
     */
    private final ArrayList<ScheduledMeetingInterface> mMeetings = new ArrayList<>();
    private ArrayAdapter<ScheduledMeetingInterface> mAdapter;
    private AccessionMeetingHelper mAccessionMeetingHelper;
    private AccessionMeetingInterface mMeetingInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduled_meetings_list);

        Toolbar toolbar = findViewById(R.id.scheduled_meetings_toolbar);
        toolbar.setTitle(R.string.scheduled_meetings_title);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // A missing extra leaves the list empty, and the list then shows its empty view.
        ArrayList<ScheduledMeetingInterface> meetings =
            getIntent().getParcelableArrayListExtra("scheduled meetings");
        if (meetings != null)
        {
            mMeetings.addAll(meetings);
        }

        // simple_list_item_2 has two text lines. The base getView fills text1 from the item's
        // toString, and the override then replaces it with the topic and puts the meeting's time
        // range in text2.
        mAdapter = new ArrayAdapter<ScheduledMeetingInterface>(this, android.R.layout.simple_list_item_2,
                                                               android.R.id.text1, mMeetings)
        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                ScheduledMeetingInterface meeting = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(meeting.getTopic());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                    DateUtils.formatDateRange(getContext(), meeting.getStartTime(), meeting.getEndTime(),
                                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                return view;
            }
        };

        ListView list = findViewById(R.id.scheduled_meetings_list);
        list.setEmptyView(findViewById(R.id.scheduled_meetings_empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (mAccessionMeetingHelper != null)
            {
                mAccessionMeetingHelper.joinScheduledMeeting(mMeetings.get(position).getId());
            }
        });
        // Registering the list makes a long press open onCreateContextMenu for the pressed row.
        registerForContextMenu(list);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        super.onServiceConnected(name, service);
        LocalBinderInterface binder = (LocalBinderInterface) service;
        mMeetingInterface = binder.getMeetingInterface();
        mAccessionMeetingHelper = new AccessionMeetingHelper(this, binder, mailboxId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(ContextMenu.NONE, MENU_INVITE, ContextMenu.NONE, R.string.scheduled_meetings_context_menu_invite);
        menu.add(ContextMenu.NONE, MENU_CANCEL, ContextMenu.NONE, R.string.scheduled_meetings_context_menu_cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The ListView supplies an AdapterContextMenuInfo for the long-pressed row. Its position
        // indexes mMeetings exactly as the adapter does.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final ScheduledMeetingInterface meeting = mMeetings.get(position);

        switch (item.getItemId())
        {
            case MENU_INVITE:
                if (mAccessionMeetingHelper != null)
                {
                    mAccessionMeetingHelper.showChooser(meeting, true);
                }
                return true;
            case MENU_CANCEL:
                cancelMeeting(meeting);
                return true;
            default:
                // Any other item id is passed on to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    private void cancelMeeting(final ScheduledMeetingInterface meeting)
    {
        if (mMeetingInterface == null)
        {
            AccessionMeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(this);
            return;
        }

        sLog.user("Cancel scheduled meeting");
        // The meeting object, not its position, is captured, so success removes it with
        // ArrayList.remove by equals. A shift in positions while the request runs therefore can't
        // remove the wrong row.
        mMeetingInterface.cancelScheduledMeeting(mailboxId, meeting.getId(),
                                                 new AccessionMeetingInterface.CancelScheduledMeetingCallback()
        {
            @Override
            public void onSuccess()
            {
                // The list and the adapter are both changed on the UI thread. On failure the list
                // is left as it was and only a toast is shown.
                runOnUiThread(() -> {
                    mMeetings.remove(meeting);
                    mAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onFailure(AccessionMeetingError error)
            {
                sLog.e("Failed to cancel meeting: ", error);
                runOnUiThread(() -> error.displayToast(ScheduledMeetingsListActivity.this));
            }
        });
    }
}
