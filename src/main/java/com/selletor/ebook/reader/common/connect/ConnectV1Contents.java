/*
 * Builds the GET URL for the V1 contents list and issues it through MGConnectionManager. It
 * appends application, content format, portrait screen size and tag parameters to a URI supplied
 * by the caller.
 */
package com.selletor.ebook.reader.common.connect;

import android.content.Context;

import com.talbeza.android.util.ScreenUtils;
import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.SLIM_CONFIG;

public class ConnectV1Contents {
	public final static String HIGH_PRIORITY_TAG_PATTERN = "tag_group=";


	public static MGConnectionManager.MGResponse connectGetV1ContentsList(Context context,
													  String last_update,
													  String appli_id,
													  String appli_version,
													  String in_uri,
													  String deviceID,
													  String[] availableContentFormats,
													  String tag_group,
													  String tags[]) {
		int width = ScreenUtils.getScreenWidthPortrait(context);
		int height = ScreenUtils.getScreenHeightPortrait(context);

		if (last_update != null && SLIM_CONFIG.CONFIG_MOCK_TIME != null) {
		}

		String uri = in_uri;

		// Every parameter is added with a leading '&' and without URL encoding, so in_uri is
		// extended rather than given a new query.
		StringBuilder param_buf = new StringBuilder(uri);
		param_buf.append("&AID=");
		param_buf.append(appli_id);
		param_buf.append("&AVER=");
		param_buf.append(appli_version);
		if (availableContentFormats != null) {
			param_buf.append("&FORMATS=");
			// "ibunko" is filtered out and every kept format gets a trailing comma, e.g.
			// {"a","ibunko","b"} gives FORMATS=a,b,.
			for (String i : availableContentFormats) {
				if (i.compareTo("ibunko") != 0) {
					param_buf.append(i);
					param_buf.append(',');
				}
			}
		}
		param_buf.append("&W=");
		param_buf.append(width);
		param_buf.append("&H=");
		param_buf.append(height);

		// V1通信:タグ検索対応
		if(tag_group != null) {
			param_buf.append("&");
			param_buf.append(HIGH_PRIORITY_TAG_PATTERN);
			param_buf.append(tag_group);
			// tags are sent only with a non-null tag_group and a non-empty array, and each tag
			// also gets a trailing comma.
			if(tags != null && tags.length != 0) {
				param_buf.append("&tags=");
				for(String str : tags) {
					param_buf.append(str);
					param_buf.append(',');
				}
			}
		}

		return MGConnectionManager.connectHttpGetWrapper(param_buf.toString(), null, true, true, -1, -1);
	}


}
