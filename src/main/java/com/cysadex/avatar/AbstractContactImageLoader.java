package com.cysadex.avatar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.RawContactUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.InputStream;
import java.util.LinkedList;

import org.koin.java.KoinJavaComponent;

/**
 * Loads contact photos on the shared background thread and keeps up to CACHE_SIZE of them keyed by
 * T. Each ImageView's tag holds its key, and results are posted back through the UI handler.
 */
public abstract class AbstractContactImageLoader<T> {
  private static final Logger sLog = new Logger(AbstractContactImageLoader.class);
  private static final int REQUEST_IMAGE_MESSAGE = 0;
  private static final int CACHE_SIZE = 20;

  protected final ContactUtils mContactUtils;
  protected final ContactNumberUtils mContactNumberUtils;
  protected final RawContactUtils mRawContactUtils;

  protected final Context mContext;

  private final Drawable mUnknownPicture;
  private final Drawable mGroupContactPicture;
  private final Drawable mAccessionContactPicture;
  private final ContactImageCache<T> mImageCache;
  private final Handler mUiHandler;
  private final ImageLoadHandler mImageLoadHandler;

  public AbstractContactImageLoader(Context context, Handler uiHandler,
      ImageSize imageSize) {
    mContactUtils = KoinJavaComponent.get(ContactUtils.class);
    mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
    mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);

    mImageCache = new ContactImageCache<T>(CACHE_SIZE);
    HandlerThread ht = App.getCommonBackgroundHandlerThread();
    mUiHandler = uiHandler;
    mUnknownPicture = imageSize.getUnknownContactPhoto(context);
    mGroupContactPicture = imageSize.getGroupContactPhoto(context);
    mAccessionContactPicture = imageSize.getAccessionContactPhoto(context);
    mContext = context;

    mImageCache.setDefaultPictures(mUnknownPicture, mGroupContactPicture,
        mAccessionContactPicture);

