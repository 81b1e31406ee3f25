/*
 * Attaches the toolbar, back button, search layout and search field views to the matching fields
 * of LinkContactActivity. It also routes clicks on the search-back view to onSearchBackPressed.
 * unbind clears those fields and the listener, and it may run only once.
 */
package com.cysadex.contacts.frontend;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

public class LinkContactActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is how a second unbind is detected.
     */
    private LinkContactActivity target;

    /**
     * Kept so that unbind can remove the click listener it set.
     */
    private View view7f0b0367;

    @UiThread
    public LinkContactActivity_ViewBinding(LinkContactActivity target) {
        // Looks up all views under the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LinkContactActivity_ViewBinding(final LinkContactActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_toolbar, "field 'toolbar'", Toolbar.class);
        target.buttonBack = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_toolbar_back, "field 'buttonBack'", ImageView.class);
        target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_layout, "field 'contactsSearchToolbar'", LinearLayout.class);
        target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search, "field 'contactsSearchEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchBackPressed'");
        view7f0b0367 = view;
        // DebouncingOnClickListener drops repeat clicks that arrive in quick succession before
        // calling doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSearchBackPressed();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        LinkContactActivity target = this.target;
        // A second call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.buttonBack = null;
        target.contactsSearchToolbar = null;
        target.contactsSearchEditText = null;

        view7f0b0367.setOnClickListener(null);
        view7f0b0367 = null;
    }
}
