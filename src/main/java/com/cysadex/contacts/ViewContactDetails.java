package com.cysadex.contacts;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

/**
 * An instance of {@link AbstractContactDetails} that is used to update viewed details
 * of the {@link TextView} objects passed into the class' constructor
 */
public class ViewContactDetails extends AbstractContactDetails {

  private static final Logger sLog = new Logger(ViewContactDetails.class);

  /**
   * Only the name view is always given. The image and number views stay null unless a constructor
   * sets them.
   */
  private final TextView mContactNameView;
  private ImageView mContactImageView;
  private TextView mContactNumberView;
  /**
   * -1 means no format string, and the name is then shown unformatted and untruncated.
   */
  private int mTextResId = -1;

  /**
   * Constructs a {@link ViewContactDetails} from a given {@link TextView} which is
   * to display the details of a contact
   *
   * @param contactNameView The text view to display name details of a contact
   */
  public ViewContactDetails(TextView contactNameView)
  {
    sLog.d("ViewContactDetails");
    mContactNameView = contactNameView;
  }

  public ViewContactDetails(TextView contactNameView, ImageView contactImageView)
  {
    this(contactNameView);
    mContactImageView = contactImageView;
  }

  public ViewContactDetails(TextView contactNameView, TextView contactNumberView)
  {
    this(contactNameView);
    mContactNumberView = contactNumberView;
  }

  public ViewContactDetails(TextView contactNameView, TextView contactNumberView, ImageView contactImageView)
  {
    this(contactNameView, contactNumberView);
    mContactImageView = contactImageView;
  }

  /**
   * The parameter shadows the field, so the field must be assigned through this.
   */
  public ViewContactDetails(TextView contactNameView, int mTextResId)
  {
    this(contactNameView);
    this.mTextResId = mTextResId;
  }

  /**
   * Static method that can load the contact details into multiple tv/iv objects
   *
   * @param context The current context
   * @param contactDetails {@link AbstractContactDetails} containing the details of a given contact
   * @param textResId Resource ID of a format string to insert the contact's name into, or -1 for none
   * @param contactNameView The {@link TextView} element to display the contact's name
   * @param contactImageView The {@link ImageView} object to display the image of the contact
   * @param contactImageLoader The {@link IDContactImageLoader} object to set the image of the contact
   * @param truncateText If true truncate the contact name
   */
  public static void updateContactDetails(Context context,
                                          AbstractContactDetails contactDetails,
                                          int textResId,
                                          TextView contactNameView,
                                          ImageView contactImageView,
                                          IDContactImageLoader contactImageLoader,
                                          boolean truncateText)
  {
    // Passing null for the number view means this overload never writes initials.
    updateContactDetails(context,
                         contactDetails,
                         textResId,
                         contactNameView,
                         contactImageView,
                         null,
                         contactImageLoader,
                         truncateText);
  }

  /**
   * Static method that can load the contact details into multiple tv/iv objects
   *
   * @param context The current context
   * @param contactDetails {@link AbstractContactDetails} containing the details of a given contact
   * @param textResId Resource ID of a format string to insert the contact's name into, or -1 for none
   * @param contactNameView The {@link TextView} element to display the contact's name
   * @param contactImageView The {@link ImageView} object to display the image of the contact
   * @param contactNumberView The {@link TextView} object to display the initials of the contact
   * @param contactImageLoader The {@link IDContactImageLoader} object to set the image of the contact
   * @param truncateText If true truncate the contact name
   */
  public static void updateContactDetails(Context context,
                                          AbstractContactDetails contactDetails,
                                          int textResId,
                                          TextView contactNameView,
                                          ImageView contactImageView,
                                          TextView  contactNumberView,
                                          IDContactImageLoader contactImageLoader,
                                          boolean truncateText)
  {
    // With an empty name, the name and number views are left as they are, but the image is still
    // loaded below.
    if (!Strings.isEmpty(contactDetails.mName)) {
      String contactName = contactDetails.mName;
      // Truncation applies only through a format string. A 25-character name becomes its first 20
      // characters plus "...", 23 in all.
      if (textResId != -1) {
        contactName = context.getString(textResId, (truncateText && (contactDetails.mName.length() > 20))
                                                       ? contactDetails.mName.substring(0, 20) + "..."
                                                       : contactDetails.mName);
      }

      if (contactNameView != null) {
        // The text goes through fromHtml, so markup in the name or the format string is rendered,
        // not shown literally.
        contactNameView.setText(HtmlCompat.fromHtml(contactName));
        contactNameView.setVisibility(View.VISIBLE);
      }

      if (contactNumberView != null) {
        // Without a contact ID the initials are replaced by "#", even though a name is present.
        if (!Strings.isEmpty(contactDetails.mName) && (contactDetails.mId != null)) {
          String initials = Utils.initialsFromName(contactDetails.mName);
          contactNumberView.setText(initials);
        } else {
          // We must show something
          contactNumberView.setText("#");
        }

        contactNumberView.setVisibility(View.VISIBLE);
      }
    }

    // The image is set whether or not the name is empty, as long as both the view and the loader
    // are given.
    if ((contactImageView != null) && (contactImageLoader != null)) {
      contactImageLoader.setContactImage(contactDetails.mId, contactImageView);
      contactImageView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Static method that can load the contact image into an {@link ImageView} object
   *
   *
   * @param context The current context
   * @param contactDetails {@link AbstractContactDetails} containing the details of a given contact
   * @param textResId Unused
   * @param contactImageView The {@link ImageView} object to display the image of the contact
   * @param contactImageLoader The {@link IDContactImageLoader} object to set the image of the contact
   * @param truncateText Unused
   */
  public static void updateContactDetails(
      Context context,
      AbstractContactDetails contactDetails,
      int textResId,
      ImageView contactImageView,
      IDContactImageLoader contactImageLoader,
      boolean truncateText)
  {
    // Unlike the other overloads, this one loads the image only when the name is non-empty.
    if (((!Strings.isEmpty(contactDetails.mName))) &&
        (contactImageView != null) &&
        (contactImageLoader != null)) {
      contactImageLoader.setContactImage(contactDetails.mId, contactImageView);
    }
  }

  @Override
  public void updateContactDetails(Context context)
  {
    IDContactImageLoader contactImageLoader = null;

    // A loader is built only when there is an image view. It is created for this single update and
    // released just after.
    if (mContactImageView != null) {
      contactImageLoader = new IDContactImageLoader(context,
                                                    new Handler(),
                                                    AbstractContactImageLoader.ImageSize.LARGE);
    }

    // This overload passes no number view, so the number view is filled only by the number step
    // below, never with initials.
    updateContactDetails(context,
                         this,
                         mTextResId,
                         mContactNameView,
                         mContactImageView,
                         contactImageLoader,
                         true);

    if (contactImageLoader != null) {
      contactImageLoader.onDestroy();
    }

    // This runs after the shared update. An empty number leaves the view's text and visibility
    // unchanged.
    if (mContactNumberView != null && !Strings.isEmpty(super.mNumber)) {
      mContactNumberView.setText(super.mNumber);
      mContactNumberView.setVisibility(View.VISIBLE);
    }
  }
}
