/*
 * Static constants only: both boolean flags are false, and the two arrays have no entries.
 */
package com.selletor.ebook.reader.common;

public class CombinedDelivery {
	
	public static final boolean ENABLE = false;
	
	public static final String VERSION = "";
	public static final String REVISION = "";
	
	public static final boolean CONFIG_CONTENT_DOWNLOAD = false;
	
	public static final int[] R_raw_jars = {};
	public static final String[] CONTENT_ID = {};
        
}
