/*
 * Holds the string constants the program shares: the preferences store name, keys for stored token
 * and message data, an extension name, and the names of events fired from Java.
 */
package syvaVik;

@SuppressWarnings({"unused"})
public class ExConsts {

	public static String SHARED_PREFERENCES	="com.zalvolio.air.extensions.firebase.fcm";
	public static String KEY_DATA_MSG 		="keyDataMsg";
	public static String KEY_TOKEN			="token";
	public static String KEY_IS_TOKEN_REFRESHED= "isTokenRefreshed";
	// Same string value as SHARED_PREFERENCES.
	public static String ANE_NAME           = "com.zalvolio.air.extensions.firebase.fcm";

	// events fired from java
	public static String ON_TOKEN           = "onToken";
	public static String TOKEN_REFRESHED    = "onTokenRefresh";
	public static String ON_ERROR           = "onError";
	public static String ON_MESSAGE         = "onMessage";
	// These two event names follow the topic operation names rather than the on-prefixed pattern
	// above.
	public static String ON_SUBSCRIBE       = "subscribeToTopic";
	public static String ON_UNSUBSCRIBE     = "unsubscribeFromTopic";
}
