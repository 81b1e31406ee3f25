package com.cysadex.contacts.frontend;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.cysadex.common.frontend.Irrelevant;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.im.IMProvider;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

/**
 * Registers to receive presence updates and notifies the provided
 * PresenceChangeListener when presence has been updated.
 */
public class PresenceObserver {

    private final PresenceChangeListener mListener;
    private final ContentResolver mContentResolver;
    /**
     * Owns the whole chain. Disposing it also unregisters the content observer.
     */
    private final Disposable disposable;

    @SuppressLint("CheckResult")
    public PresenceObserver(Context context, PresenceChangeListener listener) {
        mListener = listener;
        mContentResolver = context.getContentResolver();

        // The emitted observable with type Irrelevant is irrelevant. We only want to know
        // *when* observable was emitted (i.e., the contentObserver detected a presence
        // update). Using Irrelevant is necessary because RxJava does not allow emitting
        // null data.
        disposable = Flowable.<Irrelevant>create(emitter -> {
            // new Handler() binds to the constructing thread's Looper, so this must be built on a
            // Looper thread. onChange runs there.
            ContentObserver contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    emitter.onNext(Irrelevant.INSTANCE);
                }
            };

            // notifyForDescendants is true, so changes under child URIs of the roster also emit.
            mContentResolver.registerContentObserver(IMProvider.ROSTER_CONTENT_URI, true, contentObserver);
            // Ties unregistration to disposal, so the observer lives exactly as long as the
            // subscription.
            emitter.setDisposable(Disposables.fromRunnable(() -> mContentResolver
                    .unregisterContentObserver(contentObserver)));
        }, BackpressureStrategy.BUFFER)
                // Buffer update events into 5 second windows to avoid excessive
                // query executions.
                .buffer(5L, TimeUnit.SECONDS)
                // Only proceed if we observed at least one presence update.
                .filter(presenceUpdates ->presenceUpdates.size() > 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber<Object>() {
                    // Runs on the main thread at most once per 5-second window, however many
                    // changes came in it. Windows with no changes are dropped by the filter.
                    @Override
                    public void onNext(Object objects) {
                        Log.e("UPDATE PRESENCE SENT", "bla");
                        mListener.onPresenceUpdated();
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }


    /**
     * Stops listening for presence changes
     */
    public void unregister() {
        // Until this is called, the ContentResolver keeps the observer and, through it, the
        // listener.
        disposable.dispose();
    }
}
