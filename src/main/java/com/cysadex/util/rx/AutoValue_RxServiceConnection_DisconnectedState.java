/*
 * Holds the component name of a service-disconnected event as an immutable value, built by
 * DisconnectedState.create; a null name is rejected at construction, so equals and hashCode never
 * see null.
 */
package com.cysadex.util.rx;

import android.content.ComponentName;

import com.cysadex.util.rx.RxServiceConnection.DisconnectedState;

final class AutoValue_RxServiceConnection_DisconnectedState extends DisconnectedState {

  private final ComponentName componentName;

  AutoValue_RxServiceConnection_DisconnectedState(
      ComponentName componentName) {
    if (componentName == null) {
      throw new NullPointerException("Null componentName");
    }
    this.componentName = componentName;
  }

  @Override
  public ComponentName componentName() {
    return componentName;
  }

  @Override
  public String toString() {
    return "DisconnectedState{"
        + "componentName=" + componentName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DisconnectedState, comparing names through its accessor rather than its field.
    if (o instanceof DisconnectedState) {
      DisconnectedState that = (DisconnectedState) o;
      return (this.componentName.equals(that.componentName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same mixing as the connected state but with one field: 1 times 1000003, then XOR
    // with the name's hash.
    int h = 1;
    h *= 1000003;
    h ^= componentName.hashCode();
    return h;
  }

}
