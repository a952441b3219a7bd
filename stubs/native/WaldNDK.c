/*
 * Stand-in for libWaldNDK, the native library behind com.mimerex.stamp.WaldNDK. The real one
 * hides the app's URLs and signs its requests; none of that is recreated here. This one keeps the
 * base URL given to setTitleUrl, builds the site's pages under <base>/webui_v2/ from their
 * arguments, names the stub server's endpoints under <base>/api/, and hands each request's
 * arguments back as the form fields ServerUtil posts. getCertURL, getUserAgreeSocialUrl,
 * getUserSMSCertUrl and getOrderDetail are not called by the app and are left out.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static char base[1024] = "";

/* Formats a URL from the base and the given strings (%s each, NULL or a null jstring as ""). */
static jstring url(JNIEnv *env, const char *fmt, int n, ...) {
    const char *s[4] = {"", "", "", ""};
    jstring js[4] = {0};
    char out[4096];
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) {
        js[i] = va_arg(ap, jstring);
        if (js[i]) s[i] = (*env)->GetStringUTFChars(env, js[i], NULL);
    }
    va_end(ap);
    snprintf(out, sizeof out, fmt, base, s[0], s[1], s[2], s[3]);
    for (int i = 0; i < n; i++) {
        if (js[i]) (*env)->ReleaseStringUTFChars(env, js[i], s[i]);
    }
    return (*env)->NewStringUTF(env, out);
}

/* A HashMap of n pairs: a field name, then its jstring value. */
static jobject fields(JNIEnv *env, int n, ...) {
    jclass cls = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID put = (*env)->GetMethodID(env, cls, "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject map = (*env)->NewObject(env, cls, init);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) {
        jstring key = (*env)->NewStringUTF(env, va_arg(ap, const char *));
        jobject old = (*env)->CallObjectMethod(env, map, put, key, va_arg(ap, jstring));
        (*env)->DeleteLocalRef(env, key);
        if (old) (*env)->DeleteLocalRef(env, old);
    }
    va_end(ap);
    return map;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_mimerex_stamp_WaldNDK_##name
#define ENDPOINT(name, path) FN(jstring, name)(JNIEnv *env, jobject self) { return url(env, "%s/api/" path, 0); }

FN(void, setTitleUrl)(JNIEnv *env, jobject self, jstring u) {
    const char *s = (*env)->GetStringUTFChars(env, u, NULL);
    snprintf(base, sizeof base, "%s", s);
    (*env)->ReleaseStringUTFChars(env, u, s);
}

FN(jstring, getMainURL)(JNIEnv *env, jobject self, jstring pid, jstring uid, jstring app) {
    return url(env, "%s/webui_v2/main.php?pid=%s&uid=%s&app=%s", 3, pid, uid, app);
}

/* page is a page name and its first query key, such as "side_menu.php?pid=". */
FN(jstring, getUrlFromUrl)(JNIEnv *env, jobject self, jstring page, jstring pid, jstring uid) {
    return url(env, "%s/webui_v2/%s%s&uid=%s", 3, page, pid, uid);
}

FN(jstring, getOrderListUrl)(JNIEnv *env, jobject self, jstring pid, jstring uid) {
    return url(env, "%s/webui_v2/order_list.php?pid=%s&uid=%s", 2, pid, uid);
}

FN(jstring, getUserInitUrl)(JNIEnv *env, jobject self, jstring type) {
    return url(env, "%s/webui_v2/user_init.php?type=%s", 1, type);
}

FN(jstring, getUserLoginUrl)(JNIEnv *env, jobject self, jstring type) {
    return url(env, "%s/webui_v2/user_login.php?type=%s", 1, type);
}

FN(jstring, getUserAgreeUrl)(JNIEnv *env, jobject self, jstring type) {
    return url(env, "%s/webui_v2/user_agree.php?type=%s", 1, type);
}

ENDPOINT(getURL, "stamp")
ENDPOINT(getURL2, "stamp2")
ENDPOINT(getUseURL, "use_coupon")
ENDPOINT(getUseURL2, "use_coupon2")
ENDPOINT(getInitCodeUrl, "app_info")
ENDPOINT(getRegisterUrl, "register_token")
ENDPOINT(getOrderHistoryUrl, "order_history")
ENDPOINT(getOrderHistoryAddrUrl, "order_history_addr")
ENDPOINT(getLocationPermissionUrl, "location_permission")
ENDPOINT(getLicenseURL, "license")

FN(jobject, getSig)(JNIEnv *env, jobject self, jstring appSecret, jstring id, jstring pw, jstring u) {
    return fields(env, 4, "appSecret", appSecret, "id", id, "pw", pw, "url", u);
}

FN(jobject, getSig2)(JNIEnv *env, jobject self, jstring appSecret, jstring id, jstring pw, jstring phone,
                     jstring u) {
    return fields(env, 5, "appSecret", appSecret, "id", id, "pw", pw, "phone", phone, "url", u);
}

FN(jobject, getSigForAppInfo)(JNIEnv *env, jobject self, jstring ads, jstring tms) {
    return fields(env, 2, "ads", ads, "tms", tms);
}

FN(jobject, getSigForLocationPermission)(JNIEnv *env, jobject self, jstring phone, jstring token) {
    return fields(env, 2, "phone", phone, "token", token);
}

FN(jobject, getSigForOrderHistory)(JNIEnv *env, jobject self, jstring borgCode, jstring orgPhone,
                                   jstring memPhone, jstring memToken, jstring orderId) {
    return fields(env, 5, "borgCode", borgCode, "orgPhone", orgPhone, "memPhone", memPhone,
                  "memToken", memToken, "orderId", orderId);
}

FN(jobject, getSigForOrderHistoryAddr)(JNIEnv *env, jobject self, jstring borgCode, jstring orgPhone,
                                       jstring memPhone, jstring memToken, jstring orderId, jstring pcode,
                                       jstring streetCode, jstring lat, jstring lng) {
    return fields(env, 9, "borgCode", borgCode, "orgPhone", orgPhone, "memPhone", memPhone,
                  "memToken", memToken, "orderId", orderId, "pcode", pcode, "streetCode", streetCode,
                  "lat", lat, "lng", lng);
}

FN(jobject, getSigForRegisterToken)(JNIEnv *env, jobject self, jstring token, jstring adid) {
    return fields(env, 2, "token", token, "adid", adid);
}

FN(jobject, getSigForUse)(JNIEnv *env, jobject self, jstring phone, jstring token, jstring issueId,
                          jstring ordPrice, jstring payPrice) {
    return fields(env, 5, "phone", phone, "token", token, "issueId", issueId, "ordPrice", ordPrice,
                  "payPrice", payPrice);
}

FN(jobject, getSigForUse2)(JNIEnv *env, jobject self, jstring orgPhone, jstring orgCode, jstring ordId,
                           jstring payId, jstring payPrice, jstring tms) {
    return fields(env, 6, "orgPhone", orgPhone, "orgCode", orgCode, "ordId", ordId, "payId", payId,
                  "payPrice", payPrice, "tms", tms);
}
