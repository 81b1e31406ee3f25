package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.AudioProcessingUtils;
import com.cysadex.log.Logger;

//This class is part of the jni interface under pjsip and should not be moved to another package

public class AudioDriver {

    private final static Logger sLog = new Logger(AudioDriver.class);
    private final long mContext;

    private final short[] mRecordBuffer, mPlayBuffer;
    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;
    private final int mSampleRate;
    private final int mFrameInMs;

    private Thread mRecordThread;
    private Thread mPlayThread;

    private boolean mRunning = true;
    private volatile boolean mRecording;
    private boolean mPlaying;

    private final Object mRecLock = new Object();
    private final Object mPlayLock = new Object();
    private static Context sContext;

    /**
     * context is an opaque handle passed back unchanged to the native calls. frame is the number
     * of 16-bit mono samples per buffer.
     */
    public AudioDriver(long context, int frame, int rate) {
        sLog.i("Create, frame is ", frame, " rate is ", rate);
        mContext = context;
        mRecordBuffer = new short[frame];  // the buffer
        mPlayBuffer = new short[frame];  // the buffer
        mSampleRate = rate;
        // Integer milliseconds per frame, truncated. A frame of 320 at 16000 Hz gives 20 ms. A
        // frame of 160 at 44100 Hz gives 3 ms, not 3.6.
        mFrameInMs = frame * 1000 / mSampleRate;

        // create audio objects in the constructor; each thread is only started
        // if its audio object was created successfully
        if (createRecord()) {
            mRecordThread = new Thread(mRecordRunnable, "AudioRecord");
            mRecordThread.start();
        }
        if (createPlay()) {
            mPlayThread = new Thread(mPlayRunnable, "AudioPlay");
            mPlayThread.start();
        }
    }

    /**
     * create the AudioRecord objects
     */
    private boolean createRecord() {
        if (mAudioRecord != null) {
            return true;  // never re-create
        }

        int channel = AudioFormat.CHANNEL_IN_MONO;
        int coding = AudioFormat.ENCODING_PCM_16BIT;
        int bufferInBytes = AudioRecord.getMinBufferSize(mSampleRate, channel, coding);

        // AudioRecord.getMinBufferSize returns a byte count, or a negative error code.
        if (bufferInBytes < 0) {   // error values are negative
            sLog.e("Error ", bufferInBytes, " - audio format probably not supported");
            return false;
        }

        int bytesPerShort = 2;
        // Logged as milliseconds of mono 16-bit audio. 640 bytes at 8000 Hz gives 640 * 1000 / 2 /
        // 8000 = 40 ms.
        sLog.d("AudioRecord buffer size ", bufferInBytes, " ", (bufferInBytes * 1000 / bytesPerShort / mSampleRate), "ms");

        // The buffer is ten times the reported minimum. A 640-byte minimum becomes 6400 bytes.
        bufferInBytes *= 10;   // don't use the minimum size

        mAudioRecord = new AudioRecord(getAudioSource(),
                mSampleRate, channel, coding, bufferInBytes);        // bytes not shorts vv important
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            sLog.w("Failed to create audio recorder");
            mAudioRecord.release();
            mAudioRecord = null;
            return false;
        }

        sLog.i("created audio recorder OK");

        // Enable hardware/software echo cancellation / noise suppression,
        // depending on the current audio settings.
        AudioProcessingUtils.DeviceSettings effectsSettings =
                AudioProcessingUtils.getDeviceSettings(sContext);

        sLog.i("Audio processing device settings: ", effectsSettings);

        if (effectsSettings.useHardware()) {
            sLog.i("Enable hardware audio processing");
            AudioProcessingUtils.enableHardwareAudioProcessing(mAudioRecord);
        }

        // Software processing is switched only when a PJSUA instance exists. Otherwise the setting
        // is left as it was.
        PJSUA inst = PJSUA.getInstanceOrNull();
        if (inst != null) {
            boolean enableSoftware = effectsSettings.useSoftware();
            sLog.i("Enabling software audio processing: ", enableSoftware);
            inst.doAudioProcessing(enableSoftware);
        }

