package jp.co.welrirel.android.xmdf;

/**
 * Availability flags for viewer functions, returned by BookView.getBookConfig. The fields are
 * public, so they can be written directly as well as read through the is-methods.
 */
public class BookConfig {
	public boolean indexAvailable;
	public boolean bookInfoAvailable;
	public boolean historyBackwardAvailable;
	public boolean historyForwardAvailable;
	public boolean topOfBookAvailable;
	public boolean endOfBookAvailable;
	public boolean directionAvailable;
	public boolean rubyAvailable;
	public boolean fontSizeAvailable;
	public boolean fontBoldAvailable;
	public boolean fontNameAvailable;
	public boolean fitAvailable;
	public boolean linkUnderLAvailable;
	public boolean fgColorAvailable;
	public boolean bgColorAvailable;
	public boolean lkColorAvailable;
	public boolean comicPageViewAvailable;
	public boolean dictBookMarkAvailable;
	public boolean wordBookAvailable;
	public boolean sJumpAvailable;

	/**
	 * Creates a configuration with every function marked as unavailable.
	 *
	 */
	public BookConfig(){
	    // Java already defaults these fields to false. Listing them here shows that a function
	    // counts as available only when its flag is set after construction.
	    indexAvailable = false;
		bookInfoAvailable = false;
		historyBackwardAvailable = false;
		historyForwardAvailable = false;
		topOfBookAvailable = false;
		endOfBookAvailable = false;
		directionAvailable = false;
		rubyAvailable = false;
		fontSizeAvailable = false;
		fontBoldAvailable = false;
		fontNameAvailable = false;
		fitAvailable = false;
		linkUnderLAvailable = false;
		fgColorAvailable = false;
		bgColorAvailable = false;
		lkColorAvailable = false;
		comicPageViewAvailable = false;
		dictBookMarkAvailable = false;
		wordBookAvailable = false;
		sJumpAvailable = false;
	}

	/**
	 * Returns whether index function is available.
	 *
	 * @return			Returns true if the index function is available or false if not.
	 */
	public boolean isIndexAvailable(){
		// This and every getter below return the public field directly, so a direct write to a
		// field shows up here at once.
		return indexAvailable;
	}

	/**
	 * Returns whether the bookinfo display function is available.
	 *
	 * @return			Returns true if the bookinfo display function is available or false if not.
	 */
	public boolean isBookInfoAvailable(){
		return bookInfoAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isHistoryBackwardAvailable(){
		return historyBackwardAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isHistoryForwardAvailable(){
		return historyForwardAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isTopOfBookAvailable(){
		return topOfBookAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isEndOfBookAvailable(){
		return endOfBookAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isDirectionAvailable(){
		return directionAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isRubyAvailable(){
		return rubyAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isFontSizeAvailable(){
		return fontSizeAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isFontBoldAvailable(){
		return fontBoldAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isFontNameAvailable(){
		return fontNameAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isFitAvailable(){
		return fitAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isLinkUnderLAvailable(){
		return linkUnderLAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isFgColorAvailable(){
		return fgColorAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isBgColorAvailable(){
		return bgColorAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isLkColorAvailable(){
		return lkColorAvailable;
	}

	/**
	 * Returns whether the comic page view function is available.
	 *
	 * @return			Returns true if the comic page view function is available or false if not.
	 */
	public boolean isComicPageViewAvailable(){
		return comicPageViewAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isDictBookMarkAvailable(){
		return dictBookMarkAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isWordBookAvailable(){
		return wordBookAvailable;
	}

	/**
	 * Returns whether the function is available.
	 *
	 * @return			Returns true if the function is available or false if not.
	 */
	public boolean isSJumpAvailable(){
		return sJumpAvailable;
	}
}
