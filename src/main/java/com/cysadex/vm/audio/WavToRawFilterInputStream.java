package com.cysadex.vm.audio;

import com.cysadex.log.Logger;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter input stream that parses the headers of a mono 8 kHz 8-bit u-law
 * WAV stream and then yields only the raw bytes of its data chunk.
 * <p/>
 * Chunks other than "data" that follow the format chunk are skipped.
 * mark/reset are not supported.
 */
public class WavToRawFilterInputStream extends FilterInputStream {
  private static final Logger sLog =
      new Logger(WavToRawFilterInputStream.class);

  private final long length;
  private boolean eof;
  private long offset;

  /**
   * "data" packed little-endian into an int, the same way readBytes assembles four bytes, so a
   * chunk id can be matched with a single int comparison.
   */
  private static final int DATA_HEADER = 'd' + (((int) 'a') << 8)
      + (((int) 't') << 16) + (((int) 'a') << 24);

  private static final int NUM_CHANNELS = 1;
  private static final int ULAW_8BIT = 7;

  /**
   * Tries to derive length of data section from wav file; checks documented
   * constants for file format.
   */
  public WavToRawFilterInputStream(InputStream inputStream) throws IOException {
    super(inputStream);
    readExpected(inputStream, "RIFF");
    // The RIFF size is read but not checked; the readable length comes from the data chunk's size
    // instead.
    readBytes(inputStream, 4);   // size of the resource
    readExpected(inputStream, "WAVE");   // type of resource
    readExpected(inputStream, "fmt ");   // format header
    int formatChunkSize = readBytes(inputStream, 4, "read format length");

    // Expect mono 8 kHz 8-bit u-law.

    readExpected(inputStream, 2, ULAW_8BIT, "read wav encoding type");
    readExpected(inputStream, 2, NUM_CHANNELS, "read number of channels");
    readExpected(inputStream, 4, 8000, "read sampling rate");
    readExpected(inputStream, 4, 8000, "read bps");
    readExpected(inputStream, 2, 1, "read block align");
    readExpected(inputStream, 2, 8, "read sampling rate");

    // Skip any extra data at the end of the format chunk.
    for (int i = 16; i < formatChunkSize; i++) {
      if (inputStream.read() == -1) {
        sLog.e("Encountered EOF while processing WAV headers.");
        throw new EOFException("Encountered EOF while processing WAV headers.");
      }
    }

    // Find data header, which is not necessarily right after the format data
    boolean foundData = false;
    // This loop ends only at a data chunk, or at end of stream, which throws.
    while (!foundData) {
      int header = readBytes(inputStream, 4);

      if (sLog.isLoggingVerbose()) {
        sLog.v("Looking for 'data' header (", DATA_HEADER, "), found: ", header);
      }

      if (header == DATA_HEADER) {
        if (sLog.isLoggingVerbose()) {
          sLog.v("Found data header");
        }
        foundData = true;
      } else {
        // Block isn't data block, skip it

        if (sLog.isLoggingVerbose()) {
        sLog.v("Found unknown block, skipping. Block id was: ", header);
        }

        int blockLength = readBytes(inputStream, 4, "read unexpected block's length");
        // Blocks are word aligned, that is, they start at addresses that are
        // multiples of 2
        // So if we read an odd number of bytes we'll be misaligned below
        // If the block length is odd though, add one
        blockLength += blockLength % 2;
        for (int i = 0; i < blockLength; i++) {
          if (inputStream.read() == -1) {
            throw new EOFException("EOF while skipping an unneeded block. Bug or corrupt WAV.");
          }
        }
      }
    }

    this.length = readBytes(inputStream, 4, "read length of data");
  }

  private int readBytes(InputStream inputStream, int numberOfBytes, String errorDetail) throws IOException {
    try {
      return readBytes(inputStream, numberOfBytes);
    }
    catch (IOException exception) {
      sLog.e("Exception while attempting to " + errorDetail + ". " + exception.toString());
      throw new IOException("Exception while attempting to " + errorDetail + ". " + exception.getMessage());
    }
  }

  private void readExpected(InputStream inputStream, String headerName) throws IOException {
    for (int i = 0; i < headerName.length(); i++) {
      char expected = headerName.charAt(i);
      // Each character is compared with its low byte, so header names must be ASCII.
      readExpected(inputStream, 1, ((int) expected) & 0xFF,
                    "Expected to read string '" + headerName + "', read " + expected +
                        " at position " + i);
    }

    if (sLog.isLoggingVerbose()) {
      sLog.v("Successfully read '", headerName, "'");
    }
  }

