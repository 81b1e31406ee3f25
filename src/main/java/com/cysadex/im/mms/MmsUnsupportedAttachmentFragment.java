package com.cysadex.im.mms;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Gamma.R;

/**
 * Special, simple paintings for attachments which are unsupported.
 */
public class MmsUnsupportedAttachmentFragment extends AttachmentFragment
{

  /** Constructor - creates the fragment and passes over the arguments */
  public static MmsUnsupportedAttachmentFragment newInstance(Context parentContext, Uri uri)
  {
    MmsUnsupportedAttachmentFragment f = new MmsUnsupportedAttachmentFragment();
    // This variant takes only a context and uri; name and MIME type come from the base initialise.
    f.initialise(parentContext, uri);
    return f;
  }

  /** Constructor - creates the fragment that represents an unsupported attachment and passes over the arguments
   *  Arguments :
   *  - uri : the attachment's uri
   *  - mimeType : the attachment's MIME type
   *  - fileName : the attachment's file name
   */
  public static MmsUnsupportedAttachmentFragment newInstance(Uri uri, String mimeType, String fileName)
  {
    MmsUnsupportedAttachmentFragment f = new MmsUnsupportedAttachmentFragment();
    // Note the argument order: file name is passed before MIME type.
    f.initialise(uri, fileName, mimeType);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base view creates mThumbnail and mFilename, so they are only set after this call.
    View strippedView = super.onCreateView(inflater, container, savedInstanceState);
    // A fixed icon and label replace any preview, whatever the file's type or name.
    mThumbnail.setImageResource(R.drawable.mms_unsupported);
    mThumbnail.setVisibility(View.VISIBLE);
    mFilename.setVisibility(View.VISIBLE);
    mFilename.setText(R.string.mms_unsupported_attachment);

    return strippedView;
  }
}
