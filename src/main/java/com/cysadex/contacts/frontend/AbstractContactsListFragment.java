/*
 * Base screen that lists contacts through a loader and reloads it whenever contacts, presence or
 * the search text change. Binding to the service in onServiceConnected fetches the sync interface,
 * builds the shared cache, registers the change receivers and starts the first load.
 * loadContactData either starts loader 0 or, if a load is running, queues one more run, and
 * onLoadFinished fills the adapter and starts that queued run. Each finished load also starts an
 * off-thread pass that checks stored favourites against current contacts, removing, renaming or
 * updating them. Subclasses choose the filters and what a click on each kind of row does.
 */
package com.cysadex.contacts.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.Searchable;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.favourites.db.model.DbFavourite;
import com.cysadex.favourites.interactor.GetFavouritesSingleUseCase;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.favourites.interactor.RemoveGroupContactFromFavouriteUseCase;
import com.cysadex.favourites.interactor.UpdateFavouriteGroupNameUseCase;
import com.cysadex.favourites.interactor.UpdateFavouriteJidUseCase;
import com.cysadex.favourites.interactor.UpdateFavouriteNameUseCase;
import com.cysadex.favourites.interactor.UpdateFavouritePresenceUseCase;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * Subclasses answer the abstract filter questions and handle clicks; the listener interfaces let
 * the receiver and observer created on service connection call back into this fragment.
 */
