/*
 * Starts an outside payment by viewing a URL, and reads the order number and result code back from
 * the returned Intent.
 */
package shared.stamp.app.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Card payments through the card payment app: the page hands over the app's payment link, and
 * the app answers with the order number and its result code.
 */
public class PaymentResults {
    /**
     * Differs from PayRequestCodes.payRequestCode (102), so onActivityResult can route the two
     * kinds of payment.
     */
    public static final int requestCode = 103;

    public interface PaymentResultListener {
        void onResult(String orderNumber, String resultCode);
    }

    public static void requestPayment(Activity activity, String message) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(message)), requestCode);
    }

    public static void handleResult(Intent data, PaymentResultListener listener) {
        // Extras that are absent reach the listener as null.
        listener.onResult(data.getStringExtra("orderNumber"), data.getStringExtra("resultCode"));
    }
}
