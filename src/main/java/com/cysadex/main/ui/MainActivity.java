/*
 * Runs the app's main screen: a non-swipeable pager of tab fragments with a bottom navigation bar,
 * a toolbar, a floating action button, a contacts search bar and a bar for returning to a
 * minimized call, pulling a call or returning to a meeting. onCreate binds the views, registers
 * receivers and starts Rx subscriptions that live in compositeDisposable until onDestroy. When the
 * AccessionService connection arrives it supplies the account, calls, contacts and message
 * interfaces, and only then is the navigation and pager built and a tab selected. A second
 * ServiceConnection, bound in onResume and unbound in onPause, supplies the NotificationChecker
 * behind the rating icon. The shared call bar is driven from three paths (meeting state, VoIP call
 * status and CallPullStatusTracker updates), coordinated through mCallMinimized and
 * mCallAvailableToPull, with BaseContactLookup results routed back through the inner
 * contact-details classes.
 */
package com.cysadex.main.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.call.CallsInterface;
import com.cysadex.call.frontend.CallTimer;
import com.cysadex.call.frontend.DialerFragment;
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver;
import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallPullInfo;
import com.cysadex.calljump.frontend.CallPullStatusTracker;
import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Banana;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.contacts.Searchable;
import com.cysadex.contacts.ViewContactDetails;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.contacts.frontend.ContactsSettingsActivity;
import com.cysadex.contacts.frontend.VCardSearch;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.frontend.MainTabHelper;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMProvider;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMNewActivity;
import com.cysadex.log.LifecycleLogger;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.main.phone.PhoneFragment;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.rating.frontend.RatingFragmentManager;
import com.cysadex.rating.frontend.RatingStartDialogFragment;
import com.cysadex.settings.frontend.SettingsActivity;
import com.cysadex.util.ResourceUtils;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.NoSwipePager;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.util.rx.RxBroadcastReceiver;
import com.cysadex.util.rx.RxServiceConnection;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.DeletedItemsListActivity;
import com.squareup.picasso.Picasso;
import com.squareup.sqlbrite3.BriteContentResolver;
import com.squareup.sqlbrite3.SqlBrite;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

public class MainActivity extends AppCompatActivity implements Searchable, Observer
{
    /**
     * Package-private rather than private so MeetingStateReceiver can log through
     * MainActivity.sLog.
     */
    static final Logger sLog = new Logger(MainActivity.class);

    @BindView(R.id.activity_main_fab)
    FloatingActionButton activityMainFab;
    @BindView(R.id.activity_main_view_pager)
    NoSwipePager activityMainViewPager;
    @BindView(R.id.activity_main_bottom_navigation)
    AHBottomNavigation bottomNavigation;
    @BindView(R.id.contacts_search)
    EditText contactsSearchEditText;
    @BindView(R.id.contacts_search_layout)
    LinearLayout contactsSearchToolbar;
    @BindView(R.id.call_available_bar)
    RelativeLayout mCallAvailableBar;
    @BindView(R.id.call_user_icon)
    ImageView mCallUserIcon;

    @BindView(R.id.call_item_initials)
    TextView mCallInitials;
    @BindView(R.id.call_text_top)
    TextView mCallTextTop;
    @BindView(R.id.call_text_bottom)
    TextView mCallTextBottom;
    @BindView(R.id.call_log_contact_picture_container)
    FrameLayout mCallLogContactPicContainer;

    /**
     * Created lazily by the first minimized-call details update and reused afterwards; each later
     * update stops it and starts it again from the call's connect time.
     */
    private CallTimer mCallTimer;

    /**
     * Set true when a VoIP call in progress starts a contact lookup; updateMinimizedCallDetails
     * draws the call bar only while this is true, so a lookup that completes after the call has
     * ended leaves the bar alone.
     */
    private boolean mCallMinimized;

    /**
     * Set by update() from CallPullStatusTracker. While true, handleMinimizedCall does not hide
     * the call bar, so a "no calls in progress" broadcast leaves a pullable call showing;
     * updatePullCallDetails also draws only while it is true.
     */
    private boolean mCallAvailableToPull;
    private CallPullStatusTracker mCallPullStatusTracker;

    protected GroupContactHelper mGroupContactHelper;
    /**
     * This and the next three interfaces come from the AccessionService binder in
     * accessionServiceDisposable; they are null until the service connects, and the first three
     * are reset to null when it disconnects.
     */
    protected ContactsInterface mContactsInterface;
    protected AccountManagementInterface mAccountInterface;
    private MessageListInterface mMessageListInterface;
    private CallsInterface mCallsInterface;
    protected LoggedInHelper mLoggedInHelper;

    /**
     * Listens for call manager profile changes and passes them to handleStatusChanged; created and
     * registered in onCreate, unregistered and nulled in onDestroy.
     */
    private AccessionLocalBroadcastReceiver mStatusUpdateReceiver;

    @BindView(R.id.main_toolbar_status_icon)
    ImageView mainToolbarStatusIcon;
    @BindView(R.id.main_menu_rating)
    ImageView toolbarRating;
    @BindView(R.id.main_menu_search)
    ImageView toolbarSearch;
    @BindView(R.id.shadow)
    View toolbarShadow;

    /**
     * Filled by initialViewSetup from intent extras; when non-null it takes precedence over the
     * saved default tab each time the service connects.
     */
    private TabEnum selectedTabFromIntent;
    private LifecycleLogger mLifecycleLogger;
    private MainTabHelper mainTabHelper;

    /**
     * Stays -1 until onCreate reads it with MailboxId.get; every account and message query in this
     * class is keyed by it.
     */
    protected long mMailboxId = -1;
    private BottomNavigationBranding mBottomNavigationBranding;

    @BindView(R.id.profile_in_toolbar_button)
    CircleImageView profileInToolbarButton;
    @BindView(R.id.profile_in_toolbar_placeholder_button)
    ImageView profileInToolbarPlaceholderButton;
    @BindView(R.id.activity_main_toolbar)
    Toolbar toolbar;

    private RxSharedPreferences rxPreferences;

    /**
     * elapsedRealtime of the last FAB click that was acted on; ignored clicks do not update it, so
     * the one-second window is measured from the last accepted click.
     */
    private long mLastClickTime;

    private IDContactImageLoader mContactImageLoader;

    /**
     * Holds the subscriptions that live as long as the activity; cleared only in onDestroy.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Holds only the badge-count subscriptions of the current navigation build;
     * setBottomNavigationAndPager clears it before rebuilding, so counters from an earlier build
     * stop updating the bar.
     */
    private final CompositeDisposable navigationDisposable = new CompositeDisposable();
    /**
     * Re-applies the branded item text color after each layout pass of the bottom navigation;
     * setBottomNavigationAndPager removes it before adding it, so repeated rebuilds register it
     * only once.
     */
    private final View.OnLayoutChangeListener navigationLayoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            -> mBottomNavigationBranding.brandBottomNavigationItemTextColor();
    /**
     * Hot subject fed by searchDisposable; subscribers obtained through searchObservable receive
     * only text emitted after they subscribe.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();

    /**
     * Request codes that onActivityResult compares against when deciding whether to pass a result
     * on to MainTabHelper.
     */
    public static final int DEFAULT_SMS_REQ = 1;
    private static final int RESUME_DEFAULT_SMS = 3;

    private static final String RATING_DIALOG_OPENED_FROM_NOTIF = "ratingDialogOpenedFromNotif";
    /**
     * Restored from saved state in onCreate; once true, onResume does not show the rating dialog
     * again for the "from notification" extra.
     */
    private boolean mDialogOpenedFromNotification;
    private NotificationChecker mNotificationChecker;

