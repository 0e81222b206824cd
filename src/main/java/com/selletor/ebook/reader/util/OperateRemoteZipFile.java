/*
 * Downloads a zip file over HTTP on an AsyncTask and unpacks it into the path
 * FileUtils.extractPath gives for the file name. requestReceiveAndExtractZipFile starts the task
 * and returns a TaskInterface whose cancel also aborts the GET in progress.
 * executeReceiveAndExtractZipFile runs on the background thread, reports each stage to the
 * listener, and removes the zip file on every outcome.
 */
package com.selletor.ebook.reader.util;

import android.os.AsyncTask;
import android.util.Log;

import com.selletor.ebook.reader.common.MGConnectionManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGTaskManager;

import org.openintents.filemanager.util.FileUtils;

public class OperateRemoteZipFile {

	/**
	 * Listener callbacks run on the AsyncTask's background thread, not the caller's. As
	 * AsyncTask.execute requires, call this from the UI thread.
	 */
	public TaskInterface requestReceiveAndExtractZipFile(
			final MGFileManager fileMgr,
			final String in_url, final String in_filename,
			final String last_mod, final boolean useRetry,
			final ReceiveAndExtractZipListener listener) {

		final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				executeReceiveAndExtractZipFile(
						fileMgr, in_url, in_filename,
						last_mod, useRetry, this, listener);
				return null;
			}

		};

		TaskInterface tif = new TaskInterface() {
			// The GET is aborted before the task is cancelled because the download call blocks,
			// and the task checks isCancelled only after that call returns.
			public boolean cancel(boolean mayInterruptIfRunning) {
				requestAbortHttpGet(in_url);
				return asyncTask.cancel(mayInterruptIfRunning);
			};

		};
		asyncTask.execute();
		return tif;
	}


	/**
	 * Callbacks come in this order: onZipContentsReceiveStart, then onZipContentsReceiveFinished
	 * exactly once, then, for status 200 only, onUnZipStart and onUnZipFinished.
	 */
	private void executeReceiveAndExtractZipFile(
			MGFileManager fileMgr,
			String in_url, String in_filename,
			String last_mod, boolean useRetry,
			final AsyncTask<Void, Void, Void> asynkTask,
			ReceiveAndExtractZipListener listener){

		Log.d("PUBLIS",	"RemoteZipFileOperation#requestReceiveAndExtractZipFile start " +
				"in_url=" + in_url + ", " +
				"in_filename=" + in_filename + ", " +
				"last_mod=" + last_mod + ", " +
				"thread = " + Thread.currentThread());

		if (listener != null) {
			listener.onZipContentsReceiveStart();
		}
		int downloadStartPos = -1;
		int downloadEndPos = -1;
		MGConnectionManager.MGResponse response =
				MGConnectionManager.connectHttpGetWrapper(in_url, in_filename,
						last_mod, false, useRetry, fileMgr,
						downloadStartPos, downloadEndPos);

		Log.d("PUBLIS",
				"RemoteZipFileOperation#requestReceiveAndExtractZipFile receive response code=" +
						(response == null ? null : response.code) +
						", http response=" +
						(response == null ? null : response.httpResCode));

		// Checked only after the download returns, so a cancelled task reports code L04 even if
		// the download itself succeeded.
		if (asynkTask.isCancelled()) {
			Log.d("PUBLIS","RemoteZipFileOperation#executeReceiveAndExtractZipFile end by cancelled");
			MGFileManager.removeFile(in_filename);
			if (listener != null) {
				listener.onZipContentsReceiveFinished(generateMGResponseWithResponseCode(response, "L04"));
			}
			return;
		}
		// Only 200 and 304 count as success. A null response or any other status reports code L08,
		// using a new empty MGResponse when the connection returned null.
		if (response == null || (response.httpResCode != 200 &&
				response.httpResCode != 304)){
			Log.i("PUBLIS",	"RemoteZipFileOperation#executeReceiveAndExtractZipFile response = null");
			MGFileManager.removeFile(in_filename);
			if (listener != null) {
				listener.onZipContentsReceiveFinished(generateMGResponseWithResponseCode(response, "L08"));
			}
			return;
		}

		if (listener != null) {
			listener.onZipContentsReceiveFinished(response);
		}
		// A 304 gives nothing new to unpack, so the file is just removed and no unzip callbacks
		// fire.
		if (response.httpResCode == 200) {
			if (listener != null) {
				listener.onUnZipStart();
			}
			String extract_path = FileUtils.extractPath(in_filename);

			// The Cancellable lets the unzip observe task cancellation. A false result removes
			// both the extraction path and the zip before reporting failure.
			boolean unZipResult = fileMgr.unzipFile(in_filename, extract_path, new MGTaskManager.Cancellable(){
				public boolean isTaskCancelled() {
					return asynkTask.isCancelled();
				}
			});

			if (!unZipResult) {
				Log.e("PUBLIS",	"RemoteZipFileOperation#executeReceiveAndExtractZipFile failed to unzip file!!");
				MGFileManager.removeFile(extract_path);
				MGFileManager.removeFile(in_filename);
				if (listener != null) {
					listener.onUnZipFinished(false);
				}
				return;
			}
			MGFileManager.removeFile(in_filename);
			if (listener != null) {
				listener.onUnZipFinished(true);
			}
		}else {	// 304 Not Modified
			MGFileManager.removeFile(in_filename);
		}
	
		
	}

	/**
	 * Sets the code on the given response object itself, so the caller's original response carries
	 * the new code.
	 */
	private MGConnectionManager.MGResponse generateMGResponseWithResponseCode(MGConnectionManager.MGResponse response, String response_code){
		if(response == null){
			response = new MGConnectionManager.MGResponse();
		}
		response.code = response_code;
		return response;
	}

	/**
	 * Aborts only when MGConnectionManager reports a GET in progress for this URL.
	 */
	private void requestAbortHttpGet(String url){
		if (url != null && MGConnectionManager.isHttpGetting(url)) {
			MGConnectionManager.abortHttpGet(url);
		}
	}

	public interface ReceiveAndExtractZipListener{
		public void onZipContentsReceiveStart();
		public void onZipContentsReceiveFinished(MGConnectionManager.MGResponse response);
		public void onUnZipStart();
		public void onUnZipFinished(boolean isSuccess);
	}
	public interface TaskInterface{
		public boolean cancel(boolean mayInterruptIfRunning);
	}
}
