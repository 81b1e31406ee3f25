/*
 * Hosts MeetingsFragment as the whole content view, passing the launch extras on as its arguments,
 * and offers a settings and logout menu. On a fresh launch whose intent asks for the settings tab,
 * it opens settings straight away. Service connections received through the base class are
 * forwarded to MainTabHelper.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.frontend.MainTabHelper;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.settings.frontend.SettingsActivity;

/**
 * Loads the "Meetings" page. Hosts MeetingsFragment.
 */
public class MeetingsActivity extends LoggedInActivity
{
    private MainTabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideBackArrow();
        mHelper = new MainTabHelper(this);

        MeetingsFragment fragment = new MeetingsFragment();
        fragment.setArguments(getIntent().getExtras());
        // replace swaps in a new fragment, even on recreation. commitAllowingStateLoss lets the
        // transaction run even if state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();

        // Open settings straight away if that was the requested tab
        Intent intent = getIntent();
        // This runs only on a fresh launch, so recreating the activity does not reopen settings.
        // Either extra naming SETTINGS is enough, and all extras are forwarded.
        if ((savedInstanceState == null) &&
                (TabEnum.SETTINGS.equals(intent.getSerializableExtra("com.cysadex.cp.Gamma.TabId")) ||
                        TabEnum.SETTINGS.equals(intent.getSerializableExtra("com.cysadex.cp.Gamma.TabIdToFocus"))))
        {
            startActivity(new Intent(this, SettingsActivity.class).putExtras(intent));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        super.onServiceConnected(name, binder);
        // The base class handles the connection first; then the helper receives the binder along
        // with the base-class fields accountInterface and mailboxId.
        mHelper.onServiceConnected(name, binder, accountInterface, mailboxId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.meetings_activity_options_menu, menu);
        FrontendUtils.tintMenuItems(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings and logout return true as handled; every other item goes to the base class.
        switch (item.getItemId())
        {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_logout:
                mHelper.logout();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