    // The background thread is shared with other loaders, so it may already be running, and
    // Thread.start() throws if called twice.
    if (!ht.isAlive()) {
      ht.start();
    }
    // Must do this after we start the thread
    mImageLoadHandler = new ImageLoadHandler(ht.getLooper());
  }

  public void onDestroy() {
    mImageLoadHandler.removeMessages(REQUEST_IMAGE_MESSAGE);
    mImageCache.clear();
  }

  public void clearCache() {
    mImageCache.clear();
  }

  public void expireCache() {
    mImageCache.expire();
  }

  /**
   * Sets the tag before queuing so the loader thread and the UI callback both read the current
   * key. An expired cached image is shown at once and then refreshed. A null key gets the unknown
   * picture with no load and clears the tag.
   */
  public void setContactImage(T imageKey, ImageView imageView) {
    if (imageKey != null) {
      imageView.setTag(imageKey);
      // First check whether we can just use the cached image
      ExpirableDrawable cachedDrawable = mImageCache.synchronizedGet(imageKey);
      if (cachedDrawable != null) {
        // The image is already cached
        sLog.d("Image ", imageKey, " was ",
            (cachedDrawable.isExpired() ? "expired" : "already cached"));
        setDrawableSync(cachedDrawable.getDrawable(), imageView);
      }

      if (cachedDrawable == null || cachedDrawable.isExpired()) {
        // Only request the image if it is not in the cache or is expired
        sLog.d("requesting image ", imageKey);
        if (cachedDrawable == null) {
          // Hides a reused view rather than showing its previous image until the load arrives;
          // setDrawableSync makes it visible again.
          imageView.setVisibility(View.INVISIBLE);
        }

        // The view is queued, not the key. Its tag is read when the request is processed, so
        // rebinding a queued view loads only the newest key.
        mImageLoadHandler.requestImage(imageView);
      }
    } else {
      imageView.setTag(null);
      setDrawableSync(mUnknownPicture, imageView);
    }
  }

  public void setGroupContactImage(ImageView imageView) {
    setDrawableSync(mGroupContactPicture, imageView);
  }

  /**
   * Touches the view, so it must run on the UI thread: either directly from setContactImage or
   * through mUiHandler.
   */
  private void setDrawableSync(Drawable drawable, ImageView imageView) {
    imageView.setImageDrawable(drawable);
    imageView.setVisibility(View.VISIBLE);
    sLog.d("Setting image ", imageView.getTag(), " into ", imageView.hashCode());
  }

  /**
   * Returns null when there is no contact. A null id leads to a default picture.
   */
  protected abstract Long getContactId(final T imageKey);

  /**
   * Runs on the background looper. mImageRequestQueue is shared with UI-thread callers and guarded
   * by synchronized (this).
   */
  private class ImageLoadHandler extends Handler {
    private final LinkedList<ImageView> mImageRequestQueue;

    public ImageLoadHandler(Looper looper) {
      super(looper);
      mImageRequestQueue = new LinkedList<ImageView>();
    }

    public void requestImage(ImageView imageView) {
      synchronized (this) {
        // A view already queued needs no second entry, because the tag is read at processing time.
        if (!mImageRequestQueue.contains(imageView)) {
          mImageRequestQueue.add(imageView);

          // Kick the loader thread several times
          sLog.d("Send a kick message");
          // Message codes run from REQUEST_IMAGE_MESSAGE to REQUEST_IMAGE_MESSAGE + 2. Any kick
          // drains the whole queue, so later ones find it empty.
          for (int i = 0; i < 3; ++i) {
            if (!sendEmptyMessage(REQUEST_IMAGE_MESSAGE + i)) {
              sLog.e("Failed to kick image loader thread");
            }
          }
        } else {
          sLog.d("Discard request since imageView#",
              Integer.toHexString(imageView.hashCode()),
              " already queued");
        }
      }
    }

    @Override
    public void handleMessage(Message message) {
      sLog.d("OK, we've been kicked");
      // Keep looping through messages until we run out.
      ImageView imageView = null;
      boolean nothingLeft = false;

      while (!nothingLeft) {
        synchronized (this) {
          sLog.d("Queue contains ", mImageRequestQueue.size(), " items");
          imageView = mImageRequestQueue.poll();
        }

        if (imageView == null) {
          sLog.v("Nothing left to do, so breaking out of loop");
          nothingLeft = true;
        } else {
          processImageView(imageView);
        }
      }
    }

    @Override
    public void dispatchMessage(Message msg) {
      sLog.d("Dispatch message ", msg);
      super.dispatchMessage(msg);
    }

    private void processImageView(ImageView imageView) {
      if (null == imageView) {
        // Nothing to do!
        return;
      }

      // Check whether the image is in the cache and not expired
      final T tag = (T) imageView.getTag();
      if (tag == null) {
        // The view was rebound to no key after it was queued
        return;
      }
      Drawable loadedDrawable = null;
      ExpirableDrawable cachedDrawable = mImageCache.synchronizedGet(tag);
      // Checked again because an earlier request for the same key may already have filled the
      // cache.
      if (cachedDrawable == null || cachedDrawable.isExpired()) {
        // We don't have a cached image, or it's expired, so go get it
        Long contactID = getContactId(tag);

        InputStream is = mContactUtils.openPhotoInputStream(contactID);
        if (is != null) {
          try {
            loadedDrawable = Drawable.createFromStream(is, "dummy.png"); // NO_UCD
          } catch (OutOfMemoryError e) {
            sLog.exception("Could not decode picture for " + tag, e);
          } finally {
            CloseableUtils.safeClose(is);
          }

          if (loadedDrawable == null) { // NO_UCD
            loadedDrawable = mUnknownPicture;
          }
        } else {
          // We didn't get an image, so we use an appropriate default
          if (contactID != null && mRawContactUtils.isCommPortalContact(contactID)) {
            loadedDrawable = mAccessionContactPicture;
          } else {
            loadedDrawable = mUnknownPicture;
          }
        }
        // Defaults are cached too, so contacts without photos are not queried again until the
        // cache expires.
        mImageCache.synchronizedPut(tag, loadedDrawable);
      } else {
        // It's in the cache and isn't expired, so we can just reuse it
        loadedDrawable = cachedDrawable.getDrawable();
      }

      // Without a UI handler the cache is filled but the view is never updated.
      if (null != mUiHandler) {
        // The post() acts as a sort of doLater - the input parameter is run in UI thread
        final Drawable uiLoadedDrawable = loadedDrawable;
        mUiHandler.post(() -> {
          final Object currentTag = imageView.getTag();
          // Ensure the view still shows the same key
          if (currentTag != null && currentTag.equals(tag)) {
            setDrawableSync(uiLoadedDrawable, imageView);
          } else {
            sLog.d("Not changing image since tag now ", currentTag,
                " not ", tag);
          }
        });
      }
    }
  }

  /**
   * Constructor order is accession, unknown, group. Both sizes use one drawable for accession and
   * unknown.
   */
  public enum ImageSize {
    LARGE(R.drawable.large_contact_image_placeholder,
        R.drawable.large_contact_image_placeholder,
        R.drawable.contact_group),
    SMALL(R.drawable.contacts_accession_small_transparent,
        R.drawable.contacts_accession_small_transparent,
        R.drawable.contact_group);

    private final int mAccessionContactPhotoResId;
    private final int mUnknownContactPhotoResId;
    private final int mGroupContactPhotoResId;

    ImageSize(final int accessionContactPhotoResId,
        final int unknownContactPhotoResId,
        int groupResId) {
      mAccessionContactPhotoResId = accessionContactPhotoResId;
      mUnknownContactPhotoResId = unknownContactPhotoResId;
      mGroupContactPhotoResId = groupResId;
    }

    public Drawable getAccessionContactPhoto(Context context) {
      return ContextCompat.getDrawable(context, mAccessionContactPhotoResId);
    }

    public Drawable getUnknownContactPhoto(Context context) {
      return ContextCompat.getDrawable(context, mUnknownContactPhotoResId);
    }

    public Drawable getGroupContactPhoto(Context context) {
      return ContextCompat.getDrawable(context, mGroupContactPhotoResId);
    }
  }
}
