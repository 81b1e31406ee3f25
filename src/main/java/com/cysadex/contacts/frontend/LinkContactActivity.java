package com.cysadex.contacts.frontend;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Gamma.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * An activity to allow a user to select a contact with which they would like
 * to link to an existing contact
 */
public class LinkContactActivity extends LoggedInActivity implements Searchable {
    /**
     * Tag used both when adding the fragment and when looking it up in onSearchRequested, so the
     * two must match.
     */
    private static final String FRAGMENT_NAME = "linkContactFragment";

    /**
     * Same key that LinkContactFragment reads from its arguments.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";

    @BindView(R.id.activity_link_contact_toolbar)
    Toolbar toolbar;

    @BindView(R.id.activity_link_contact_toolbar_back)
    ImageView buttonBack;

    @BindView(R.id.contacts_search_layout)
    LinearLayout contactsSearchToolbar;

    @BindView(R.id.contacts_search)
    EditText contactsSearchEditText;

    // A publish subject to emit the text entered in the contacts search edit text
    private final PublishSubject<String> searchSubject = PublishSubject.create();

    // The subscription to the contacts search edit text, disposed when the activity is destroyed
    private Disposable searchSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_contact_activity);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        buttonBack.setOnClickListener(v -> onBackPressed());

        // After recreation the fragment manager restores the fragment itself, so it is only
        // created on a fresh start.
        if (savedInstanceState == null) {
            // Create an instance of the LinkContactFragment
            LinkContactFragment lcf = new LinkContactFragment();

            // commit() only schedules the transaction. The fragment's onCreate therefore runs
            // later and still sees the contact_id added below to the same arguments bundle.
            getSupportFragmentManager().beginTransaction()
                .add(R.id.link_contact_fragment_holder,
                loggedInHelper.setFragmentMailboxId(lcf), FRAGMENT_NAME).commit();

            // Pass the ID of the contact to exclude to the fragment as an argument
            Bundle args = lcf.getArguments();
            // Defaults to 0 when the caller gives no contact ID. getArguments() must be non-null
            // at this point.
            args.putLong("contact_id", getIntent().getLongExtra(EXTRA_CONTACT_ID, 0));
            lcf.setArguments(args);
        }

        searchSubscription = searchDisposable();
    }

    @Override
    protected void onDestroy() {
        if (searchSubscription != null) {
            searchSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Create and return a disposable for the contacts search edit text
     * @return a disposable
     */
    private Disposable searchDisposable() {
        // Forwards the search text once typing pauses for 300 ms. For example, typing "ann"
        // quickly yields a single "ann". Results are delivered on the main thread.
        return RxTextView.textChanges(contactsSearchEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> searchSubject.onNext(text.toString()));
    }

    /**
     * Hide the search toolbar from the UI
     */
    private void hideSearchToolbar() {
        contactsSearchToolbar.setVisibility(View.GONE);
    }

    /**
     * Hiding the subject stops callers from casting it back and pushing their own text.
     */
    @Override
    public Observable<String> searchObservable() {
        // Expose the subject only as an Observable
        return searchSubject.hide();
    }

    @Override
    public boolean onSearchRequested() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_NAME);

        if (fragment != null) {
            // The tag maps only to a LinkContactFragment, so the cast holds.
            return ((LinkContactFragment)fragment).onSearchRequested();
        }

        // Fallback to default if the search fragment isn't present
        return super.onSearchRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.link_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.link_contact_search:
                // Make the search toolbar visible
                contactsSearchToolbar.setVisibility(View.VISIBLE);
                contactsSearchEditText.requestFocus();

                // Show the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline.
                imm.showSoftInput(
                        contactsSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.contacts_search_back)
    public void onSearchBackPressed() {
        // Hide the toolbar
        hideSearchToolbar();

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contactsSearchEditText.getWindowToken(), 0);
    }
}