        return true;
    }

    /**
     * Create the AudioTrack, reusing the existing one if it has already been created.
     */
    private boolean createPlay() {
        if (mAudioTrack != null) {
            sLog.i("reusing existing audio player");
            return true;
        }

        int streamType = AudioManager.STREAM_VOICE_CALL;
        int channel = AudioFormat.CHANNEL_OUT_MONO;
        int coding = AudioFormat.ENCODING_PCM_16BIT;

        mAudioTrack = new AudioTrack(streamType, mSampleRate, channel, coding,
                AudioTrack.getMinBufferSize(mSampleRate, channel, coding) * 2,
                AudioTrack.MODE_STREAM);

        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            sLog.w("Failed to create audio player");
            return false;
        }

        // A failure here is only logged. The player still counts as created.
        if (mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume()) != AudioTrack.SUCCESS) {
            sLog.w("Failed to set max volume for audio track");
        }

        sLog.i("created audio player OK");
        return true;
    }

    /**
     * Destroy the object
     */
    public void destroy() {

        sLog.i("destroy");
        mRunning = false;

        // The flag is cleared and stopRecording notifies first, so the thread leaves its wait and
        // exits. Join then completes before release, which keeps a read from hitting a released
        // recorder.
        if (mAudioRecord != null) {
            stopRecording();
            try {
                mRecordThread.join();
            } catch (InterruptedException ex) {
            }
            mAudioRecord.release();
        }
        if (mAudioTrack != null) {
            stopPlaying();
            try {
                if (mPlayThread != null) {
                    mPlayThread.join();
                }
            } catch (InterruptedException ex) {
            }
            mAudioTrack.release();
        }
    }

    /**
     * start/stop recording triggered by the core
     */
    public void startRecording() {            // called from the core
        synchronized (mRecLock) {              // protect the mRecording flag
            sLog.i("startRecording ");
            mRecording = true;
            mRecLock.notify();                  // alert the thread if it is waiting
        }
    }

    public void stopRecording() {            // called from the core
        synchronized (mRecLock) {              // protect the mRecording flag
            sLog.i("stopRecording");
            mRecording = false;
            mRecLock.notify();                  // alert the thread if it is waiting
        }
    }

    /**
     * start/stop playing triggered by the core
     */
    public void startPlaying() {            // called from the core
        synchronized (mPlayLock) {              // protect the mPlaying flag
            sLog.i("startPlaying");
            mPlaying = true;
            mPlayLock.notify();                  // alert the thread if it is waiting
        }
    }

    public void stopPlaying() {            // called from the core
        synchronized (mPlayLock) {              // protect the mPlaying flag
            sLog.i("stopPlaying");
            mPlaying = false;
            mPlayLock.notify();                  // alert the thread if it is waiting
        }
    }

    /**
     * The runnable.  This is a separate thread that is always running, but will un-block
     * and start reading frames of pcm data when signalled
     */
    private final Runnable mRecordRunnable = new Runnable() {
        private boolean mWasCpuBound;

        @Override
        public void run() {
            sLog.i("record thread started");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            long timeToWait = mFrameInMs;  // wait one frame; adjusted later to keep to real time
            long t0 = 0;
            int frameCount = -1;   // -1 so the first frame sets the time base

            try {
                while (mRunning) {         // running
                    synchronized (mRecLock) {  // protect re-read of mRecording
                        if (!mRecording) {
                            if (mAudioRecord != null) {
                                mAudioRecord.stop();
                            }
                        }
                        // While recording is wanted but no recorder exists, creation is retried
                        // every 500 ms. When recording is off, the thread waits for a notify.
                        while (mRunning && (!mRecording || mAudioRecord == null)) { // don't trust wakey-wakey, always re-check
                            if (mRecording) {
                                mRecLock.wait(500);
                            } else {
                                sLog.d("recording stopped");
                                mRecLock.wait();
                            }
                            if (createRecord()) { // if not created, will just loop round again
                                timeToWait = mFrameInMs;
                                frameCount = -1;
                            }
                        }
                        if (!mRunning) {
                            break;
                        }
                        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            mAudioRecord.startRecording();
                        }
                        if (timeToWait > 0) {
                            // This waits on mRecLock rather than sleeping, so stopRecording or
                            // startRecording can wake the pacing wait early.
                            mRecLock.wait(timeToWait);
                        }
                        if (!mRunning) {
                            break;
                        }
                    }
                    // The read blocks outside mRecLock, so the start and stop calls from the core
                    // are not held up while a frame is captured.
                    mAudioRecord.read(mRecordBuffer, 0, mRecordBuffer.length);
                    // A frame read while recording was stopped or shutting down is discarded, not
                    // sent to the core.
                    if (mRunning && mRecording && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {  // not stopped in the meantime
                        boolean isCpuBound = sendRecData(mContext, mRecordBuffer); // send the frame on to the core
                        if (isCpuBound && mWasCpuBound) {
                            // Audio processing is requested to be done in the core.
                            // If we detect that this slows down audio for two captures
                            // in a row, then emit an action to bring up a notification
                            // to the user that they may want to enable audio processing
                            // on Android.
                            reportCpuBound("rec");
                        }
                        mWasCpuBound = isCpuBound;
                        ++frameCount;
                        long time = SystemClock.elapsedRealtime();
                        // The count starts at -1, so the first delivered frame makes it 0 and
                        // fixes t0. The same reset follows every successful createRecord.
                        if (frameCount <= 0) {
                            t0 = time;  // first cycle, initial offset
                        } else {
                            // delay might be -ve if we're getting behind
                            long delay = mFrameInMs * frameCount - (time - t0) + mFrameInMs;
                            timeToWait = delay;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                sLog.w("interrupted");
            }
            sLog.i("rec thread exit");
        }
    };

    private final Runnable mPlayRunnable = new Runnable() {
        private boolean mWasCpuBound;

        @Override
        public void run() {
            sLog.i("Play thread running");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                while (mRunning) {

                    synchronized (mPlayLock) {  // protect re-read of mPlaying
                        // The track is stopped under the lock as soon as playing is switched off,
                        // before the thread parks.
                        if (!mPlaying) {
                            if (mAudioTrack != null) {
                                mAudioTrack.stop();
                            }
                        }
                        while (mRunning && (!mPlaying || mAudioTrack == null)) { // don't trust wakey-wakey, always re-check
                            if (mAudioTrack == null) {
                                mPlayLock.wait(500);
                            } else {
                                sLog.d("playing stopped");
                                mPlayLock.wait();
                            }
                            createPlay(); // just keep trying
                        }
                        if (!mRunning) {
                            return;
                        }
                        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            mAudioTrack.play();
                        }
                    }

                    // Each direction keeps its own mWasCpuBound. Two CPU-bound frames in a row on
                    // one side are needed before reporting.
                    boolean isCpuBound = getPlayData(mContext, mPlayBuffer);
                    if (isCpuBound && mWasCpuBound) {
                        // Audio processing is requested to be done in the core.
                        // If we detect that this slows down audio for two playbacks
                        // in a row, then emit an action to bring up a notification
                        // to the user that they may want to enable audio processing
                        // on Android.
                        reportCpuBound("play");
                    }
                    mWasCpuBound = isCpuBound;
                    // In MODE_STREAM the write blocks until the frame is queued, and that is what
                    // paces this loop. There is no timed wait as on the record side.
                    mAudioTrack.write(mPlayBuffer, 0, mPlayBuffer.length);

                }
            } catch (InterruptedException ex) {
                sLog.w("play interrupted");
            }
        }
    };

    /**
     * Set the context used for audio settings and broadcasts
     */
    static public void setContext(Context context) {
        sContext = context;
    }

    /**
     * We've been informed that the audio framework has been behind reading
     * audio messages for the last two frames.  Send an action to the effects
     * listener to advise the user that they may want to enable audio processing.
     */
    private void reportCpuBound(String direction) {
        sLog.w("Audio ", direction, " reports process is CPU bound");
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(sContext);
        // This is sent on the local broadcast manager of sContext, so only receivers registered in
        // this process see it.
        Intent intent = new Intent("com.cysadex.cp.Gamma.call.action.CPU_BOUND");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Audio source for recording.
     */
    private int getAudioSource() {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;     // default
    }

    // native methods
    private native boolean sendRecData(long context, short[] buffer);

    private native boolean getPlayData(long context, short[] buffer);

}
