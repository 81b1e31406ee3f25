package com.cysadex.contacts;

import android.net.Uri;

import com.cysadex.common.Utils;

/**
 * What a favourites row shows: a favourite contact, or a favourite group contact (whose id is the
 * group contact id and which has no presence or lookup URI).
 */
public class FavouriteViewModel
{
  private final Long mContactId;
  private final String mName;
  private final String mPresence;
  private final Uri mLookupUri;
  private final boolean mIsGroup;
  private final Integer mPresenceLevel;
  private final String mJid;

  public FavouriteViewModel(Long contactId,
                            String name,
                            String presence,
                            Uri lookupUri,
                            boolean isGroup,
                            Integer presenceLevel,
                            String jid)
  {
    mContactId = contactId;
    mName = name;
    mPresence = presence;
    mLookupUri = lookupUri;
    mIsGroup = isGroup;
    mPresenceLevel = presenceLevel;
    mJid = jid;
  }

  public Long getContactId()
  {
    return mContactId;
  }

  public String getName()
  {
    return mName;
  }

  public String getPresence()
  {
    return mPresence;
  }

  public Uri getLookupUri()
  {
    return mLookupUri;
  }

  public boolean isGroup()
  {
    return mIsGroup;
  }

  public Integer getPresenceLevel()
  {
    return mPresenceLevel;
  }

  public String getJid()
  {
    return mJid;
  }

  public String getInitials()
  {
    return Utils.initialsFromName(mName);
  }
}
