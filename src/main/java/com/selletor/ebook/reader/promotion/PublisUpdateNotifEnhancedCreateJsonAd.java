/*
 * Turns a JSON ad description into an update-notification ad and remembers the last result.
 * createJsonAd reads the "type" key, builds an UpdateNotifInfoAd only for the STANDARD type, and
 * stores it in mLastInfo, which is also what it returns. Any other type, or any parsing error,
 * sets mLastInfo to null, so callers get null instead of an exception.
 */
package com.selletor.ebook.reader.promotion;

import android.content.Context;
import android.util.Log;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class PublisUpdateNotifEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd, Serializable {
	final String LOGTAG = "PublisUpdateNotifEnchancedCreateJsonAd";

	UpdateNotifInfoAd mLastInfo;

	public PublisUpdateNotifEnhancedCreateJsonAd() {
		super();
	}

	@Override
	public Ad createJsonAd(Context aContext,String aRequestUrl,String aJsonInfo){
		Log.v("PUBLIS", "start createJsonAd()");
		try {
			JSONObject obj = new JSONObject(aJsonInfo);
			String stringAdType = null;
			Ad.AdType adType = Ad.AdType.NONE;
			if (obj.has("type"))
				stringAdType = obj.getString("type");
			// A missing "type" key throws here, so the catch below logs it and returns null.
			if (stringAdType == null)
				throw new Exception("Not found Json Object of \"type\"");
			adType = Ad.AdType.normalyzeValueOf(stringAdType);
			
			if(adType == Ad.AdType.STANDARD){
				// getString throws when a key is absent, so url, line1, line2 and application are
				// required, while image_url is optional.
				String url = obj.getString("url");
				String imgUrl = null;
				if (obj.has("image_url"))
					imgUrl = obj.getString("image_url");
				String line1 = obj.getString("line1");
				String line2 = obj.getString("line2");
				String application = obj.getString("application");
				mLastInfo = new UpdateNotifInfoAd(aContext,aRequestUrl,url,application,imgUrl,line1,line2);
			} else {
				Log.w(LOGTAG, "Only STANDARD ad type is supported currently.");
				mLastInfo = null;
			}
		} catch (Exception e) {
			// getMessage can be null, and an empty string then keeps the log text as "class:".
			String s = e.getMessage() != null ? e.getMessage() : "";
			Log.e(LOGTAG, e.getClass().toString() + ":" + s);
			mLastInfo = null;
		}
		return mLastInfo;
	}

	/**
	 * This is an inner class, so each instance holds a reference to the factory that created it.
	 */
	public class UpdateNotifInfoAd extends Ad implements Serializable{
		public UpdateNotifInfoAd(Context aContext,String aRequestUrl,String aUrl,String aApplication,String aImgUrl,String aLine1,String aLine2){
			mContext = aContext;
			mRequestUrl = aRequestUrl;
			mLine1 = aLine1;
			mLine2 = aLine2;
			mUrl = aUrl;
			mApplication = aApplication;
			mAdType = AdType.STANDARD;
		}
		public UpdateNotifInfoAd(UpdateNotifInfoAd aObj){
			this(aObj.mContext,aObj.getRequestUrl(),aObj.getUrl(),aObj.getAppName(),null,aObj.getLine1(),aObj.getLine2());
		}
		String getLine1(){
			return mLine1;
		}
		String getLine2(){
			return mLine2;
		}
		String getAppName(){
			return mApplication;
		}
		/**
		 * The parameter is UpdateNotifInfoAd, so calls typed as Object use the inherited equals. A
		 * null argument gives false, and only the two text lines and the application name are
		 * compared.
		 */
		public boolean equals(UpdateNotifInfoAd aObj){
			if(aObj == null)
				return false;
			else
				return (mLine1.equals(aObj.getLine1()) && mLine2.equals(aObj.getLine2()) && mApplication.equals(aObj.getAppName()));
		}
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
		}

		private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
			in.defaultReadObject();
		}
	}
}
