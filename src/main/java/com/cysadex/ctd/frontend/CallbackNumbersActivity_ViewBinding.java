/*
 * Finds the view with id my_phones_toolbar under a root view and assigns it to
 * CallbackNumbersActivity's toolbar field, then sets that field back to null on unbind.
 */
package com.cysadex.ctd.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class CallbackNumbersActivity_ViewBinding implements Unbinder
{
    private CallbackNumbersActivity target;

    @UiThread
    public CallbackNumbersActivity_ViewBinding(CallbackNumbersActivity target)
    {
        // Uses the window's decor view as the root, so the lookup searches the whole activity
        // layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CallbackNumbersActivity_ViewBinding(CallbackNumbersActivity target, View source)
    {
        this.target = target;

        // Throws an exception naming the field if the view is missing or is not a Toolbar.
        target.myPhonesToolbar =
            Utils.findRequiredViewAsType(source, R.id.my_phones_toolbar, "field 'myPhonesToolbar'",
                                         Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        CallbackNumbersActivity target = this.target;
        // The first unbind sets target to null, so calling unbind a second time throws.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.myPhonesToolbar = null;
    }
}
