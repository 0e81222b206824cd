/*
 * Gives callers the application's shared managers and its device ID without depending on the
 * Application class itself. PBApplication implements it by returning the fields that initManager
 * set. Where initialization was skipped, those getters return null.
 */
package com.selletor.ebook.reader;

import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGDatabaseManager;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.common.MGDownloadServiceManager;
import com.selletor.ebook.reader.common.MGFileManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.MGTaskManager;
import com.selletor.ebook.reader.common.NetworkConnection;
import com.selletor.ebook.reader.inapp_billing.BillingManager;
import com.selletor.ebook.reader.sync.SyncManager;

/**
 * Gives access to the application's managers
 */
interface PBContext {

	public abstract MGDatabaseManager getDatabaseManager();

	public abstract MGFileManager getFileManager();

	/**
	 * Returns the cached device ID; the old-ID getter of PBApplication is not part of this
	 * interface.
	 */
	public abstract String getDeviceId_2();

	public abstract MGDownloadServiceManager getDownloadServiceManager();

	public abstract NetworkConnection getNetworkConnection();

	public abstract MGDownloadManager getDownloadManager();

	public abstract MGAccountManager getAccountManager();

	public abstract MGTaskManager getTaskManager();

	public abstract MGPurchaseContentsManager getContentsManager();

	public abstract BillingManager getBillingManager();

	public abstract SyncManager getSyncManager();

}
