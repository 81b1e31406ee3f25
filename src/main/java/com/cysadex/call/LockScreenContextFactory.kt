/*
 * Builds a new LockScreenContext around the given context on every call.
 */
package com.cysadex.call

import android.content.Context

class LockScreenContextFactory {

  fun getNewContext(base: Context): LockScreenContext {
    return LockScreenContext(base)
  }
}
