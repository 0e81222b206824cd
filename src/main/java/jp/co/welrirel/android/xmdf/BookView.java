/*
 * Wraps a native book viewer in Java: the static block loads the native library, the constructor
 * keeps a native handle in the inherited heapPtr field, and most public methods forward their
 * arguments to a matching private native method. Each try block catches exceptions only to rethrow
 * them unchanged, so native exceptions reach the caller as thrown. Listener setters only store
 * references, which setActiveObject later hands to the base class, and getComicController lazily
 * wraps the same handle. Native teardown happens only through destroy.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class BookView extends XmdfViewer {

	/**
	 * Cached comic controller; it stays null until the first getComicController call creates it.
	 */
	private ComicController comicController = null;

	//  Listener callbacks handed to the viewer
	private VibrationRequestListener cVibration = null;
	/**
	 * Each listener stays null until its setter runs; setActiveObject passes whatever is held at
	 * that moment.
	 */
	private BackLightRequestListener cBackLight = null;
	private MediaControlCommandListener cMediaControlListener = null;
	private MediaUpdateListener cMediaUpdateListener = null;
	private ScrollUpdateListener mScrollUpdateListener = null;

	static public final int XE_SELSTR_MODE_INITIALIZED = 0;
	static public final int XE_SELSTR_MODE_SELECTING_START = 1;
	static public final int XE_SELSTR_MODE_SELECTING_END = 2;
	static public final int XE_SELSTR_MODE_SELECTED = 3;

	static public final int XE_OPEN_KIND_NORMAL = 0;
	static public final int XE_OPEN_KIND_CONNECTSUBFLOW = 1;

	/**
	 * Constants for setting character string selection.
	 */
	static public final int CHAR_SEL_NON = 0;
	static public final int CHAR_SEL_CHAR = 1;
	static public final int CHAR_SEL_JWORDENGWORD = 2;
	static public final int CHAR_SEL_ENGWORD = 3;
	static public final int CHAR_SEL_ENGWORDS = 4;
	static public final int CHAR_SEL_ENGSENTENCE = 5;
	static public final int CHAR_SEL_JWORDENGWORDS = 6;

	/*Constants about Enter key*/
	static public final int CHAR_SEL_ENTERTYPE_NORMAL = 0x00000010;
	/**
	 * The Enter-key values 0x10 and 0x20 lie above the bits used by selection types 0 to 6, so
	 * either can be ORed with one without overlap; CHAR_SEL_ENGWORD | CHAR_SEL_ENTERTYPE_FOCUSKEEP
	 * gives 0x23.
	 */
	static public final int CHAR_SEL_ENTERTYPE_FOCUSKEEP = 0x00000020;

	// Mode for book insertion
	public static final int INIT_BOOK_VIEWER = 0;
	public static final int INIT_SEARCH_ALL = 1;
	public static final int INIT_TRANSLATE = 2;
	public static final int INIT_TRANSLATE_PREVIEW = 3;

	static{
		// Runs once, when the class is initialized; every native method below depends on this
		// library, so a load failure surfaces as an error at that point rather than inside a later
		// call.
		System.loadLibrary("xmdf_CA");
	}

	public BookView()  throws RuntimeException {
		try{
			// The int handle from native initialization goes into the inherited heapPtr field, and
			// getComicController later hands this same handle to the controller it builds.
			heapPtr = JNI_initialize();
		}catch( RuntimeException e ){
			throw e;
		}
	}

	/**
	 * This method does nothing, so garbage collection alone releases no native state; destroy has
	 * to be called for that.
	 */
	protected void finalize() throws RuntimeException{
	}

	public void destroy() throws RuntimeException, IllegalStateException{
		try{
			// Native teardown happens only here; this method resets neither heapPtr nor the cached
			// comic controller.
			JNI_finalize();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public int getCurrentRate() throws RuntimeException{
		try{
			return JNI_getCurrentRate();
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public void open( String bookName, String password, BookMark bookMark, FontInfo fontInfo, Canvas drawOutput, Rect windowRect, int type) throws RuntimeException, IllegalArgumentException, IllegalStateException, SecurityException{
		try{
			// All arguments, the canvas and rectangle objects included, go to native code without
			// Java-side checks; the type argument arrives there as startMode.
			JNI_open( bookName, password, bookMark, fontInfo, drawOutput, windowRect, type );
		}catch( SecurityException e ){
			throw e;
		}catch( IllegalStateException e){
			throw e;
		}catch( IllegalArgumentException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}
	public BookMark close() throws RuntimeException, IllegalStateException{
		try{
			// The BookMark produced by the native close call is returned as is.
			return JNI_close();
		} catch( IllegalStateException e ){
		    throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public void openTableOfContents( Rect windowRect) throws RuntimeException, IllegalStateException{
		try{
			JNI_openTableOfContents( windowRect );
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}
	 /**
	  * Builds the whole table of contents in one pass: the count is read once, then each entry is
	  * fetched by index; an exception partway through propagates and the partly filled list is
	  * discarded.
	  */
	 public List<BookMark> getTableOfContentsList() throws RuntimeException, IllegalStateException{
		 BookMark _bookmark = null;
		 List<BookMark> _bookMarkList = new ArrayList<BookMark>();
	    	try{
	    		// With a count of zero or less the loop never runs and an empty list is returned.
	    		int num = JNI_getTableOfContentsNum();

	    		// Entries are numbered from 1
	    		for( int i = 1; i <= num; i++)
	    		{
		    		// For num = 3 this calls JNI_getTableOfContents with 1, 2 and 3 in that order,
		    		// so list position k holds entry k + 1.
		    		_bookmark = JNI_getTableOfContents( i );
		    		// Each result is appended unchanged, even a null, since ArrayList accepts null
		    		// elements.
		    		_bookMarkList.add( _bookmark );
	    		}
	    	} catch( IllegalStateException e ){
				throw e;
			}catch( RuntimeException e ){
				throw e;
		}
			return _bookMarkList;
	 }

	public void openBookInfo( Rect windowRect) throws RuntimeException, IllegalStateException{
		try{
			JNI_openBookInfo( windowRect );
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public void startSelectMode( int maxLength, int mode  ) throws RuntimeException,IllegalArgumentException, IllegalStateException{
		try{
			// maxLength and mode arrive in native code as maxCharCount and jokstType.
			JNI_startSelectMode( maxLength, mode  );
		}catch( IllegalStateException e ){
			throw e;
		}catch( IllegalArgumentException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public int getSelectMode() throws RuntimeException, IllegalStateException{
		try{
			return JNI_getCharSleMode();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	/**
	 * Calls the same native method as getSelectMode, so both report the same native value.
	 */
	public int getSelectStatus() throws RuntimeException, IllegalStateException{
		try{
			return JNI_getCharSleMode();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public int moveNextWord() throws RuntimeException, IllegalStateException{
		try{
			JNI_moveNextWord();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
		return -1;
	}

	public BookConfig getBookConfig() throws RuntimeException, IllegalStateException{
    	try{
			// BookConfig fields are public, so the returned object carries whatever flags native
			// code set; none are checked in Java.
			return JNI_getBookConfig();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public BookMark getBookMark() throws RuntimeException, IllegalStateException{
	  	try{
			return JNI_getBookMark();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public BookMark getCloseInfo() throws RuntimeException, IllegalStateException{
		return null;
	}

	public void setCloseInfo( CloseInfo closeInfoParam ) throws RuntimeException, IllegalStateException, IllegalArgumentException{
	}

	public ComicController getComicController() throws RuntimeException{
			try{
				// The first call builds the controller from heapPtr; later calls return that
				// cached instance.
				if( comicController == null ){
					comicController = new ComicControllerImpl( heapPtr );
				}
			}catch( RuntimeException e ){
				throw e;
			}
		return comicController;

	}

	public boolean searchIndex( String searchKey, int searchRange)
	throws IllegalStateException, IllegalArgumentException, RuntimeException{
			try{
				// The native boolean result is returned directly; searchKey and searchRange are
				// not validated in Java.
				return JNI_searchIndex( searchKey, searchRange );
			}catch( IllegalStateException e ){
				throw e;
			}catch( IllegalArgumentException e ){
				throw e;
			}catch( RuntimeException e ){
				throw e;
			}
	}

	public void setSearchListRect( int id ) throws IllegalStateException, IllegalArgumentException, RuntimeException{
		try{
			JNI_setSearchListRect( id );
		}catch( IllegalStateException e ){
			throw e;
		}catch( IllegalArgumentException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public SearchDisplayInfo getSearchDisplayInfo() throws IllegalStateException, RuntimeException{
		return null;
	}

	public void setMediaControlCommandListener( MediaControlCommandListener cListener ){
		// This only stores the reference; it reaches the base class on the next setActiveObject
		// call.
		cMediaControlListener = cListener;
	}

	public void setMediaUpdateListener( MediaUpdateListener cListener ){
		cMediaUpdateListener = cListener;
	}

	public void setBackLightRequestListener( BackLightRequestListener cListener ){
		cBackLight = cListener;
	}

	public void setVibrationRequestListener( VibrationRequestListener cListener ){
		cVibration = cListener;
	}

	public int getCurrentCellNumber() throws RuntimeException, IllegalStateException {
			try{
				return JNI_getCurrentCellNumber();
			}catch( IllegalStateException e ){
				throw e;
			}catch( RuntimeException e ){
				throw e;
			}
	}

	public int getAllCellCount() throws RuntimeException, IllegalStateException {
		try{
			return JNI_getAllCellCount();
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
	}

	public String getFileData(String bodyId, int offset) throws RuntimeException, IllegalStateException {
		try{
			JNI_getFileData(bodyId, offset);
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}
		return null;
	}

	public int getFocusedEventKind() throws RuntimeException, IllegalStateException{
		try{
			return JNI_getFocusedEventKind() ;
		}catch( IllegalStateException e ){
			throw e;
		}catch( RuntimeException e ){
			throw e;
		}

	}

	/**
	 * The two arrays are passed to native code by reference, so native code can write into them;
	 * the int result is returned unchanged.
	 */
	public int getDrawableDotsInfo( int maxBackLine, int maxForwardLine, int[] drawableDotsArray, boolean[] moveFlagArray)
		throws RuntimeException, IllegalStateException{
	    int ret = 0;
			try{
				ret = JNI_getDrawableDotsInfo(maxBackLine, maxForwardLine, drawableDotsArray, moveFlagArray);
			}catch( IllegalStateException e ){
				throw e;
			}catch( RuntimeException e ){
				throw e;
			}
			return ret;
	}

	public void drawCacheOutput( Canvas drawOutput, int dots, int srcX1, int srcY1 , int orgX1, int orgY1 )
		throws RuntimeException, IllegalStateException{
			try{
				JNI_drawCacheOutput( drawOutput, dots, srcX1, srcY1 , orgX1, orgY1 );
			}catch( IllegalStateException e ){
				throw e;
			}catch( RuntimeException e ){
				throw e;
			}
	}

	public void jumpDots( int dots ) throws RuntimeException, IllegalStateException{
			try{
				JNI_jumpDots( dots );
			}catch( IllegalStateException e ){
				throw e;
			}catch( RuntimeException e ){
				throw e;
			}
	}

	public void setActiveObject(String dataFolder){
		// The argument order differs from the field order: vibration, media update, back light,
		// media control, scroll update, then dataFolder; it has to keep matching the base-class
		// method.
		super.setActiveObject( cVibration,  cMediaUpdateListener, cBackLight,cMediaControlListener, mScrollUpdateListener,dataFolder);
	}

	public void setScrollUpdateListener(ScrollUpdateListener listener){
		mScrollUpdateListener = listener;
	}

    /**
     * Private bindings into the library loaded by the static block; their names and signatures
     * have to match the native side, or calls fail to link.
     */
    private native void JNI_finalize();
    private native boolean JNI_searchIndex( String searchKey, int searchRange);
    private native int JNI_getFocusedEventKind();
    private native void JNI_setSearchListRect( int id );
    private native void JNI_moveNextWord();

    private native void JNI_open( 	String bookName, String password, BookMark bookMark,
    								FontInfo fontInfo, Canvas drawOutput, Rect windowRect, int startMode );
	private native BookMark JNI_close();

	private native void JNI_openTableOfContents( Rect windowRect );

	private native void JNI_openBookInfo( Rect windowRect );
    private native BookMark JNI_getTableOfContents( int index );
    private native int JNI_getTableOfContentsNum();

    private native void JNI_startSelectMode(
	   				int maxCharCount,
					int jokstType
			);

    private native int JNI_getCharSleMode();

    private native BookMark JNI_getBookMark();
    private native BookConfig JNI_getBookConfig();
    /**
     * Returns the int handle that the constructor stores in heapPtr.
     */
    private native int JNI_initialize();

    private native int JNI_getAllCellCount();
    private native int JNI_getCurrentCellNumber();
    private native void JNI_getFileData(String bodyId, int offset);

    private native int JNI_getCurrentRate();

    private native int JNI_getDrawableDotsInfo( int maxBackLine, int maxForwardLine, int[] drawableDotsArray, boolean[] moveFlagArray);
	private native void JNI_drawCacheOutput( Canvas drawOutput, int dots, int srcX1, int srcY1 , int orgX1, int orgY1);
	private native void JNI_jumpDots( int dots );

}
