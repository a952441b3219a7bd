/*
 * Loads the native library WaldNDK when the class is first initialized and exposes native methods
 * that return endpoint URL strings, or maps of request parameters built from the given arguments.
 * ServerUtil pairs them: a getSig... method supplies the form fields and a matching URL getter
 * supplies the POST target. The Java class holds no state of its own, so all results come from
 * native code.
 */
package com.mimerex.stamp;

import java.util.HashMap;

public class WaldNDK {
    static {
        // Runs once per class load; if the library cannot be found, System.loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize, so none of the methods below can
        // be reached.
        System.loadLibrary("WaldNDK");
    }
    public native String getURL();
    public native String getCertURL(String cert);
    public native String getLicenseURL();
    public native String getUserAgreeSocialUrl(String cert);
    public native String getUserSMSCertUrl(String cert);
    public native String getUserAgreeUrl(String cert);
    public native String getUserLoginUrl(String cert);
    public native String getUserInitUrl(String cert);
    public native String getLocationPermissionUrl();
    public native String getOrderHistoryUrl();
    public native String getOrderHistoryAddrUrl();
    public native String getRegisterUrl();
    public native String getUseURL();
    public native String getInitCodeUrl();
    /**
     * ServerUtil sends every entry of a returned map as one form field, converting each value with
     * String.valueOf.
     */
    public native HashMap<String, Object> getSig(String appSecret, String id, String pw, String url);
    public native HashMap<String, Object> getSig2(String appSecret, String id, String pw, String phone, String url);
    public native HashMap<String, Object> getSigForAppInfo(String ads, String tms);
    public native HashMap<String, Object> getSigForLocationPermission(String phone, String token);
    public native HashMap<String, Object> getSigForOrderHistory(String borgCode, String orgPhone, String memPhone, String memToken, String orderId);
    public native HashMap<String, Object> getSigForRegisterToken(String token, String adid);
    public native HashMap<String, Object> getSigForUse(String phone, String token, String issueId, String ordPrice, String payPrice);
    public native String getURL2();
    public native String getUseURL2();
    public native HashMap<String, Object> getSigForUse2(String orgPhone, String orgCode, String ordId, String payId, String payPrice, String tms);
    public native HashMap<String, Object> getSigForOrderHistoryAddr(String borgCode, String orgPhone, String memPhone, String memToken, String orderId, String pcode, String streetCode, String lat, String lng);
    public native String getMainURL(String memPhoneEnc, String appKey, String code);
    public native String getUrlFromUrl(String url, String appKey, String token);
    public native void setTitleUrl(String url);
    public native String getOrderListUrl(String orgCode, String appKey);
    public native String getOrderDetail(String orgCode, String posCode, String sign, String appKey);
}
