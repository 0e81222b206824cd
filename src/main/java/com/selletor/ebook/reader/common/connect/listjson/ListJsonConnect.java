/*
 * Builds form parameters for the get-list endpoint and posts them, decoding the reply into
 * ListJson or ListJsonLite. The constructor fixes the mandatory prefix once. Chained setters then
 * record the optional values. Each connect call truncates the builder back to that prefix, appends
 * the optional tail and posts it. The reply is decoded as a JSON array of the target type and only
 * its first element is returned, so one instance can be reused with different options.
 */
package com.selletor.ebook.reader.common.connect.listjson;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGConnectionManager.MGResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class ListJsonConnect {

	private final StringBuilder mParamBuilder;
	/**
	 * This is the builder length just after the mandatory parameters. Truncating to it drops every
	 * optional and lite parameter appended by an earlier connect.
	 */
	private final int mMandatoryLength;
	
	private List<String> mFormats;
	private int mWidth = -1;
	private int mHeight = -1;
	private List<String> mTags;
	private int mPage = 0;
	private int mPerPage = 0;
	
	/**
	 * None of these values is URL-encoded. A null lastup sends the fixed default literal below
	 * instead of "null".
	 */
	private static StringBuilder makeParamStringWithMandatoryParameters (final String did, final String aid, final String aver, final String lastup) {
		final StringBuilder paramBuilder = new StringBuilder("AID=");
		paramBuilder.append(aid);
		paramBuilder.append("&AVER=");
        paramBuilder.append(aver);
        paramBuilder.append("&LASTUP=");
        if (lastup != null) {
    		paramBuilder.append(lastup);
        } else {
        	paramBuilder.append("00000000000000");
        }
		paramBuilder.append("&DID=");
		paramBuilder.append(did);
		
		return paramBuilder;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T connect (final StringBuilder paramBuilder, Class<? extends T[]> cls) {
		final MGResponse res = MGConnectionManager.connectHttpPostWrapper(MGConnectionManager.MGCM_URL_GETLIST, paramBuilder.toString(), true, true, 3, 1000);
		if (res != null) {
			if (res.code.equals(MGConnectionManager.MGV_HTTP_RESPONSECODE_STRING_OK)) {
				byte[] body = res.body;
				T[] ret = null;
				try {
					ret = (T[]) JSON.decode(new ByteArrayInputStream(body), cls);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return ret != null ? ret[0] : null;
			}
		}
        return null;
	}
	
	public ListJsonConnect(final String did, final String aid, final String aver, final String lastup) {
		mParamBuilder = makeParamStringWithMandatoryParameters(did, aid, aver, lastup);
		mMandatoryLength = mParamBuilder.length();
	}
	
	/**
	 * This first cuts the builder back to the mandatory parameters, so each connect on one instance
	 * sends the optional parameters once. -1 (W/H) and 0 (page/per_page) mean "omit". List items are joined with
	 * commas and not encoded. An empty list sends the key with no value.
	 */
	private void makeParamStringWithOptionalParameters () {
		mParamBuilder.setLength(mMandatoryLength);
		if (mFormats != null) {
			mParamBuilder.append("&FORMATS=");
			final int len = mFormats.size();
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					mParamBuilder.append(",");
				}
				mParamBuilder.append(mFormats.get(i));
			}
		}
		if (mWidth != -1) {
			mParamBuilder.append("&W=");
			mParamBuilder.append(String.valueOf(mWidth));
		}
		if (mHeight != -1) {
			mParamBuilder.append("&H=");
			mParamBuilder.append(String.valueOf(mHeight));
		}
		if (mTags != null) {
			mParamBuilder.append("&tags=");
			final int len = mTags.size();
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					mParamBuilder.append(",");
				}
				mParamBuilder.append(mTags.get(i));
			}
		}
		if (mPage != 0) {
			mParamBuilder.append("&page=");
			mParamBuilder.append(String.valueOf(mPage));
		}
		if (mPerPage != 0) {
			mParamBuilder.append("&per_page=");
			mParamBuilder.append(String.valueOf(mPerPage));
		}
	}
	
	public ListJsonConnect setFormats (final List<String> formats) {
		mFormats = formats;
		return this;
	}
	
	/**
	 * Width and height are tested separately against -1, so one can be sent without the other.
	 */
	public ListJsonConnect setWH (final int width, final int height) {
		mWidth = width;
		mHeight = height;
		return this;
	}
	
	public ListJsonConnect setTags (final List<String> tags) {
		mTags = tags;
		return this;
	}
	
	/**
	 * 0 omits the page parameter, so page 0 cannot be requested explicitly.
	 */
	public ListJsonConnect setPage (final int page) {
		mPage = page;
		return this;
	}
	
	public ListJsonConnect setPerPage (final int perPage) {
		mPerPage = perPage;
		return this;
	}
	
	public ListJsonLite connectLite() {
		makeParamStringWithOptionalParameters();
		// This is appended after the optional tail, beyond mMandatoryLength. A later connect() on
		// the same instance truncates it away and gets the full format.
		mParamBuilder.append("&lite=");		// liteパラメータ指定を強制する
		mParamBuilder.append("2");
		return connect(mParamBuilder, ListJsonLite[].class);
	}
	
	public ListJson connect() {
		makeParamStringWithOptionalParameters();
		return connect(mParamBuilder, ListJson[].class);
	}
}
