package com.cysadex.main.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.auto.value.AutoValue;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMChatSignInFragment;
import com.cysadex.im.frontend.IMCurrentChatsFragment;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.main.phone.PhoneFragment;
import com.cysadex.meeting.frontend.MeetingsFragment;
import com.cysadex.util.ResourceUtils;
import com.cysadex.vm.exceptions.AccountException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * This class is responsible for ordering and generating MainScreenItems
 * which represent the items seen on Main MainScreenFragment, like bottomBar items or left drawer items.
 */
public class MainScreenItemsGenerator
{
  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private MainScreenItemsGenerator()
  {
    // no accessible constructor
  }

  /**
   * The ID to identify each main item.
   */
  public interface MainScreenItemId
  {
    /**
     * These ids are matched exactly in fragmentForItem and by substring in
     * getMainItemPositionFromTab, so renaming one affects both.
     */
    String CONTACTS = "CONTACTS";

    String PHONE = "PHONE_INBOX_FAXES_CALLLOG";

    String CHAT = "CHAT";

    String MEETINGS = "MEETINGS";

    /**
     * Source retention only, so this annotation has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MainScreenItemIdType {}

  }

  /**
   * A notification that is displayed on a main screen item.
   */
  @AutoValue
  public abstract static class MainScreenItemNotification implements Parcelable
  {
    public static Builder builder()
    {
      return new $AutoValue_MainScreenItemsGenerator_MainScreenItemNotification.Builder();
    }

    public abstract Builder toBuilder();

    @Nullable
    public abstract String text();

    @Nullable
    public abstract @ColorRes Integer textColorId();

    @Nullable
    public abstract @ColorRes Integer backgroundColorId();

    @AutoValue.Builder
    public static abstract class Builder
    {
      public abstract Builder text(String text);
      public abstract Builder textColorId(Integer textColor);
      public abstract Builder backgroundColorId(Integer backgroundColor);

      public abstract MainScreenItemNotification build();
    }
  }

  /**
   * MainScreenItem contains parameters require for UI stuff like BottomBar or Left drawer item.
   */
  @AutoValue
  public abstract static class MainScreenItem implements Parcelable
  {
    /**
     * Every argument is stored as given; notifications is not copied, so a list changed later
     * shows through this item.
     */
    public static MainScreenItem create(String itemId,
                                        @StringRes int titleResId,
                                        @DrawableRes int iconResId,
                                        TabEnum tabEnum,
                                        List<MainScreenItemNotification> notifications)
    {
      return new AutoValue_MainScreenItemsGenerator_MainScreenItem(itemId, titleResId, iconResId, tabEnum, notifications);
    }

    public abstract String itemId();

    public abstract @StringRes int titleResId();

    public abstract @DrawableRes int iconResId();

    public abstract TabEnum tabEnum();

    public abstract List<MainScreenItemNotification> notifications();
  }

  /**
   * Responsible for returning fragments associated with each MainScreenItem.
   * @param context context to create Fragments with
   * @param mainScreenItem item for which Fragment instance is created
   * @return new instance of Fragment
   */
  public static Fragment fragmentForItem(Context context, MainScreenItem mainScreenItem)
  {
    // Returns null for any id not listed here, so callers must handle null.
    switch (mainScreenItem.itemId())
    {
      case MainScreenItemId.CONTACTS:
        return new ContactsListFragment();
      case MainScreenItemId.PHONE:
        return PhoneFragment.newInstance();
      case MainScreenItemId.CHAT:
        // The chat fragment is chosen by sign-in state when it is created, so a later sign-in
        // needs a new fragment.
        return IMHelper.shouldBeSignedIn(context) ? new IMCurrentChatsFragment() : new IMChatSignInFragment();
      case MainScreenItemId.MEETINGS:
        return new MeetingsFragment();
      default: return null;
    }
  }

