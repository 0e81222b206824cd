/*
 * Book backed by a zip file of images, with loading, analysis and rendering handed to a
 * RendererImage. load opens the archive and records the file's modification date. getIcon renders
 * a page at full size and crops and scales it to the icon height.
 */
package com.talbeza.android.ibunko;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.Renderer;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.ibunko.IBunkoBook;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;

public final class BookImage extends IBunkoBook<RendererImage> {

  public BookImage(String filePath) {
    super(filePath);
    mTitle = null;
    mAuthor = null;
    mRenderer = new RendererImage();
  }

  @Override
  public void close() {
  }

  @Override
  public boolean load() {
    try {
      // A false result or an IOException both make load fail before the date is set.
      if (!mRenderer.loadZipFile(mFilePath)) {
        Log.i("zip file load failed: " + mFilePath);
        return false;
      }
    } catch (IOException e) {
      Log.i("zip file load failed: " + mFilePath, e);
      return false;
    }

    
	File zipfile = new File(mFilePath);
	Date timestamp = new Date(zipfile.lastModified());   
	// java.sql.Date counts years from 1900 and months from 0, hence the corrections. The fields
	// are unpadded, so single-digit months and days use one digit.
	mDate = String.format("%d-%d-%d", timestamp.getYear() + 1900,timestamp.getMonth() + 1,timestamp.getDate());
    return true;
  }

  @Override
  public boolean analyze(TaskBroker<Serializable, ?> callback) {
    RendererImage renderer = mRenderer;
    if (!renderer.analyze(callback)) {
      Log.i("image book analyze failed");
      return false;
    }

    return true;
  }

  @Override
  public Bitmap getIcon(int reserved) throws IOException {
    RendererImage renderer = mRenderer;
    // The page is rendered into a bitmap the size of the renderer's full page; rect receives the
    // area actually drawn.
    Bitmap bitmap = Bitmap.createBitmap(renderer.getWidth(), renderer.getHeight(), Bitmap.Config.RGB_565);
    PageBitmap pageBitmap = new PageBitmap(bitmap, renderer.getWidth(), renderer.getHeight(), 1.0f);
    Rect rect = new Rect();
    if (!renderer.render(pageBitmap, reserved, Renderer.PageSideType.LEFT, 1.0f, null, rect, Renderer.Align.CENTER)) {
      return null;
    }

    // Scales the drawn area to the icon height, keeping aspect ratio: an 800-pixel-tall, 600-wide
    // area gives scale 0.2 and a 120x160 icon.
    float scale = (float)BookIcon.BOOKICON_HEIGHT/rect.height();
    Matrix m = new Matrix();
    m.postScale(scale, scale);
    return Bitmap.createBitmap(pageBitmap.getBitmap(), rect.left, rect.top, rect.width(), rect.height(), m, true);
  }
}
