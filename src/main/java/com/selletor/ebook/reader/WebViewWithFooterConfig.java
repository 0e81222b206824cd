/*
 * Holds fixed switches for WebViewWithFooter: zoom support, and the basic-auth host and
 * credentials that it stores at construction and returns to auth requests.
 */
package com.selletor.ebook.reader;

import com.selletor.ebook.reader.common.SLIM_CONFIG;

public final class WebViewWithFooterConfig {
	// WebViewのズーム対応を切り替えるコンフィグ
	public static final boolean CONFIG_SUPPORT_ZOOM = true;

	// BASIC認証を使う際に必要なコンフィグ
	public static final boolean CONFIG_USE_BASIC_AUTHENTICATION = true;
	/**
	 * Compared case-insensitively with the requesting host in onReceivedHttpAuthRequest.
	 */
	public static final String CONFIG_BASIC_AUTHENTICATION_HOST = SLIM_CONFIG.STATIC_DOMAIN;
	public static final String CONFIG_BASIC_AUTHENTICATION_USER = "BASIC_AUTH_USER";
	public static final String CONFIG_BASIC_AUTHENTICATION_PASSWORD = "BASIC_AUTH_PASSWORD";
}