public abstract class AbstractContactsListFragment extends LoggedInFragment
        implements ContactsChangeListener, PresenceChangeListener,
        LoaderManager.LoaderCallbacks<List<ContactsListData>> {
    private static final Logger sLog = new Logger(AbstractContactsListFragment.class);

    protected ContactsHelper mContactsHelper;
    protected ContactsSyncInterface mContactsSyncInterface;

    protected final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);
    protected final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    protected final ChatLookupUtils mChatLookupUtils = KoinJavaComponent.get(ChatLookupUtils.class);
    /**
     * Names of contact sync work items now running, first filled from the sync interface on
     * service connection and then kept current by the broadcast receiver at the end of the class;
     * being a set, a name reported twice is held once.
     */
    private final Set<String> mContactSyncInProgress = new HashSet<>();

    protected GroupContactHelper mGroupContactHelper;

    /**
     * Saved and restored under the "contacts integration allowed" key, then replaced by the
     * account's setting whenever the service connects.
     */
    boolean mContactsIntegrationAllowed;

    /* View elements common to all instances of this fragment */
    private View mProgressContainer;
    private ListView mContactList;
    private View mNoContactsText;

    private ContactsChangeReceiver mContactsChangeReceiver;
    private PresenceObserver mPresenceObserver;

    /* The adapter is used to fill the list with data.
     * It uses the image loader to fill the contact icons. */
    protected ContactsListDataArrayAdapter mAdapter;
    private IDContactImageLoader mImageLoader;
    /**
     * Created on service connection and handed to every new loader; loadContactData invalidates it
     * when contact or presence data has changed.
     */
    private ContactsListLoader.Cache mCache;

    /**
     * Set when a reload is asked for while a load is running; onLoadFinished clears it and starts
     * one more load, so several requests during one load collapse into a single extra run.
     */
    private boolean mRestartLoaderOnLoadFinished;
    /**
     * True from restartLoader until the matching onLoadFinished; it and the flag above are only
     * read and written inside synchronized (this).
     */
    private boolean mIsLoaderRunning;
    /**
     * Passed to the adapter with every new result set, so a value set before the adapter exists
     * still takes effect at the next load.
     */
    private boolean mShowFavourites;

    // Use cases for interacting with the favourites database
    private UpdateFavouriteNameUseCase updateFavouriteNameUseCase;
    private UpdateFavouriteGroupNameUseCase updateFavouriteGroupNameUseCase;
    private GetFavouritesSingleUseCase getFavouritesSingleUseCase;
    private RemoveContactFromFavouriteUseCase removeContactFromFavouriteUseCase;
    private RemoveGroupContactFromFavouriteUseCase removeGroupContactFromFavouriteUseCase;
    private UpdateFavouriteJidUseCase updateFavouriteJidUseCase;
    private UpdateFavouritePresenceUseCase updateFavouritePresenceUseCase;

    // Current search text and the source that emits it
    private String searchText = "";
    /**
     * Stays empty unless the host activity is Searchable, in which case subscribing completes at
     * once and the search text stays empty.
     */
    private Observable<String> searchObservable = Observable.empty();
    /**
     * Starts as an empty disposable so onDestroyView always has something to dispose.
     */
    private Disposable searchDisposable = Disposables.empty();

    /* The contact ID to exclude when getting the list of contacts. */
    protected long mExcludeContactId;

    /**
     * Set by onResume when the sync interface is not yet available, so onServiceConnected asks for
     * the contact refresh that onResume could not.
     */
    private boolean mGetDataOnServiceConnection;


    /**
     * All its pending callbacks are removed and the field is nulled in onDestroy.
     */
    private Handler mHandler = new Handler();

    /**
     * Before onActivityCreated the adapter is null and only the flag is stored; afterwards the
     * adapter is told at once and redrawn.
     */
    public void setShowFavourites(boolean showFavourites) {
        mShowFavourites = showFavourites;
        if (mAdapter != null) {
            mAdapter.showFavourites(showFavourites);
            mAdapter.notifyDataSetChanged();
        }
    }

    abstract boolean showGroupContacts();

    abstract boolean showLargeBGContacts();

    abstract boolean onlyShowContactsWithNumbers();

    abstract boolean onlyShowContactsWithChatAddresses();

    /**
     * Always false, so no loader filters by chat presence.
     */
    private boolean onlyShowContactsWithChatablePresence() {
        return false;
    }

    /**
     * Always false, so no loader filters by meeting presence.
     */
    private boolean onlyShowContactsWithMeetablePresence() {
        return false;
    }

    abstract boolean greyOutMergedContacts();

    protected abstract boolean contextMenuSupported();

    protected abstract void handleUserShortClickOnContact(Uri uri);

    protected abstract void handleUserShortClickOnGroupContact(long contactId);

    protected abstract void handleUserShortClickOnLargeBGContact(View v, ContactsListData contactsListData);

    /**
     * Only a Searchable host supplies a search stream; the subscription itself is made later in
     * onViewCreated.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Searchable) {
            searchObservable = ((Searchable) activity).searchObservable();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps fields such as the cache, adapter and use cases across
        // configuration changes, while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        restoreInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.contacts_list_activity, container, false);

        /* Standard stuff that will be in all contact lists */
        mProgressContainer = v.findViewById(R.id.progressContainer);
        mContactList = (ListView) v.findViewById(R.id.contactList);
        mNoContactsText = v.findViewById(R.id.no_contacts_text);

        /* Paint the list view background with the themed list colour. */
        mContactList.setBackgroundColor(getResources().getColor(R.color.LIST_BKG_COLOR));

        // Null rows are ignored; for the rest the display name is read first for logging, where it
        // is hashed, and the row type picks the subclass handler, with any other type doing
        // nothing.
        mContactList.setOnItemClickListener((adapterView, view, position, l) -> {
            ContactsListData contactsListData = mAdapter.getItem(position);
            if (contactsListData == null) {
                return;
            }
            String contactName = getContactDisplayName(position);
            switch (contactsListData.getType()) {
                case ANDROID_CONTACT: {
                    Uri contactUri = getAndroidContactUri(position);
                    sLog.user("Short click on contact ", contactUri);
                    handleUserShortClickOnContact(contactUri);
                    break;
                }
                case GROUP_CONTACT: {
                    long contactId = getContactId(position);
                    sLog.user("Short click on group contact ", LogHasher.logHasher(contactName), ", ID: ", contactId);
                    handleUserShortClickOnGroupContact(contactId);
                    break;
                }
                case LARGE_BG_CONTACT:
                    sLog.user("Short click on large BG contact ", LogHasher.logHasher(contactName));
                    handleUserShortClickOnLargeBGContact(view, contactsListData);
                    break;
                default:
                    break;
            }
        });

        mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Runs on every scroll callback, so the setting follows the first visible row: at row
            // 5 the scroll bar and fast scroller show, back at row 0 they hide again, overriding
            // what onLoadFinished set.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Only show the scroll bar and fast scroller once the list is scrolled
                // past the first item.
                if (firstVisibleItem == 0) {
                    mContactList.setFastScrollAlwaysVisible(false);
                    mContactList.setVerticalScrollBarEnabled(false);
                    mContactList.setFastScrollEnabled(false);
                } else {
                    mContactList.setFastScrollAlwaysVisible(true);
                    mContactList.setVerticalScrollBarEnabled(true);
                    mContactList.setFastScrollEnabled(true);
                }
            }
        });

        // The context menu is attached only for subclasses that report support for it.
        if (contextMenuSupported()) {
            sLog.d("Adding context menu");
            registerForContextMenu(mContactList);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new search text is stored and triggers a reload that keeps the cache, since only
        // the filter changed, but destroys the loader, because a running loader was built with the
        // old text.
        searchDisposable = searchObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchText -> {
                    this.searchText = searchText;
                    loadContactData(false, true);
                });

        // These use cases serve only syncFavouritesWithContactChanges, which runs after each
        // finished load.
        getFavouritesSingleUseCase = new GetFavouritesSingleUseCase();
        removeContactFromFavouriteUseCase = new RemoveContactFromFavouriteUseCase();
        removeGroupContactFromFavouriteUseCase = new RemoveGroupContactFromFavouriteUseCase();
        updateFavouriteGroupNameUseCase = new UpdateFavouriteGroupNameUseCase();
        updateFavouriteNameUseCase = new UpdateFavouriteNameUseCase();
        updateFavouriteJidUseCase = new UpdateFavouriteJidUseCase();
        updateFavouritePresenceUseCase = new UpdateFavouritePresenceUseCase();
    }

    @Override
    public void onDestroyView() {
        // Disposed before the view goes so later search text no longer starts loads.
        searchDisposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adapter setup needs both the parent activity and the list view from onCreateView; the
        // fragment itself is passed to the adapter as its last argument.
        mGroupContactHelper = new GroupContactHelper(mParent);

        /* The adapter handles the display of each individual entry in the
         * list; it connects the list of entries with the list view, and
         * connects the image loader up to it. */
        mImageLoader = new IDContactImageLoader(mParent, new Handler(), AbstractContactImageLoader.ImageSize.SMALL);
        mAdapter = new ContactsListDataArrayAdapter(mParent,
                mImageLoader,
                R.layout.contacts_list_entry,
                this);
        mContactList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // The application context is taken first because both broadcast receivers were registered
        // with it in onServiceConnected.
        Context context = mParent.getApplicationContext();

        mContactsSyncInProgressReceiver.unregister(context);

        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        if (mImageLoader != null) {
            mImageLoader.onDestroy();
            mImageLoader = null;
        }

        if (mAdapter != null) {
            mAdapter.clear();
        }

        if (mContactsChangeReceiver != null) {
            mContactsChangeReceiver.unregister(context);
            mContactsChangeReceiver = null;
        }

        if (mPresenceObserver != null) {
            mPresenceObserver.unregister();
            mPresenceObserver = null;
        }
        super.onDestroy();
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // On a first creation the bundle is null and the flag keeps its default of false.
        if (savedInstanceState != null) {
            mContactsIntegrationAllowed = savedInstanceState.getBoolean("contacts integration allowed",
                    false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("contacts integration allowed", mContactsIntegrationAllowed);
    }

    @Override
    public void onResume() {
        // With the sync interface already bound the refresh is asked for now; otherwise the flag
        // hands that job to onServiceConnected.
        if (mContactsSyncInterface != null) {
            sLog.d("got interface - maybe update contacts");
            mContactsSyncInterface.refreshContactList(mMailboxId, false);
            mGetDataOnServiceConnection = false;
        } else {
            sLog.d("wait until connected to get data");
            mGetDataOnServiceConnection = true;
        }

        if (mAdapter != null) {
            mAdapter.refreshFavourites();
        }

        super.onResume();
    }

    /**
     * Contact data changed, so the cache is invalidated and the loader restarted unless the
     * activity is finishing.
     */
    @Override
    public void onContactsUpdated() {
        sLog.i("onContactsUpdated");
        if (!mParent.isFinishing()) {
            loadContactData(true, false);
        }
    }

    /**
     * Presence is also cached, so this reload invalidates the cache as well.
     */
    @Override
    public void onPresenceUpdated() {
        sLog.i("onPresenceUpdated");
        // Only load when the fragment is attached and not going away.
        if (isAdded() && (!isRemoving()) && (!mParent.isFinishing())) {
            loadContactData(true, false);
        }
    }

    /**
     * Takes the row at the given position as present; a null item would throw here.
     */
    protected long getContactId(int position) {
        sLog.d("getContactId");
        ContactsListData data = mAdapter.getItem(position);
        return data.getId();
    }

    /**
     * Builds a contacts lookup URI from the row's ID and lookup key, the form passed to
     * handleUserShortClickOnContact.
     */
    protected Uri getAndroidContactUri(int position) {
        sLog.d("getAndroidContactUri");
        ContactsListData data = mAdapter.getItem(position);
        return ContactsContract.Contacts.getLookupUri(data.getId(),
                data.getAndroidLookupKey());
    }

    protected String getContactDisplayName(int position) {
        return mAdapter.getItem(position).getDisplayName();
    }

    /**
     * Order matters: the helper, sync interface and cache are set before the receivers can call
     * loadContactData, which uses the cache.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        mContactsHelper = mContactsInterface.getHelper();
        mContactsSyncInterface = ((LocalBinderInterface) service).getContactsSyncInterface();
        mCache = new ContactsListLoader.Cache(mContactsInterface);

        // An account error is handled by the exception itself and setup carries on, so the
        // receivers are still registered and the first load still runs.
        try {
            mContactsIntegrationAllowed = mAccountInterface.isContactsIntegrationAllowed(mMailboxId);
            mContactSyncInProgress.addAll(
                    mContactsSyncInterface.getContactSyncWorkItemsInProgress(mMailboxId));
        } catch (AccountException e) {
            sLog.w("Account error");
            e.handle(mParent);
        }

        mContactsChangeReceiver = new ContactsChangeReceiver(this);
        mPresenceObserver = new PresenceObserver(getActivity(), this);

        Context context = mParent.getApplicationContext();
        mContactsChangeReceiver.register(context);
        mContactsSyncInProgressReceiver.register(context);

        // Covers the case where onResume ran before the service was bound.
        if (mGetDataOnServiceConnection) {
            sLog.d("fetch contacts data after slow service connection");
            mContactsSyncInterface.refreshContactList(mMailboxId, false);
        }
        loadContactData(true, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        super.onServiceDisconnected(className);
        // Only the sync interface is cleared, so a later onResume defers its refresh until the
        // next connection.
        mContactsSyncInterface = null;
    }

    /**
     * Only logs the request and returns true.
     */
    public boolean onSearchRequested() {
        sLog.user("Pressed search");
        return true;
    }

    /**
     * Example: a first call with no load running starts loader 0 and marks it running; a second
     * call during that load only sets the restart flag; onLoadFinished then restarts once. With
     * destroyLoader the current loader is dropped and a fresh one starts at once.
     */
    protected void loadContactData(boolean invalidateCache, boolean destroyLoader) {
        if (invalidateCache) {
            sLog.i("Invalidating cache");
            mCache.invalidate();
        }

        // Loader work runs only while the fragment is attached, and mContactsInterface must be
        // bound.
        if (isAdded()) {
            synchronized (this) {
                if (mContactsInterface != null) {
                    sLog.i("Reloading contacts");

                    if (destroyLoader) {
                        // Drop any running loader so that a fresh one is started below.
                        sLog.i("Destroying loader");
                        getLoaderManager().destroyLoader(0);
                        mIsLoaderRunning = false;
                    }

                    if (!mIsLoaderRunning) {
                        mIsLoaderRunning = true;
                        sLog.i("Restarting loader");
                        getLoaderManager().restartLoader(0, null, this);
                    } else {
                        // A running loader will not pick up the changes, so flag that
                        // the contacts need reloading when it finishes.
                        sLog.i("Flagging loader to restart after finishing");
                        mRestartLoaderOnLoadFinished = true;
                    }
                }
            }
        }
    }

    @Override
    public Loader<List<ContactsListData>> onCreateLoader(int id, Bundle args) {
        sLog.i("onCreateLoader ", id);
        ContactsListLoader loader;
        loader =
                new ContactsListLoader(
                        mParent,
                        mCache,
                        searchText,
                        mExcludeContactId,
                        onlyShowContactsWithNumbers(),
                        onlyShowContactsWithChatAddresses(),
                        onlyShowContactsWithChatablePresence(),
                        onlyShowContactsWithMeetablePresence(),
                        showGroupContacts(),
                        !searchText.isEmpty() &&
                                mAccountInterface.supportOver10kLines(mMailboxId) &&
                                showLargeBGContacts(),
                        greyOutMergedContacts());
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<List<ContactsListData>> loader) {
        sLog.i("onLoaderReset ", loader.getId());
    }

    @Override
    public void onLoadFinished(Loader<List<ContactsListData>> loader,
                               List<ContactsListData> data) {
        sLog.i("onLoadFinished ", loader.getId(), " size ", data.size());

        syncFavouritesWithContactChanges();

        /* Load the newly loaded results set into the adapter. */
        mAdapter.setContents(data, mShowFavourites);
        mProgressContainer.setVisibility(View.GONE);

        // An empty result shows the no-contacts text and turns fast scrolling off; a non-empty one
        // hides the text and turns it on.
        if (data.isEmpty()) {
            mNoContactsText.setVisibility(View.VISIBLE);

            // Disable fast scrolling when there are no contacts.
            mContactList.setFastScrollEnabled(false);
            mContactList.setFastScrollAlwaysVisible(false);
        } else {
            mNoContactsText.setVisibility(View.GONE);
            mContactList.setFastScrollEnabled(true);
            mContactList.setFastScrollAlwaysVisible(true);
        }

        // A reload asked for during this load starts now; otherwise the loader is marked idle so
        // the next request starts one directly.
        synchronized (this) {
            if (mRestartLoaderOnLoadFinished) {
                sLog.i("Restart loader");
                mIsLoaderRunning = true;
                mRestartLoaderOnLoadFinished = false;
                getLoaderManager().restartLoader(0, null, this);
            } else {
                mIsLoaderRunning = false;
            }
        }
    }

    @SuppressLint("CheckResult")
    private void syncFavouritesWithContactChanges() {
        getFavouritesSingleUseCase.execute()
                .subscribeOn(Schedulers.io())
                .flattenAsFlowable(dbFavourites -> dbFavourites)
                .flatMapMaybe(this::removeIfContactMissing)
                .flatMapSingle(this::updateJidIfMissing)
                .flatMapSingle(this::updatePresenceIfDifferent)
                .flatMapCompletable(this::updateOrDeleteFavourite)
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Existence is tested by whether getContactDetailsCursor throws ContactNotFoundException; the
     * cursor is only closed. Favourites without a lookup URI pass through. A missing contact is
     * removed and an empty result skips the later steps for it.
     */
    private Maybe<DbFavourite> removeIfContactMissing(DbFavourite favourite) {
        try {
            if (favourite.getLookupUri() != null) { // can be null for group contacts
                Uri uri = Uri.parse(favourite.getLookupUri());
                Cursor cursor = mContactDisplayUtils.getContactDetailsCursor(uri);
                if (cursor != null) {
                    cursor.close();
                }
            }
            return Maybe.just(favourite);
        } catch (ContactNotFoundException e) {
            sLog.w("Removing unfound contact from favourites " + favourite.getName() + ", URI = " + favourite.getLookupUri());
            return removeContactFromFavouriteUseCase.execute(favourite.getLookupUri())
                    .andThen(Maybe.empty());
        }
    }

    /**
     * A write happens when current presence is unknown, the stored level is null, or the two
     * levels differ: stored 2 and current 2 writes nothing, stored null and current 3 writes 3,
     * and no current presence writes null. Write errors are swallowed and the favourite passes on.
     */
    private Single<DbFavourite> updatePresenceIfDifferent(DbFavourite favourite) {
        if (favourite.getJid() != null) {
            LocalizedPresence presence = IMUtils.getPresence(getActivity(), favourite.getJid());
            if ((presence == null) || (favourite.getPresenceLevel() == null)
                    || (favourite.getPresenceLevel() != presence.level)) {
                return updateFavouritePresenceUseCase.execute(favourite.getJid(),
                        (presence == null) ? null : presence.level)
                        .onErrorComplete()
                        .toSingle(() -> favourite);
            }
        }
        return Single.just(favourite);
    }

    /**
     * Only non-group favourites without a chat address get one, looked up from the contact ID and
     * written by lookup URI; write errors are swallowed.
     */
    private Single<DbFavourite> updateJidIfMissing(DbFavourite favourite) {
        if (!favourite.isGroup() && (favourite.getJid() == null)) {
            String jid = mChatLookupUtils.chatAddressFromContactId(favourite.getContactId());
            return updateFavouriteJidUseCase.execute(favourite.getLookupUri(), jid)
                    .onErrorComplete()
                    .toSingle(() -> favourite);
        }
        return Single.just(favourite);
    }

    /**
     * Contacts: no display name removes the favourite, a different name renames it, the same name
     * does nothing. Groups: a missing group removes it by group ID, a changed name is written
     * under the found group's ID, otherwise nothing.
     */
    private CompletableSource updateOrDeleteFavourite(DbFavourite favourite) {
        CompletableSource op;
        if (!favourite.isGroup()) {
            Uri uri = Uri.parse(favourite.getLookupUri());
            String newName = mContactDisplayUtils.getDisplayNameOrNull(uri);
            if (newName == null) {
                sLog.w("Removing contact with no display name " + LogHasher.logHasher(favourite.getName()) + ", URI = " + favourite.getLookupUri());
                op = removeContactFromFavouriteUseCase.execute(favourite.getLookupUri());
            } else if (!newName.equals(favourite.getName())) {
                sLog.i("Updating favourite name from " + LogHasher.logHasher(favourite.getName()) + " to " + newName);
                op = updateFavouriteNameUseCase.execute(favourite.getLookupUri(), newName);
            } else {
                op = Completable.complete();
            }
        } else {
            GroupContact foundContact = GroupContactManager.getGroupContact(getActivity(), favourite.getGroupId());
            if (foundContact == null) {
                sLog.w("Removing missing group contact " + LogHasher.logHasher(favourite.getGroupName()) + ", group ID = " + favourite.getGroupId());
                op = removeGroupContactFromFavouriteUseCase.execute(favourite.getGroupId());
            } else if (!foundContact.getDisplayName().equals(favourite.getGroupName())) {
                sLog.i("Updating favourite group name from " + LogHasher.logHasher(favourite.getGroupName()) + " to " + LogHasher.logHasher(foundContact.getDisplayName()));
                op = updateFavouriteGroupNameUseCase.execute(foundContact.getId(), foundContact.getDisplayName());
            } else {
                op = Completable.complete();
            }
        }
        return op;
    }

    /** Tracks the contact sync work items that are currently in progress. */
    private final AccessionLocalBroadcastReceiver mContactsSyncInProgressReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.CONTACTS_SYNC_IN_PROGRESS") {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("in_progress", false)) {
                mContactSyncInProgress.add(intent.getStringExtra("work_item_name"));
            } else {
                mContactSyncInProgress.remove(intent.getStringExtra("work_item_name"));
            }
            sLog.i("Contact sync work items: ", mContactSyncInProgress);
        }
    };
}
