/*
 * Connects VCardSearch's toolbar and back button fields to the views with their ids in a view
 * tree, and clears both fields on unbind.
 */
package com.cysadex.contacts.frontend;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class VCardSearch_ViewBinding implements Unbinder
{
    private VCardSearch target;

    @UiThread
    public VCardSearch_ViewBinding(VCardSearch target)
    {
        // With no source given, the lookup uses the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public VCardSearch_ViewBinding(VCardSearch target, View source)
    {
        this.target = target;

        // Throws if the id is missing or the view has a different type; the quoted field name goes
        // into the error message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_vcard_toolbar, "field 'toolbar'", Toolbar.class);
        target.backButton = Utils.findRequiredViewAsType(source, R.id.activity_vcard_toolbar_back, "field 'backButton'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        VCardSearch target = this.target;
        // A second unbind finds target already cleared and throws, so each binding can be undone
        // once.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.backButton = null;
    }
}
