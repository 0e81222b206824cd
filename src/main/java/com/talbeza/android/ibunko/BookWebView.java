/*
 * Book entry for a web page path, recording only the file's modification date. It doesn't
 * paginate, size sheets or make an icon, and its load reports failure.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.graphics.Bitmap;

import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;

public final class BookWebView extends Book {
  private final String mFilePath;

  /**
   * The context argument isn't stored.
   */
  public BookWebView(Context context, String url_str) {
    mFilePath = url_str;
    mTitle = "";
    mAuthor = "";
  }

  @Override
  public PaginatedContent paginate(TaskBroker<Serializable, ?> callback) {
    return null;
  }
  
  @Override
  public boolean setSheetSize(int width, int height) {
    return false;
  }

  @Override
  public Bitmap getIcon(int reserved) throws IOException {
    return null;
  }

  @Override
  public void close() {
  }

  /**
   * The date is formatted as year-month-day with zero padding before load returns false.
   */
  @Override
  public boolean load() {
	File WebPage = new File(mFilePath);
	Date timestamp = new Date(WebPage.lastModified());
	SimpleDateFormat mSimpleFormat = new SimpleDateFormat("yyyy-MM-dd");
	mDate = mSimpleFormat.format(timestamp);
    return false;
  }
}
