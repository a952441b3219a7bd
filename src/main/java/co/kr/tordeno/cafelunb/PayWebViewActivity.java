/*
 * Shows a payment page in a web view with JavaScript on, and turns the page's pay_result:
 * navigation into an activity result. Callers put the page URL on the intent with putUrl, start
 * the activity for a result and read the order id back; clickBack ends it without setting any
 * result.
 */
package co.kr.tordeno.cafelunb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The payment page. When the page ends the payment it navigates to "pay_result:" and the order
 * id, which is handed back as key_pay_result.
 */
public class PayWebViewActivity extends Activity {

    public WebView webView;

    /**
     * Call this on the launch intent before starting the activity, because onCreate loads whatever
     * is stored under pay_url.
     */
    public static void putUrl(Intent intent, String url) {
        intent.putExtra("pay_url", url);
    }

    public void clickBack(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        webView = findViewById(R.id.externalWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the pay_result: address itself.
                // For example, pay_result:O-77 splits into an empty string and O-77, so O-77 is
                // returned.
                if (url.startsWith("pay_result:")) {
                    Intent data = new Intent();
                    data.putExtra("key_pay_result", url.split("pay_result:")[1]);
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("pay_url"));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including after a result has been set, so the screen always leaves
        // with the same slide-down animation.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }
}
