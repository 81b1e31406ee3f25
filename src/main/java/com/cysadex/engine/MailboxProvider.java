/*
 * A content provider that starts successfully but serves no data: query, insert, update and delete
 * each throw UnsupportedOperationException, and getType reports no MIME type.
 */
package com.cysadex.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class MailboxProvider extends ContentProvider {

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values,
      String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public boolean onCreate() {
    // Returning true reports a successful start, so the provider stays registered even though it
    // answers no requests.
    return true;
  }
}
