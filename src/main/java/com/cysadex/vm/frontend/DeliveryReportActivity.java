package com.cysadex.vm.frontend;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * This class is for the Delivery Report screen that displays details of the receipt status of a
 * message which was sent from this mailbox.
 */
public class DeliveryReportActivity extends AbstractDetailsActivity
{
    private static final Logger sLog = new Logger(DeliveryReportActivity.class);
    private int mColumnStatus;

    private int mSuccessColour;
    private int mFailureColour;
    private int mNumbersColour;
    private int mNeutralColour;

    @Override
    protected Uri[] getMessageUris()
    {
        // Menu not needed
        return null;
    }

    @Override
    protected void onServiceConnectedCursorFound(Cursor cursor)
    {
        setUpUi(cursor);
    }

    @Override
    /* When this cursor is updated, set up the UI again so we get the latest data */
    void onUpdateCursorUpdated()
    {
        setUpUi(mCursor);
    }

    /* Find the required columns in the cursor for the recipient info of the message */
    private void findRecipientColumns(Cursor recipCursor)
    {
        if (recipCursor != null)
        {
            // If the cursor is null, the index from the previous call stays in place.
            mColumnStatus = recipCursor.getColumnIndex("status");
        }
    }

    /* Set up the mailbox-specific UI elements with the cursor recipient info */
    private void setUpUi(Cursor magCursor)
    {
        // Create a map, ready to be read in from the cursor and then added to
        // the screen
        HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

        // Query the recipients of this report
        Cursor cursor = mMessageListInterface.getReportRecipients(magCursor.getLong(DBUtils.MC_COL_ID));

        // The recipient cursor is closed even if reading a row throws.
        try
        {
            findRecipientColumns(cursor);

            ContactNameLookup contactLookup = new ContactNameLookup(this);

            // Read through the cursor and populate the map
            while (cursor.moveToNext())
            {
                sLog.v("Examining next cursor row ");

                // Store the recipient name
                String recipientName = contactLookup.getContactForMsg(cursor);

                // Store the status for this recipient (indicates
                // delivered/failed/etc) and add this info to the map
                int recipientStatus = cursor.getInt(mColumnStatus);

                // Recipients sharing a status are joined into one string, e.g. Ann then Bob, both
                // with status 2, give "Ann, Bob".
                if (statusMap.containsKey(recipientStatus))
                {
                    String statusString = statusMap.get(recipientStatus);
                    statusString += ", " + recipientName;
                    statusMap.put(recipientStatus, statusString);
                }
                else
                {
                    statusMap.put(recipientStatus, recipientName);
                }
                sLog.v("In cursor, name: ", recipientName, ", status: ", recipientStatus);
            }
        }
        finally
        {
            CloseableUtils.safeClose(cursor);
        }

        TextView sentTo = (TextView) findViewById(R.id.delivery_report_success);
        String sentToString = getString(R.string.delivery_report_success);
        // Status codes map to rows: 0 delayed, 1 deleted, 2 success, 3 failure, 4 read, 5 relayed,
        // 6 unknown. Any other code is never shown, and a code with no recipients leaves its row
        // hidden.
        int key = 2;
        String recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(sentToString, recipients, mSuccessColour, sentTo);
        // Set up a flag that keeps track of whether there has been at least one
        // success or failure (if there hasn't, we will change the title to say
        // this is a delivery receipt instead).
        boolean anySuccess = (recipients == null ? false : true);

        // Failure
        TextView failure = (TextView) findViewById(R.id.delivery_report_failure);
        String failureString = getString(R.string.delivery_report_failure);
        key = 3;
        recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(failureString, recipients, mFailureColour, failure);
        // Update the flag
        boolean anyFailure = (!anySuccess && recipients == null) ? false : true;

        //Read
        TextView readView = (TextView) findViewById(R.id.delivery_report_read);
        String readString = getString(R.string.delivery_report_read);
        key = 4;
        recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(readString, recipients, mSuccessColour, readView);
        // Update the flag
        boolean anyRead = (recipients == null ? false : true);

        //Deleted
        TextView deletedView = (TextView) findViewById(R.id.delivery_report_deleted);
        String deletedString = getString(R.string.delivery_report_deleted);
        key = 1;
        recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(deletedString, recipients, mFailureColour, deletedView);
        // Update the flag
        boolean anyDeleted = (!anyRead && recipients == null) ? false : true;

        //Delayed
        TextView delayedView = (TextView) findViewById(R.id.delivery_report_delayed);
        String delayedString = getString(R.string.delivery_report_delayed);
        key = 0;
        recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(delayedString, recipients, mNeutralColour, delayedView);
        // Update the flag
        boolean anyDelayed = (!anySuccess && !anyFailure && recipients == null ) ? false : true;

        //Relayed
        TextView relayedView = (TextView) findViewById(R.id.delivery_report_relayed);
        String relayedString = getString(R.string.delivery_report_relayed);
        key = 5;
        recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(relayedString, recipients, mNeutralColour, relayedView);
        // Update the flag
        boolean anyRelayed = (!anySuccess && !anyFailure &&
                              !anyDelayed && recipients == null) ? false : true;

        //Unknown
        TextView unknownView = (TextView) findViewById(R.id.delivery_report_unknown);
        String unknownString = getString(R.string.delivery_report_unknown);
        key = 6;
        recipients = statusMap.get(key);
        sLog.d("formatting text, names: ", recipients, ", status key: ", key);
        formatStatusText(unknownString, recipients, mNeutralColour, unknownView);
        // Update the flag
        boolean anyUnknown = (!anySuccess && !anyFailure &&
                !anyDelayed && !anyRelayed && recipients == null) ? false : true;

        // Update the title to correspond to the of type of message being
        // reported, if this is a delivery/read receipt.
        if ((anyRead || anyDeleted) &&
            !(anySuccess || anyFailure || anyDelayed || anyRelayed || anyUnknown))
        {
            // Reached only when the recipient statuses are limited to read and deleted, so the
            // screen is titled as a receipt rather than a delivery report.
            sLog.d("Message receipts only - change title");

            setTitle(R.string.delivery_report_activity_title_receipt);

            TextView typeView = (TextView) findViewById(R.id.details_type);
            // The layout need not contain a details type view, hence the null check.
            if (typeView != null)
            {
                typeView.setText(R.string.delivery_report_activity_title_receipt);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* Cache the status colours */
        mSuccessColour = ContextCompat.getColor(this, R.color.report_text_success);
        // Colours are resolved once here because setUpUi runs again on every cursor update.
        mFailureColour = ContextCompat.getColor(this, R.color.report_text_failure);
        mNumbersColour = ContextCompat.getColor(this, R.color.report_text_numbers);
        mNeutralColour = ContextCompat.getColor(this, R.color.report_text_neutral);

        // Reply and forward aren't appropriate on delivery reports
        mAllowReply = false;

        // We need to set the toolbar to reference our own toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The layout's own toolbar becomes the action bar, so the Up arrow reaches
        // onSupportNavigateUp.
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.delivery_report_activity_title);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen instead of navigating to a parent activity.
        this.finish();
        return true;
    }

    /******************************************************************************
     *                         Inflating menu/options.                            *
     *****************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // We don't want to show any menu items for the delivery report activity
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // We don't want to show any menu items for the delivery report activity
        return true;
    }


    /**
     * Utility function to take in details of the status text, and load the text labels with this
     * info
     * @param stringFormat Baseline text without any placeholders filled in
     * @param recipients String containing the names of the recipients to add to the baseline
     * @param statusColour Colour to print the baseline text and the initial recipient
     * @param view View on which to add the resulting formatted text
     */
    private void formatStatusText(String stringFormat,
                                  String recipients,
                                  int statusColour,
                                  TextView view)
    {
        // If the status code isn't relevant to this message, just don't bother
        // displaying it.
        if( recipients == null )
        {
            // A status with no recipients hides its row entirely, so no row ever shows an empty
            // list of names.
            view.setVisibility(View.GONE);
        }
        else
        {
            // Fill in the colours and the recipients
            stringFormat = MessageFormat.format(stringFormat,
                                                "'" + statusColour + "'",
                                                "'" + mNumbersColour + "'",
                                                recipients );

            // MessageFormat fills {0} with the status colour, {1} with the numbers colour and {2}
            // with the names; the colours are wrapped in single quotes, e.g. 255 becomes '255'.
            // Apostrophes in the string resource itself are MessageFormat quote characters and
            // must be doubled to appear.
            sLog.v("Giving text to item ", stringFormat);
            // The formatted text is parsed as HTML, so colours and names reach the view through
            // that markup.
            view.setText(HtmlCompat.fromHtml(stringFormat));
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    int getContentViewResId()
    {
        return R.layout.delivery_report;
    }

    @Override
    int getDetailsTypeResId()
    {
        return R.string.delivery_report_activity_title;
    }

    @Override
    protected String getTranscript(Cursor cursor)
    {
        // Delivery report does not have a transcript
        return null;
    }
}
