package com.cysadex.util.rx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

/**
 * Rx wrappers around BroadcastReceivers
 */
public class RxBroadcastReceiver {
  /**
   * Only static helpers; not meant to be instantiated.
   */
  private RxBroadcastReceiver() {
  }

  /**
   * Creates a BroadcastReceiver which will receive broadcasts to the
   * LocalBroadcastManager, and will publish them on the returned Observable. The values published
   * contain the Context and Intent (as a pair) in the order as the onReceive method of the
   * BroadcastReceiver.
   *
   * @param localBroadcastManager LocalBroadcastManager The LocalBroadcastManager on which to
   *                              receive the broadcasts
   * @param intentFilter          The IntentFilter to use to filter which broadcasts to listen for
   * @return An Observable which will publish the received broadcasts on subscription
   */
  public static Observable<Pair<Context, Intent>> toObservable(
      @NonNull final LocalBroadcastManager localBroadcastManager,
      @NonNull final IntentFilter intentFilter) {

    // Each subscriber gets its own receiver, registered when it subscribes. The stream never
    // completes or errors by itself; it ends only when disposed.
    return Observable.create(new ObservableOnSubscribe<Pair<Context, Intent>>() {
      @Override
      public void subscribe(@NonNull final ObservableEmitter<Pair<Context, Intent>> emitter) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // The context comes first and the intent second, in the same order as onReceive's
            // arguments.
            emitter.onNext(Pair.create(context, intent));
          }
        };
        localBroadcastManager.registerReceiver(receiver, intentFilter);

        // Unregistering on dispose ties the receiver's lifetime exactly to the subscription.
        emitter.setCancellable(() -> localBroadcastManager.unregisterReceiver(receiver));
      }
    });

  }
}
