package com.cysadex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cysadex.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole files.
 */
public class FileUtils {

  private static final Logger sLog = new Logger(FileUtils.class);

  /**
   * Longest side, in pixels, of an image made by compressImage.
   */
  private static final int COMPRESSED_IMAGE_SIZE = 256;

  private FileUtils() {
  }

  /**
   * Reads a whole UTF-8 file, line breaks included.
   */
  public static String readFileToString(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      return new String(readAll(in), StandardCharsets.UTF_8);
    } finally {
      CloseableUtils.safeClose(in);
    }
  }

  public static String readFileToString(String path) throws IOException {
    return readFileToString(new File(path));
  }

  /**
   * Writes the bytes to the file at the path, replacing what it held.
   */
  public static File writeToFile(byte[] data, String path) throws IOException {
    File file = new File(path);
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
    } finally {
      CloseableUtils.safeClose(out);
    }
    return file;
  }

  /**
   * Copies the content at the URI (such as a cropped picture) into a file of the app's own.
   */
  public static File createFileFromUri(Context context, Uri uri) throws IOException {
    InputStream in = context.getContentResolver().openInputStream(uri);
    if (in == null) {
      throw new FileNotFoundException("No content at " + uri);
    }
    try {
      return writeToFile(readAll(in), new File(context.getFilesDir(), "avatar.jpg").getPath());
    } finally {
      CloseableUtils.safeClose(in);
    }
  }

  /**
   * Makes a small JPEG copy of the image beside it.
   *
   * @return the copy, or null if the file is not an image that can be read.
   */
  public static File compressImage(File file) {
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
    if (bitmap == null) {
      sLog.w("Could not decode image ", file);
      return null;
    }
    float scale = Math.min(1f, (float) COMPRESSED_IMAGE_SIZE /
                               Math.max(bitmap.getWidth(), bitmap.getHeight()));
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                              Math.max(1, Math.round(bitmap.getWidth() * scale)),
                                              Math.max(1, Math.round(bitmap.getHeight() * scale)),
                                              true);
    File compressed = new File(file.getParentFile(), "compressed_" + file.getName());
    OutputStream out = null;
    try {
      out = new FileOutputStream(compressed);
      if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
        return null;
      }
    } catch (IOException e) {
      sLog.exception("Failed to compress image", e);
      return null;
    } finally {
      CloseableUtils.safeClose(out);
    }
    return compressed;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int len;
    while ((len = in.read(buffer)) != -1) {
      bytes.write(buffer, 0, len);
    }
    return bytes.toByteArray();
  }
}
