/*
 * Holds one entry of link navigation history: either a page number or a map id, with mType telling
 * which of the two fields applies.
 */
package com.selletor.ebook.reader.viewer.magazine;

public class MGLinkHistory{
        public static final int HISTORY_TYPE_PAGE = 0;
        public static final int HISTORY_TYPE_MAP = 1;
        public int mType;
        public int mPage;
        public int mId;
        
        /**
         * Only mPage is set; mId keeps its default of 0.
         */
        public static MGLinkHistory createLinkHistoryByPage(int page){
            MGLinkHistory his = new MGLinkHistory();
            his.mType = HISTORY_TYPE_PAGE;
            his.mPage = page;
            return his;
        }

        /**
         * Only mId is set; mPage keeps its default of 0.
         */
        public static MGLinkHistory createLinkHistoryByMapId(int id){
            MGLinkHistory his = new MGLinkHistory();
            his.mType = HISTORY_TYPE_MAP;
            his.mId = id;
            return his;
        }
}
