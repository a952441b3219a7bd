/*
 * A WebView subclass for the app's web pages: it sets up JavaScript, storage and zoom, routes each
 * tapped link by scheme and by whether it lies on one of the app's own hosts, and exposes a script
 * bridge. Links, page-opened windows and bridge calls end in a WebViewCallback supplied by the
 * hosting screen, which also rewrites own URLs before they load here. Page keys made by toPagePath
 * decide whether a link is the root page. The hasError flag is shared by the error handlers,
 * onPageFinished and reload, and decides whether the error image stays up.
 */
package co.kr.tordeno.cafelunb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mimerex.stamp.util.ServerUtil;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.util.PaymentResults;
import shared.stamp.app.core.util.PrefsUtil;

public class WaldWebView extends WebView {
    public View errorImageView;

    /**
     * Set by main-frame load errors and cleared only by reload; while true, onPageFinished leaves
     * the error image showing.
     */
    public boolean hasError = false;
    public Handler uiHandler;
    public boolean pageFinished;
    /**
     * Construction time; the logo overlay is hidden only by a page that finishes more than 2000 ms
     * after it.
     */
    public long createdTime = 0;
    public RelativeLayout logoLayout;

    public WebViewCallback callback;
    /**
     * Page key of rootUrl as made by toPagePath; dispatchUrl compares each link's key with it.
     */
    public String rootPath;
    public String rootUrl;
    /**
     * When false, own order_result links that are not the root page go to openInApp instead of
     * loading here.
     */
    public boolean allowInternal;
    public Context appContext;

    public String getRootPath() {
        return rootPath;
    }

    public String toPagePath(String url) {
        Uri uri = Uri.parse(url);

        String ret = uri.getPath();
        // Opaque URLs such as "mailto:" links have no path and come back unchanged.
        if (ret == null) {
            return url;
        }
        ret = ret.replace("/webui_v2/", "");
        if (ret.contains(".php")) {
            ret = ret.replace(".php", "");
        }

        return ret;
    }

    /**
     * Runs from every constructor, before callback, errorImageView, rootPath and logoLayout are
     * set. Callback and rootPath must be set through their setters before pages load.
     */
    public final void initWebView(final Context context) {
        appContext = context;
        createdTime = System.currentTimeMillis();

        // Bound to the main looper so the delayed hiding of the error image runs on the UI thread.
        uiHandler = new Handler(context.getMainLooper());

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        getSettings().setSupportMultipleWindows(true);

        getSettings().setJavaScriptEnabled(true);

        // Page scripts reach WebBridge as a global object under this name; its methods run on a
        // WebView background thread, not the UI thread.
        addJavascriptInterface(new WebBridge(), "PaperlotBridge");

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        getSettings().setAllowFileAccessFromFileURLs(false);

        getSettings().setDomStorageEnabled(true);

        getSettings().setDatabaseEnabled(true);

        getSettings().setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache");
        getSettings().setAppCacheEnabled(true);

        // A database path is set only below KitKat; later WebView versions manage that storage
        // themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getSettings().setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");
        }

        setupClients();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Offline, returning false refuses the new window, and the error image shows if
                // one is set.
                if (!ServerUtil.isOnline(context)) {
                    if (errorImageView != null) {
                        errorImageView.setVisibility(VISIBLE);
                    }
                    return false;
                }

                // Popup windows are not shown; their URL is handed to the callback instead
                WebView newWebview = new WebView(view.getContext());
                // The throwaway view never loads anything: its first navigation is handed on and
                // returns true, so callback must be set before the page opens windows. A URL
                // containing "pay_request" starts payment; any other opens as a popup.
                newWebview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (url.contains("pay_request")) {
                            callback.startPayment(url);
                        } else {
                            callback.openPopup(url);
                        }

