/*
 * Turns contacts-changed broadcasts into throttled listener callbacks. onReceive pushes a
 * placeholder into a subject, whose pipeline collects events into five-second windows, drops empty
 * windows and calls onContactsUpdated once for each non-empty window on the main thread.
 * unregister completes the subject before unregistering, and a completed PublishSubject ignores
 * later pushes.
 */
package com.cysadex.contacts.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.frontend.Irrelevant;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.log.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * Receives contacts-changed broadcasts and tells the listener to update.
 *
 * Broadcasts are batched over five seconds, so the listener is told at most
 * once per batch.
 */
public class ContactsChangeReceiver extends AccessionLocalBroadcastReceiver {

    private static final Logger sLog = new Logger(ContactsChangeReceiver.class);

    private final ContactsChangeListener mListener;
    /**
     * Events pushed here, from onReceive or from code in the same package, go through the same
     * batching.
     */
    final PublishSubject<Object> subject;

    /**
     * Create the receiver
     * @param listener to propagate update events
     */
    public ContactsChangeReceiver(ContactsChangeListener listener) {
        super("com.cysadex.cp.Gamma.CONTACTS_CHANGED");
        sLog.d("constructor");
        mListener = listener;

        subject = PublishSubject.create();

        // buffer emits a list at the end of every window, including empty ones, and the filter
        // drops those. For example, three broadcasts within one window give a single list of three
        // and one callback.
        subject
            .buffer(5, TimeUnit.SECONDS)
            .filter(list -> list.size() > 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableObserver<Object>() {
                @Override
                public void onNext(Object o) {
                    // With a null listener, batches are consumed and dropped.
                    if (mListener != null) {
                        sLog.i("Update contacts sent");
                        mListener.onContactsUpdated();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Errors are only printed; after onError the stream ends, and no later
                    // broadcasts reach the listener.
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                }
            });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sLog.i("Contacts changed broadcast received");

        // The value itself is never read; only whether a window received anything matters.
        subject.onNext(Irrelevant.INSTANCE);
    }

    @Override
    public void unregister(Context context) {
        // Completed before unregistering, so the pipeline ends and no later pushes produce
        // callbacks.
        subject.onComplete();
        super.unregister(context);
    }
}
