/*
 * Sends form-encoded POST requests to endpoints supplied by a native WaldNDK object, one method
 * per operation, and hands the response body to a ResultInterface callback. Each POST method first
 * asks WaldNDK for a parameter map and stores it in the shared static REQUEST. It then builds an
 * HttpPost to the matching WaldNDK URL and adds every map entry as a field. Because each Thread's
 * run() is called directly, the request and the callback both happen on the caller's thread before
 * the method returns. The response text also lands in the static result field, which every POST
 * call overwrites.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mimerex.stamp.WaldNDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerUtil {
    public static final int RETRIEVE_SHOP = 0;
    /**
     * Shared by all request methods and exposed through setRequest and getRequest; each request
     * replaces it with the map from WaldNDK, so only the most recent parameters remain.
     */
    private static HashMap<String, Object> REQUEST = new HashMap<>();
    /**
     * Created when ServerUtil is initialized, which also triggers loading of the native library;
     * if that load fails, ServerUtil itself cannot initialize.
     */
    private static WaldNDK waldNDK = new WaldNDK();
    /**
     * Holds the body text of the last POST, or error if it failed; getLicenseKey never writes it.
     */
    public static String result = "";

    /**
     * Receives the response text: the body string, or error from the POST methods when building,
     * sending or reading the request fails.
     */
    public interface ResultInterface {
        void callbackResult(String string);
    }

    /**
     * Posts the fields from getSig to getURL(). Example: if getSig returns {a=1, b=2}, the body is
     * a=1&b=2, in HashMap iteration order, which is not guaranteed.
     */
    public static void doStamp(ResultInterface cb, String appSecret, String id, String pw, String url) {
        // Empties the map currently held, which may be one a caller passed to setRequest or
        // obtained from getRequest, before REQUEST is pointed at the new map.
        REQUEST.clear();
        REQUEST = waldNDK.getSig(appSecret, id, pw, url);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getURL());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                // Values pass through String.valueOf, so a null value is sent as the text null; if
                // the map itself is null, this loop throws outside the try block and the exception
                // propagates to the caller.
                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    // Encodes each name and value as application/x-www-form-urlencoded in UTF-8,
                    // so a space becomes + and non-ASCII text becomes percent-escaped bytes.
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    // No status code is checked, so the body of a non-2xx response is still passed
                    // to the callback as the result.
                    HttpResponse response = httpClient.execute(postMethod);
                    // EntityUtils.toString decodes using the charset the response declares,
                    // falling back to ISO-8859-1 when none is given.
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                // Runs after result is set on both the success and the failure path, so the
                // callback fires once for each call that reaches the try block.
                cb.callbackResult(result);
            }
        });
        // run() executes the Runnable on the current thread and no thread is started, so this call
        // blocks on network I/O until the callback has returned.
        thread.run();
    }

    /**
     * Same flow as doStamp, with the extra phone argument passed to getSig2 and the request posted
     * to getURL2().
     */
    public static void doStamp2(ResultInterface cb, String appSecret, String id, String pw, String phone, String url) {
        REQUEST.clear();
        REQUEST = waldNDK.getSig2(appSecret, id, pw, phone, url);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getURL2());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Sends the getSigForUse2 fields to getUseURL2(); the callback receives the body or error.
     */
    public static void useCoupon2(ResultInterface cb, String orgPhone, String orgCode, String ordId, String payId, String payPrice, String tms) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForUse2(orgPhone, orgCode, ordId, payId, payPrice, tms);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getUseURL2());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }
                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Pairs getSigForUse with getUseURL(); the five strings are handed to native code unchanged.
     */
    public static void useCoupon(ResultInterface cb, String phone, String token, String issueId, String ordPrice, String payPrice) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForUse(phone, token, issueId, ordPrice, payPrice);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getUseURL());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Pairs getSigForAppInfo with getInitCodeUrl() as the POST target.
     */
    public static void getAppInfo(ResultInterface cb, String ads, String tms) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForAppInfo(ads, tms);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getInitCodeUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Pairs getSigForRegisterToken with getRegisterUrl().
     */
    public static void registerToken(ResultInterface cb, String token, String adid) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForRegisterToken(token, adid);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getRegisterUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Pairs getSigForOrderHistory with getOrderHistoryUrl().
     */
    public static void registerOrderHistory(ResultInterface cb, String borgCode, String orgPhone, String memPhone, String memToken, String orderId) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForOrderHistory(borgCode, orgPhone, memPhone, memToken, orderId);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getOrderHistoryUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Like registerOrderHistory, but also passes pcode, streetCode, lat and lng, all as strings,
     * to getSigForOrderHistoryAddr, and posts to getOrderHistoryAddrUrl().
     */
    public static void registerOrderAddrHistory(ResultInterface cb, String borgCode, String orgPhone, String memPhone, String memToken, String orderId, String pcode, String streetCode, String lat, String lng) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForOrderHistoryAddr(borgCode, orgPhone, memPhone, memToken, orderId, pcode, streetCode, lat, lng);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getOrderHistoryAddrUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }
                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Fetches getLicenseURL() with a plain GET and no parameters; REQUEST and result are left
     * untouched.
     */
    public static void getLicenseKey(ResultInterface cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(waldNDK.getLicenseURL());
                    URLConnection conn = url.openConnection();
                    // The stream is decoded with the platform default charset, since no charset is
                    // passed to InputStreamReader.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String str = "";
                    // readLine drops line terminators, so a body of two lines, ab and cd, reaches
                    // the callback as abcd.
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        str += line;
                    }
                    reader.close();
                    cb.callbackResult(str);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.run();
    }

    /**
     * Pairs getSigForLocationPermission with getLocationPermissionUrl().
     */
    public static void getLocationPermission(ResultInterface cb, String phone, String token) {
        REQUEST.clear();
        REQUEST = waldNDK.getSigForLocationPermission(phone, token);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postMethod = new HttpPost(waldNDK.getLocationPermissionUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                for (final String key : REQUEST.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }

                try {
                    postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpClient.execute(postMethod);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                cb.callbackResult(result);
            }
        });
        thread.run();
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then gives null;
     * isConnectedOrConnecting also counts a network that is still being brought up. Reading
     * network state requires the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Stores the caller's map itself without copying; the next request method clears this same map
     * object before swapping in its own, so the caller's map ends up empty.
     */
    public static void setRequest(HashMap<String, Object> request) {
        ServerUtil.REQUEST = request;
    }

    /**
     * Returns the live shared map; a map obtained here is emptied by the next request call,
     * because clear() runs on it before REQUEST is reassigned.
     */
    public static HashMap<String, Object> getRequest() {
        return ServerUtil.REQUEST;
    }
}
