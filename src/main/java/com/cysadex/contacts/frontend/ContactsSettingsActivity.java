/*
 * Shows the contacts settings screen: inflates its layout, binds the toolbar and back button,
 * hides the title, and makes the back button act like the system back. It then places a
 * ContactsSettingsFragment, given the launching intent's extras, in the fragment holder.
 */
package com.cysadex.contacts.frontend;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;

public class ContactsSettingsActivity extends LoggedInActivity {

    @BindView(R.id.activity_contacts_settings_toolbar) Toolbar toolbar;
    @BindView(R.id.contacts_settings_toolbar_back) ImageView buttonBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_settings_activity);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);

        buttonBack.setOnClickListener(v -> onBackPressed());

        ContactsSettingsFragment settingsFragment = new ContactsSettingsFragment();
        settingsFragment.setArguments(this.getIntent().getExtras());
        // commitAllowingStateLoss lets the commit run even after state has been saved, at the cost
        // that this change may be lost when state is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.contacts_settings_fragment_holder,
                settingsFragment).commitAllowingStateLoss();
    }
}
