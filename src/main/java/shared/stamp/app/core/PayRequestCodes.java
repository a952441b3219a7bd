/*
 * Holds the server base URLs, read once when the class loads from system properties with local
 * defaults, along with fixed site, app and server-type codes and a request code.
 */
package shared.stamp.app.core;

/**
 * The server the app talks to and the codes it sends. The base URL is a setting: the system
 * property cafelunb.base.url, or this machine's stub server when it is unset.
 */
public class PayRequestCodes {
    public static final String baseUrl = System.getProperty("cafelunb.base.url", "http://localhost:18080");

    // The second host whose pages the web views accept as the app's own.
    public static final String ALT_HOST_URL = System.getProperty("cafelunb.alt.url", "http://localhost:18081");

    public static final String siteCode = "cafelunb";
    public static final String appCode = "cafelunb_android";
    public static final String SERVER_TYPE = "real";

    /**
     * Request code for PayWebViewActivity results. It differs from PaymentResults.requestCode
     * (103), so the two results can be told apart.
     */
    public static final int payRequestCode = 102;
}
