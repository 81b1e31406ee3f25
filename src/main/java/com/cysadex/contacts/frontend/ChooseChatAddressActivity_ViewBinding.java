/*
 * Connects the view fields of ChooseChatAddressActivity to views found by id in a source view, and
 * routes clicks on the search-back view to onSearchBackPressed. unbind clears those fields and the
 * click listener. It may only run once per binding.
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

public class ChooseChatAddressActivity_ViewBinding implements Unbinder {
    private ChooseChatAddressActivity target;
    /**
     * Kept so unbind can detach the click listener it set.
     */
    private View contactsSearchBackView;

    @UiThread
    public ChooseChatAddressActivity_ViewBinding(ChooseChatAddressActivity target) {
        // Uses the window's decor view, so the activity's content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ChooseChatAddressActivity_ViewBinding(final ChooseChatAddressActivity target, View source) {
        this.target = target;

        View view;
        // Throws if the id is missing or has the wrong type; the quoted field name identifies it
        // in the error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_with_chat_toolbar, "field 'toolbar'", Toolbar.class);
        target.buttonBack = Utils.findRequiredViewAsType(source, R.id.activity_link_contact_with_chat_toolbar_back, "field 'buttonBack'", ImageView.class);
        target.contactsSearchToolbar = Utils.findRequiredViewAsType(source, R.id.contacts_search_layout, "field 'contactsSearchToolbar'", LinearLayout.class);
        target.contactsSearchEditText = Utils.findRequiredViewAsType(source, R.id.contacts_search, "field 'contactsSearchEditText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.contacts_search_back, "method 'onSearchBackPressed'");
        contactsSearchBackView = view;
        // The debouncing listener drops rapid repeat clicks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSearchBackPressed();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        ChooseChatAddressActivity target = this.target;
        // A null target means unbind already ran, so a second call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.buttonBack = null;
        target.contactsSearchToolbar = null;
        target.contactsSearchEditText = null;

        // Clearing the listener stops the view from keeping the activity reachable.
        contactsSearchBackView.setOnClickListener(null);
        contactsSearchBackView = null;
    }
}
