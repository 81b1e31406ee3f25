/*
 * Shows a single-choice list of time zone IDs from TimeZoneUtil.getZones, with the zone given to
 * newInstance preselected, and reports the picked TimeZone to the hosting activity. The title and
 * default zone ID travel in the fragment's arguments Bundle. onAttach casts the activity to the
 * callback, and onCreateDialog then reads those arguments and builds the list. Choosing an item
 * calls the callback and dismisses the dialog.
 */
package com.cysadex.common.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import us.zoom.androidlib.util.TimeZoneUtil;

public class TimeZoneDialogFragment extends AccessionDialogFragment {
    public interface TimeZoneDialogCallback {
        public abstract void onTimeZoneSelected(DialogInterface dialog, TimeZone id);
    }

    private static final Logger sLog = new Logger(TimeZoneDialogFragment.class);

    private static final String KEY_TITLE = "title";
    private static final String KEY_DEFAULT_ZONE_ID = "default_zone_id";

    private TimeZoneDialogCallback mCallback;

    public static TimeZoneDialogFragment newInstance(String title, TimeZone defaultZone) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        // Only the ID string is stored; onCreateDialog looks it up among the zone list's "id"
        // entries to find the item to preselect.
        arguments.putString(KEY_DEFAULT_ZONE_ID, defaultZone.getID());

        TimeZoneDialogFragment dialog = new TimeZoneDialogFragment();
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is only logged, so mCallback is left unset.
            mCallback = (TimeZoneDialogCallback) getActivity();
        } catch (ClassCastException e) {
            sLog.exception("Activity must implement TimeZoneDialogCallback", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle arguments = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialogRadioButtons);
        builder.setTitle(arguments.getString(KEY_TITLE));

        List<HashMap<String, Object>> zones = TimeZoneUtil.getZones(getActivity());
        final List<String> ids = new ArrayList<String>(zones.size());

        for (HashMap<String, Object> zone : zones) {
            // Each zone map's "id" entry is read as a String, and list positions match item
            // positions, so `which` indexes ids directly.
            ids.add((String) zone.get("id"));
        }

        // indexOf gives -1 when the default ID is not in the list, and with -1 no item starts
        // checked.
        int defaultId = ids.indexOf(arguments.getString(KEY_DEFAULT_ZONE_ID));
        String[] items = ids.toArray(new String[ids.size()]);

        // Tapping an item reports the zone and closes the dialog at once, with no confirm button.
        builder.setSingleChoiceItems(items, defaultId, (DialogInterface dialog, int which) -> {
            mCallback.onTimeZoneSelected(dialog, TimeZone.getTimeZone(ids.get(which)));
            dismiss();
        });

        builder.setNegativeButton(R.string.global_Cancel, (DialogInterface dialog, int button) -> {
            dismiss();
        });

        AlertDialog dialog = builder.create();

        return dialog;
    }
}
