/*
 * Holds the component name and binder of a service-connected event as an immutable value, built by
 * ConnectedState.create. The constructor rejects null for either field, so equals and hashCode can
 * call methods on both fields without null checks. Two states are equal exactly when both fields
 * are equal.
 */
package com.cysadex.util.rx;

import android.content.ComponentName;
import android.os.IBinder;

import com.cysadex.util.rx.RxServiceConnection.ConnectedState;

final class AutoValue_RxServiceConnection_ConnectedState extends ConnectedState {

  private final ComponentName componentName;
  private final IBinder service;

  AutoValue_RxServiceConnection_ConnectedState(
      ComponentName componentName,
      IBinder service) {
    if (componentName == null) {
      throw new NullPointerException("Null componentName");
    }
    this.componentName = componentName;
    if (service == null) {
      throw new NullPointerException("Null service");
    }
    this.service = service;
  }

  @Override
  public ComponentName componentName() {
    return componentName;
  }

  @Override
  public IBinder service() {
    return service;
  }

  @Override
  public String toString() {
    return "ConnectedState{"
        + "componentName=" + componentName + ", "
        + "service=" + service
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors, so any ConnectedState with equal fields matches, not only
    // this class.
    if (o instanceof ConnectedState) {
      ConnectedState that = (ConnectedState) o;
      return (this.componentName.equals(that.componentName()))
          && (this.service.equals(that.service()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before each field's hash is mixed in by XOR; int overflow simply
    // wraps.
    int h = 1;
    h *= 1000003;
    h ^= componentName.hashCode();
    h *= 1000003;
    h ^= service.hashCode();
    return h;
  }

}