  /**
   * Generates the main screen items list for use in the left drawer for tablet or bottom bar for phone.
   * @return generated list
   */
  @NonNull
  public static List<MainScreenItem> generateItems(AccountManagementInterface accountManagement, long accountId, Activity activity)
  {
    // The set is used only for membership tests; the order of the result comes from the checks
    // below, not from TabEnum or set order.
    Set<TabEnum> availableTabs = new HashSet<>();

    for(TabEnum tabEnum : TabEnum.values())
    {
      try
      {
        if (tabEnum.isTabSupported(accountManagement, accountId, activity))
        {
          availableTabs.add(tabEnum);
        }
      }
      catch (AccountException ae)
      {
        // do nothing
        continue;
      }
    }

    List<MainScreenItem> mainScreenItems = new ArrayList<>();
    // One shared, immutable empty list is given to every item, so items never start with
    // notifications and it cannot be added to.
    List<MainScreenItemNotification> notifications = Collections.emptyList();

    // The order of these checks is the order the items appear in; the result is empty if no tab is
    // supported.
    if (availableTabs.contains(TabEnum.CONTACTS))
    {
      mainScreenItems.add(MainScreenItem.create(MainScreenItemId.CONTACTS, R.string.contacts_tab_title, R.drawable.tab_contacts, TabEnum.CONTACTS, notifications));
    }

    if (availableTabs.contains(TabEnum.PHONE))
    {
      mainScreenItems.add(MainScreenItem.create(MainScreenItemId.PHONE, R.string.phone_tab_title, R.drawable.tab_phone, TabEnum.PHONE, notifications));
    }

    if (availableTabs.contains(TabEnum.CHAT))
    {
      mainScreenItems.add(MainScreenItem.create(MainScreenItemId.CHAT, R.string.chats_title, R.drawable.tab_chat, TabEnum.CHAT, notifications));
    }

    if (availableTabs.contains(TabEnum.MEETINGS))
    {
      mainScreenItems.add(MainScreenItem.create(MainScreenItemId.MEETINGS, R.string.meetings_activity_title, R.drawable.tab_meetings, TabEnum.MEETINGS, notifications));
    }

    return mainScreenItems;
  }

  /**
   * Use the main screen items generated by generateItems to create bottom bar items for each item.
   *
   * @return bottomNavigationItemList
   */
  public static List<AHBottomNavigationItem> mapToBottomNavigationItems(Set<String> bottomTabIcons, List<MainScreenItem> mainScreenItems)
  {
    // Maps one to one and keeps the input order, so list positions match generateItems.
    return StreamSupport.stream(mainScreenItems)
          .map(new Function<MainScreenItem, AHBottomNavigationItem>()
          {
            @Override
            public AHBottomNavigationItem apply(MainScreenItem mainScreenItem)
            {
              return mapToBottomNavigationItem(bottomTabIcons, mainScreenItem);
            }
          })
          .collect(Collectors.toList());
  }

  public static AHBottomNavigationItem mapToBottomNavigationItem(Set<String> bottomTabIcons, MainScreenItem mainScreenItem)
  {
    // The tint is applied only when the icon name resolves and is not in bottomTabIcons. For
    // example, if the name of tab_chat is missing from the set, it gets BRAND_ICON_TINT. Otherwise
    // the tint id is 0.
    String iconName = ResourceUtils.getDrawableResourceName(mainScreenItem.iconResId());
    int iconTintId = iconName != null && !bottomTabIcons.contains(iconName) ? R.color.BRAND_ICON_TINT : 0;
    return new AHBottomNavigationItem(mainScreenItem.titleResId(), mainScreenItem.iconResId(), iconTintId);
  }

  /**
   * Determines position for a particular tab
   *
   * @return int for position of a tab
   */
  public static int getMainItemPositionFromTab(TabEnum tabEnum, List<MainScreenItem> mainScreenItems)
  {
    int position = 0;
    // Matching is by substring, so a tab matches any id that contains its string form. If nothing
    // matches, the result is 0, the same as the first item.
    for (int i = 0; i < mainScreenItems.size(); i++)
    {
      if (mainScreenItems.get(i).itemId().contains(tabEnum.toString()))
      {
        position = i;
        break;
      }
    }
    return position;
  }

}
