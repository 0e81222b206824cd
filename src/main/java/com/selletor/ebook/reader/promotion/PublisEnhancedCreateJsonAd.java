/*
 * Turns a NetAd JSON response into a NetAdJsonInfo ad and carries out the action attached to it.
 * createJsonAd checks the response type and its required keys. It then reads the action part
 * either as an array of action objects or as a single action URL string, according to the JsonType
 * given at construction. NetAdActionFactory picks the first of three singleton NetAdAction
 * handlers whose check matches the action's open value, ignoring case, and runs it. The handlers
 * open a browser link, show a detail view through a registered interface, or run a UriAction.
 * NetAdJsonInfo and NetAdJsonInfoAction serialize their fields by hand in a fixed order.
 */
package com.selletor.ebook.reader.promotion;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.netad.Ad;
import com.selletor.ebook.reader.UriAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetAd の JSON 応答から広告情報を生成する
 */
public class PublisEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd {
	
	/**
	 * AUTO tries the array form of action first and falls back to the string form.
	 */
	public enum JsonType { AUTO, NORMAL, TOP_BANNER };
	
	final JsonType mType;
	
	public PublisEnhancedCreateJsonAd(JsonType type) {
		mType = type;
	}
	
	@Override
	public Ad createJsonAd(Context c, String requestUrl, String response) {
		JSONObject obj;
		String url, publisher, jsonType, application, image;
		url = publisher = image = null;
		
		try {
			obj = new JSONObject(response);

			// デフォルト
			jsonType = Ad.AdType.NONE.toString();
			// When the response has no type key, it is treated as standard.
			jsonType = "standard";	// とりあえず standard に
			if(obj.has("type")) {
				jsonType = obj.getString("type");
			}
			if(jsonType == null) {
				return null;
			}
				
			Ad.AdType type;
			try {
				// An unknown type name or a null name yields no ad.
				type = Ad.AdType.normalyzeValueOf(jsonType);
			} catch (IllegalArgumentException e) {
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}

			// Each type demands its own keys, and getString throws JSONException for a missing
			// key, which reaches the outer catch and returns null; for standard, line1 and line2
			// must exist but their values are not kept, while image_url is optional.
			if(type == Ad.AdType.STANDARD) {
				url = obj.getString("url");
				if(obj.has("image_url")) {
					image = obj.getString("image_url");
				}
				obj.getString("line1");
				obj.getString("line2");
				
			} else if(type == Ad.AdType.BANNER) {
				url = obj.getString("url");
				image = obj.getString("image_url");
				
			} else if(type == Ad.AdType.HTML) {
				url = obj.getString("url");
				
			} else {
				return null;
			}
			
			// application and publisher are required for every type.
			application = obj.getString("application");
			publisher	= obj.getString("publisher");
			
			
			// Action要素パース
			NetAdJsonInfoAction netAdInfoAction;
			// Example: with NORMAL, a banner response whose action is
			// [{"open":"safari","action_url":...}] gives a NetAdJsonInfo of type BANNER with that
			// single action, while a response whose action is a plain string throws here and
			// returns null.
			if (mType == JsonType.NORMAL) { // 通常
				netAdInfoAction = parseNetAdJsonInfoNormal(obj);
			}
			else if (mType == JsonType.TOP_BANNER) {
				netAdInfoAction = parseNetAdJsonInfoTopBanner(obj);
			}
			else {	// 自動切り分け
				try {
					netAdInfoAction = parseNetAdJsonInfoNormal(obj);
				}
				catch (JSONException e) {
					// Reached when action is missing or not an array; if action is missing, this
					// call throws too and the outer catch returns null.
					netAdInfoAction = parseNetAdJsonInfoTopBanner(obj);
				}
			}
			// netAdInfoAction が nullでもインスタンス化
			return new NetAdJsonInfo(c, requestUrl, jsonType, application, url, publisher, image, netAdInfoAction);
					
		} catch (JSONException e) {
			// Any JSON error is printed and the method returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * JSONObject をパースして
	 * 通常の NetAdJsonInfoAction を生成して返す。
	 */
	private NetAdJsonInfoAction parseNetAdJsonInfoNormal(JSONObject obj) throws JSONException
	{
		JSONArray actionArray = obj.getJSONArray("action");
		NetAdJsonInfoAction netAdInfoAction = null;
		
		// An empty array gives a null action, which createJsonAd still accepts.
		if(actionArray.length() != 0) {
			// 先頭の要素のみ使用
			JSONObject actionObj = actionArray.getJSONObject(0);
			
			// open is required; every other key is optional and becomes null when absent.
			String open 	= actionObj.getString("open");
			String contentId 	= actionObj.has("content_id") 	? actionObj.getString("content_id") 	: null;
			String naviHeader 	= actionObj.has("navi_header") 	? actionObj.getString("navi_header") 	: null;
			String tableHeader 	= actionObj.has("table_header") ? actionObj.getString("table_header") 	: null;
			String titleLikes 	= actionObj.has("title_likes") 	? actionObj.getString("title_likes") 	: null;
			String actionUrl 	= actionObj.has("action_url") 	? actionObj.getString("action_url") 	: null;
			String actionFileName= actionObj.has("action_filename")? actionObj.getString("action_filename"): null;
			// The key is read with exactly this spelling.
			String initalPage 	= actionObj.has("inital_page") 	? actionObj.getString("inital_page") 	: null;
			
			netAdInfoAction = new NetAdJsonInfoAction(open, contentId, naviHeader, tableHeader, 
					titleLikes, actionUrl, actionFileName, initalPage);
		}
		
		return netAdInfoAction; 
	}
	

	/**
	 * JSONObject をパースして
	 * TOP_BANNER 用の NetAdJsonInfoAction を生成して返す。
	 */
	private NetAdJsonInfoAction parseNetAdJsonInfoTopBanner(JSONObject obj) throws JSONException
	{
		// The open value UriAction lowercases to uriaction, so NetAdActionOpenUriAction handles
		// it; the unused fields are empty strings rather than null.
		String s_UriAction = new String("UriAction");
		String actionUrl 	= obj.getString("action");
		
		NetAdJsonInfoAction netAdInfoAction = new NetAdJsonInfoAction(s_UriAction, "", "", 
				"", "", actionUrl, "", ""); 
		
		return netAdInfoAction; 
	}
	
	
	public static class NetAdActionFactory {

		/**
		 * Shared registry filled on the first doAction call; its order (browser, then detail, then
		 * UriAction) decides which handler wins if several match.
		 */
		private static final ArrayList<NetAdAction>
			mNetAdActionList = new ArrayList<NetAdAction>(); 

		public static boolean doAction(Context context, NetAdJsonInfoAction netAdJsonInfoAction) {
			
			if(netAdJsonInfoAction == null) {
				return false;
			}
			// Filling only when empty keeps the three handlers from being added twice.
			if(mNetAdActionList.isEmpty()) {
				mNetAdActionList.add(NetAdActionOpenSafari.INSTANCE);
				mNetAdActionList.add(NetAdActionOpenDetail.INSTANCE);
				mNetAdActionList.add(NetAdActionOpenUriAction.INSTANCE);
			}
			// Returns false when no handler matches the open value; true means a handler was run,
			// not that it succeeded.
			NetAdAction action = NetAdActionFactory(context, netAdJsonInfoAction);
			if(action != null) {
				action.doAction(context, netAdJsonInfoAction);
				return true;
			}
			return false;
		}
		
		/**
		 * Scans in list order and returns the first handler whose checkApplyAction accepts the
		 * action, or null; until doAction has run once the list is empty, so this returns null.
		 */
		public static NetAdAction NetAdActionFactory(
				Context context, NetAdJsonInfoAction netAdJsonInfoAction) {
			
			Iterator<NetAdAction> iterator = mNetAdActionList.iterator();
			while(iterator.hasNext()) {
				NetAdAction o = iterator.next();
				if(o.checkApplyAction(netAdJsonInfoAction)) { return o; } 
			}
			return null;
		}
		
		
	} 
	
	public static class NetAdActionViewController {
		/**
		 * Single static receiver; showDetailView does nothing until one is set, and setting a new
		 * one replaces the old.
		 */
		private static NetAdActionViewControllerInterface mInterface = null;
		
		private NetAdActionViewController() {
		}
		
		public static void showDetailView(NetAdJsonInfoAction jsonInfo) {
			if(mInterface != null) {
				mInterface.showDetailView(jsonInfo);
			}
		}
		
		public static void setNetAdActionViewControllerInterface(NetAdActionViewControllerInterface i) {
			mInterface = i;
		}
		
		public interface NetAdActionViewControllerInterface {
			public void showDetailView(NetAdJsonInfoAction jsonInfo); 
		}
	}
	
	public static abstract class NetAdAction {
		/**
		 * The private constructor means only classes nested in PublisEnhancedCreateJsonAd can
		 * extend NetAdAction.
		 */
		private NetAdAction() {}
		public abstract void doAction(Context c, NetAdJsonInfoAction jsonInfo);
		public abstract boolean checkApplyAction(NetAdJsonInfoAction netAdJsonAction);
	}
	
	private static class NetAdActionOpenDetail extends NetAdAction {
		
		final public static NetAdActionOpenDetail 
			INSTANCE = new NetAdActionOpenDetail();
		
		private NetAdActionOpenDetail() {}

		/**
		 * Matches open equal to detail, ignoring case; a null action never matches.
		 */
		@Override
		public boolean checkApplyAction(NetAdJsonInfoAction jsonInfo) {
			return (jsonInfo == null
					? false
					: jsonInfo.mOpen.toLowerCase().equals("detail"));
		}

		@Override
		public void doAction(Context c, NetAdJsonInfoAction jsonInfo) {
			// Delegates to whatever interface was registered, so nothing is shown if none has
			// been.
			NetAdActionViewController.showDetailView(jsonInfo);
		}
	}
	
	private static class NetAdActionOpenSafari extends NetAdAction {
		
		public final static NetAdActionOpenSafari
			INSTANCE = new NetAdActionOpenSafari();
		
		private NetAdActionOpenSafari() {}
		
		@Override
		public boolean checkApplyAction(NetAdJsonInfoAction netAdJsonInfo) {
			return (netAdJsonInfo == null 
					? false
					: netAdJsonInfo.mOpen.toLowerCase().equals("safari"));
		}

		@Override
		public void doAction(Context c, NetAdJsonInfoAction netAdJsonInfo) {
			// The target is an explicit browser activity by class name. If that activity is
			// absent, any activity that can view the link is used instead.
			Uri uri = Uri.parse(netAdJsonInfo.mActionUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			try {
				c.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Clearing the component turns the intent back into an implicit ACTION_VIEW for
				// the URI; if that also fails, the error is only printed.
				intent.setComponent(null);
				try {
					c.startActivity(intent);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * NetAdJsonInfoAction.openの値が"uriaction"の場合のアクション
	 *
	 */
	private static class NetAdActionOpenUriAction extends NetAdAction {

		/** インスタンス */
		public final static NetAdActionOpenUriAction
		INSTANCE = new NetAdActionOpenUriAction();
		
		/** コンストラクタ */
		private NetAdActionOpenUriAction() {}
		
		@Override
		public boolean checkApplyAction(NetAdJsonInfoAction netAdJsonInfo) {
			// Matches open equal to uriaction in any case, as produced by
			// parseNetAdJsonInfoTopBanner.
			return (netAdJsonInfo == null 
					? false
					: netAdJsonInfo.mOpen.toLowerCase().equals("uriaction"));
		}

		@Override
		public void doAction(Context context, NetAdJsonInfoAction netAdJsonInfo) {
            UriAction uriAction = new UriAction(context);
            // Only the action URL is passed on; the other action fields are not read here.
            uriAction.doAction(netAdJsonInfo.getActionUrl());
		}
		
	}
	
	/**
	 * Ad subclass whose fields, apart from mAction, are inherited from Ad and set directly by the
	 * constructor.
	 */
	public static class NetAdJsonInfo extends Ad {
		
		private NetAdJsonInfoAction mAction;
		
		public NetAdJsonInfo(Context c, String requestUrl, String type,
				String application, String url, String publisher, String imageUrl, 
				NetAdJsonInfoAction netAdJsonInfoAction) {
			mContext 		= c;
			mRequestUrl 	= requestUrl;
			// The type string is normalized again here; createJsonAd has already checked that it
			// normalizes.
			mAdType 		= AdType.normalyzeValueOf(type);
			mApplication 	= application;
			mUrl 			= url;
			mPublisher 		= publisher;
			mImage 			= imageUrl;
			mAction 		= netAdJsonInfoAction;
		}
		
		public AdType getType() {
			return mAdType;
		}
		
		public String getApplication() {
			return mApplication;
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public String getPublisher() {
			return mPublisher;
		}
		
		public String getImageUrl() {
			return mImage;
		}
		
		public NetAdJsonInfoAction getNetAdJsonInfoAction() {
			return mAction;
		}
		
		/**
		 * mAction is written after the default fields, and readObject must read it back in the
		 * same position.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeObject(mAction);
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			mAction = (NetAdJsonInfoAction) in.readObject();
		}
		
	}
	
	public static class NetAdJsonInfoAction implements Serializable{
		/**
		 * A fixed serialVersionUID keeps streams written earlier readable after edits that would
		 * change the computed value.
		 */
		private static final long serialVersionUID = 1430481363000352146L;
		
		private String mOpen;
		private String mContentsId;
		private String mNaviHeader;
		private String mTableHeader;
		private String mTitleLikes;
		private String mActionUrl;
		private String mActionFileName;
		private String mInitalPage;
		
		public NetAdJsonInfoAction(
				String open, String contentsId, String naviHeader,
				String tableHeader, String titleLikes, String actionUrl,
				String actionFileName, String initalPage) {
			mOpen 		= open;
			mContentsId = contentsId;
			mNaviHeader = naviHeader;
			mTableHeader= tableHeader;
			mTitleLikes = titleLikes;
			mActionUrl 	= actionUrl;
			mActionFileName = actionFileName;
			mInitalPage = initalPage;
		}
		
		public String getOpen() { 
			return mOpen; 
		}

		public String getContentsId() { 
			return mContentsId;
		}

		public String getNaviHeader() { 
			return mNaviHeader;
		}

		public String getTableHeader() { 
			return mTableHeader; 
		}

		public String getTitleLikes() { 
			return mTitleLikes; 
		}
		
		public String getActionUrl() { 
			return mActionUrl; 
		}
		
		public String getActionFileName() {
			return mActionFileName;
		}
		
		public String getInitalPage() {
			return mInitalPage;
		}
		
		/**
		 * The eight strings are written after the default fields in this order; readObject must
		 * read them in exactly the same order, or values land in the wrong fields.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeObject(mOpen);
			out.writeObject(mContentsId);
			out.writeObject(mNaviHeader);
			out.writeObject(mTableHeader);
			out.writeObject(mTitleLikes);
			out.writeObject(mActionUrl);
			out.writeObject(mActionFileName);
			out.writeObject(mInitalPage);
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			mOpen = (String)in.readObject();
			mContentsId = (String)in.readObject();
			mNaviHeader = (String)in.readObject();
			mTableHeader = (String)in.readObject();
			mTitleLikes = (String)in.readObject();
			mActionUrl = (String)in.readObject();
			mActionFileName = (String)in.readObject();
			mInitalPage = (String)in.readObject();
		}
		
	}
}
