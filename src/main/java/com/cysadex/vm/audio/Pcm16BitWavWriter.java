package com.cysadex.vm.audio;

import com.cysadex.log.Logger;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a mono 8 kHz 16-bit PCM WAV: a 44-byte header whose size fields are fixed up front from
 * the expected sample count, followed by the samples.
 */
public class Pcm16BitWavWriter implements Closeable {
  private static final Logger sLog = new Logger(Pcm16BitWavWriter.class);

  // Lengths
  private static final int BYTES_PER_SAMPLE = 2;
  /**
   * Bytes after the RIFF size field up to the payload: "WAVE" 4 + "fmt " 4 + size 4 + format 16 +
   * "data" 4 + size 4 = 36.
   */
  private static final int HEADERS_LENGTH = 36;

  // length of the "fmt " portion, between the fmt and the data portion
  private static final int FORMAT_HEADER_LENGTH = 16;

  // All these literals below are specified as little endian in the definition
  // for the WAV file format. i.e. For the number 0x12345678, byte 0 is 0x78.
  private static final String HEADER_RIFF = "RIFF";
  private static final String HEADER_WAVE = "WAVE";
  private static final String HEADER_FMT = "fmt ";
  // There are other headers, but we will not emit them and will not scan for
  // them. We just handle the most basic case of "fmt " only.
  private static final String HEADER_DATA = "data";
  private static final int FORMAT_PCM = 1;
  private static final int NUMBER_OF_CHANNELS = 1;
  private static final int SAMPLE_RATE = 8000; // samples per second
  /**
   * 8000 * 2 = 16000 bytes per second.
   */
  private static final int BYTES_PER_SECOND = SAMPLE_RATE * BYTES_PER_SAMPLE;
  private static final int BLOCK_ALIGN = NUMBER_OF_CHANNELS * BYTES_PER_SAMPLE;
  private static final int BITS_PER_SAMPLE = BYTES_PER_SAMPLE * 8;

  // The file to which to write data.
  private final ReadWriteFile mFile;
  private final int mTotalSamples;
  private long mCalculatedFileLength;
  private int mSamplesWritten;

  // The total number of bytes written to the file.
  private long mNumBytesWritten;

  private byte[] writeBuffer;

  /**
   * The header sizes are fixed here from totalSamples, so callers must write exactly that many
   * samples for the header to match the data.
   */
  public Pcm16BitWavWriter(ReadWriteFile file, int totalSamples)
      throws IOException {
    mFile = file;
    sLog.d("Incrementing use count on " , mFile);
    // Paired with the decrement in close(); every writer must be closed, or the file stays in use.
    mFile.incrementUseCount();
    try {
      mFile.writeSeek(0); // The file should be freshly created, but seek to 0
                          // just in case.
      mTotalSamples = totalSamples;
      writeHeader(totalSamples * BYTES_PER_SAMPLE);
    } catch (IOException e) {
      mFile.decrementUseCountAndCloseIfUnused();
      throw e;
    }
  }

  public void writeSamples(int[] samples, int offset, int numSamplesToWrite) throws IOException {
    // The buffer is sized from the whole samples array, not from numSamplesToWrite, so it is
    // reused across calls and only ever grows.
    int requiredBufferLength = samples.length * BYTES_PER_SAMPLE;
    if (writeBuffer == null || writeBuffer.length < requiredBufferLength) {
      sLog.v("Write buffer too small, creating a new one of ", requiredBufferLength);
      writeBuffer = new byte[requiredBufferLength];
    }
    for (int i = 0; i < numSamplesToWrite; i++) {
      // Little-endian: low byte first, then bits 8-15; higher bits are dropped. For example, -2 is
      // written as FE FF.
      writeBuffer[i * BYTES_PER_SAMPLE] = (byte) samples[offset + i];
      writeBuffer[i * BYTES_PER_SAMPLE + 1] = (byte) (samples[offset + i] >> 8);
    }
    mSamplesWritten += numSamplesToWrite;
    // The check happens before anything reaches the file, so a call that would overrun writes
    // nothing, but its samples remain counted.
    if (mSamplesWritten > mTotalSamples) {
      throw new IllegalStateException("Asked to write past end of file");
    }

    int numBytesToWrite = numSamplesToWrite * BYTES_PER_SAMPLE;
    // The converted samples always start at the beginning of the buffer.
    mFile.write(writeBuffer, 0, numBytesToWrite);
    mNumBytesWritten += numBytesToWrite;
    sLog.v("Wrote ", numBytesToWrite , ", ", mNumBytesWritten , "bytes written");
  }

  @Override
  public void close() throws IOException {
    mFile.decrementUseCountAndCloseIfUnused();
  }

  public long getNumWrittenBytes() {
    return mNumBytesWritten;
  }

  private void writeHeader(long payloadLength) throws IOException {
    long chucksize = HEADERS_LENGTH + payloadLength;
    // The 8 bytes are "RIFF" plus its size field. For example, 8000 samples give a 16000-byte
    // payload, a chunk size of 16036, and a file of 16044 bytes.
    mCalculatedFileLength = 8 + chucksize;
    sLog.d("Calculated file length as ", mCalculatedFileLength);

    // write "RIFF", chunksize, "WAVE", "FMT ", sizeof(format_chunk),
    // format_chunk, "data", payload_size, [payload]
    // Numeric values are written little endian (least significant byte first).
    write(HEADER_RIFF); // Always this.
    write(4, chucksize); // RIFF chunk size (in bytes)
    write(HEADER_WAVE);
    write(HEADER_FMT);
    write(4, FORMAT_HEADER_LENGTH); // Always this.
    write(2, FORMAT_PCM); // Use PCM format.
    write(2, NUMBER_OF_CHANNELS);
    write(4, SAMPLE_RATE);
    write(4, BYTES_PER_SECOND);
    write(2, BLOCK_ALIGN);
    write(2, BITS_PER_SAMPLE);
    write(HEADER_DATA);
    write(4, payloadLength); // Size of the payload (in bytes).
  }

  private void write(int nDigits, long value) throws IOException {
    for (int i = 0; i < nDigits; i++) {
      // Writes the nDigits lowest bytes, least significant first. For example, 16000 (0x3E80) with
      // 4 digits gives 80 3E 00 00.
      mFile.write((int) (value & 0xFF));
      value >>= 8;
    }
    mNumBytesWritten += nDigits;
  }

  private void write(String value) throws IOException {
    byte[] bytes = value.getBytes("ASCII");
    mNumBytesWritten += bytes.length;
    mFile.write(bytes);
  }

  public long getCompleteFileLength() {
    return mCalculatedFileLength;
  }
}
