/*
 * Resolves a file path to a MIME type by asking the platform's MimeTypeMap first, then falling
 * back to entries added through put, which are looked up by the lowercased extension with its dot,
 * such as ".txt".
 */
package org.openintents.filemanager.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	
	public void put(String key, String mimeType) {
		String lowerCaseMimeType = mimeType.toLowerCase();
		
		mMimeTypes.put(key, lowerCaseMimeType);
		
	}

	public String getMimeType(String file) {
		String extension = FileUtils.getExtension(file);
		
		String result = null;
		if (extension.length() > 0) {
			 result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
			 if (result != null) {
				 return result;
			 }
		}
		
		// Keys from put are matched exactly, so only lowercase keys with a leading dot can be
		// found here.
		extension = extension.toLowerCase();
		result = mMimeTypes.get(extension);
		return result;
	}
	
	
	
}
