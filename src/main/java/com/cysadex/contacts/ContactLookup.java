/*
 * Builds a BaseContactLookup whose ViewContactDetails targets a text view and either a
 * CircleImageView or an image resource ID, depending on which constructor is used.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ContactLookup extends BaseContactLookup {

    public ContactLookup(Context context, TextView textView, CircleImageView imageView) {
        super(context, new ViewContactDetails(textView, imageView));
    }

    public ContactLookup(Context context, TextView textView, int imageId) {
        super(context, new ViewContactDetails(textView, imageId));
    }
}
