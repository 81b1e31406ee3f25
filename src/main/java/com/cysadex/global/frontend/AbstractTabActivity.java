/*
 * Hosts a three-tab screen (contacts, call log, dialer) switched by a bottom navigation bar over a
 * non-swiping pager, plus a contact search bar. onCreate binds the views, starts the debounced
 * search pipeline and picks the tab to show from intent extras, saved state or the subclass
 * default. The pager and bottom bar are built only in onServiceConnected, where the account
 * interface and mailbox are used to check the chosen tab before it is shown. Search text flows
 * from the edit box through a PublishSubject to anyone subscribed via searchObservable. Lifecycle
 * and key events are forwarded to a TabHelper, which subclasses can replace through getTabHelper.
 */
package com.cysadex.global.frontend;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoadingSpinnerReceiver;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.NoSwipePager;
import com.cysadex.vm.exceptions.AccountException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * A tabbed layout with a contacts list, a recent call list and a dialler, switched between
 * using a bottom navigation bar.
 */
public abstract class AbstractTabActivity extends LoggedInActivity
        implements Searchable, Observer {
    private static final Logger sLog = new Logger(AbstractTabActivity.class);

    private NoSwipePager viewPager;

    private Toolbar toolbar;

    private ImageView searchIcon;

    private AHBottomNavigation bottomNavigation;


    @BindView(R.id.contacts_search_layout)
    LinearLayout contactsSearchToolbar;

    @BindView(R.id.contacts_search)
    EditText contactsSearchEditText;

    /**
     * Carries the debounced search text. It is exposed to other code only as a read-only
     * Observable, through searchObservable.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();

    /*
     * The subscription that feeds search box changes into the search subject
     */
    private Disposable mSearchDisposable;

    /*
     * The tab that is currently being displayed
     */
    protected TabEnum mCurrentTab;

    /*
     * The tab to display when the user enters the screen.
     */
    private TabEnum mTabToDisplayWhenReady;

    /*
     * Whether we should hide any tab selectors and not allow the user to navigate to another
     * tab.
     */
    protected boolean mShowSingleTab;

    /*
     * The fragment that is currently being displayed.
     */
    protected Fragment mCurrentFragment;

    /*
     * The interface that handles tab-related actions
     */
    protected TabHelper mHelper;

    private LoadingSpinnerReceiver mLoadingSpinnerReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is obtained first, through the overridable getTabHelper, so that subclasses
        // can supply a different one.
        mHelper = getTabHelper();
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView. The check avoids requesting the feature twice.
        if (!getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        super.onCreate(savedInstanceState);
        mLoadingSpinnerReceiver = new LoadingSpinnerReceiver(this);
        mLoadingSpinnerReceiver.register(this);
        setContentView(R.layout.tab_content_frame);
        // This binds the @BindView fields. searchDisposable below reads contactsSearchEditText, so
        // it must run after this call.
        ButterKnife.bind(this);
        viewPager = findViewById(R.id.add_call_view_pager);
        toolbar = findViewById(R.id.add_call_toolbar);
        // The search icon is inside the toolbar, so it is looked up through the toolbar view.
        searchIcon = toolbar.findViewById(R.id.main_menu_search);
        bottomNavigation = findViewById(R.id.add_call_bottom_navigation);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        setSupportActionBar(toolbar);
        mSearchDisposable = searchDisposable();

        Intent intent = getIntent();
        mTabToDisplayWhenReady = null;
        this.mShowSingleTab = false;

        // The sources take precedence in this order: a TabId extra locks the screen to one tab, a
        // TabIdToFocus extra only preselects a tab, then comes a saved tab, then the subclass
        // default. The choice is only validated and applied later, in onServiceConnected.
        if (intent.hasExtra("com.cysadex.cp.Gamma.TabId")) {
            TabEnum tab = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Gamma.TabId");
            sLog.i("Tab to open ", tab,
                    " retrieved from intent extras");
            mTabToDisplayWhenReady = tab;
            this.mShowSingleTab = true;
        } else if (intent.hasExtra("com.cysadex.cp.Gamma.TabIdToFocus")) {
            TabEnum tab = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Gamma.TabIdToFocus");
            sLog.i("Tab to focus ", tab,
                    " retrieved from intent extras");
            // The extra is removed so that this focus request is acted on once.
            intent.removeExtra("com.cysadex.cp.Gamma.TabIdToFocus");
            mTabToDisplayWhenReady = tab;
        } else if (savedInstanceState != null
                && savedInstanceState.containsKey("current_tab")) {
            // If a null tab was saved, containsKey is still true and this yields null.
            // onServiceConnected then replaces that null with the default tab for the mailbox.
            TabEnum tab = (TabEnum) savedInstanceState.getSerializable("current_tab");
            sLog.i("Tab to open ", tab,
                    " retrieved from previous saved instance");
            mTabToDisplayWhenReady = tab;

        } else {
            mTabToDisplayWhenReady = getDefaultTab();
        }

        mHelper.onCreate(savedInstanceState);
    }

    protected TabHelper getTabHelper() {
        return new TabHelper(this);
    }

    /**
     * Setup the bottom navigation
     */
    private void setupBottomNavigation() {
        // Favourites are shown by default. This call does nothing until a pager adapter has been
        // set.
        setFavoritesVisible(true);
        AHBottomNavigationItem contact = new AHBottomNavigationItem(getString(TabEnum.CONTACTS.getTabNameResId()),
                getResources().getDrawable(TabEnum.CONTACTS.getTabIconResId()));
        AHBottomNavigationItem recent = new AHBottomNavigationItem(getString(TabEnum.CALLLOG.getTabNameResId()),
                getResources().getDrawable(TabEnum.CALLLOG.getTabIconResId()));
        AHBottomNavigationItem dailer = new AHBottomNavigationItem(getString(TabEnum.DIALER.getTabNameResId()),
                getResources().getDrawable(TabEnum.DIALER.getTabIconResId()));
        // The order of these items fixes the positions used by the listener below and in
        // onServiceConnected: 0 is contacts, 1 is the call log and 2 is the dialer.
        bottomNavigation.addItem(contact);
        bottomNavigation.addItem(recent);
        bottomNavigation.addItem(dailer);
        bottomNavigation.setAccentColor(getResources().getColor(R.color.BRAND_COLOR_ACCENT));

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position) {
                    case 0:
                        viewPager.setCurrentItem(0);
                        // The search icon is offered only on the contacts tab and is hidden on the
                        // other two.
                        searchIcon.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        viewPager.setCurrentItem(1);
                        searchIcon.setVisibility(View.GONE);
                        break;
                    case 2:
                        searchIcon.setVisibility(View.GONE);
                        viewPager.setCurrentItem(2);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Setup the search box debouncing
     */
    private Disposable searchDisposable() {
        // Only the text that rests for 300 ms is emitted: typing a, b and c in quick succession
        // emits just "abc", 300 ms after the last keystroke. debounce emits on RxJava's
        // computation scheduler by default, so observeOn returns the values to the main thread
        // before they reach the subject.
        return RxTextView.textChanges(contactsSearchEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(textChangeCharSequence -> searchSubject.onNext(textChangeCharSequence.toString()));
    }

    private void setFavoritesVisible(boolean visible) {
        // This does nothing when no adapter is set, as in single-tab mode or before
        // onServiceConnected, or when the contacts fragment is not found.
        AddCallPagerAdapter adapter = (AddCallPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            ContactsListFragment fragment = adapter.getFragment(ContactsListFragment.class);
            if (fragment != null) {
                fragment.setShowFavourites(visible);
            }
        }
    }


    private void setupToolbar() {
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar ran in onCreate.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle("Add/Transfer");
    }


    @OnClick(R.id.main_menu_search)
    public void onSearchPressed() {
        // Entering search hides the favourites and the bottom bar, so the user cannot switch tabs
        // while searching. onSearchBackPressed reverses each of these steps.
        setFavoritesVisible(false);
        contactsSearchToolbar.setVisibility(View.VISIBLE);
        bottomNavigation.setVisibility(View.GONE);
        contactsSearchEditText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(contactsSearchEditText, InputMethodManager.SHOW_IMPLICIT);
    }


    @OnClick(R.id.contacts_search_back)
    public void onSearchBackPressed() {
        setFavoritesVisible(true);
        contactsSearchToolbar.setVisibility(View.GONE);
        bottomNavigation.setVisibility(View.VISIBLE);
        FrontendUtils.hideSoftKeyboard(this);
    }



    /**
     * BackPress interceptor
     */
    @Override
    public void onBackPressed() {
        // Back first closes an open search bar instead of leaving the screen.
        if (contactsSearchToolbar.getVisibility() == View.VISIBLE) {
            onSearchBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Observable<String> searchObservable() {
        // hide() stops callers from casting back to the subject and pushing their own values.
        return searchSubject.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow is routed through onBackPressed so that it also closes an open
                // search bar first.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @SuppressLint("InflateParams")
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Superclass handling runs before the inherited accountInterface and mailboxId fields are
        // read below.
        super.onServiceConnected(className, service);

        sLog.i("onServiceConnected ",
                className.getShortClassName());

        // Pass the connection on to the tab helper.
        mHelper.onServiceConnected(className, service, accountInterface, mailboxId);

        // In single-tab mode this class sets up no adapter or bottom bar, so setFavoritesVisible
        // and the tab switch below do nothing in that mode.
        if (!mShowSingleTab) {
            // Show all tabs in a pager driven by the bottom navigation
            AddCallPagerAdapter pagerAdapter =
                    new AddCallPagerAdapter(this, getSupportFragmentManager());
            // Swiping is disabled and all three pages are kept alive. Tabs therefore change only
            // through the bottom bar, and each tab keeps its state.
            viewPager.setPagingEnabled(false);
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);
            setupToolbar();
            setupBottomNavigation();
        }

        try {
            // A missing or unsupported tab is replaced by TabEnum's default for this account and
            // mailbox. For example, a restored DIALER tab that the mailbox does not support would
            // be replaced.
            if (mTabToDisplayWhenReady == null || !mTabToDisplayWhenReady.isTabSupported(
                    this.accountInterface,
                    this.mailboxId,
                    this)) {
                mTabToDisplayWhenReady = TabEnum.getDefault(this.accountInterface,
                        this.mailboxId, this);
                sLog.d("No (or invalid) saved tab to display, using branded default: ",
                        mTabToDisplayWhenReady.name());
            }
        } catch (AccountException e) {
            // If support cannot be determined, the requested tab is kept as it is. That value may
            // be null, in which case the switch below is skipped.
            sLog.e("Unable to determine whether saved tab ",
                    mTabToDisplayWhenReady,
                    " is supported; exception ",
                    e);
        }

        if (!mShowSingleTab && mTabToDisplayWhenReady != null) {
            // CONTACTS and any other unlisted value fall through to position 0.
            switch (mTabToDisplayWhenReady) {
                case CALLLOG:
                    bottomNavigation.setCurrentItem(1);
                    break;
                case DIALER:
                    bottomNavigation.setCurrentItem(2);
                    break;
                default:
                    bottomNavigation.setCurrentItem(0);
                    break;
            }
        }
    }

    protected abstract void updateTitle();

    /**
     * @return the tab to display by default; this may be invalid for the current mailbox.
     */
    protected abstract TabEnum getDefaultTab();

    @Override
    public void onDestroy() {
        // The receiver is nulled after unregistering so that a repeated onDestroy does not
        // unregister it twice.
        if (mLoadingSpinnerReceiver != null) {
            mLoadingSpinnerReceiver.unregister(this);
            mLoadingSpinnerReceiver = null;
        }

        mHelper.onDestroy();
        if (mSearchDisposable != null) {
            // This stops the text-change subscription on the search box.
            mSearchDisposable.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        sLog.i("onResume ", getIntent(), " ", getIntent().getExtras());


        // A focus request still on the intent is logged and removed here. This method does not
        // switch tabs itself.
        if (getIntent().hasExtra("com.cysadex.cp.Gamma.TabIdToFocus")) {
            TabEnum tab = (TabEnum) getIntent().getSerializableExtra("com.cysadex.cp.Gamma.TabIdToFocus");
            sLog.i("Tab to focus ", tab,
                    " retrieved from intent extras");
            getIntent().removeExtra("com.cysadex.cp.Gamma.TabIdToFocus");
        }

        mHelper.onResume(mCurrentTab);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads this back as its third choice, after the two intent extras.
        outState.putSerializable("current_tab", mCurrentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The helper gets the first chance at the key. If it declines, only BACK reaches the
        // superclass; any other unhandled key, such as KEYCODE_MENU, returns false without calling
        // super.
        boolean handled = mHelper.onKeyUp(keyCode, event, mCurrentFragment);

        if (!handled && keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }

        return handled;
    }
}
