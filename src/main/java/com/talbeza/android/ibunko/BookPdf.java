/*
 * Book backed by a PDF file, delegating loading, analysis, page rendering, outline and cover
 * settings to a RendererPdf built with this book. load opens the file through the renderer and
 * close shuts the PDF engine. getIcon renders one page and scales it to the icon height. Page
 * references are plain Integer page numbers.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.graphics.Bitmap;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.SizeF;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.ibunko.IBunkoBook;

import java.io.IOException;
import java.io.Serializable;

public final class BookPdf extends IBunkoBook<RendererPdf> {
	private Context mContext;

	public BookPdf(Context context, String filePath) {
		super(filePath);
		mTitle = null;
		mAuthor = null;
		mContext = context;
		mRenderer = new RendererPdf(mContext, this);
	}

	public void setHasCover(boolean cover) {
		mRenderer.setHasCover(cover);
	}
	
	public boolean isHasCover() {
		return mRenderer.isHasCover();
	}

    public boolean isPortrait() {
		return mRenderer.isPortrait();
	}
    
    public boolean isEnablePage(int pageIndex) {
    	return mRenderer.isEnablePage(pageIndex);
    }

	public SizeF getDocumentSize() {
		return mRenderer.getDocumentSize();
	}

	public Bitmap renderThumbnailPage(int pageIndex, int width, int height) {
		return mRenderer.renderThumbnailPage(pageIndex, width, height);
	}

    /** The document outline, which the renderer reads from the engine on its first count. */
    @Override
    public Index[] getIndexes() {
        // The array is sized from the renderer's count before reading mIndexes, so the count is
        // taken before the list is copied.
        Index[] result = new Index[mRenderer.getIndexesCount()];
        if (result.length > 0) {
            mRenderer.mIndexes.toArray(result);
        }
        return result;
    }

    @Override
    public int getPageNoFromReference(Serializable pageReference) {
        // The reference must be an Integer; other types throw ClassCastException.
        return (Integer)pageReference;
    }
    
    @Override
    public Bitmap getIcon(int reserved) throws IOException {
        Bitmap result = null;
        // reserved is a 1-based page number; zero or negative gives a null icon.
        if (reserved <= 0) return result;
        Bitmap thumbnail;
        thumbnail = mRenderer.renderPdfPage(reserved - 1);
        if (thumbnail == null) {
        	// A blank 10x15 bitmap stands in when the page can't be rendered, still giving a 2:3
        	// icon.
        	thumbnail = Bitmap.createBitmap(10, 15, Bitmap.Config.RGB_565);
        }

        int tw = thumbnail.getWidth();
        int th = thumbnail.getHeight();
        // Width follows the page's aspect ratio: a 600x900 page gives (int)(160 * 0.667) = 106.
        int icon_width = (int)(BookIcon.BOOKICON_HEIGHT * ((double)tw/th));
        result = Bitmap.createScaledBitmap(thumbnail, icon_width, BookIcon.BOOKICON_HEIGHT, true);
        // The full-size render is only needed for scaling and is released afterwards.
        thumbnail.recycle();
        return result;
    }

    @Override
    public boolean analyze(TaskBroker<Serializable, ?> callback) {
        if (!mRenderer.analyze(callback)) {
            Log.e("pdf analyze failed");
            return false;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // The renderer is cleared after closing, so a second close does nothing.
        if (mRenderer != null) {
        	mRenderer.closePdfEngine();
            mRenderer = null;
        }
    }

    @Override
    public boolean load() {
        try {
            if (!mRenderer.loadPdfFile(mFilePath)) {
                Log.e("pdf load failed");
                return false;
            }
        } catch (IOException e) {
            Log.e("pdf load failed", e);
            return false;
        }
        return true;
    }
}
