/*
 * Shows the page named by the "external_url" extra and turns what the page does into an activity
 * result. When the page navigates to a "uid:" URL, the text after the prefix is returned with
 * RESULT_OK under MainActivity.uidExtraKey. A script closing the window, or the console reporting
 * that it may not, returns RESULT_CANCELED.
 */
package co.kr.tordeno.cafelunb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CertWebViewActivity extends Activity {

  public WebView webView;

  public Handler handler;

  public void clickBack(View view) {
    finish();
  }

  @Override
  public void finish() {
    super.finish();
    // Every exit goes through here, including clickBack and both result paths, so the screen
    // always leaves with the same downward slide.
    overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_external);

    handler = new Handler(getMainLooper());

    webView = findViewById(R.id.externalWebView);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        if (url.startsWith("uid:")) {
          // The result is posted to the main-looper handler, so setResult and finish run on the
          // main thread. For example, "uid:12345" splits into "" and "12345", and "12345" is
          // returned. Returning super's value still lets the WebView handle the URL.
          handler.post(new Runnable() {
            public void run() {
              Intent data = new Intent();
              data.putExtra(MainActivity.uidExtraKey, url.split("uid:")[1]);
              setResult(RESULT_OK, data);
              finish();
            }
          });
        }
        return super.shouldOverrideUrlLoading(view, request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("uid:")) {
          handler.post(new Runnable() {
            public void run() {
              Intent data = new Intent();
              data.putExtra(MainActivity.uidExtraKey, url.split("uid:")[1]);
              setResult(RESULT_OK, data);
              finish();
            }
          });
        }
        return super.shouldOverrideUrlLoading(view, url);
      }
    });

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setAllowFileAccessFromFileURLs(false);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        setResult(RESULT_CANCELED);
        finish();
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Matches the console text that is printed when window.close() is refused, and treats it
        // the same as a real window close.
        if (consoleMessage.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
          setResult(RESULT_CANCELED);
          finish();
        }
        return super.onConsoleMessage(consoleMessage);
      }
    });

    Intent intent = getIntent();
    String url = intent.getStringExtra("external_url");

    if (url != null) {
      Log.d("test", "url : " + url);
      webView.loadUrl(url);
    }
  }
}
