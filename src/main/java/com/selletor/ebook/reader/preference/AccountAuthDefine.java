/*
 * Names, as string constants, the scene values for sign-in, sign-out, password mismatch, and
 * forced sign-in and sign-out.
 */
package com.selletor.ebook.reader.preference;

public class AccountAuthDefine {
	public static final String SCHEME_PARAM_SCENE_SIGNIN = "com-access-signin";
	public static final String SCHEME_PARAM_SCENE_SIGNOUT = "com-access-signout";
	public static final String SCHEME_PARAM_SCENE_PASSWORD_MISMATCH = "com-access-password_mismatch";
	public static final String SCHEME_PARAM_SCENE_FORCE_SIGNIN = "com-access-force_signin";
	public static final String SCHEME_PARAM_SCENE_FORCE_SIGNOUT = "com-access-force_signout";

}
