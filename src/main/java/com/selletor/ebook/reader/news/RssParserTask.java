/*
 * Downloads an RSS feed on a background thread, parses its items and stores them in RSSItemCache
 * with the server's Last-Modified value. doInBackground builds the request, adds If-Modified-Since
 * when a cached feed exists, and hands only 2xx bodies to parseXml, which fills a static list
 * shared by all instances. finish() may run on another thread to shut the HTTP client down and
 * cancel; the client reference and abort flag are atomic so both threads see the same state. An
 * optional listener is called before and after the work.
 */
package com.selletor.ebook.reader.news;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParserTask extends AsyncTask<String, Integer, Integer> {

	private AtomicReference<AsyncTaskListener<Integer>> mListener;
	/**
	 * Holds the client only while a request runs, so finish() can shut it down from another
	 * thread; null once either side has taken it.
	 */
	private AtomicReference<DefaultHttpClient> mHttpClient;
	private AtomicBoolean mIsAborted;

	private final String mDeviceId;
	private final String mUrl;
	/**
	 * Static, so every instance parses into whichever list the latest constructor passed in;
	 * access is guarded by the class lock.
	 */
	private static ArrayList<RSSTextView.RssItem> mRssList = null;

	public RssParserTask(String url, String deviceId,
			ArrayList<RSSTextView.RssItem> rssList) {
		super();
		this.mListener = new AtomicReference<AsyncTaskListener<Integer>>(null);
		this.mHttpClient = new AtomicReference<DefaultHttpClient>();

		this.mIsAborted = new AtomicBoolean(false);

		this.mDeviceId = deviceId;
		this.mUrl = url;
		synchronized (RssParserTask.class) {
			RssParserTask.mRssList = rssList;
		}
	}

	interface AsyncTaskListener<T> {
		public void onPreExecute();

		public void onPostExecute(T result);
	}

	@Override
	protected void onPreExecute() {
		if (mListener.get() != null)
			mListener.get().onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		int response = -1;
		try {
			HttpGet httpGet = null;
			try {
				httpGet = new HttpGet();

				DefaultHttpClient client = new DefaultHttpClient();
				mHttpClient.set(client);
				HttpParams param = client.getParams();
				HttpConnectionParams.setConnectionTimeout(param, 10000);
				HttpConnectionParams.setSoTimeout(param, 60000);

				// リクエストの発行
				StringBuilder paramOfUri = new StringBuilder(mUrl);
				paramOfUri.append("?AID=");
				paramOfUri.append("TSBA01A");
				paramOfUri.append("&DID=");
				paramOfUri.append(mDeviceId);
				paramOfUri.append("&AVER=");
				paramOfUri.append("1.3.5");

				// If-Modified-Sinceヘッダの探索
				String lastModified = RSSItemCache.getLastModified();

				// The header goes out only when the cache also holds items, so an empty cache
				// always asks for the full feed.
				if (lastModified != null
						&& !RSSItemCache.getRssItemCacheFromDB().isEmpty())
					httpGet.setHeader("If-Modified-Since", lastModified);

				httpGet.setURI(new URI(paramOfUri.toString()));
				this.mIsAborted.set(false);
				HttpResponse httpResponse = client.execute(httpGet);

				response = httpResponse.getStatusLine().getStatusCode();
				// ここでキャンセルされた場合は次の所で処理しない
				if (!mIsAborted.get() && !isCancelled()
						&& HttpStatus.SC_OK <= response
						&& response < HttpStatus.SC_MULTIPLE_CHOICES) {

					// XMLのパース
					InputStream is = httpResponse.getEntity().getContent();
					// The stream is closed even when parsing throws, and Last-Modified and the
					// cache are updated only after parsing succeeds.
					ArrayList<RSSTextView.RssItem> rssItemList;
					try {
						rssItemList = RssParserTask.parseXml(is);
					} finally {
						is.close();
					}

					// HTTPヘッダのパース
					Header lastModHeader = httpResponse
							.getLastHeader("Last-Modified");
					if (lastModHeader != null) {
						RSSItemCache.setLastModified(lastModHeader.getValue());
					}

					RSSItemCache.setRssItemCacheToDB(rssItemList);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		} finally {
			// getAndSet(null) gives the client to only one of this block and finish(), so its
			// connection manager is shut down once.
			DefaultHttpClient client = mHttpClient.getAndSet(null);
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		String logMsg = "RssParserTask::doInBackground end";
		Log.v("PUBLIS", logMsg);
		return response;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mListener.get() != null)
			mListener.get().onPostExecute(result);
	}

	/**
	 * Clears and refills the shared static list and returns that same object, so a feed with no
	 * items yields an empty list. The class lock keeps concurrent parses from interleaving.
	 */
	public static ArrayList<RSSTextView.RssItem> parseXml(InputStream is)
			throws IOException, XmlPullParserException, SocketException {

		synchronized (RssParserTask.class) {
			String logStr = "RssParserTask::parseXml start";
			Log.v("PUBLIS", logStr);

			RssParserTask.mRssList.clear();
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, null);

			int parserEvent = xpp.getEventType();
			RSSTextView.RssItem item = null;
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					// Names are lower-cased so pubDate matches pubdate; child tags before the
					// first item, such as the channel title, are ignored because item is still
					// null.
					String tagName = xpp.getName().toLowerCase();
					if (tagName.equals("item")) {
						item = new RSSTextView.RssItem();
					} else if (item != null) {
						if (tagName.equals("title")) {
							// The category is taken from the raw title before it is stripped from
							// the title, so this order must be kept.
							item.setTitle(xpp.nextText());
							item.setCategory(item.extractCategoryString(item
									.getTitle()));
							item.setTitle(item.removeCategoryString(item
									.getTitle()));
						} else if (tagName.equals("description")) {
							item.setDescription(xpp.nextText());
						} else if (tagName.equals("link")) {
							item.setUrl(xpp.nextText());
						} else if (tagName.equals("pubdate")) {
							item.setPubDate(xpp.nextText());
						} else if (tagName.equals("author")) {
							item.setAuthor(xpp.nextText());
						} else if (tagName.equals("guid")) {
							item.setGuid(xpp.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = xpp.getName().toLowerCase();
					if (tagName.equals("item")) {
						RssParserTask.mRssList.add(item);
					}
					break;
				}
				parserEvent = xpp.next();
			}
			String log = "RssParserTask::parseXml end num="
					+ RssParserTask.mRssList.size();
			Log.i("PUBLIS", log);
			return RssParserTask.mRssList;
		}
	}

	public void setAsyncTaskListener(@SuppressWarnings("rawtypes") AsyncTaskListener listener) {
		this.mListener.set(listener);
	}

	/**
	 * Shuts down the client if one is in use, which closes its connections, then sets the abort
	 * flag so doInBackground skips a reply it already got, and cancels the task with interruption.
	 * If no request is running only the flag and cancel apply.
	 */
	public void finish() {
		String logMsg = "RssParserTask::finish start";
		Log.v("PUBLIS", logMsg);
		DefaultHttpClient client = mHttpClient.getAndSet(null);
		if (client != null) {
			logMsg = "RssParserTask::finish shutdown called";
			Log.v("PUBLIS", logMsg);
			client.getConnectionManager().shutdown();
		}
		this.mIsAborted.set(true);
		logMsg = "RssParserTask::finish end";
		Log.v("PUBLIS", logMsg);

		cancel(true);
	}
}
