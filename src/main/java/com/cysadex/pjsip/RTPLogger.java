package com.cysadex.pjsip;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cysadex.log.Logger;
import com.cysadex.log.SwappingCircularArray;
import com.cysadex.util.CloseableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

/**
 * Utility for logging RTP packets to a file, as diagnostic information. We log
 * one file for audio and another for video, each with a single backup file.
 */
public class RTPLogger implements Runnable {
	private static final Logger sLog = new Logger(RTPLogger.class);

	private static final int NUM_PERIODS = 3;
	private static final int NUM_STREAMS = 2;
	private static final long PKT_MS = 20;
	private static final long PERIOD_MS = 1000; // log every second
	private static final long MAX_FILE_SIZE = 1000000; // one megabyte

	public enum Type {
		Audio("packets"), Video("video_packets");

		private final String mBasename;

		Type(String basename) {
			mBasename = basename;
		}

		public String getFilename() {
			return mBasename + ".log";
		}

		public String getBackupFilename() {
			return mBasename + "_backup.log";
		}
	}

	private final Context mContext;

	private final SwappingCircularArray<PacketInfo> mBuffer;

	private final Type mType;

	private final Handler mHandler;

	private final HandlerThread mHandlerThread;

	private PacketInfo mCachedItem; // so we can reuse it

	private static class PacketInfo {
		private long mTime;
		private boolean mTx;
		private int mSsrc;
		private int mTs;
		private int mSeq;
	}

	/**
	 * Starts logging packets of the given type.
	 * 
	 * @param context
	 *            The context used to open the log files.
	 * @param type
	 *            The type of RTP stream, Audio or Video.
	 */
	public RTPLogger(Context context, Type type) {
		mContext = context;
		mType = type;
		// Capacity is 3 * 2 * (1000 / 20) = 300 entries: three one-second periods of two streams
		// at one packet per 20 ms. This allows for writes that run late before old entries are
		// lost.
		mBuffer = new SwappingCircularArray<PacketInfo>((int) (NUM_PERIODS
				* NUM_STREAMS * (PERIOD_MS / PKT_MS)));
		// The thread is named after the enum constant, such as "RTPLoggerAudio".
		mHandlerThread = new HandlerThread("RTPLogger" + type);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		// The first write happens one period after construction.
		mHandler.postDelayed(this, PERIOD_MS);
	}

	public void destroy() {
		// Pending runs are removed before the looper stops, because each run posts the next one.
		mHandler.removeCallbacksAndMessages(null);
		mHandlerThread.quit();
	}
	
	public synchronized void logPacket(boolean tx, int ssrc, int timeStamp,
			int sequenceNumber) {
		// Use any cached entry returned from the queue
		PacketInfo info = mCachedItem != null ? mCachedItem : new PacketInfo();
		info.mTx = tx;
		info.mSsrc = ssrc;
		info.mTs = timeStamp;
		info.mSeq = sequenceNumber;
		info.mTime = System.currentTimeMillis();
		// Keep any item handed back by the buffer for reuse
		mCachedItem = mBuffer.add(info);
	}

	@Override
	public void run() {
		OutputStreamWriter out = null;
		try {
			File logFile = mContext.getFileStreamPath(mType.getFilename());
			// Once the file passes 1,000,000 bytes it becomes the backup, and appending starts a
			// fresh file.
			if (logFile.length() > MAX_FILE_SIZE) {
				File logFileBackup = mContext.getFileStreamPath(mType
						.getBackupFilename());
				logFile.renameTo(logFileBackup);
			}
			out = new OutputStreamWriter(mContext.openFileOutput(
					mType.getFilename(), Context.MODE_APPEND), "UTF-8");

			if (mBuffer.isWrapped())
				sLog.w("RTP log has wrapped");
			Iterator<PacketInfo> iterator = mBuffer.iterator();
			while (iterator.hasNext()) {
				PacketInfo info = iterator.next();
				// Each line reads "tx|rx,<ms>,<ssrc in hex>,<timestamp>,<sequence>".
				out.write(info.mTx ? "tx," : "rx,");
				out.write(String.valueOf(info.mTime));
				out.write(",");
				out.write(Integer.toHexString(info.mSsrc));
				out.write(",");
				out.write(String.valueOf(info.mTs));
				out.write(",");
				out.write(String.valueOf(info.mSeq));
				out.write("\n");
			}
		} catch (IOException e) {
			sLog.exception("Couldn't open log file", e);
		} finally {
			// The writer is closed and the next run is posted even after an IOException, so
			// logging carries on every second.
			CloseableUtils.safeClose(out);

			// Run again after another period
			mHandler.postDelayed(this, PERIOD_MS);
		}
	}
}
