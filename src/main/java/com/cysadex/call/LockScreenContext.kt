package com.cysadex.call

import android.content.Context
import android.content.ContextWrapper

/**
 * A wrapper class around Context.
 */
class LockScreenContext(base: Context) : ContextWrapper(base)
