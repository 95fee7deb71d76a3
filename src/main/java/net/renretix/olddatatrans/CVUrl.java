/*
 * Holds the server base addresses and the endpoint URLs for login, sign-up, profile, asset,
 * password-recovery mail and sync, each built by appending a path to ValidBase.
 */
package net.renretix.olddatatrans;

public class CVUrl {
	public final static String ServerBase="http://api.example/api/v5/";
	
	
	public final static String LuWenquanTest="http://test.example/api/v5/";
	public final static String TestBase="http://api.example/api/exp/";
	
	/**
	 * Every endpoint derives from this one base, so pointing it elsewhere moves them all; as
	 * compile-time constants, code using them must be recompiled.
	 */
	public final static String ValidBase=ServerBase;
		
	public final static String UrlAvatarBase="http://assets.example/public/avatar/";
	
	public final static String UrlLogin=ValidBase+"user/login";
	public final static String UrlSignUp=ValidBase+"user/signup";
	public final static String UrlProfile=ValidBase+"user/profile";
	public final static String UrlAsset=ValidBase+"user/asset";
	public final static String UrlFindAccountPW=ValidBase+"mail/forget_pw";
	public final static String UrlFindAppPW=ValidBase+"mail/forget";
	public final static String UrlUpSync=ValidBase+"sync/upsync";
	public final static String UrlSyncPrepare=ValidBase+"sync/preparesync";
	public final static String UrlDownSync=ValidBase+"sync/downsync";

}
