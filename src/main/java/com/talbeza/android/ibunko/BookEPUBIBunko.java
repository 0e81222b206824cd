/*
 * Adapts an EPUB book to the app's settings and stored book record. On load it restores a cached
 * rendering string from the BookInfo. Before each pagination it reads font, margin, spread and
 * content-type settings from Config and applies them to the base EPUB renderer. After pagination
 * it writes the detected page progression back to both Config and the BookInfo. It also resolves
 * which content file a page reference points to and supplies a fallback icon.
 */
package com.talbeza.android.ibunko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.android.nfbookreader.epub.Utils;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class BookEPUBIBunko extends BookEPUB {
  /**
   * Source of the rendering cache on load and target of the page direction after pagination.
   */
  private BookInfo mBookInfo = null;

  public static final int EPUB_DEFAULT_BACKGROUND_COLOR = Color.WHITE;
  public static final String DEFAULT_FONT_NAME = "Author";
  public enum ContentType {
    EPUB_STANDARD,
    OMF_STANDARD,
    OMF_ADVANCED;

    /**
     * Out-of-range ordinals, including the -1 default used for a missing setting, fall back to
     * EPUB_STANDARD.
     */
    public static ContentType fromOrdinal(int ordinal) {
      ContentType[] values = values();
      if (ordinal < 0 || ordinal >= values.length) {
        return DEFAULT_CONTENT_TYPE;
      }
      return values[ordinal];
    }
  }
  public static final ContentType DEFAULT_CONTENT_TYPE = ContentType.EPUB_STANDARD;
  public static final BookEPUB.OMFPageViewType INITIAL_OMF_PAGE_VIEW_TYPE = BookEPUB.OMFPageViewType.PORTRAIT_SINGLE;
  public static final int OMF_DEFAULT_BACKGROUND_COLOR = Color.parseColor("#3B3B3B");
  
  public BookEPUBIBunko(Context context, BookInfo bookInfo, OCFContainer ocfContainer) {
    super(context, ocfContainer);
    mBookInfo = bookInfo;
  }
  
  @Override
  public boolean load() {
    // The cache is applied only after the base load succeeds.
    if (!super.load()) {
      return false;
    }
    String cachedStr = mBookInfo.getRenderingCache();
    if (cachedStr != null) {
      setCacheData(cachedStr);
    }
    return true;
  }
  
  @Override
  public PaginatedContent paginate(TaskBroker<Serializable, ?> callback) {
    Config config = Config.getInstance();

    float fontSize;
    BookEPUB.FontFace fontFace;
    boolean disableLandscapeSyntheticSpread;

    // The renderer's current font size is the fallback when no setting is stored.
    fontSize = config.GFloat("fontsize", getFontSize());
    setFontSize(fontSize);
    
    String fontString = config.GString("fontname", DEFAULT_FONT_NAME);
    // Unrecognized names map to the author's font; see getFontFaceFromString.
    fontFace = BookEPUBIBunko.getFontFaceFromString(fontString);
    setFontFace(fontFace);

    boolean marginDisplayed = config.GBool("disp_title", true);
    setMarginDisplayed(marginDisplayed);

    // The setting stores whether the synthetic spread is enabled, while the renderer takes the
    // inverse flag.
    boolean horizontalSpreadEnabledAsInt = config.GBool("disp_synthetic_spread", true);
    disableLandscapeSyntheticSpread = !horizontalSpreadEnabledAsInt;
    setDisableLandscapeSyntheticSpread(disableLandscapeSyntheticSpread);

    int epubContentTypeInt = config.GInt("epubcontenttype", -1);
    ContentType epubContentType = ContentType.fromOrdinal(epubContentTypeInt);
    switch (epubContentType) {
      // Standard EPUB: white base background that isn't forced, no OMF view type, and reflowable
      // layout unless the adjoined setting is on.
      case EPUB_STANDARD:
        setDefaultPageSide(SpreadLayoutSpec.PageSide.DEFAULT);
        setDefaultBaseBackgroundColor(EPUB_DEFAULT_BACKGROUND_COLOR);
        setUseDefaultBaseBackgroundColor(false);
        setOMFPageViewType(null);
        boolean adjoined = config.GBool("disp_adjoined", false);
        if (adjoined) {
          setLayoutMode(BookEPUB.LayoutMode.PREPAGINATED_ADJOINED);
        } else {
          setLayoutMode(BookEPUB.LayoutMode.REFLOWABLE);
        }
        break;
      // OMF standard: centered pages on a forced dark gray background, always prepaginated and
      // adjoined.
      case OMF_STANDARD:
        setDefaultPageSide(SpreadLayoutSpec.PageSide.CENTER);
        setDefaultBaseBackgroundColor(OMF_DEFAULT_BACKGROUND_COLOR);
        setUseDefaultBaseBackgroundColor(true);
        setLayoutMode(BookEPUB.LayoutMode.PREPAGINATED_ADJOINED);
        setOMFPageViewType(null);
        break;
      // OMF advanced leaves page side, background color and layout mode as they were, and only
      // seeds the view type the first time it is unset.
      case OMF_ADVANCED:
        setUseDefaultBaseBackgroundColor(false);
        if (getOMFPageViewType() == null) {
          setOMFPageViewType(INITIAL_OMF_PAGE_VIEW_TYPE);
        }
        break;
    }

    PaginatedContent content = super.paginate(callback);
    // Right-to-left stores index 0 and TO_RIGHT; left-to-right and vertical text both store index
    // 1 and TO_LEFT. Any other direction leaves Config and BookInfo unchanged.
    switch(content.getPageProgressionDirection()) {
    case RIGHT_TO_LEFT:
      config.PInt("directionindex", 0);
      mBookInfo.setPageDirection(BookInfo.PageDirection.TO_RIGHT);
      break;
    case LEFT_TO_RIGHT:
    case TOP_TO_BOTTOM:
      config.PInt("directionindex", 1);
      mBookInfo.setPageDirection(BookInfo.PageDirection.TO_LEFT);
      break;
    }
    return content;
  }
  
  /**
   * Only URI or String references are resolved; other types, unparseable strings and a missing
   * publication give null.
   */
  private String getFilePathFromPageReference(Serializable pageReference) {
    String path = null;
    EPUBPublication publication = getEPUBPublication();
    if (publication != null && pageReference != null) {
      URI uri = null;
      if (pageReference instanceof URI) {
        uri = (URI)pageReference;
      } else if (pageReference instanceof String) {
        try {
          uri = new URI((String)pageReference);
        } catch (URISyntaxException e) {
          // not a valid URI; no path
        }
      }
      if (uri != null) {
        uri = Utils.removeFragment(uri);
        if(uri!=null)
          path = uri.getPath();
      }
    }
    return path;
  }
  
  /**
   * The href of the first spine entry, or null when the spine is empty or there is no publication.
   */
  private String getFilePathOfFirstSpineItem() {
    String path = null;
    EPUBPublication publication = getEPUBPublication();
    if (publication != null) {
      EPUBPublication.SpineItemRef[] spineList = publication.getSpineList();
      if (spineList.length != 0) {
        path = spineList[0].getHref();
      }
    }
    return path;
  }
  
  /**
   * Resolves the reference to a path and falls back to the first spine item when it can't be
   * resolved.
   */
  public String getFirstLoadedFilePath(Serializable pageReference) {
    String firstLoadedFilePath = getFilePathFromPageReference(pageReference);
    if (firstLoadedFilePath == null) {
      firstLoadedFilePath = getFilePathOfFirstSpineItem();
    }
    return firstLoadedFilePath;
  }
  
  /**
   * Exact, case-sensitive match: "Serif" and "Sansserif" select those faces; anything else,
   * including null and "Author", selects AUTHOR.
   */
  public static FontFace getFontFaceFromString(String fontString) {
    if ("Serif".equals(fontString)) {
      return FontFace.SERIF;
    } else if ("Sansserif".equals(fontString)) {
      return FontFace.SANS_SERIF;
    } else {
      return FontFace.AUTHOR;
    }
  }

  @Override
  public Bitmap getIcon(int reserved) throws IOException {
    Bitmap result = null;
    // 160 * 0.8 gives a 128x160 icon.
    int width = (int)(BookIcon.BOOKICON_HEIGHT * 0.8f);
    int height = BookIcon.BOOKICON_HEIGHT;
    try {
      result = getIcon(width, height);
    } catch (IllegalArgumentException e) {
      // On IllegalArgumentException from rendering, a solid black placeholder of the same size is
      // returned.
      result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      result.eraseColor(Color.BLACK);
    }
    return result;
  }
}
