/*
 * Supplies the rows of a contacts list, where an optional first entry of type FAVOURITES is drawn
 * as a header holding a horizontal list of favourites, and every other entry is drawn as a contact
 * row with name, initials, picture, presence and markers. setContents and showFavourites rebuild
 * the item list, then notify once and tell the alphabet indexer to recompute; the indexer calls
 * back into getInitialForPosition to read each row's display name. The first time a header is
 * bound, its recycler is wired to favouritesAdapter and subscribed to refreshSubject. Each value
 * on that subject, including the initial one and every refreshFavourites call, reloads favourites
 * on an io thread, filters them against account settings and the current contacts, sorts them by
 * name and renders them on the main thread.
 */
package com.cysadex.contacts.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.ArrayAlphabetIndexer;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.FavouriteViewModel;
import com.cysadex.contacts.FavouritesAdapter;
import com.cysadex.cp.Gamma.R;
import com.cysadex.favourites.db.model.DbFavourite;
import com.cysadex.favourites.interactor.GetFavouritesUseCase;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ContextMenuRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * An adapter to provide contact data to a ContactsListView.
 * getItem(int) returns a ContactsListData
 */
public class ContactsListDataArrayAdapter
        extends ArrayAdapter<ContactsListData>
        implements SectionIndexer, ArrayAlphabetIndexer.InitialChecker {

    /**
     * These are the values getItemViewType returns, and they must stay within 0 to
     * getViewTypeCount() - 1 so the list can recycle views by type.
     */
    private static final int FAVOURITE_HEADER_TYPE = 0;
    private static final int REGULAR_CONTACT_TYPE = 1;

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final IDContactImageLoader mContactImageLoader;
    /**
     * Copy of the contacts last given to setContents, without the header entry;
     * filterWithSmartFilter reads it from an io thread.
     */
    private List<ContactsListData> contactsListData = new ArrayList<>();

    private final ArrayAlphabetIndexer mAlphabetIndexer;
    /**
     * Starts with a value so the subscription made in getView loads favourites at once; later
     * values from refreshFavourites restart the load. The Boolean itself is ignored.
     */
    private final BehaviorSubject<Boolean> refreshSubject = BehaviorSubject.createDefault(true);
    private final GetFavouritesUseCase getFavouritesUseCase;
    private final FavouritesAdapter favouritesAdapter;
    private final ContactsAccountsHelper mContactsAccountsHelper;

    /**
     * Looked up the first time a header row is bound, then kept in this field along with
     * emptyFavouritesText.
     */
    private ContextMenuRecyclerView favouritesRecycler;
    private View emptyFavouritesText;
    private final AbstractContactsListFragment fragment;


    /**
     * A struct collecting together the required views.
     */
    private static class Tag {
        LinearLayout mRow;
        ImageView mPresenceIndicator;
        TextView mDisplayName;
        TextView mPresenceStatus;
        CircleImageView mContactPicture;
        TextView mFirstNameInitial;
        TextView mContactInitials;
        CircleImageView mMergeMarker;
        CircleImageView mBGContactMarker;
    }

    public ContactsListDataArrayAdapter(Context context,
                                        IDContactImageLoader contactImageLoader,
                                        int optTextViewResourceId,
                                        AbstractContactsListFragment fragment) {
        super(context, optTextViewResourceId);
        this.fragment = fragment;
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContactImageLoader = contactImageLoader;
        // Section 0 is the space before A, so names not starting with a letter can fall there; the
        // indexer reads names through getInitialForPosition.
        mAlphabetIndexer = new ArrayAlphabetIndexer(this, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        getFavouritesUseCase = new GetFavouritesUseCase();
        favouritesAdapter = new FavouritesAdapter(mContactImageLoader);
        mContactsAccountsHelper = new ContactsAccountsHelper(mContext);
        // Adds and removes don't notify on their own, so setContents and showFavourites batch
        // their changes and call notifyDataSetChanged once.
        setNotifyOnChange(false);
    }

    public FavouritesAdapter getFavouritesAdapter() {
        return favouritesAdapter;
    }

    /**
     * @see android.widget.ArrayAdapter#getView(int, View, ViewGroup)
     *
     * Sets up the display for the view representing the contact at the given position.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ContactsListData contact = getItem(position);
        // Stays null for a header row; only contact rows create or reuse a Tag. Views are recycled
        // per view type, so a recycled view for a contact row comes from a contact row and has a
        // Tag.
        Tag tag = null;

        if (view == null) {
            if (getItemViewType(position) == FAVOURITE_HEADER_TYPE) {
                view = mInflater.inflate(R.layout.contacts_favourites_list_entry, null);
            } else {
                // Add the required elements into the view.
                view = mInflater.inflate(R.layout.contacts_list_entry, null);
                tag = new Tag();
                tag.mRow = (LinearLayout) view;
                tag.mFirstNameInitial = (TextView) view.findViewById(R.id.contact_first_name_initial);
                tag.mDisplayName = (TextView) view.findViewById(R.id.contact_name_text);
                tag.mContactPicture = (CircleImageView) view.findViewById(R.id.contact_picture);
                tag.mPresenceIndicator = (ImageView) view.findViewById(R.id.presence_indicator);
                tag.mPresenceStatus = (TextView) view.findViewById(R.id.contact_presence_text);
                tag.mContactInitials = (TextView) view.findViewById(R.id.contact_item_initials);
                tag.mMergeMarker = (CircleImageView) view.findViewById(R.id.contactMergeMarker);
                tag.mBGContactMarker = (CircleImageView) view.findViewById(R.id.bgContactMarker);
                view.setTag(tag);
            }
        } else {
            if (getItemViewType(position) != FAVOURITE_HEADER_TYPE) {
                // If a view is passed in then we can reuse the Views and Adapters that were
                // previously created.
                tag = (Tag) view.getTag();
            }
        }

        if (getItemViewType(position) == REGULAR_CONTACT_TYPE) {
            // Update the view with the correct data.
            String name = contact.getDisplayName();
            tag.mDisplayName.setText(name);

            String initials = Utils.initialsFromName(name);
            tag.mContactInitials.setText(initials);

            ContactsListData.Type contactType = contact.getType();

            // Only LARGE_BG_CONTACT entries show this marker; INVISIBLE still reserves its space
            // in the row.
            final boolean showBGContactMarker = ContactsListData.Type.LARGE_BG_CONTACT.equals(
                        contactType);
            tag.mBGContactMarker.setVisibility(showBGContactMarker ? View.VISIBLE : View.INVISIBLE);

            boolean firstChar = false;

            // Need to add handling of favourites header as well : if it is the first device contact
            // then the first char should be shown
            if ((position == 0) ||
                ((position == 1) &&
                 (getItem(position - 1).getType() == ContactsListData.Type.FAVOURITES))) {
                firstChar = true;
            } else {
                String name2 = getItem(position - 1).getDisplayName();

                if (!Strings.isEmpty(name2) && !Strings.isEmpty(name) && !isSameGroup(name2, name)) {
                    firstChar = true;
                }
            }

            // Text is set on every bind and only visibility changes, so a recycled row always
            // holds the current letter.
            tag.mFirstNameInitial.setText(String.valueOf(initials.charAt(0)));
            tag.mFirstNameInitial.setVisibility(firstChar ? View.VISIBLE : View.INVISIBLE);

            // ANDROID_CONTACT loads the photo by contact id, GROUP_CONTACT clears it, and other
            // types leave the picture as it was.
            switch (contactType) {
                case ANDROID_CONTACT:
                    mContactImageLoader.setContactImage(contact.getId(),
                                                        tag.mContactPicture);
                    break;
                case GROUP_CONTACT:
                    // This doesn't get updated, so we need to explicitly remove the previous
                    // image in case this view has been reused.
                    tag.mContactPicture.setImageBitmap(null);
                    break;
                default:
                    break;
            }

            LocalizedPresence localizedPresence = contact.getPresence();

            // With no presence the old text and level are left in place, but both views are hidden
            // just below.
            if (localizedPresence != null) {
                // Update presence icon and text.
                tag.mPresenceStatus.setText(localizedPresence.status);
                tag.mPresenceIndicator.setImageLevel(localizedPresence.level);
            }

            tag.mPresenceStatus.setVisibility((localizedPresence != null) ?
                                              View.VISIBLE :
                                              View.INVISIBLE);
            // Group contacts can show the status text but never the indicator icon.
            tag.mPresenceIndicator.setVisibility((localizedPresence != null)
                                                 && !contact.isGroupContact() ?
                                                 View.VISIBLE :
                                                 View.INVISIBLE);

            boolean isMergedContact = contact.isMarkedMerged();

            // Set on every bind, whatever the contact type or merge state.
            tag.mRow.setBackgroundResource(R.drawable.voicemailbgnd_read);

            // GONE rather than INVISIBLE, so an unmerged row reserves no space for the marker.
            tag.mMergeMarker.setVisibility(isMergedContact ? View.VISIBLE : View.GONE);
        } else if (getItemViewType(position) == FAVOURITE_HEADER_TYPE) {
            if (favouritesRecycler == null) {
                favouritesRecycler = (ContextMenuRecyclerView) view.findViewById(R.id.rv_contacts_favourites);
                emptyFavouritesText = view.findViewById(R.id.tv_empty_favourites);
                favouritesRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
                                                                            LinearLayoutManager.HORIZONTAL,
                                                                            false));
                // Asks the parent not to intercept touches, so horizontal swipes scroll the
                // favourites instead of the vertical list; returning false lets the recycler still
                // handle the event.
                favouritesRecycler.setOnTouchListener((view1, event) -> {
                    view1.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                });
            }

            // The adapter check makes context-menu registration and the subscription happen once
            // for this recycler.
            if (favouritesRecycler.getAdapter() == null) {
                fragment.registerForContextMenu(favouritesRecycler);
                favouritesRecycler.setAdapter(favouritesAdapter);
                // switchMap drops a load still in progress when a new refresh arrives.
                // onErrorResumeNext sits on the inner load, so a failure ends only that load
                // without output and the outer stream stays open for later refreshes.
                refreshSubject.hide()
                        .toFlowable(BackpressureStrategy.BUFFER)
                        .switchMap(dummy -> getFavouritesUseCase.execute()
                                .flatMapSingle(this::filterIfRemovedFromContactsToDisplay)
                                .flatMapSingle(this::filterWithSmartFilter)
                                .flatMapSingle(this::sortByName)
                                .onErrorResumeNext(Flowable.<List<DbFavourite>>empty()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(favourites -> {
                            renderFavourites(favourites);
                            // An empty result hides the recycler and shows the empty-favourites
                            // text instead.
                            if (favourites.size() > 0) {
                                favouritesRecycler.setVisibility(View.VISIBLE);
                                emptyFavouritesText.setVisibility(View.GONE);
                            } else {
                                favouritesRecycler.setVisibility(View.GONE);
                                emptyFavouritesText.setVisibility(View.VISIBLE);
                            }
                });
            }
        }

        return view;
    }

    /**
     * When the helper says filtering is needed, keeps only favourites whose contact id is one of
     * the comma-separated ids, matched as exact strings. Example: "12,40" keeps contact 40 but
     * drops contact 4. An empty id string drops every favourite. The helper is queried again for
     * each favourite.
     */
    private Single<List<DbFavourite>> filterIfRemovedFromContactsToDisplay(List<DbFavourite> favourites) {
        return Flowable.fromIterable(favourites)
                .filter(favourite -> {
                    if (mContactsAccountsHelper.needsFiltering()) {
                        String contactIdsToDisplay = mContactsAccountsHelper.getContactIdsToDisplay();
                        if (Strings.isEmpty(contactIdsToDisplay)) {
                            return false;
                        } else {
                            return Arrays.asList(contactIdsToDisplay.split(","))
                                    .contains(String.valueOf(favourite.getContactId()));
                        }
                    }
                    return true;
                }).toList();
    }

    /**
     * When only contacts with numbers are shown, keeps a favourite only if its contact id matches
     * an entry in contactsListData, using a linear scan for each favourite.
     */
    private Single<List<DbFavourite>> filterWithSmartFilter(List<DbFavourite> favourites) {
        return Flowable.fromIterable(favourites)
                .filter(favourite -> {
                    if (fragment.onlyShowContactsWithNumbers()) {
                        for (ContactsListData listData: contactsListData) {
                            if (listData.getId() == favourite.getContactId()) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return true;
                    }
                }).toList();
    }

    /**
     * Orders favourites by lowercased name in the default locale, using the group name for groups.
     * Example: "bob" sorts before "Carl", while a plain compareTo would put "Carl" first.
     */
    private Single<List<DbFavourite>> sortByName(List<DbFavourite> favourites) {
        return Flowable.fromIterable(favourites)
                .sorted(
                (favourite1, favourite2) -> {
                    String name1 = favourite1.isGroup() ? favourite1.getGroupName() : favourite1.getName();
                    String name2 = favourite2.isGroup() ? favourite2.getGroupName() : favourite2.getName();
                    return name1.toLowerCase(Locale.getDefault())
                            .compareTo(name2.toLowerCase(Locale.getDefault()));
                })
                .toList();
    }

    /**
     * Two non-letters count as one group, two letters match ignoring case, and a letter with a
     * non-letter never matches. Example: '1' and '#' match, 'a' and 'A' match, 'a' and '1' don't.
     * Both names must be non-empty, which the caller checks.
     */
    @NonNull
    private boolean isSameGroup(String name2, String name) {
        char char1 = name2.charAt(0);
        char char2 = name.charAt(0);
        if (!Character.isLetter(char1) && !Character.isLetter(char2)) {
            return true;
        } else if (Character.isLetter(char1) && Character.isLetter(char2)) {
            return Character.toLowerCase(char1) == Character.toLowerCase(char2);
        } else {
            return false;
        }
    }

    /**
     * Group favourites are dropped unless IMHelper reports group contacts enabled.
     */
    private void renderFavourites(List<DbFavourite> favourites) {
        List<DbFavourite> filteredFavourites = IMHelper.isGroupContactsEnabled(mContext) ?
                favourites : filterGroupContacts(favourites);
        favouritesAdapter.onFavouritesUpdate(mapToViewModel(filteredFavourites));
    }

    private List<DbFavourite> filterGroupContacts(List<DbFavourite> favourites) {
        List<DbFavourite> filteredFavourites = new ArrayList<>();
        for (DbFavourite favourite : favourites) {
            if (!favourite.isGroup()) {
                filteredFavourites.add(favourite);
            }
        }

        return filteredFavourites;
    }

    /**
     * Group entries carry the group id and name with no presence, lookup URI or level, and the
     * group flag true. Contact entries carry the contact id, name, presence, parsed lookup URI and
     * presence level.
     */
    private List<FavouriteViewModel> mapToViewModel(List<DbFavourite> favourites) {
        List<FavouriteViewModel> fvmList = new ArrayList<>(favourites.size());
        for (DbFavourite favourite : favourites) {
            FavouriteViewModel fvm;
            if (favourite.isGroup()) {
                fvm = new FavouriteViewModel(favourite.getGroupId(), favourite.getGroupName(),
                        null, null, true, null, favourite.getJid());
            } else {
                fvm = new FavouriteViewModel(favourite.getContactId(), favourite.getName(),
                        favourite.getPresence(), Uri.parse(favourite.getLookupUri()), false,
                        favourite.getPresenceLevel(), favourite.getJid());
            }
            fvmList.add(fvm);
        }

        return fvmList;
    }
    /**
     * @see android.widget.ArrayAdapter#getViewTypeCount()
     *
     * @return 2, indicating two expected view types (standard item and favourites header)
     */
    @Override
    public int getViewTypeCount() {
        // Must match the two view-type constants above.
        return 2;
    }

    /**
     * @see android.widget.ArrayAdapter#getItemViewType(int)
     *
     * Returns the type of the view required when displaying the provided position
     * @return 0 for the favourites header or 1 for a normal ContactListData item
     */
    @Override
    public int getItemViewType(int position) {
        // Only a FAVOURITES entry is a header; every other type, group contacts included, uses the
        // contact row.
        int viewType = REGULAR_CONTACT_TYPE; // View type selection.
        ContactsListData item = getItem(position);
        if (item.getType() == ContactsListData.Type.FAVOURITES) {
            viewType = FAVOURITE_HEADER_TYPE;
        }

        return viewType;
    }

    @Override
    public int getPositionForSection(int section) {
        return mAlphabetIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    @Override
    public String getInitialForPosition(int pos) {
        ContactsListData contact = getItem(pos);
        return contact.getDisplayName();
    }

    /**
     * Before a header has been bound, the subject only keeps this value; the first subscription
     * then loads once anyway.
     */
    public void refreshFavourites() {
        refreshSubject.onNext(true);
    }

    public void setContents(Collection<ContactsListData> contactsListData, boolean includeFavourites) {
        // The copy is kept for the smart filter. The list is rebuilt with the header at position 0
        // when requested, then the entries in the given order.
        this.contactsListData = new ArrayList<>(contactsListData);
        setNotifyOnChange(false);
        clear();
        if (includeFavourites) {
            add(new ContactsListData(ContactsListData.Type.FAVOURITES));
        }

        for (ContactsListData entry : contactsListData) {
            add(entry);
        }

        // The image cache is expired so photos reload for the new contents, before the list is
        // redrawn and the sections recomputed.
        mContactImageLoader.expireCache();
        notifyDataSetChanged();
        mAlphabetIndexer.dataUpdated();
    }

    /**
     * On an empty adapter with shouldShow false, returns without notifying. With shouldShow true,
     * the header is added and becomes firstEntry, so it isn't inserted twice.
     */
    public void showFavourites(boolean shouldShow) {
        // If we've got no contacts then there should not be a header
        if (getCount() == 0) {
            if (shouldShow) {
                add(new ContactsListData(ContactsListData.Type.FAVOURITES));
            } else {
                return;
            }
        }

        // We've now got at least one contact, so we can get the first one. This is the header
        // (if it's displayed) or a contact (if it is not).
        ContactsListData firstEntry = getItem(0);

        if (shouldShow) {
            // We want the header. If there has been one existing, there's nothing to do. If not,
            // we need to add one.
            if ((firstEntry != null) && (firstEntry.getType() != ContactsListData.Type.FAVOURITES)) {
                // Inserting at 0 keeps the header first, which getView relies on when it treats
                // position 1 after a header as a group start.
                insert(new ContactsListData(ContactsListData.Type.FAVOURITES), 0);
            }
        } else {
            // We don't want the header. If there's one displayed, we need to remove it. If not,
            // there's nothing to do.
            if ((firstEntry != null) && (firstEntry.getType() == ContactsListData.Type.FAVOURITES)) {
                remove(firstEntry);
            }
        }
        notifyDataSetChanged();
        mAlphabetIndexer.dataUpdated();
    }

}