    /**
     * Order matters here: ButterKnife.bind must run before BottomNavigationBranding and
     * searchDisposable use the bound views, the mailbox id must be known before LoggedInHelper is
     * built, and rxPreferences must exist before avatarDisposable reads it.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        mainTabHelper = new MainTabHelper(this);
        mGroupContactHelper = new GroupContactHelper(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        mBottomNavigationBranding = new BottomNavigationBranding(this, bottomNavigation);
        new PasswordExpirationHelper(this).checkPasswordExpiration(false);

        mLifecycleLogger = new LifecycleLogger(this, savedInstanceState);
        LoggerTracker.getInstance().onCreate();

        Bundle extras = getIntent().getExtras();

        // The receiver checks the action again before reacting, so only the
        // user-changed-call-manager broadcast updates the status icon.
        mStatusUpdateReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER")
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER"))
                {
                    handleStatusChanged(intent);
                }
            }
        };
        mStatusUpdateReceiver.register(this);

        mMailboxId = MailboxId.get(this, extras);
        mLoggedInHelper = new LoggedInHelper(this, mMailboxId);

        // Reads any requested tab from the launch intent before the service subscription below is
        // started, so selectedTabFromIntent is set when the connection is handled.
        initialViewSetup(getIntent());
        setUpToolbar();

        rxPreferences = RxSharedPreferences.create(Constants.getPrefs(this));

        // Each subscription lasts until onDestroy clears compositeDisposable; the ones built with
        // Observable.create unregister their receivers through setCancellable when that happens.
        compositeDisposable.addAll(accessionServiceDisposable(),
                avatarDisposable(),
                cosDisposable(),
                noCallDisposable(),
                meetingsDisposable(),
                loadingSpinnerDisposable(),
                searchDisposable(),
                voipDisposable());
        // Sent after the subscriptions above are in place, so the receivers registered by
        // meetingsDisposable are already listening for any values the service broadcasts in
        // response.
        startMeetingService();
        startVoipService();

        mainTabHelper.onCreate(savedInstanceState);
        mContactImageLoader = new IDContactImageLoader(this, new Handler(), AbstractContactImageLoader.ImageSize.LARGE);
        mCallPullStatusTracker = new CallPullStatusTracker(this);
        // The activity is a java.util.Observer of the tracker; call pull changes arrive in
        // update(). The observer is removed again in onDestroy.
        mCallPullStatusTracker.addObserver(this);

        activityMainFab.bringToFront();

        // Registered with the context, not through LocalBroadcastManager, and unregistered in
        // onDestroy.
        registerReceiver(mRatingIconBroadcastReceiver, new IntentFilter("com.cysadex.cp.Gamma.rating.action.RATING_ICON_DISMISSAL"));

        if (savedInstanceState != null)
        {
            mDialogOpenedFromNotification = savedInstanceState.getBoolean(RATING_DIALOG_OPENED_FROM_NOTIF, false);
        }
        else
        {
            mDialogOpenedFromNotification = false;
        }
    }

    /**
     * Publishes search text once it has stopped changing for 300 ms; typing "ann" quickly produces
     * one emission, "ann". RxBinding's textChanges also emits the field's current text on
     * subscribe, so an initial empty string is published.
     */
    private Disposable searchDisposable()
    {
        return RxTextView.textChanges(contactsSearchEditText)
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> searchSubject.onNext(t.toString()));
    }

    /**
     * Only records a tab from the new intent; setIntent is not called, so getIntent in onResume
     * keeps returning the intent the activity started with, and the recorded tab is applied when
     * the service connection is next handled.
     */
    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        initialViewSetup(intent);
    }

    /**
     * Binds mServiceConnection on each resume, paired with the unbind in onPause, to obtain the
     * NotificationChecker for the rating icon.
     */
    @Override protected void onResume()
    {
        mLoggedInHelper.onResume();
        super.onResume();
        mLifecycleLogger.onResume();
        mainTabHelper.onResume(currentTab());
        bindService(new Intent(this, AccessionService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        Intent intent = getIntent();
        sLog.d("Intent in onResume is " + intent);

        if (intent.hasExtra("start dialog"))
        {
            sLog.d("Intent is dialog intent");
        }
        else
        {
            sLog.d("Intent is not dialog intent");
        }

        // The rating dialog is shown from a notification only once: the extra is removed from the
        // intent so later resumes skip this block, and mDialogOpenedFromNotification blocks it
        // after the activity is recreated.
        if (intent.getBooleanExtra("from notification", false) && !mDialogOpenedFromNotification)
        {
            sLog.d("Intent from notification received in on resume");

            intent.removeExtra("from notification");

            sLog.d("Boolean extra is now " + intent.getBooleanExtra("from notification", false));

            String dialogUseLocation = intent.getStringExtra("start dialog");

            RatingStartDialogFragment ratingDialog = RatingStartDialogFragment.newInstance(this);
            FragmentManager fm = getSupportFragmentManager();
            sLog.i("Showing feedback dialog");
            ratingDialog.show(fm, dialogUseLocation);

            // mNotifInteractionConnection marks the notification as interacted with and then
            // unbinds itself.
            bindService(new Intent(this, AccessionService.class), mNotifInteractionConnection,
                    Context.BIND_AUTO_CREATE);

            setToolbarCallManagerStatus();

            // Hide the search toolbar if present.
            if (contactsSearchToolbar.getVisibility() == View.VISIBLE)
            {
                hideSearchToolbar();
            }
        }

        // Call logs are refreshed on resume only when the Phone tab is the one showing and its
        // fragment exists.
        MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) activityMainViewPager.getAdapter();
        if (adapter != null)
        {
            PhoneFragment phoneFragment = adapter.getFragment(PhoneFragment.class);
            if (phoneFragment != null && currentTab() == TabEnum.PHONE)
            {
                phoneFragment.refreshCallLogs();
            }
        }

        mCallPullStatusTracker.onResume();
    }

    @Override protected void onStart()
    {
        super.onStart();
        mLifecycleLogger.onStart();
    }

    @Override protected void onPause()
    {
        mLifecycleLogger.onPause();
        mainTabHelper.onPause();

        mCallPullStatusTracker.onPause();

        super.onPause();

        // Pairs with the bindService call in onResume; mNotifInteractionConnection is not unbound
        // here because it unbinds itself.
        unbindService(mServiceConnection);
    }

    @Override protected void onStop()
    {
        mLifecycleLogger.onStop();
        super.onStop();
    }

    @Override protected void onDestroy()
    {
        mLoggedInHelper.onDestroy();
        mLifecycleLogger.onDestroy();
        LoggerTracker.getInstance().onDestroy();

        // Clearing the composite disposes the Rx subscriptions, which runs their cancellables and
        // unregisters the receivers registered through Observable.create.
        compositeDisposable.clear();
        navigationDisposable.clear();
        if (mContactImageLoader != null)
        {
            mContactImageLoader.onDestroy();
            mContactImageLoader = null;
        }

        mCallPullStatusTracker.deleteObserver(this);
        mCallPullStatusTracker.onDestroy();

        mainTabHelper.onDestroy();
        unregisterReceiver(mRatingIconBroadcastReceiver);
        if (mStatusUpdateReceiver != null)
        {
            mStatusUpdateReceiver.unregister(this);
            mStatusUpdateReceiver = null;
        }
        super.onDestroy();

        sLog.d("Activity onDestroy. Boolean extra is still " + getIntent().getBooleanExtra("from notification", false));
    }

    /**
     * Checks the BCM, ECM and ICM allowances in that order, and the first one allowed decides the
     * icon; ECM reads DND from the stored profile, ICM always shows available, and with none
     * allowed the icon is hidden. Does nothing before the service connects, and on
     * AccountException the icon stays visible with its previous background.
     */
    private void setToolbarCallManagerStatus()
    {

        if (mAccountInterface != null)
        {
            try
            {
                mainToolbarStatusIcon.setVisibility(View.VISIBLE);
                if (mAccountInterface.isBCMAllowed(mMailboxId))
                {
                    setCallMangerStatusIcon(mAccountInterface.getBCMData(mMailboxId).isDNDEnabled());
                }
                else if (mAccountInterface.isECMAllowed(mMailboxId))
                {
                    SimpleICM.SimpleICMProfile icmProfile = ECMDataStorage.retrieve(this, mMailboxId).mProfile;
                    setCallMangerStatusIcon(icmProfile == SimpleICM.SimpleICMProfile.DND);
                }
                else if (mAccountInterface.isICMAllowed(mMailboxId))
                {
                    setCallMangerStatusIcon(false);
                }
                else
                {
                    mainToolbarStatusIcon.setVisibility(View.GONE);
                }
            }
            catch (AccountException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void setCallMangerStatusIcon(boolean isDnd)
    {
        int icon = isDnd ? R.drawable.settings_status_dnd_bkg : R.drawable.settings_status_available_bkg;
        mainToolbarStatusIcon.setBackgroundResource(icon);
    }

    /**
     * Only a profile name of exactly "DND" shows the DND icon; any other name, or a missing one,
     * shows the available icon.
     */
    public void handleStatusChanged(Intent intent)
    {
        String callManagerProfileName = intent.getExtras().getString("com.cysadex.cp.Gamma.CallManagerProfileName");
        boolean isDNDEnabled = "DND".equals(callManagerProfileName);
        setCallMangerStatusIcon(isDNDEnabled);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Tells MainTabHelper whether the current tab's mailbox is on screen; currentTab() is null
        // before the pager has an adapter.
        mainTabHelper.updateVisibleMailbox(hasFocus, currentTab());
    }

    @Override protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // currentTab() may be null here if the pager has not been built yet.
        savedInstanceState.putSerializable("current_tab", currentTab());

        // The flag is refreshed from the NotificationChecker's preferences only while it is bound;
        // otherwise no value is saved and onCreate restores false.
        if (mNotificationChecker != null)
        {
            sLog.d("Setting dialog opened boolean");
            mDialogOpenedFromNotification = mNotificationChecker.getPrefs().getBoolean("wasNotificationInteractedWith", false);

            sLog.d("Dialog opened boolean = " + mDialogOpenedFromNotification);

            savedInstanceState.putBoolean(RATING_DIALOG_OPENED_FROM_NOTIF, mDialogOpenedFromNotification);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Sent for every activity result, whatever the request code, before the result is checked.
        Intent smsSipIntent = new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY");
        startService(smsSipIntent);

        // && binds tighter than ||. With request code 1 (DEFAULT_SMS_REQ) and
        // needToBecomeDefaultSmsApp() returning null the value is true and the result is not
        // passed on; with request code 3 and a null return it is false and MainTabHelper receives
        // the result.
        boolean promptUserToBecomeDefaultApp = requestCode == DEFAULT_SMS_REQ && KoinJavaComponent.get(BrandingUtils.class).needToBecomeDefaultSmsApp() == null
                || requestCode == RESUME_DEFAULT_SMS && KoinJavaComponent.get(BrandingUtils.class).needToBecomeDefaultSmsApp() != null;
        if (!promptUserToBecomeDefaultApp)
        {
            mainTabHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    /**
     * Returns true for every id handled below, and false otherwise so the default menu handling
     * runs.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_logout:
                mainTabHelper.logout();
                return true;

            case R.id.contact_settings:
            {
                sLog.user("Selected Contacts To Display from menu");
                Intent contactSettingsIntent = new Intent(this, ContactsSettingsActivity.class);
                contactSettingsIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
                startActivity(contactSettingsIntent);
                return true;
            }

            case R.id.contact_list_add_group_contact:
                sLog.user("Selected Add Group Contact from menu");
                showAddGroupContactScreen();
                return true;

            case R.id.contact_list_new_contact:
                sLog.user("Selected new contact from menu");
                showAddContactScreen();
                return true;

            case R.id.contact_list_import:
            {
                AnalyticsAgent.logEvent("Import vCard menu");
                sLog.user("Selected to import contacts");
                startActivity(new Intent(this, VCardSearch.class));
                return true;
            }

            case R.id.chats_sign_out:
            {
                // The IM logout request reaches the service only when Banana.blocked returns false
                // for Banana.Peel.LOGOUT; the menu item is consumed either way.
                if (!Banana.blocked(this, Banana.Peel.LOGOUT))
                {
                    sLog.user("Sign out from IM");
                    AnalyticsAgent.logEvent("IM sign out");
                    Context signOut = getApplicationContext();
                    Intent i = new Intent(this, AccessionService.class);
                    i.setAction("com.cysadex.cp.Gamma.im.action.LOGOUT");
                    i.putExtra("user signed out", true);
                    signOut.startService(i);
                }
                return true;
            }

            case R.id.voicemail_list_menu_deleted_items:
            {
                sLog.user("Selected deleted items");
                Intent deletedItemsIntent = new Intent(this, DeletedItemsListActivity.class);
                deletedItemsIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
                startActivity(deletedItemsIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while the pager has no adapter or the contacts fragment has not been created.
     */
    private void setFavoritesVisible(boolean visible)
    {
        MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) activityMainViewPager.getAdapter();
        if (adapter != null)
        {
            ContactsListFragment contactsListFragment = adapter.getFragment(ContactsListFragment.class);
            if (contactsListFragment != null)
            {
                contactsListFragment.setShowFavourites(visible);
            }
        }
    }

    /**
     * Undoes onSearchPressed: favourites come back, the search bar hides and its text is cleared,
     * the keyboard closes and the window returns to pan mode.
     */
    @OnClick(R.id.contacts_search_back)
    public void onSearchBackPressed()
    {
        setFavoritesVisible(true);
        hideSearchToolbar();

        InputMethodManager iMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        iMethodManager.hideSoftInputFromWindow(contactsSearchEditText.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Hides the bottom navigation and the FAB while searching, and switches to resize mode so the
     * keyboard resizes the window rather than panning it.
     */
    @SuppressLint("RestrictedApi")
    @OnClick(R.id.main_menu_search)
    public void onSearchPressed()
    {
        setFavoritesVisible(false);

        contactsSearchToolbar.setVisibility(View.VISIBLE);
        bottomNavigation.setVisibility(View.GONE);
        activityMainFab.setVisibility(View.GONE);
        contactsSearchEditText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager iMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        iMethodManager.showSoftInput(contactsSearchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @OnClick(R.id.main_menu_rating)
    public void onRatingPressed()
    {
        RatingStartDialogFragment ratingDialog = RatingStartDialogFragment.newInstance(this);
        ratingDialog.show(getSupportFragmentManager(), "");
        // Only records the interaction when the NotificationChecker is bound; the dialog is shown
        // in either case.
        if (mNotificationChecker != null)
        {
            mNotificationChecker.setNotifInteractedWith();
        }
    }

    @Override public Observable<String> searchObservable()
    {
        // hide() stops callers from casting the result back to the subject and pushing values into
        // it.
        return searchSubject.hide();
    }

    @OnClick(R.id.activity_main_fab)
    public void onFabClicked()
    {
        // Ignore clicks within a second of the previous one.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
        {
            return;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        // The search bar is closed even when no item is current and the method returns below.
        hideSearchToolbar();
        MainScreenItemsGenerator.MainScreenItem mainScreenItem = currentItem();
        if (mainScreenItem == null)
        {
            return;
        }

        // Item ids not listed here, such as MEETINGS, do nothing.
        switch (mainScreenItem.itemId())
        {
            case "CONTACTS":
                sLog.user("Clicked 'Add Contact' button");
                if (IMHelper.isGroupContactsEnabled(this))
                {
                    showContactOptionDialog();
                }
                else
                {
                    showAddContactScreen();
                }
                break;
            case "CHAT":
            {
                sLog.user("Clicked 'New Chat' button");
                Intent intent = new Intent(this, IMNewActivity.class);
                startActivity(intent);
                break;
            }
            // The dialer is laid over the coordinator with a back stack entry; onBackPressed or
            // reselecting a tab pops it and restores the main toolbar.
            case "PHONE_INBOX_FAXES_CALLLOG":
            {
                sLog.user("Clicked 'Phone' button");
                DialerFragment dialer = new DialerFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.activity_main_coordinator, dialer)
                        .addToBackStack("")
                        .commitAllowingStateLoss();
                setupDialerToolbar();
            }
        }
    }

    /**
     * Each dialog button opens its contact screen and then dismisses the dialog.
     */
    private void showContactOptionDialog()
    {
        View addContactView = LayoutInflater.from(this).inflate(R.layout.dialog_contact_options, null);
        Button addNormalContactBtn = addContactView.findViewById(R.id.button_add_contact);
        Button addGroupContactBtn = addContactView.findViewById(R.id.button_add_group_contact);

        final AlertDialog confirmContactTypeDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_contact_type_title))
                .setView(addContactView)
                .create();

        addNormalContactBtn.setOnClickListener(v ->
        {
            showAddContactScreen();
            confirmContactTypeDialog.dismiss();
        });

        addGroupContactBtn.setOnClickListener(v ->
        {
            showAddGroupContactScreen();
            confirmContactTypeDialog.dismiss();
        });

        confirmContactTypeDialog.show();
    }

    /**
     * Needs mContactsInterface, which is set only once the service has connected; an
     * AccountException is handed to its own handle method with this activity.
     */
    private void showAddContactScreen()
    {
        try
        {
            mContactsInterface.getHelper().handleNewContactPressed(this,
                    mMailboxId, mAccountInterface);
        }
        catch (AccountException e)
        {
            e.handle(this);
        }
    }

    private void showAddGroupContactScreen()
    {
        mGroupContactHelper.startCreateGroupContactActivity();
    }

    /**
     * On CONNECTED the interfaces are stored, settings are refreshed and the helpers are notified
     * before the pager is built, and the pager is built before setTab because setTab looks up the
     * item position in the adapter. On DISCONNECTED the interfaces are dropped and later calls
     * check for null.
     */
    private Disposable accessionServiceDisposable()
    {
        return RxServiceConnection.bindToService(this,
                new Intent(this, AccessionService.class),
                Context.BIND_AUTO_CREATE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxServiceConnection ->
                {
                    switch (rxServiceConnection.type())
                    {
                        case CONNECTED:
                            IBinder service = ((RxServiceConnection.ConnectedState) rxServiceConnection).service();
                            ComponentName componentName = ((RxServiceConnection.ConnectedState) rxServiceConnection).componentName();

                            mLifecycleLogger.onServiceConnected(componentName, ((RxServiceConnection.ConnectedState) rxServiceConnection).service());
                            mCallsInterface = ((LocalBinderInterface) ((RxServiceConnection.ConnectedState) rxServiceConnection).service()).getCallsInterface();
                            mAccountInterface = ((LocalBinderInterface) ((RxServiceConnection.ConnectedState) rxServiceConnection).service()).getAccountInterface();
                            mAccountInterface.refreshSettings(mMailboxId, true);
                            mContactsInterface = ((LocalBinderInterface) service).getContactsInterface();
                            mMessageListInterface = ((LocalBinderInterface) service).getMessageListInterface();
                            mLoggedInHelper.onServiceConnected(this, mAccountInterface);

                            sLog.i("onServiceConnected ", componentName.getShortClassName());

                            mainTabHelper.onServiceConnected(componentName, service, mAccountInterface, mMailboxId);

                            setBottomNavigationAndPager();
                            setToolbarCallManagerStatus();

                            // Tab priority: a tab from the intent, else the saved tab if the
                            // account supports it, else the branded default; if support cannot be
                            // determined the saved tab is used as it is.
                            TabEnum tabToSet;
                            if (selectedTabFromIntent != null)
                            {
                                tabToSet = selectedTabFromIntent;
                            }
                            else
                            {
                                TabEnum savedTab = PrimaryUIManager.getDefaultTab(this);
                                try
                                {
                                    if (savedTab == null || !savedTab.isTabSupported(mAccountInterface, mMailboxId, this))
                                    {
                                        tabToSet = TabEnum.getDefault(mAccountInterface, mMailboxId, this);
                                        sLog.d("No (or invalid) saved tab to display, using branded default: ", tabToSet.name());
                                    }
                                    else
                                    {
                                        tabToSet = savedTab;
                                    }
                                }
                                catch (AccountException e)
                                {
                                    tabToSet = savedTab;
                                    sLog.e("Unable to determine whether saved tab ", savedTab.name(),
                                            " is supported; exception ", e);
                                }
                            }

                            setTab(tabToSet);

                            // Runs after the tab is set so the visible mailbox update uses the tab
                            // just selected.
                            mainTabHelper.checkForCriticalError();
                            mainTabHelper.updateVisibleMailbox(hasWindowFocus(), currentTab());
                            mainTabHelper.notifyUserPresent();

                            break;
                        case DISCONNECTED:
                            mCallsInterface = null;
                            mAccountInterface = null;
                            mContactsInterface = null;
                            mLifecycleLogger.onServiceDisconnected(((RxServiceConnection.DisconnectedState) rxServiceConnection).componentName());
                            break;
                    }
                });
    }

    /**
     * DIALER is not a page: it selects PHONE and then clicks the FAB, which opens the dialer
     * fragment (still subject to the one-second click guard).
     */
    private void setTab(TabEnum tabEnum)
    {
        if (tabEnum == TabEnum.DIALER)
        {
            sLog.i("Navigating to phone tab and then launching dialer");
            setTab(TabEnum.PHONE);
            activityMainFab.performClick();
        }
        else
        {

            // The default tab is saved even before the service has connected, so it is used once
            // the connection arrives.
            PrimaryUIManager.saveDefaultTab(this, tabEnum);

            if (mAccountInterface == null)
            {
                return;
            }

            int pagerItemIndex = MainScreenItemsGenerator
                    .getMainItemPositionFromTab(tabEnum, ((MainFragmentPagerAdapter) activityMainViewPager.getAdapter()).getItems());
            bottomNavigation.setCurrentItem(pagerItemIndex);

            AnalyticsAgent.logEvent("Tab opened", "Tab", tabEnum);

            if (tabEnum == TabEnum.SETTINGS)
            {
                AnalyticsAgent.logEvent("Setting opened settings");
            }

            MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) activityMainViewPager.getAdapter();
            if (adapter == null)
            {
                return;
            }

            PhoneFragment phoneFragment = adapter.getFragment(PhoneFragment.class);
            if (phoneFragment == null)
            {
                return;
            }
            // Phone fragment subpages: PHONE shows page 0, INBOX page 1 and FAXES page 2; the
            // voicemail fragment is resumed only for INBOX and paused for every other tab.
            if (tabEnum == TabEnum.PHONE)
            {
                phoneFragment.pauseVoicemailFragment();
                phoneFragment.clearMissedCalls();
                phoneFragment.setItem(0);
            }
            else if (tabEnum == TabEnum.INBOX)
            {
                phoneFragment.resumeVoicemailFragment();
                phoneFragment.setItem(1);
            }
            else if (tabEnum == TabEnum.FAXES)
            {
                phoneFragment.pauseVoicemailFragment();
                phoneFragment.setItem(2);
            }
            else
            {
                phoneFragment.pauseVoicemailFragment();
            }
        }
    }

    private void startMeetingService()
    {
        Intent intent = new Intent(this, AccessionService.class);
        intent.setAction("com.cysadex.cp.Gamma.meeting.action.BROADCAST_CURRENT_VALUES");
        startService(intent);
    }

    /**
     * Starts AccessionService with no action set.
     */
    private void startVoipService()
    {
        Intent intent = new Intent(this, AccessionService.class);
        startService(intent);
    }

    /**
     * Only the fact that a CoS change broadcast arrived matters, so each intent is mapped to a
     * bare Object; the tab list is rebuilt only once the service has connected, because building
     * it needs mAccountInterface.
     */
    private Disposable cosDisposable()
    {
        return RxBroadcastReceiver.toObservable(LocalBroadcastManager.getInstance(this), new IntentFilter("com.cysadex.cp.Gamma.COS_CHANGED"))
                .map(new Function<Pair<Context, Intent>, Object>()
                {
                    @Override public Object apply(Pair<Context, Intent> contextIntentPair) throws Exception
                    {
                        return new Object();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o ->
                {
                    sLog.i("CoS changed, refresh tab list? ", mAccountInterface != null);
                    if (mAccountInterface != null)
                    {
                        setBottomNavigationAndPager();
                    }
                });
    }

    /**
     * Every matching broadcast becomes false, and handleMinimizedCall(-1, false) takes its no-call
     * branch: the call bar is hidden unless a call can be pulled, and the timer stops.
     */
    private Disposable noCallDisposable()
    {
        return RxBroadcastReceiver.toObservable(LocalBroadcastManager.getInstance(this), new IntentFilter("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress"))
                .flatMap(new Function<Pair<Context, Intent>, ObservableSource<Boolean>>()
                {
                    @Override public ObservableSource<Boolean> apply(Pair<Context, Intent> contextIntentPair) throws Exception
                    {
                        if ("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress".equals(contextIntentPair.second.getAction()))
                        {
                            sLog.i("Received no calls in progress broadcast");
                            return Observable.just(false);
                        }
                        return Observable.empty();

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> handleMinimizedCall(-1, false));
    }

    /**
     * combineLatest needs one value from each source, so the startWith seeds (IDLE and false) make
     * it emit false straight away; distinctUntilChanged then passes only real changes of the show
     * flag to renderReturnToMeeting.
     */
    private Disposable meetingsDisposable()
    {
        return Observable.combineLatest(meetingsStateObservable(), meetingsWaitingObservable(), combine())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(show -> renderReturnToMeeting(show));
    }

    /**
     * Returns true when a meeting is waiting or the status is in meeting, connecting or in the
     * waiting room. Examples: (IDLE, true) gives true, (INMEETING, false) gives true, (IDLE,
     * false) gives false.
     */
    @NonNull private BiFunction<MeetingStatus, Boolean, Boolean> combine()
    {
        return (status, meetingWaiting) ->
        {
            boolean show = false;
            if (meetingWaiting ||
                    status == MeetingStatus.MEETING_STATUS_INMEETING ||
                    status == MeetingStatus.MEETING_STATUS_CONNECTING ||
                    status == MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM)
            {
                show = true;
            }
            if (show)
            {
                sLog.i("Meeting waiting, hide return to call button");
            }
            else
            {
                sLog.i("No meeting waiting, do not hide return to call button");
            }
            return show;
        };
    }

    private Disposable voipDisposable()
    {
        return voipCallStatusObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> handleMinimizedCall(integer, PJSUA.isActiveCall()));
    }

    /**
     * Each subscription registers its own MeetingStateReceiver and unregisters it on dispose; the
     * IDLE seed lets combineLatest emit before any broadcast arrives.
     */
    private Observable<MeetingStatus> meetingsStateObservable()
    {
        return Observable.create((ObservableOnSubscribe<MeetingStatus>) emitter ->
        {
            IntentFilter filter = new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE");
            final BroadcastReceiver receiver = new MeetingStateReceiver(MainActivity.this, emitter);
            registerReceiver(receiver, filter);
            emitter.setCancellable(() -> unregisterReceiver(receiver));
        }).startWith(MeetingStatus.MEETING_STATUS_IDLE);
    }

    /**
     * Emits the waiting flag from each meeting-waiting broadcast, defaulting to false when the
     * extra is missing; the false seed serves combineLatest the same way IDLE does for the state
     * stream.
     */
    private Observable<Boolean> meetingsWaitingObservable()
    {
        return Observable.create(new ObservableOnSubscribe<Boolean>()
        {
            @Override public void subscribe(final ObservableEmitter<Boolean> e) throws Exception
            {
                IntentFilter filter = new IntentFilter("com.cysadex.cp.Gamma.meeting.action.MEETING_WAITING");
                final BroadcastReceiver receiver = new BroadcastReceiver()
                {
                    @Override public void onReceive(Context context, Intent intent)
                    {
                        final String action = intent.getAction();

                        if ("com.cysadex.cp.Gamma.meeting.action.MEETING_WAITING".equals(action))
                        {
                            boolean isWaiting = intent.getBooleanExtra("com.cysadex.cp.Gammameeting is waiting", false);
                            sLog.i("Meeting waiting changed, meeting waiting? ", isWaiting);
                            e.onNext(isWaiting);
                        }
                    }
                };
                registerReceiver(receiver, filter);
                e.setCancellable(() -> MainActivity.this.unregisterReceiver(receiver));
            }
        }).startWith(false);
    }

    /**
     * Has no seed value, so voipDisposable does nothing until the first call status change; the
     * receiver is unregistered when the subscription is disposed.
     */
    private Observable<Integer> voipCallStatusObservable()
    {
        return Observable.create(new ObservableOnSubscribe<Integer>()
        {
            @Override public void subscribe(final ObservableEmitter<Integer> e) throws Exception
            {
                final VoipCallStatusChangeReceiver receiver = new VoipCallStatusChangeReceiver(
                        (callType, connectionId, callStatus) -> e.onNext(callStatus));
                receiver.register(MainActivity.this);
                e.setCancellable(() -> receiver.unregister(MainActivity.this));
            }
        });
    }

    /**
     * Turns the comma-separated work item categories of each DOING_WORK broadcast into a list of
     * booleans; any other action gives an empty list. showOrHideSpinner receives the result.
     */
    private Disposable loadingSpinnerDisposable()
    {
        return RxBroadcastReceiver.toObservable(LocalBroadcastManager.getInstance(this), new IntentFilter("com.cysadex.cp.Gamma.DOING_WORK"))
                .map(new Function<Pair<Context, Intent>, List<Boolean>>()
                {

                    @Override public List<Boolean> apply(Pair<Context, Intent> contextIntentPair) throws Exception
                    {
                        Intent intent = contextIntentPair.second;
                        if ("com.cysadex.cp.Gamma.DOING_WORK".equals(intent.getAction()))
                        {
                            sLog.d("Received intent saying we are processing a ", "WorkItem for this mailbox");
                            boolean[] doingWorks = Strings.convertCommaSeparatedStringToBooleanArray(intent.getExtras().getString("com.cysadex.cp.Gamma.WorkItemCategories"));
                            List<Boolean> doingWorkList = new ArrayList<>(doingWorks.length);
                            for (boolean b : doingWorks)
                            {
                                doingWorkList.add(b);
                            }
                            return doingWorkList;
                        }
                        else
                        {
                            return Collections.emptyList();
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(doingWorkBooleanList -> showOrHideSpinner(doingWorkBooleanList));
    }

    /**
     * Only logs the list it receives.
     */
    private void showOrHideSpinner(List<Boolean> doingWorkBooleanList)
    {
        sLog.i(doingWorkBooleanList);
    }

    /**
     * Shares the call bar with the minimized-call and pull-call paths: showing it swaps in meeting
     * text, the meeting icon and a return-to-meeting click, while hiding it sets the bar to GONE
     * and restores the plain call icon and a null click listener.
     */
    private void renderReturnToMeeting(boolean show)
    {
        if (show)
        {
            mCallAvailableBar.setVisibility(View.VISIBLE);
            mCallTextTop.setText(R.string.return_to_meeting_bar_active_meeting);
            mCallTextBottom.setText(R.string.return_to_meeting_bar_tap_to_return);
            setPullCallBarIconForMeeting();
            mCallAvailableBar.setOnClickListener(v ->
                    startService(new Intent(this, AccessionService.class)
                            .setAction("com.cysadex.cp.Gamma.meetingaction.RETURN_TO_MEETING")));
        }
        else
        {
            mCallAvailableBar.setVisibility(View.GONE);
            setPullCallBarIconForCall();
            mCallAvailableBar.setOnClickListener(null);
        }
    }

    private void setPullCallBarIconForMeeting()
    {
        mCallLogContactPicContainer.setBackground(ContextCompat.getDrawable(this,
                R.drawable.circle_white_background));
        mCallUserIcon.setImageResource(R.drawable.meeting_logo);
        // 8 dp converted to pixels for this screen's density, used as padding so the meeting logo
        // sits inside the circle.
        int dpToPx = ViewUtils.dpToPx(this, 8);
        mCallUserIcon.setPadding(dpToPx, dpToPx, dpToPx, dpToPx);
    }

    private void setPullCallBarIconForCall()
    {
        mCallLogContactPicContainer.setBackground(ContextCompat.getDrawable(this,
                R.drawable.circle_image_background));
        mCallUserIcon.setImageDrawable(null);
        mCallUserIcon.setPadding(0, 0, 0, 0);
    }

    /**
     * A call in progress starts an asynchronous contact lookup whose result reaches
     * updateMinimizedCallDetails through MinimizedCallContactDetails. Otherwise the bar is hidden
     * only when no pull call is on offer, and the timer stops in both remaining branches.
     */
    private void handleMinimizedCall(int callConnectionId, boolean callInProgress)
    {
        if (callInProgress && mCallAvailableBar != null && mCallsInterface != null)
        {

            CallsInterface.Call call = mCallsInterface.getCall(callConnectionId);
            BaseContactLookup baseContactLookup = new BaseContactLookup(this,
                    new MinimizedCallContactDetails(call));
            String defaultText = call.getNameAndNumber().getDisplayName();
            // The display name is passed as fallback text only when it equals the "number
            // unavailable" string; any other name, such as a real contact name, passes null.
            defaultText = getString(R.string.number_unavailable).equals(defaultText) ? defaultText : null;
            baseContactLookup.execute(new String[]{call.getNameAndNumber().getNumber(), defaultText});
            mCallMinimized = true;
        }
        else if (mCallAvailableBar != null)
        {
            if (!mCallAvailableToPull)
            {
                mCallMinimized = false;
                mCallAvailableBar.setVisibility(View.GONE);
            }
            stopTimer();
        }
        else
        {
            mCallMinimized = false;
            stopTimer();
        }
    }

    private void stopTimer()
    {
        if (mCallTimer != null)
        {
            mCallTimer.stopTimer();
        }
    }

    /**
     * Closing order: the dialer back stack first, then the search bar, and only then the default
     * back behaviour.
     */
    @SuppressLint("RestrictedApi")
    @Override public void onBackPressed()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
            toolbarShadow.setVisibility(View.GONE);
            setUpToolbar();
            activityMainFab.setVisibility(View.VISIBLE);
            return;
        }
        if (contactsSearchToolbar != null && contactsSearchToolbar.getVisibility() == View.VISIBLE)
        {
            onSearchBackPressed();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Restores the main toolbar after the dialer toolbar; the placeholder shows the account icon
     * only when IM is enabled and should be signed in. mutate() keeps the tint on this drawable
     * instance from changing other uses of the same resource.
     */
    private void setUpToolbar()
    {
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.profile_in_toolbar_placeholder_button).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.main_toolbar_status_icon).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.profile_in_toolbar_button).setVisibility(View.VISIBLE);
        boolean imSignedIn = IMHelper.isIMEnabled(this) && IMHelper.shouldBeSignedIn(this);
        profileInToolbarPlaceholderButton.setBackgroundResource(imSignedIn ? R.drawable.ic_account_circle_black_36dp : R.drawable.shape);
        Drawable profileInToolbarPlaceholderButtonBackground = DrawableCompat.wrap(profileInToolbarPlaceholderButton.getBackground());
        DrawableCompat.setTint(profileInToolbarPlaceholderButtonBackground.mutate(),
                ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.in_app_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        toolbar.setTitle(R.string.label_application);
        toolbar.setNavigationIcon(null);
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        toolbar.setTitleMargin(ViewUtils.dpToPx(this, 11), 0, 0, 0);
        toolbar.setPadding(ViewUtils.dpToPx(this, 16), 0, 0, 0);
    }

    /**
     * Mirrors setUpToolbar for the dialer: the logo and profile and status icons are hidden, and
     * the back arrow goes through onBackPressed, which pops the dialer fragment.
     */
    @SuppressLint("RestrictedApi")
    private void setupDialerToolbar()
    {
        toolbar.setTitle(R.string.dialer_toolbar_title);
        toolbar.setLogo(null);
        toolbar.findViewById(R.id.profile_in_toolbar_placeholder_button).setVisibility(View.GONE);
        toolbar.findViewById(R.id.main_toolbar_status_icon).setVisibility(View.GONE);
        toolbar.findViewById(R.id.profile_in_toolbar_button).setVisibility(View.GONE);
        Drawable backButton = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        Drawable wrappedDrawable = DrawableCompat.wrap(backButton);
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
        toolbar.setNavigationIcon(wrappedDrawable);
        toolbar.setPadding(0, 0, ViewUtils.dpToPx(this, 12), 0);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        toolbarShadow.setVisibility(View.VISIBLE);
        activityMainFab.setVisibility(View.GONE);
    }

    /**
     * TabId takes precedence over TabIdToFocus; if neither extra is present, selectedTabFromIntent
     * keeps its earlier value.
     */
    private void initialViewSetup(Intent intent)
    {
        if (intent.hasExtra("com.cysadex.cp.Gamma.TabId"))
        {
            TabEnum tabId = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Gamma.TabId");
            sLog.i("Tab to open ", tabId, " retrieved from intent extras");
            selectedTabFromIntent = tabId;
        }
        else if (intent.hasExtra("com.cysadex.cp.Gamma.TabIdToFocus"))
        {
            TabEnum tabId = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Gamma.TabIdToFocus");
            sLog.i("Tab to focus ", tabId, " retrieved from intent extras");
            selectedTabFromIntent = tabId;
        }
    }

    private Disposable avatarDisposable()
    {
        // "noAvatarPath" is the default returned while the preference is unset, so that value
        // means no avatar has been chosen.
        return rxPreferences.getString("avatarPath", "noAvatarPath")
                .asObservable()
                .distinctUntilChanged()
                .subscribe(avatarPath ->
                {
                    if ("noAvatarPath".equals(avatarPath))
                    {
                        profileInToolbarButton.setVisibility(View.GONE);
                        profileInToolbarPlaceholderButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        profileInToolbarButton.setVisibility(View.VISIBLE);
                        Picasso.get().load(new File(avatarPath)).into(profileInToolbarButton);
                    }
                });
    }

    /**
     * -1 means the item is not among the current main screen items; the badge streams drop counts
     * while their position is -1.
     */
    private int phoneItemPosition = -1;
    private int chatItemPosition = -1;

    /**
     * Called on service connection and on CoS changes, and rebuilds everything each time: new
     * items, a new adapter and new navigation items, and fresh badge subscriptions after the old
     * ones are cleared.
     */
    private void setBottomNavigationAndPager()
    {
        navigationDisposable.clear();
        List<MainScreenItemsGenerator.MainScreenItem> mainScreenItems = MainScreenItemsGenerator
                .generateItems(mAccountInterface, mMailboxId, this);

        RatingFragmentManager.setAvailableFeatures(mainScreenItems);

        for (int i = 0; i < mainScreenItems.size(); i++)
        {
            if (mainScreenItems.get(i).itemId().equals("PHONE_INBOX_FAXES_CALLLOG"))
            {
                phoneItemPosition = i;
            }
            else if (mainScreenItems.get(i).itemId().equals("CHAT"))
            {
                chatItemPosition = i;
            }
        }

        final MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(this, getSupportFragmentManager());
        adapter.addItems(mainScreenItems);
        activityMainViewPager.setAdapter(adapter);
        activityMainViewPager.setOffscreenPageLimit(4); // Keep up to four off-screen pages in memory
        activityMainViewPager.setPagingEnabled(false);

        // With zero or one item there is nothing to switch between, so the bar is hidden and no
        // navigation items or chat badge subscription are set up.
        if (mainScreenItems.size() <= 1)
        {
            bottomNavigation.setVisibility(View.GONE);
        }
        else
        {
            bottomNavigation.setVisibility(View.VISIBLE);
            bottomNavigation.removeAllItems();
            final java.util.Set<String> iconTitles = ResourceUtils.getStringsFromResources(this, R.array.BRAND_SWITCHED_RESOURCES);

            List<AHBottomNavigationItem> bottomNavigationItems = MainScreenItemsGenerator.mapToBottomNavigationItems(iconTitles, mainScreenItems);

            bottomNavigation.addItems(bottomNavigationItems);
            bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener()
            {
                @Override public boolean onTabSelected(int position, boolean wasSelected)
                {
                    AHBottomNavigationItem ahBottomNavigationItem = bottomNavigation.getItem(position);
                    String tabTitle = ahBottomNavigationItem.getTitle(getApplicationContext());
                    String wasSelectedString = wasSelected ? ", was already selected" : "";
                    sLog.user("Clicked Bottom Nav button '", tabTitle, "'", wasSelectedString);
                    if (!wasSelected)
                    {
                        // The search icon is shown only when the first position is selected.
                        toolbarSearch.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                        MainActivity.this.activityMainViewPager.setCurrentItem(position, false);
                        hideSearchToolbar();
                        handleFab();
                        setFavoritesVisible(true);

                        TabEnum tabEnum = currentTab();
                        PrimaryUIManager.saveDefaultTab(MainActivity.this, tabEnum);

                        AnalyticsAgent.logEvent("Tab opened", "Tab", tabEnum);

                        // Switching tabs while the dialer is open closes it and restores the main
                        // toolbar.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                        {
                            getSupportFragmentManager().popBackStack();
                            setUpToolbar();
                        }

                        if (mNotificationChecker != null)
                        {
                            setRatingIconVisibility(toolbarRating);
                        }

                        PhoneFragment phoneFragment = adapter.getFragment(PhoneFragment.class);
                        if (phoneFragment != null)
                        {
                            if (tabEnum == TabEnum.PHONE)
                            {
                                phoneFragment.resumeVoicemailFragmentSilent();
                                phoneFragment.clearMissedCalls();
                                phoneFragment.refreshCallLogs();
                            }
                            else
                            {
                                phoneFragment.pauseVoicemailFragment();
                            }
                        }
                    }

                    // Reselecting the current tab while the dialer is open also closes it.
                    if (wasSelected && getSupportFragmentManager().getBackStackEntryCount() > 0)
                    {
                        getSupportFragmentManager().popBackStack();
                        setUpToolbar();
                        toolbarShadow.setVisibility(View.GONE);
                        handleFab();
                    }

                    return true;
                }
            });

            bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
            bottomNavigation.setNotificationBackgroundColor(getResources().getColor(R.color.TAB_NOTIFY_COLOR));
            bottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.BRAND_ICON_TINT));
            bottomNavigation.removeOnLayoutChangeListener(navigationLayoutListener);
            bottomNavigation.addOnLayoutChangeListener(navigationLayoutListener);

            mBottomNavigationBranding.brandBottomNavigationItemColor();

            SqlBrite sqlBrite = new SqlBrite.Builder().build();
            BriteContentResolver briteContentResolver = sqlBrite.wrapContentProvider(getContentResolver(), Schedulers.io());
            if (IMHelper.shouldBeSignedIn(this))
            {
                // Sums the count column over chat rows whose count is not zero, running the query
                // on the io scheduler. Example: rows with 2 and 3 give a badge of "5", and a total
                // of 0 sets an empty string, which clears the badge.
                Disposable d = briteContentResolver.createQuery(IMProvider.CHAT_LIST_CONTENT_URI, new String[]{"count"}, "count<>0", null, null, false)
                        .flatMap(new Function<SqlBrite.Query, ObservableSource<Integer>>()
                        {
                            @Override public ObservableSource<Integer> apply(SqlBrite.Query query) throws Exception
                            {
                                Cursor cursor = query.run();
                                int count = 0;
                                while (cursor.moveToNext())
                                {
                                    count += cursor.getInt(0);
                                }
                                cursor.close();
                                return Observable.just(count);
                            }
                        })
                        .distinctUntilChanged()
                        .filter(messages -> chatItemPosition != -1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(messages ->
                        {
                            sLog.e("updated badges");
                            if (messages != 0)
                            {
                                bottomNavigation.setNotification(String.valueOf(messages), chatItemPosition);
                            }
                            else
                            {
                                bottomNavigation.setNotification("", chatItemPosition);
                            }
                        }, this::handleError);
                navigationDisposable.add(d);
                sLog.d("Created Disposable: " + d);
            }
        }

        // Polls every 2 seconds on the computation scheduler and adds the inbox and call log badge
        // counts: 1 plus 2 shows "3", 0 clears the badge, and distinctUntilChanged skips updates
        // when the sum is unchanged.
        Disposable disposable = Observable.interval(2, TimeUnit.SECONDS, Schedulers.computation())
                .flatMap((t) -> Observable.just(TabEnum.INBOX.getBadgeNumberChanger(this, mMessageListInterface, mMailboxId).getBadgeCount()))
                .flatMap((inbox) -> Observable.just(inbox + TabEnum.CALLLOG.getBadgeNumberChanger(this, mMessageListInterface, mMailboxId).getBadgeCount()))
                .distinctUntilChanged()
                .filter(messages -> phoneItemPosition != -1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notifCount -> bottomNavigation.setNotification(notifCount == 0 ? "" : String.valueOf(notifCount), phoneItemPosition),
                        this::handleError);
        navigationDisposable.add(disposable);

        handleFab();
    }

    /**
     * Lets code outside this activity refresh the rating icon; it does nothing until the
     * NotificationChecker is bound.
     */
    public void setRatingIconVisibility()
    {
        setRatingIconVisibility(toolbarRating);
    }

    private void setRatingIconVisibility(ImageView ratingIcon)
    {
        if (mNotificationChecker != null)
        {
            if (mNotificationChecker.showRatingIcon())
            {
                ratingIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                ratingIcon.setVisibility(View.GONE);
            }
        }
    }

    private void handleError(Throwable t)
    {
        sLog.exception("Error: ", t);
    }

    /**
     * No current item, or the MEETINGS item, hides the FAB; CHAT shows it only when IM should be
     * signed in, and the phone item defers to setupDialerFabVisibility. Item ids not listed below
     * keep the FAB visible without changing its icon.
     */
    @SuppressLint("RestrictedApi")
    private void handleFab()
    {
        MainScreenItemsGenerator.MainScreenItem mainScreenItem = currentItem();
        if (mainScreenItem == null || mainScreenItem.itemId().equals("MEETINGS"))
        {
            activityMainFab.setVisibility(View.GONE);
            toolbarShadow.setVisibility(View.VISIBLE);
        }
        else
        {
            activityMainFab.setVisibility(View.VISIBLE);

            switch (mainScreenItem.itemId())
            {
                case "CONTACTS":
                    activityMainFab.setImageResource(R.drawable.contacts);
                    activityMainFab.setContentDescription(getString(R.string.main_fab_add_new_contact));
                    toolbarShadow.setVisibility(View.VISIBLE);
                    break;
                case "CHAT":
                    activityMainFab.setImageResource(R.drawable.chat);
                    activityMainFab.setContentDescription(getString(R.string.main_fab_message));
                    toolbarShadow.setVisibility(View.VISIBLE);
                    if (IMHelper.shouldBeSignedIn(this))
                    {
                        activityMainFab.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        activityMainFab.setVisibility(View.GONE);
                    }
                    break;
                case "PHONE_INBOX_FAXES_CALLLOG":
                    activityMainFab.setImageResource(R.drawable.dialer);
                    activityMainFab.setContentDescription(getString(R.string.main_fab_phone));
                    setupDialerFabVisibility();
                    toolbarShadow.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void setupDialerFabVisibility()
    {
        // Starts false, so the dialer FAB stays hidden before the service connects or when the
        // account lookup throws.
        boolean isCallingPossible = false;
        try
        {
            if (mAccountInterface != null)
            {
                isCallingPossible = mAccountInterface.isCallingPossible(mMailboxId);
            }
        }
        catch (AccountException e)
        {
            sLog.i("Can not get account with mailboxId " + mMailboxId);
        }
        if (isCallingPossible)
        {
            activityMainFab.show();
        }
        else
        {
            activityMainFab.hide();
        }
    }

    /**
     * Returns null until the pager has an adapter, which happens only after the service connects.
     */
    @Nullable private MainScreenItemsGenerator.MainScreenItem currentItem()
    {
        if (activityMainViewPager == null)
        {
            return null;
        }
        if (activityMainViewPager.getAdapter() == null)
        {
            return null;
        }
        return ((MainFragmentPagerAdapter) activityMainViewPager.getAdapter()).getMainScreenItem(activityMainViewPager.getCurrentItem());
    }

    @Nullable private TabEnum currentTab()
    {
        MainScreenItemsGenerator.MainScreenItem mainScreenItem = currentItem();
        return mainScreenItem != null ? mainScreenItem.tabEnum() : null;
    }

    /**
     * Shows the bottom navigation and the FAB unconditionally; callers that need the FAB hidden,
     * such as handleFab, hide it again afterwards. Clearing the text also produces a debounced
     * empty search.
     */
    @SuppressLint("RestrictedApi")
    private void hideSearchToolbar()
    {
        bottomNavigation.setVisibility(View.VISIBLE);
        activityMainFab.setVisibility(View.VISIBLE);
        contactsSearchToolbar.setVisibility(View.GONE);
        contactsSearchEditText.getText().clear();
    }

    /**
     * Views are changed only on the UI thread. A pull call is offered only when exactly one call
     * is connected and it has a status; two connected calls, or a null status, clear the offer and
     * hide the bar.
     */
    @Override public void update(java.util.Observable o, Object arg)
    {
        if (arg instanceof CallPullInfo)
        {
            runOnUiThread(() ->
            {
                CallPullInfo callPullInfo = (CallPullInfo) arg;
                if (callPullInfo.getNumConnectedCalls() == 1)
                {
                    CallStatus status = callPullInfo.getCallStatus();
                    if (status != null)
                    {
                        new BaseContactLookup(this, new PullCallContactDetails(callPullInfo))
                                .execute(new String[]{status.remoteNumber, status.remoteName});

                        mCallAvailableToPull = true;
                    }
                    else
                    {
                        mCallAvailableToPull = false;
                        mCallAvailableBar.setVisibility(View.GONE);
                    }
                }
                else
                {
                    mCallAvailableToPull = false;
                    mCallAvailableBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Both the avatar image and its placeholder open SettingsActivity.
     */
    @OnClick({R.id.profile_in_toolbar_placeholder_button, R.id.profile_in_toolbar_button})
    public void onViewClicked()
    {
        sLog.user("Clicked toolbar button to open Settings");
        Intent startSettings = new Intent(this, SettingsActivity.class);
        startActivity(startSettings);
    }

    /**
     * Reached through MinimizedCallContactDetails once the contact lookup finishes. The timer is
     * restarted from the call's connect time, so it shows time since the call connected rather
     * than since the lookup, and the initials are taken from the name the lookup wrote into the
     * top line.
     */
    private void updateMinimizedCallDetails(CallsInterface.Call call, MinimizedCallContactDetails details)
    {
        if (mCallMinimized)
        {
            mCallTextBottom.setText(R.string.call_status_calling);
            if (mCallTimer == null)
            {
                mCallTimer = new CallTimer(mCallTextBottom);
                mCallTimer.startTimer(call.getConnectTime());
            }
            else
            {
                mCallTimer.stopTimer();
                mCallTimer.startTimer(call.getConnectTime());
            }

            mCallAvailableBar.setVisibility(View.VISIBLE);
            setPullCallBarIconForCall();
            ViewContactDetails.updateContactDetails(this, details, -1, mCallTextTop, mCallUserIcon, mContactImageLoader, true);
            mCallInitials.setText(Utils.initialsFromName(mCallTextTop.getText().toString()));

            mCallAvailableBar.setOnClickListener(v -> PrimaryUIManager.returnToCurrentCall(this));
        }
    }

    private void updatePullCallDetails(CallPullInfo pullInfo, PullCallContactDetails details)
    {
        // Skips drawing when the offer was withdrawn while the lookup was running.
        if (details != null && mCallAvailableToPull)
        {
            mCallAvailableBar.setVisibility(View.VISIBLE);
            mCallTextTop.setText(R.string.pull_to_call_text);
            ViewContactDetails.updateContactDetails(this, details, -1, mCallTextBottom, mCallUserIcon, mContactImageLoader, true);
            mCallInitials.setText(Utils.initialsFromName(mCallTextBottom.getText().toString()));
            setPullCallBarIconForCall();

            mCallAvailableBar.setOnClickListener(v ->
            {
                // Availability is checked again at tap time, so a stale bar does not pull a call
                // that is no longer offered.
                if (mCallPullStatusTracker.isCallPullCurrentlyAvailable(pullInfo))
                {
                    PrimaryUIManager.pullCall(this, mMailboxId, pullInfo.getCallStatus());
                }
            });
        }
    }

    /**
     * Passes the lookup result for a pullable call back to updatePullCallDetails, together with
     * the CallPullInfo it was created for.
     */
    private class PullCallContactDetails extends AbstractContactDetails
    {
        private final CallPullInfo callPullInfo;

        public PullCallContactDetails(CallPullInfo callPullInfo)
        {
            this.callPullInfo = callPullInfo;
        }

        @Override public void updateContactDetails(Context context)
        {
            MainActivity.this.updatePullCallDetails(callPullInfo, this);
        }
    }

    /**
     * Passes the lookup result for a minimized call back to updateMinimizedCallDetails, together
     * with the call it was created for.
     */
    private class MinimizedCallContactDetails extends AbstractContactDetails
    {
        private final CallsInterface.Call call;

        public MinimizedCallContactDetails(CallsInterface.Call call)
        {
            this.call = call;
        }

        @Override public void updateContactDetails(Context context)
        {
            MainActivity.this.updateMinimizedCallDetails(call, this);
        }
    }

    /**
     * Bound in onResume and unbound in onPause; on each connection it records a main screen use
     * with the NotificationChecker and refreshes the rating icon, and on disconnect the checker is
     * dropped so the rating code skips it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            LocalBinderInterface binderInterface = ((LocalBinderInterface) service);
            mNotificationChecker = binderInterface.getNotificationChecker();

            if (mNotificationChecker != null)
            {
                mNotificationChecker.notifyOfUse(NotificationChecker.UseLocation.MAIN_ACTIVITY);
                setRatingIconVisibility(toolbarRating);
            }
        }

        @Override public void onServiceDisconnected(ComponentName componentName)
        {
            mNotificationChecker = null;
        }
    };

    /**
     * One-shot connection: it marks the rating notification as interacted with and unbinds itself
     * straight away.
     */
    private final ServiceConnection mNotifInteractionConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            LocalBinderInterface binderInterface = ((LocalBinderInterface) service);
            NotificationChecker notificationChecker = binderInterface.getNotificationChecker();
            notificationChecker.setNotifInteractedWith();
            unbindService(this);
        }

        @Override public void onServiceDisconnected(ComponentName componentName)
        {
            // Nothing to do.
        }
    };

    /**
     * When the rating icon is dismissed elsewhere, its visibility is recomputed from the
     * NotificationChecker.
     */
    private final BroadcastReceiver mRatingIconBroadcastReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            sLog.d("Rating Icon Broadcast Received");
            String action = intent.getAction();
            if ("com.cysadex.cp.Gamma.rating.action.RATING_ICON_DISMISSAL".equals(action))
            {
                sLog.i("Received Never Again broadcast.");
                setRatingIconVisibility(toolbarRating);
            }
        }
    };
}
