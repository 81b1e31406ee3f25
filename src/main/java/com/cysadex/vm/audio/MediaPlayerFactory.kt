package com.cysadex.vm.audio

import android.media.MediaPlayer

import com.cysadex.log.Logger

/**
 * The factory for creating MediaPlayers (using the empty constructor)
 */
class MediaPlayerFactory {

    /**
     * Each call returns a new player in the idle state, and the caller must release it.
     */
    fun createMediaPlayer(): MediaPlayer {
        log.d("Creating a MediaPlayer")
        return MediaPlayer()
    }

    companion object {
        private val log = Logger(MediaPlayerFactory::class.java)
    }
}
