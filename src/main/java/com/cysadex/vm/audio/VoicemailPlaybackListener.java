package com.cysadex.vm.audio;

/**
 * Told about changes in the playback of a voicemail by VoicemailPlayer.
 */
public interface VoicemailPlaybackListener
{
    void onStateUpdated();

    void onPlaybackFailed();

    void onSeekRequiresDownload();

    void onPlaybackComplete();
}
