package com.cysadex.vm.audio;

import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ULawTo16BitPcmPump extends Pump {

  private static final Logger sLog = new Logger(ULawTo16BitPcmPump.class);

  private final WavToRawFilterInputStream mRawSamples;

  Pcm16BitWavWriter mWriter;

  /**
   * Pumps u-law encoded data from the inputStream to an output file as 16-bit PCM
   *
   * @param inputStream data input stream of a u-law WAV file
   * @param output      a read-write file to which the converted audio is written
   */
  public ULawTo16BitPcmPump(InputStream inputStream, ReadWriteFile output)
      throws IOException {
    final BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
    mRawSamples = new WavToRawFilterInputStream(bufferedInput);
    try {
      // u-law uses one byte per sample, so the data chunk length is also the sample count.
      mWriter = new Pcm16BitWavWriter(output, (int) mRawSamples.getLength());
    } catch (IOException exception) {
      sLog.exception("Error while writing to output file", exception);
      // pump() will never run if this fails, so the input must be closed here.
      CloseableUtils.safeClose(mRawSamples);
      throw exception;
    }
  }

  @Override
  public void pump() throws IOException {
    boolean success = false;
    updateListener();
    byte[] data = new byte[4096];
    // There is one output sample per input byte, so copy needs data.length entries.
    int[] copy = new int[data.length];
    int total = 0;
    int amt;
    boolean stayRunning = false;
    try {
      while ((amt = mRawSamples.read(data)) != -1) {
        total += amt;
        sLog.v("Read: ", amt, ", total: ", total);
        for (int i = 0; i < amt; i++) {
          // The & 0xFF maps the signed byte onto a table index from 0 to 255.
          copy[i] = ULawToLinearTable.ULAW_TO_LINEAR_16_BIT[data[i] & 0xFF];
        }
        mWriter.writeSamples(copy, 0, amt);
        // Only the last listener result decides the outcome: success requires it to be false after
        // the final chunk, or that no chunk was read at all.
        stayRunning = updateListener();
        Thread.yield();
      }
      if (!stayRunning) {
        sLog.i("Download finished, total bytes read: ", total);
        success = true;
      }
    } finally {
      // Both are closed in finally so they are released on failure too; the writer is closed
      // before the input.
      CloseableUtils.safeClose(mWriter);
      sLog.d("Closing raw samples");
      CloseableUtils.safeClose(mRawSamples);

      // Only notify once both the writer and the input have been closed.
      if (success) {
        sLog.d("Notifying download complete");
        notifyDownloadComplete();
      } else {
        sLog.w("Notifying download failed");
        notifyDownloadFailed();
      }
    }
  }

  private boolean updateListener() {
    return updateListener((int) mWriter.getNumWrittenBytes(),
                          (int) mWriter.getCompleteFileLength());
  }
}
