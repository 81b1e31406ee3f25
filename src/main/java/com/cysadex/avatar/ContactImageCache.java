package com.cysadex.avatar;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.util.Map;

/**
 * The photos of AbstractContactImageLoader, keyed by T, holding up to the given number of
 * loaded photos. The default pictures (unknown, group and Accession contact) are cached too but
 * take no room, so a contact without a photo is not looked up again until the cache expires.
 * Every method is synchronized, since the UI thread and the loader thread both use the cache.
 */
public class ContactImageCache<T>
{
  private final LruCache<T, ExpirableDrawable> mCache;
  private Drawable mUnknownPicture;
  private Drawable mGroupContactPicture;
  private Drawable mAccessionContactPicture;

  public ContactImageCache(int size)
  {
    mCache = new LruCache<T, ExpirableDrawable>(size)
    {
      @Override
      protected int sizeOf(T key, ExpirableDrawable value)
      {
        return isDefaultPicture(value.getDrawable()) ? 0 : 1;
      }
    };
  }

  public synchronized void setDefaultPictures(Drawable unknownPicture,
                                              Drawable groupContactPicture,
                                              Drawable accessionContactPicture)
  {
    mUnknownPicture = unknownPicture;
    mGroupContactPicture = groupContactPicture;
    mAccessionContactPicture = accessionContactPicture;
  }

  /**
   * @return the cached entry for the key (perhaps expired), or null if there is none.
   */
  public synchronized ExpirableDrawable synchronizedGet(T key)
  {
    return key == null ? null : mCache.get(key);
  }

  /**
   * Caches a freshly loaded drawable for the key, replacing any expired entry.
   */
  public synchronized void synchronizedPut(T key, Drawable drawable)
  {
    if (key != null && drawable != null)
    {
      mCache.put(key, new ExpirableDrawable(drawable));
    }
  }

  /**
   * Marks every entry expired: it is still shown, but loaded again on its next use.
   */
  public synchronized void expire()
  {
    for (Map.Entry<T, ExpirableDrawable> entry : mCache.snapshot().entrySet())
    {
      entry.getValue().expire();
    }
  }

  public synchronized void clear()
  {
    mCache.evictAll();
  }

  private boolean isDefaultPicture(Drawable drawable)
  {
    return drawable == mUnknownPicture ||
           drawable == mGroupContactPicture ||
           drawable == mAccessionContactPicture;
  }
}
