package com.talbeza.android.util;

import java.util.HashMap;

import com.selletor.ebook.reader.common.MGContentsManager;
import com.selletor.ebook.reader.common.MGOnlineContentsListItem;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.talbeza.android.ibunko.BookInfo;
import com.talbeza.android.ibunko.Config;

/**
 * Read-aloud support of the contents. A content can be read aloud when its TEXTTOSPEECH tag
 * group names a language tag (such as "ja_JP") that the speech engine accepts.
 */
public class TextToSpeechUtils {

	/** Whether the engine accepts each language tag, as found since the last check. */
	private static final HashMap<String, Boolean> sAvailableTags = new HashMap<String, Boolean>();

	/**
	 * Forgets what the engine was found to accept, so each content is checked again; called once
	 * the engine has started.
	 */
	public static synchronized void checkTextToSpeechAvailable() {
		sAvailableTags.clear();
	}

	/** @return the language tag of item's TEXTTOSPEECH tag group, or null */
	public static String getTextToSpeechTagName(MGOnlineContentsListItem item) {
		if (item == null) {
			return null;
		}
		MGOnlineContentsListItem.TagGroupInfo[] infos = item.getTagGroupInfos(SLIM_CONFIG.TagGroupType.TEXTTOSPEECH);
		if (infos == null || infos.length == 0) {
			return null;
		}
		return infos[0].mTagItem;
	}

	/** @return true when item has a language tag that the started engine accepts */
	public static synchronized boolean isTextToSpeechAvailable(MGOnlineContentsListItem item) {
		String tag = getTextToSpeechTagName(item);
		if (tag == null) {
			return false;
		}
		Boolean available = sAvailableTags.get(tag);
		if (available == null) {
			TextToSpeechManager manager = TextToSpeechManager.getInstance();
			available = manager.isLanguageAvailable(StringUtils.convertStringToLocale(tag));
			if (manager.isInitialized()) {
				sAvailableTags.put(tag, available);
			}
		}
		return available;
	}

	/** @return the language tag of the book held in Config under "BookInfo", or null */
	public static String getTextToSpeechTagNameByBookInfo() {
		BookInfo bookInfo = (BookInfo) Config.getInstance().iget("BookInfo", null);
		if (bookInfo == null) {
			return null;
		}
		return getTextToSpeechTagName(MGContentsManager.getContentsListItemByContentID(bookInfo.getID()));
	}

	/** @return true when the book held in Config is a read-aloud content */
	public static boolean isTextToSpeechContentsByBookInfo() {
		return getTextToSpeechTagNameByBookInfo() != null;
	}
}
