package com.cysadex.util.rx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.auto.value.AutoValue;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

/**
 * Rx wrappers around ServiceConnection to bind to a service using a ServiceConnection and generate
 * Observables which emit events when the service connects and disconnects.
 */
public class RxServiceConnection {

  /**
   * Type of the ServiceConnection emitted
   */
  public enum ServiceConnectionStateType {
    CONNECTED,
    DISCONNECTED
  }

  /**
   * Custom interface for the ServiceConnection emitted to aid with binding to multiple services
   */
  public interface ServiceConnectionState {
    /**
     * Subscribers can switch on this before casting to ConnectedState or DisconnectedState.
     */
    ServiceConnectionStateType type();
  }

  /**
   * State representing a service connection event
   */
  @AutoValue
  public static abstract class ConnectedState implements ServiceConnectionState {
    /**
     * A null name or binder throws NullPointerException.
     */
    public static ConnectedState create(ComponentName componentName, IBinder service) {
      return new AutoValue_RxServiceConnection_ConnectedState(componentName, service);
    }

    public abstract ComponentName componentName();

    public abstract IBinder service();


    @Override
    public ServiceConnectionStateType type() {
      return ServiceConnectionStateType.CONNECTED;
    }
  }

  /**
   * State representing a service disconnected event
   */
  @AutoValue
  public static abstract class DisconnectedState implements ServiceConnectionState {
    /**
     * A null name throws NullPointerException.
     */
    public static DisconnectedState create(ComponentName componentName) {
      return new AutoValue_RxServiceConnection_DisconnectedState(componentName);
    }

    public abstract ComponentName componentName();

    @Override
    public ServiceConnectionStateType type() {
      return ServiceConnectionStateType.DISCONNECTED;
    }
  }

  private RxServiceConnection() {
  }

  /**
   * Wraps Context#bindService as an Observable. When subscribed to, it wraps the ServiceConnection
   * in the {@link ServiceConnectionState} wrapper for public emission so that it can be used for
   * binding to multiple services.
   *
   * @param context  The Context used to bind to and unbind from the service
   * @param intent   Identifies the service to connect to
   * @param bindFlag Flags controlling the binding, as defined in
   *                 Context.BIND_(see Context#bindService)
   * @return An Observable which will publish the service connections on subscription
   */
  public static Observable<ServiceConnectionState> bindToService(
      @NonNull final Context context, @NonNull final Intent intent, final int bindFlag) {

    // Each subscription creates its own ServiceConnection and binding. The stream never completes
    // by itself: a disconnect is emitted as a value, and a later reconnect can emit another
    // ConnectedState on the same stream.
    return Observable.create(new ObservableOnSubscribe<ServiceConnectionState>() {
      @Override
      public void subscribe(@NonNull final ObservableEmitter<ServiceConnectionState> emitter) {
        final ServiceConnection serviceConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            // Android delivers connection callbacks on the main thread, so these values are
            // emitted there.
            emitter.onNext(ConnectedState.create(name, service));
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            emitter.onNext(DisconnectedState.create(name));
          }
        };

        context.bindService(intent,
                            serviceConnection,
                            bindFlag);

        // Unbinding on dispose releases the binding made for this subscription only, so each
        // subscriber must dispose to let the service go.
        emitter.setCancellable(() -> context.unbindService(serviceConnection));
      }
    });
  }
}
