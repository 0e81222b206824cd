/*
 * Carries the payload that Observers receive as the data argument. mObserverType tells which
 * nested info field is filled; the others stay null. NetworkConnection fills
 * mNetworkConnectionInfo with auth, update and connectivity results, and reads
 * mContentsListReceivedInfo to learn when a database list load has finished. DownloadingInfo
 * defines value equality and a matching hash over its fields.
 */
package com.selletor.ebook.reader.common;

import java.util.ArrayList;

public class ObserverNotificationInfo {

    public enum ObserverType {
        NETWORK_CONNECTION_OBSERVER, DOWNLOADING_OBSERVER, CONTENTS_STATUS_CHANGED_OBSERVER, CONTENTS_LIST_RECEIVED_OBSERVER
    };

    /**
     * Tells readers which nested info field holds the data.
     */
    public ObserverType mObserverType = null;

    public static class NetworkConnectionInfo {

        public static enum NotifyType {
            AUTH_RESULT,
            UPDATE_CONTENTS_RESULT,
            UPDATE_NEWS_RESULT,
            NETWORK_CONNECTED,
            NETWORK_DISCONNECTED
        };

        public NotifyType mNotifyType = null;

        /**
         * Package-private, so it can be read and set only from this package.
         */
        boolean mOfflineMode = false;

        public boolean mResult = false;

        /**
         * -1 until a sender stores a response code.
         */
        public int mResponse = -1;

        public String mHttpResponse = null;
    }

    public NetworkConnectionInfo mNetworkConnectionInfo;

    public static class DownloadingInfo {
        public enum NotifyType {
            DOWNLOADINGINFO_DOWNLOADING,

            DOWNLOADINGINFO_DOWNLOADED,

            DOWNLOADINGINFO_DOWNLOAD_START_FILE,

            DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
        };

        public NotifyType mNotifyType = null;

        public int mProgress = 0;

        public String mContentsId = null;

        public String mDownloadFile = null;

        boolean mFinalDownload = false;

        public int mResponse = -1;

        

        /**
         * Delegates to the typed overload for DownloadingInfo arguments; any other type is
         * unequal.
         */
        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            }
            
            if (obj instanceof DownloadingInfo) {

                if (equals((DownloadingInfo) obj)) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }


        /**
         * Compares all six fields; null strings equal only null, other strings compare with
         * equals.
         */
        public boolean equals(DownloadingInfo obj) {
            if (obj == null) {
                return false;
            }
            
            if (mNotifyType != obj.mNotifyType) {
                return false;
            }
            
            if (mProgress != obj.mProgress) {
                return false;
            }
            
            if (mFinalDownload != obj.mFinalDownload) {
                return false;
            }
            
            if (mResponse != obj.mResponse) {
                return false;
            }
            
            if (mContentsId == null) {
                if (obj.mContentsId != null) {
                    return false;
                }
            } else if (!mContentsId.equals(obj.mContentsId)) {
                return false;
            }

            if (mDownloadFile == null) {
                if (obj.mDownloadFile != null) {
                    return false;
                }
            } else if (!mDownloadFile.equals(obj.mDownloadFile)) {
                return false;
            }
            
            return true;
        }
        
        
        /**
         * Uses the same six fields as equals, so equal objects hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mNotifyType == null ? 0 : mNotifyType.hashCode());
            result = prime * result + mProgress;
            // Maps true to 0 and false to 1.
            result = prime * result + (mFinalDownload ? 0 : 1);
            result = prime * result + mResponse;
            result = prime * result + (mContentsId == null ? 0 : mContentsId.hashCode());
            result = prime * result + (mDownloadFile != null ? mDownloadFile.hashCode() : 0);
            
            return result;
        }
    }

    public DownloadingInfo mDownloadingInfo;

    public static class DownloadServiceInfo {

        /**
         * Package-private and starts empty, never null.
         */
        ArrayList<String> mDownloadingList = new ArrayList<String>();
    }


    public static class ContentsStatusInfo {
        public ContentsListStatus.ContentsStatus mNewStatus;

        public String mContentsId;
    }


    public ContentsStatusInfo mContentsStatusInfo;


    public static class ContentsListReceivedInfo {
        public final boolean mStartContentsListUpdate;

        public final boolean mIsFirstPageReceived;

        public final boolean mIsLastPageReceived;

        public final int mResponse;

        /**
         * Package-private, and every field is final, so the values are fixed once built.
         */
        ContentsListReceivedInfo(boolean startContentsListUpdate,
                boolean isFirstPageReceived, boolean isLastPageReceived, int response) {
            mStartContentsListUpdate = startContentsListUpdate;
            mIsFirstPageReceived = isFirstPageReceived;
            mIsLastPageReceived = isLastPageReceived;
            mResponse = response;
        }
    }


    public ContentsListReceivedInfo mContentsListReceivedInfo;

}