                        return true;
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("pay_request")) {
                            callback.startPayment(url);
                        } else {
                            callback.openPopup(url);
                        }
                        return true;
                    }
                });

                // Handing the new view to the transport and sending the message is what lets the
                // page's window request reach that first navigation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebview);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app shows the dialog and settles result itself; the
                // constructor's context is used, so it has to be one that can show dialogs.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms and Cancel cancels, which the page's confirm() sees as true or
                // false.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The field starts with the page's default value, and OK returns whatever text it
                // holds at that moment.
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                new AlertDialog.Builder(context)
                        .setView(input)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm(input.getText().toString());
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
        });

        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A fixed 100% text zoom keeps page text from following the system font size.
            getSettings().setTextZoom(100);
        }
    }

    public final void setupClients() {
        setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The 1 s delay keeps the error image up a moment after a good load; a page
                // finished while hasError is true leaves it showing.
                if (!hasError) {

                    if (errorImageView != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                errorImageView.setVisibility(GONE);
                            }
                        }, 1000);
                    }
                }

                WebBackForwardList history = copyBackForwardList();
                if (history.getSize() > 1) {
                    if (history.getCurrentIndex() > 1) {
                        WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
                        String prevUrl = item.getUrl();
                    }
                }

                pageFinished = true;

                long elapsed = System.currentTimeMillis() - createdTime;
                // Example: a first page finishing 1500 ms after construction leaves the logo up;
                // the next page to finish after 2000 ms hides it.
                if (elapsed > 2000 && logoLayout != null && logoLayout.getVisibility() == View.VISIBLE) {
                    logoLayout.setVisibility(View.GONE);
                }

                // Cookies are written to storage after each page so they persist across restarts;
                // below Lollipop this goes through CookieSyncManager.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older overload sets hasError for every error it receives, with no frame
                // check.
                super.onReceivedError(view, errorCode, description, failingUrl);
                hasError = true;

                Log.d("test", "page Error+ " + errorCode + " : " + description);

                // Views without an error image (sub pages, side menus) show none.
                if (errorImageView != null) {
                    errorImageView.setVisibility(VISIBLE);
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image, script or icon leaves the page shown.
                if (!request.isForMainFrame()) {
                    return;
                }
                hasError = true;

                Log.d("test", "page Error + " + error.toString());
                if (errorImageView != null) {
                    errorImageView.setVisibility(VISIBLE);
                }

            }

            // Both overloads delegate the page's own links, so old and new API levels share one
            // routing rule.
            @TargetApi(android.os.Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A frame inside the page (a map, a video) navigates by itself.
                if (!request.isForMainFrame()) {
                    return false;
                }
                String url = request.getUrl().toString();
                return dispatchUrl(url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return dispatchUrl(url);
            }

        });
    }

    /**
     * Always returns true, so the WebView never follows a main-frame link itself; every load goes
     * through loadUrl here or through callback. Checks run in order: dial and mail schemes,
     * logout, main pages, root page, order pages, then the rest.
     */
    public final boolean dispatchUrl(String url) {

        // Computed before the scheme checks; for dial and mail links it goes unused.
        String urlPath = toPagePath(url);

        // Every "callto" in the string becomes "tel", so "callto:123" dials "tel:123".
        if (url.startsWith("callto:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                    .parse(url.replace("callto", "tel")));
            startLinkApp(intent);

            return true;
        }

        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                    .parse(url));
            startLinkApp(intent);

            return true;
        }

        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
                    .parse(url));
            startLinkApp(intent);
            return true;
        }

        boolean ownUrl = isOwnUrl(url);

        // A logout page on an own host loads here as it is, without rewriteUrl.
        if (ownUrl && url.contains("user_logout.php"))
            loadUrl(url);
        else {
            // Own main pages always load here through rewriteUrl, whatever allowInternal is.
            if (ownUrl && (url.contains("main_red.php") || url.contains("/main.php") || url.contains("main_ex.php"))) {
                String modUrl = callback.rewriteUrl(url);
                loadUrl(modUrl);
            } else {
                // Example: rootUrl "<base>/webui_v2/menu.php" gives rootPath "menu", so
                // "<base>/webui_v2/menu.php?cat=2" reloads here through rewriteUrl. With
                // allowInternal true, setRootUrl must have run first.
                if (allowInternal && ownUrl && (rootPath.equalsIgnoreCase(urlPath))) {
                    String modUrl = callback.rewriteUrl(url);
                    loadUrl(modUrl);

                } else if (allowInternal && ownUrl && (url.contains("order_result"))) {
                    String modUrl = callback.rewriteUrl(url);
                    loadUrl(modUrl);

                } else if (ownUrl && (url.contains("order_cart"))) {
                    // Own cart pages open as a popup unless an earlier branch already matched
                    // them.
                    callback.openPopup(url);
                } else {
                    // A URL on another host goes outside, and so does an own URL on the alternate
                    // host that does not contain baseUrl.
                    if (!url.contains(PayRequestCodes.baseUrl) || !ownUrl) {
                        callback.openExternal(url);
                    } else if (ownUrl && (!urlPath.equalsIgnoreCase(rootPath))) {

                        // Own pages other than the root page open through openInApp; with
                        // allowInternal false this includes order_result pages.
                        callback.openInApp(url);
                    } else if (ownUrl) {
                        // Reached for the root page when allowInternal is false, giving the same
                        // rewrite and load as the branch above.
                        String modUrl = callback.rewriteUrl(url);
                        loadUrl(modUrl);

                    } else
                        callback.openPopup(url);
                }
            }
        }

        return true;
    }

    /**
     * Starts the app for a dial or mail link; where none is installed the link does nothing.
     */
    private void startLinkApp(Intent intent) {
        try {
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for URLs on either the base host or the alternate host.
     */
    private static boolean isOwnUrl(String url) {
        return isUnderBase(url, PayRequestCodes.baseUrl) || isUnderBase(url, PayRequestCodes.ALT_HOST_URL);
    }

    private static boolean isUnderBase(String url, String base) {
        if (url == null || base == null || !url.startsWith(base)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri baseUri = Uri.parse(base);
        String baseHost = baseUri.getHost();
        return baseHost != null
                && baseHost.equalsIgnoreCase(target.getHost())
                && baseUri.getPort() == target.getPort()
                && baseUri.getScheme() != null
                && baseUri.getScheme().equalsIgnoreCase(target.getScheme());
    }

    /**
     * Calls arrive on a WebView background thread, so callback implementations must switch to the
     * UI thread for view work, and callback must be set before any page calls these.
     */
    public class WebBridge {

        @JavascriptInterface
        public void showSideMenu(String message) {
            callback.showSideMenu(message);
        }

        @JavascriptInterface
        public void closeSideMenu(String message) {
            callback.closeSideMenu();
        }

        @JavascriptInterface
        public void clickSideMenu(String message) {
            callback.clickSideMenu(message);
        }

        @JavascriptInterface
        public void logOut(String message) {
            // Stored user data is cleared before the host hears of the logout; both unlink calls
            // below do the same.
            PrefsUtil.clearUserData(appContext);
            callback.logOut();
        }

        @JavascriptInterface
        public void refreshPage(String message) {
            callback.refreshPage();
        }

        @JavascriptInterface
        public void memberUnlink(String message) {
            PrefsUtil.clearUserData(appContext);
            callback.unlinkMember(message);
        }

        @JavascriptInterface
        public void memberUnlinkFinish(String message) {
            PrefsUtil.clearUserData(appContext);
            callback.finishUnlink();
        }

        @JavascriptInterface
        public void closeView(String message) {
            callback.closeView();
        }

        @JavascriptInterface
        public void setBrightness(String message) {
        }

        @JavascriptInterface
        public void getLonLat() {
            callback.requestLocation();
        }

        @JavascriptInterface
        public void payment(String message) {
            // Casts appContext, so the view must be created with an Activity context or this
            // throws ClassCastException.
            PaymentResults.requestPayment((Activity) appContext, message);
        }
    }

    /**
     * Every constructor runs initWebView once the WebView base is built.
     */
    public WaldWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public WaldWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public WaldWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
    }

    public void setErrorImageView(View ev) {
        this.errorImageView = ev;
    }

    public void setLogoLayout(RelativeLayout logoLayout) {
        this.logoLayout = logoLayout;
    }

    /**
     * The allowInternal flag is read for every link in dispatchUrl.
     */
    public final void setCallback(WebViewCallback callback, boolean allowInternal) {
        this.callback = callback;
        this.allowInternal = allowInternal;
    }

    /**
     * Also derives rootPath through toPagePath; for example "<base>/webui_v2/home.php" gives
     * "home".
     */
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
        this.rootPath = toPagePath(rootUrl);

        Log.d("test", "rootPath : " + rootPath);
    }

    @Override
    public void reload() {
        super.reload();
        // Cleared once super.reload() has started the load, so the reloaded page's onPageFinished
        // can hide the error image unless it fails again.
        hasError = false;
    }

    /**
     * Implemented by the hosting screen; this view only decides which method a link, window or
     * page call reaches.
     */
    public interface WebViewCallback {
        void showSideMenu(String url);

        void closeSideMenu();

        void clickSideMenu(String url);

        void logOut();

        void refreshPage();

        void closeView();

        void openInApp(String url);

        void openExternal(String url);

        void openPopup(String url);

        void startPayment(String url);

        /**
         * Returns the URL actually loaded in this view for own main, root and order_result pages.
         */
        String rewriteUrl(String url);

        void unlinkMember(String message);

        void finishUnlink();

        void requestLocation();
    }
}
