/*
 * Feeds a RecyclerView of favourite contacts and groups from a list of view models, binding each
 * row to an avatar, initials, name and presence indicator. Every holder shares the adapter's
 * single click subject. Taps push the bound model into that subject, and onItemClick exposes the
 * resulting stream throttled. Long presses open the context menu of the attached
 * ContextMenuRecyclerView. getContactListData turns the item at a position into ContactsListData.
 */
package com.cysadex.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Gamma.R;
import com.cysadex.util.frontend.ContextMenuRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adapter for the favourites recycler view.
 */
public final class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.FavouriteViewHolder>
{
  private final Subject<FavouriteViewModel> onItemClickSubject;
  private final IDContactImageLoader imageLoader;
  private List<FavouriteViewModel> favouritesList;
  /**
   * Set in onAttachedToRecyclerView; the cast there throws ClassCastException if the adapter is
   * attached to any other kind of RecyclerView.
   */
  private ContextMenuRecyclerView mRecyclerView;
  /**
   * With 300 ms, taps at 0, 100 and 350 ms emit the first and third, because the second falls
   * inside the window opened by the first.
   */
  private static final long CLICK_THROTTLE_WINDOW_MILLIS = 300;

  public FavouritesAdapter(IDContactImageLoader imageLoader)
  {
    // A PublishSubject hands only clicks made after subscribing to each new subscriber.
    this.onItemClickSubject = PublishSubject.create();
    this.favouritesList = new ArrayList<>();
    this.imageLoader = imageLoader;
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
    mRecyclerView = (ContextMenuRecyclerView)recyclerView;
  }

  @NonNull
  @Override
  public FavouritesAdapter.FavouriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    View itemView = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.rv_favourite_item, parent, false);
    return new FavouriteViewHolder(itemView, onItemClickSubject, imageLoader);
  }

  @Override
  public void onBindViewHolder(@NonNull FavouriteViewHolder holder, int position)
  {
    holder.setItem(favouritesList.get(position), mRecyclerView);
  }

  @Override
  public int getItemCount()
  {
    return favouritesList.size();
  }

  public void onFavouritesUpdate(@NonNull List<FavouriteViewModel> favouritesList)
  {
    // The caller's list is kept by reference, so the caller must not change it afterwards without
    // another notification.
    this.favouritesList = favouritesList;

    this.imageLoader.expireCache();

    // Rebinds every row, since no diff between the old and new lists is computed.
    notifyDataSetChanged();
  }

  public Observable<FavouriteViewModel> onItemClick()
  {
    // hide() stops callers from casting back to the Subject and pushing their own items;
    // throttleFirst then drops taps within 300 ms of an emitted one, such as double taps.
    return onItemClickSubject.hide()
                             .throttleFirst(CLICK_THROTTLE_WINDOW_MILLIS, TimeUnit.MILLISECONDS);
  }

  @Nullable
  public ContactsListData getContactListData(int position)
  {
    // get throws IndexOutOfBoundsException for a position outside the list; the null check only
    // covers a null entry.
    FavouriteViewModel viewModel = favouritesList.get(position);

    if (viewModel != null)
    {
      // Groups get the two-argument form with id and name only. Other contacts also carry the
      // lookup URI string, the JID and the group flag, so getLookupUri must be non-null for them.
      return viewModel.isGroup()
             ? new ContactsListData(viewModel.getContactId(), viewModel.getName())
             : new ContactsListData(viewModel.getContactId(), viewModel.getLookupUri().toString(),
                                    viewModel.getName(), viewModel.getJid(), viewModel.isGroup());
    }
    return null;
  }

  static final class FavouriteViewHolder extends RecyclerView.ViewHolder
  {
    /**
     * The same subject instance is shared by the adapter and every holder, so clicks from any row
     * reach one stream.
     */
    private final Subject<FavouriteViewModel> clickSubject;
    final CircleImageView favouriteContactAvatar;
    final TextView favouriteContactName;
    final FrameLayout favouriteAvatarContainer;
    final TextView favouriteContactInitials;
    final ImageView favouritePresenceIndicator;

    private final IDContactImageLoader imageLoader;

    public FavouriteViewHolder(@NonNull View itemView, Subject<FavouriteViewModel> clickSubject,
                               IDContactImageLoader imageLoader)
    {
      super(itemView);
      this.clickSubject = clickSubject;
      this.imageLoader = imageLoader;

      favouriteContactAvatar = itemView.findViewById(R.id.iv_favourite_avatar);
      favouriteContactName = itemView.findViewById(R.id.tv_favourite_name);
      favouriteAvatarContainer = itemView.findViewById(R.id.favourite_avatar_container);
      favouriteContactInitials = itemView.findViewById(R.id.tv_favourite_initials);
      favouritePresenceIndicator = itemView.findViewById(R.id.iv_favourite_presence_indicator);
    }

    public void setItem(@NonNull FavouriteViewModel viewModel, ContextMenuRecyclerView recyclerView)
    {
      // Contacts load their image by id and show presence only when a level exists; groups pass a
      // null id to the loader and always hide the indicator.
      if (!viewModel.isGroup())
      {
        imageLoader.setContactImage(viewModel.getContactId(), favouriteContactAvatar);
        if (viewModel.getPresenceLevel() != null)
        {
          favouritePresenceIndicator.setVisibility(View.VISIBLE);
          favouritePresenceIndicator.setImageLevel(viewModel.getPresenceLevel());
        }
        else
        {
          // INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not
          // shift.
          favouritePresenceIndicator.setVisibility(View.INVISIBLE);
        }
      }
      else // group
      {
        imageLoader.setContactImage(null, favouriteContactAvatar);
        favouritePresenceIndicator.setVisibility(View.INVISIBLE);
      }
      favouriteContactInitials.setText(viewModel.getInitials());
      favouriteContactName.setText(viewModel.getName());

      // Listeners are replaced on every bind, so a recycled holder reports the model it currently
      // shows.
      favouriteAvatarContainer.setOnClickListener(v -> clickSubject.onNext(viewModel));
      favouriteAvatarContainer.setOnLongClickListener(v -> {
        // Returning true consumes the long press, so no click fires after it.
        recyclerView.openContextMenu(itemView);
        return true;
      });
    }
  }
}
