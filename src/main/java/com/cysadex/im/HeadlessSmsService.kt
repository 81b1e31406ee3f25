package com.cysadex.im

import android.content.Intent

import androidx.core.app.JobIntentService

import com.cysadex.engine.AccessionService
import com.cysadex.log.Logger

class HeadlessSmsService : androidx.core.app.JobIntentService() {

  companion object {
    private val log = Logger(HeadlessSmsService::class.java)
  }

  /**
   * Runs on the JobIntentService worker thread. It only redirects the same intent, with its action
   * and extras kept, to AccessionService.
   */
  override fun onHandleWork(intent: Intent) {
    log.d("Got Headless SMS intent")

    // Turn this Headless SMS Intent into an intent for the AccessionService, and
    // start the service with this intent.
    startService(intent.setClass(this, AccessionService::class.java))
  }
}
