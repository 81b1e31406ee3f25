/*
 * Runs the favourites overlay: a list of favourite contacts that the user picks by dragging one
 * out of the list onto the overlay. init must run first: it binds the views, installs the
 * swipe-to-drag touch helper and the drop listeners, and counts the favourites in the background.
 * show opens the overlay only when that count is above zero, loads the favourites, keeps only
 * non-group entries allowed by the contacts-to-display setting and hands them to the adapter. A
 * swipe starts a platform drag that carries the DbFavourite as local state. A drop on the overlay
 * reports its lookup URI to the listener, and a drop on the cancel area rebinds the list so the
 * hidden item shows again.
 */
package com.cysadex.call.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.FavouriteViewModel;
import com.cysadex.cp.Gamma.R;
import com.cysadex.favourites.db.model.DbFavourite;
import com.cysadex.favourites.interactor.GetFavouritesSingleUseCase;
import com.cysadex.favourites.interactor.GetFavouritesUseCase;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class for managing the "Favourites" overlay Concerned with UI control
 */

public class FavsOverlay {
    private static final Logger sLog = new Logger(FavsOverlay.class);

    private final Activity mActivity;
    private final ContactsAccountsHelper mContactsAccountsHelper;
    /**
     * Kept as a field because onSwiped has to reach the helper to begin a drag.
     */
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView recyclerView;
    private View cancelDropArea;
    private View favouritesOverlay;
    private View exitFavOverlayButton;
    private View openAllContactsActivityButton;
    /**
     * Holds the favourites that show() loaded; the touch callback reads its list to choose the
     * dragged item.
     */
    private DragItemsFromAdapter mAdapter;
    /**
     * Set asynchronously by the single-shot query in init; show() treats it as zero until that
     * result arrives.
     */
    private int favCount;
    private GetFavouritesUseCase mGetFavouritesUseCase;
    private GetFavouritesSingleUseCase mGetFavouritesSingleUseCase;

    /**
     * Set only by show() when there are favourites; the click and drop handlers call it without a
     * null check.
     */
    private FavsOverlayListener mListener;

    public FavsOverlay(Activity activity, ContactsAccountsHelper contactsAccountsHelper) {
        mActivity = activity;
        mContactsAccountsHelper = contactsAccountsHelper;
    }