  /**
   * Read and expect specified number of bytes with value and throw
   * IOException if doesn't happen.
   *
   * @return the value that was read.
   */
  private int readExpected(InputStream inputStream, int nBytes, int expectedValue, String errorDetail)
      throws IOException {
    try {
      int found = readBytes(inputStream, nBytes);
      if (found != expectedValue) {
        throw new IOException("Unexpected value read from stream: expected "
            + expectedValue
            + " got " + found);
      }

      if (sLog.isLoggingVerbose()) {
        sLog.v("Successfully read expected bytes");
      }
      return found;

    } catch (IOException exception) {
      sLog.e(errorDetail + " IOException while reading from stream. " + exception);
      // This rewraps into a plain IOException, so an EOFException from below reaches callers as an
      // IOException with the detail prepended.
      throw new IOException(errorDetail + "\n" + exception.getMessage());
    }
  }

  private int readBytes(InputStream inputStream, int numberOfBytes) throws IOException {
    // The value is assembled into a 32-bit int, so at most 4 bytes can be read.
    if (numberOfBytes < 1 || numberOfBytes > 4) {
      throw new IllegalArgumentException("numBytes must be in the range [1,4]");
    }

    int value = 0;

    for (int x = 0; x < numberOfBytes; x++) {
      int b = inputStream.read();
      if (b == -1) {
        sLog.e("Unexpected EOF while reading from stream.");
        throw new EOFException();
      }
      // Little-endian assembly: bytes 40 1F 00 00 give 8000 (0x1F40).
      value = value | ((b & 0xFF) << (x * 8));
    }

    if (sLog.isLoggingVerbose()) {
      sLog.v("Successfully read ", numberOfBytes, " bytes.");
    }
    return value;
  }

  public long getLength() {
    return length;
  }

  @Override
  public int read() throws IOException {
    // offset keeps advancing past the end, so once the data length is reached every call returns
    // -1 without touching the underlying stream.
    if (offset++ >= length) {
      eof = true;
    }
    return eof ? -1 : super.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int maxToRead) throws IOException, EOFException {
    // These are the bytes left in the data chunk. Reads are clipped to it, so chunks after the
    // data never reach the caller.
    int maximumReadable = (int) (length - this.offset);
    if (maximumReadable <= 0) {
      sLog.d("Data segment exhausted, setting eof");
      eof = true;
    }

    int result = -1;

    if (eof) {
      return -1;
    } else {

      if (maxToRead > maximumReadable) {
        // Will read less than the maximum
        maxToRead = maximumReadable;
      }

      result = super.read(buffer, offset, maxToRead);
      // If the underlying stream ends before the declared data length, this is treated as
      // truncation and thrown, not returned as -1.
      if (result == -1) {
        sLog.d("Superclass EOF");
        this.eof = true;
        throw new EOFException("Unexpected EOF reading "
            + maxToRead + "@"
            + this.offset);
      } else {
        this.offset += result;
        if (sLog.isLoggingVerbose()) {
          sLog.v("Superclass read ", result, "b, new offset ", this.offset);
        }
      }

    }

    return result;
  }


  @Override
  public int available() throws IOException {
    int superVal = super.available();
    // Limits the result to the data bytes still remaining, so trailing chunks are never reported.
    if (superVal > length - offset) {
      return (int) Math.max(0, length - offset);
    } else {
      return superVal;
    }
  }

  /**
   * offset cannot be rewound, so mark and reset always throw.
   */
  @Override
  public synchronized void mark(int readlimit) {
    sLog.e("mark not yet supported.");
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public synchronized void reset() {
    sLog.e("mark/reset not yet supported.");
    throw new UnsupportedOperationException();
  }

  /**
   * Skipping goes through read() one byte at a time so the offset and the data limit stay correct;
   * it returns fewer than n at the end of the data.
   */
  @Override
  public long skip(long n) throws IOException {
    long skipped = 0;
    for (long i = 0; i < n; i++) {
      if (read() == -1) {
        sLog.d("Hit end of file during skip.");
        break;
      }
      skipped++;
    }
    return skipped;
  }
}