    /**
     * Must run after the activity's layout contains these ids and before show(), hide() or
     * isShown() can do anything.
     */
    public void init() {
        recyclerView = mActivity.findViewById(R.id.recycler_view);
        cancelDropArea = mActivity.findViewById(R.id.cancel_drag_area);
        favouritesOverlay = mActivity.findViewById(R.id.favourites_overlay);
        exitFavOverlayButton = mActivity.findViewById(R.id.exit_fav_overlay);
        openAllContactsActivityButton = mActivity.findViewById(R.id.open_all_contacts_activity);

        mAdapter = new DragItemsFromAdapter(mActivity);

        // Fixed size lets the list skip re-measuring itself when its contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Swipes in either direction are allowed; makeMovementFlags takes the drag flags
                // first and the swipe flags second.
                int swipeFlag = ItemTouchHelper.START | ItemTouchHelper.END;
                int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags, swipeFlag);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false keeps the list order fixed; items are moved only by the platform
                // drag below.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe hands the item to the touch helper's drag mode, since long-press
                // dragging is switched off.
                mItemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The view is looked up by adapter position; a null result, for example when it is
                // off screen, skips the step.
                View itemView = recyclerView.getLayoutManager().findViewByPosition(viewHolder.getAdapterPosition());
                // The VISIBLE check means only the first draw call after a swipe starts the drag,
                // because the view is then set to GONE.
                if (itemView != null && itemView.getVisibility() == View.VISIBLE) {
                    // Make the view invisible while dragging so only one view is seen
                    itemView.setVisibility(View.GONE);
                    ClipData dragData = ClipData.newPlainText("", "");
                    itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(itemView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Local state is the DbFavourite at the holder's layout position; the
                        // overlay's drop listener casts it back. Versions before N use the older
                        // startDrag call with the same arguments.
                        itemView.startDragAndDrop(dragData, myShadow, ((DragItemsFromAdapter)recyclerView.getAdapter()).getItems().get(viewHolder.getLayoutPosition()), 0);
                    } else {
                        itemView.startDrag(dragData, myShadow, ((DragItemsFromAdapter)recyclerView.getAdapter()).getItems().get(viewHolder.getLayoutPosition()), 0);
                    }
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging starts only from a swipe, never from a long press.
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }
        });

        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Both buttons hide the overlay; they call the listener in different orders relative to
        // hiding it.
        openAllContactsActivityButton.setOnClickListener(v -> {
            favouritesOverlay.setVisibility(View.GONE);
            mListener.openAllContacts();
        });

        exitFavOverlayButton.setOnClickListener(v -> {
            mListener.overlayExited();
            favouritesOverlay.setVisibility(View.GONE);
        });

        favouritesOverlay.setOnDragListener((v, event) -> {
            // Only a drop is acted on, but returning true for every event keeps this view
            // receiving the rest of the drag.
            if (event.getAction() == DragEvent.ACTION_DROP) {
                DbFavourite item = (DbFavourite) event.getLocalState();
                // The cast relies on the drag having been started by the touch callback above,
                // whose local state is always a DbFavourite.
                mListener.onFavSelected(item.getLookupUri());
                favouritesOverlay.setVisibility(View.GONE);
            }
            return true;
        });

        // Clicking outside the overlay acts as pressing back
        favouritesOverlay.setOnClickListener(v -> mActivity.onBackPressed());

        // A drop here cancels the selection: the overlay stays open and the dragged entry is
        // restored.
        cancelDropArea.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Log.e("Cancel Drag Area", "View Catched");
                v.setVisibility(View.VISIBLE);
                // Call adapter.notifyDataSetChanged() so that the view that
                // is currently being dragged shows up again in the list
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            return true;
        });

        mGetFavouritesSingleUseCase = new GetFavouritesSingleUseCase();
        mGetFavouritesUseCase = new GetFavouritesUseCase();
        // Only the count is kept, and it is what show() uses to decide whether to open the
        // overlay.
        mGetFavouritesSingleUseCase.execute()
                .subscribe(favs -> favCount = favs.size());
    }

    /**
     * Returns whether the overlay was opened. When it returns false, the listener is not replaced
     * and nothing is loaded.
     */
    public boolean show(FavsOverlayListener listener) {
        boolean haveFavourites = favCount > 0;
        if (haveFavourites) {
            mListener = listener;
            favouritesOverlay.setVisibility(View.VISIBLE);
            // firstOrError takes one snapshot of the favourites stream, filters it, then replaces
            // the adapter's items on the main thread; errors are logged only.
            mGetFavouritesUseCase.execute()
                    .subscribeOn(Schedulers.io())
                    .firstOrError()
                    .flatMap(this::filterContacts) // filter our favs by the contacts to display
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> mAdapter.addItems(items),
                            e -> sLog.e(e, " Failed observing db favourites"));
        }
        return haveFavourites;
    }

    private Single<List<DbFavourite>> filterContacts(List<DbFavourite> favs) {
        // Group favourites are dropped first; the rest go through the contacts-to-display check,
        // and their order is kept.
        return Flowable.fromIterable(favs)
                .filter(fav -> !fav.isGroup()) // Favourites Overlay does not do groups
                .filter(this::filterIfRemovedFromContactsToDisplay)
                .toList();
    }

    private boolean filterIfRemovedFromContactsToDisplay(DbFavourite fav) {
        // Example: an id list of "12,34" keeps a favourite with contact id 34 and drops one with
        // id 5. An empty list, or no filtering needed, keeps every favourite.
        if (mContactsAccountsHelper.needsFiltering()) {
            String contactIdsToDisplay = mContactsAccountsHelper.getContactIdsToDisplay();
            if (Strings.isEmpty(contactIdsToDisplay)) {
                return true;
            }
            // Matching compares whole strings, so each comma-separated part must equal the id's
            // decimal text exactly.
            return Arrays.asList(contactIdsToDisplay.split(",")).contains(String.valueOf(fav.getContactId()));
        }
        return true;
    }

    public boolean isShown() {
        // False before init, because the view is still null.
        return favouritesOverlay != null && favouritesOverlay.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        if (favouritesOverlay == null) {
            // Not yet initialised
            return;
        }
        favouritesOverlay.setVisibility(View.GONE);
    }

    public interface FavsOverlayListener {
        void onFavSelected(String lookupUri);
        void overlayExited();
        void openAllContacts();
    }

    public static class DragItemsFromAdapter extends RecyclerView.Adapter<DragItemsFromAdapter.ItemViewHolder> {

        /**
         * Replaced as a whole by addItems; getItems returns this same list, not a copy.
         */
        private final List<DbFavourite> mItems = new ArrayList<>();
        private final IDContactImageLoader mImageLoader;

        public DragItemsFromAdapter(Context context) {
            // The Handler is created on the thread that builds the adapter, which in init is the
            // activity's thread.
            mImageLoader = new IDContactImageLoader(context, new Handler(), AbstractContactImageLoader.ImageSize.SMALL);
        }

        /**
         * Replaces the whole contents instead of appending, so calling show() again does not
         * duplicate entries.
         */
        public void addItems(List<DbFavourite> newItems) {
            mItems.clear();
            mItems.addAll(newItems);
            notifyDataSetChanged();
        }

        public List<DbFavourite> getItems() {
            return mItems;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.favs_overlay_item, parent, false);
            return new ItemViewHolder(view);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            DbFavourite item = mItems.get(position);
            // Wraps the stored favourite in a view model to get its initials, name and presence
            // level; the lookup URI string is parsed here.
            FavouriteViewModel displayedItem = new FavouriteViewModel(item.getContactId(), item.getName(),
                    item.getPresence(),
                    Uri.parse(item.getLookupUri()), false,
                    item.getPresenceLevel(), item.getJid());

            holder.favouriteContactInitials.setText(displayedItem.getInitials());
            mImageLoader.setContactImage(displayedItem.getContactId(), holder.favouriteContactAvatar);
            holder.favouriteContactName.setText(displayedItem.getName());

            // A null presence level hides the indicator but keeps its space; otherwise its image
            // level selects the drawable.
            if (displayedItem.getPresenceLevel() != null) {
                holder.favouritePresenceIndicator.setVisibility(View.VISIBLE);
                holder.favouritePresenceIndicator.setImageLevel(displayedItem.getPresenceLevel());
            } else {
                holder.favouritePresenceIndicator.setVisibility(View.INVISIBLE);
            }

            // Make the view visible again when dropping item
            holder.rootView.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Caches the child views once per item layout so binding does not look them up again.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final CircleImageView favouriteContactAvatar;
            final TextView favouriteContactName;
            final TextView favouriteContactInitials;
            final ImageView favouritePresenceIndicator;

            public ItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                favouriteContactAvatar = itemView.findViewById(R.id.iv_favourite_avatar);
                favouriteContactName = itemView.findViewById(R.id.tv_favourite_name);
                favouriteContactInitials = itemView.findViewById(R.id.tv_favourite_initials);
                favouritePresenceIndicator = itemView.findViewById(R.id.iv_favourite_presence_indicator);
            }
        }
    }
}
