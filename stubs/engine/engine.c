/*
 * Stand-in for the game's native engine (libBFG): every native method of com.evriren.AMTRoot,
 * with plain results. Each call is written with its arguments to the Android log under the tag
 * BFGEngine, so runs and tests can see what the engine was told. Its configuration comes from
 * system properties (bfg.engine.*) or environment variables (BFG_*), empty by default.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "BFGEngine"

typedef struct { char *s; size_t len, cap; } Buf;

static void put(Buf *b, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (b->len + n + 1 > b->cap) {
		b->cap = (b->len + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	va_start(ap, fmt);
	vsnprintf(b->s + b->len, n + 1, fmt, ap);
	va_end(ap);
	b->len += n;
}

static void sep(Buf *b, int i) { if (i > 0) put(b, ", "); }

static void putString(JNIEnv *env, Buf *b, jstring s) {
	if (s == NULL) { put(b, "null"); return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	put(b, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void putStrings(JNIEnv *env, Buf *b, jobjectArray a) {
	if (a == NULL) { put(b, "null"); return; }
	put(b, "[");
	for (jsize i = 0, n = (*env)->GetArrayLength(env, a); i < n; i++) {
		sep(b, i);
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
		putString(env, b, s);
		(*env)->DeleteLocalRef(env, s);
	}
	put(b, "]");
}

#define PUT_ARRAY(NAME, JTYPE, CTYPE, KIND, FMT, CAST) \
static void NAME(JNIEnv *env, Buf *b, JTYPE a) { \
	if (a == NULL) { put(b, "null"); return; } \
	jsize n = (*env)->GetArrayLength(env, a); \
	CTYPE *e = (*env)->Get##KIND##ArrayElements(env, a, NULL); \
	put(b, "["); \
	for (jsize i = 0; i < n; i++) { sep(b, i); put(b, FMT, CAST(e[i])); } \
	put(b, "]"); \
	(*env)->Release##KIND##ArrayElements(env, a, e, JNI_ABORT); \
}
#define BOOL_TEXT(v) ((v) ? "true" : "false")
#define AS_INT(v) ((int)(v))
#define AS_DOUBLE(v) ((double)(v))

PUT_ARRAY(putBooleans, jbooleanArray, jboolean, Boolean, "%s", BOOL_TEXT)
PUT_ARRAY(putInts, jintArray, jint, Int, "%d", AS_INT)
PUT_ARRAY(putFloats, jfloatArray, jfloat, Float, "%g", AS_DOUBLE)
PUT_ARRAY(putDoubles, jdoubleArray, jdouble, Double, "%g", AS_DOUBLE)
PUT_ARRAY(putBytes, jbyteArray, jbyte, Byte, "%d", AS_INT)

static void putByteArrays(JNIEnv *env, Buf *b, jobjectArray a) {
	if (a == NULL) { put(b, "null"); return; }
	put(b, "[");
	for (jsize i = 0, n = (*env)->GetArrayLength(env, a); i < n; i++) {
		sep(b, i);
		jbyteArray e = (jbyteArray)(*env)->GetObjectArrayElement(env, a, i);
		putBytes(env, b, e);
		(*env)->DeleteLocalRef(env, e);
	}
	put(b, "]");
}

/* Writes the finished line to android.util.Log.i(TAG, line) and frees the buffer. */
static void logCall(JNIEnv *env, Buf *b) {
	put(b, ")");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, b->s);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(b->s);
}

static Buf begin(const char *name) {
	Buf b = {NULL, 0, 0};
	put(&b, "%s(", name);
	return b;
}

/* The setting: system property `property`, else environment variable `envName`, else "". */
static jstring setting(JNIEnv *env, const char *property, const char *envName) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, property);
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key);
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, system);
	if (value != NULL) return value;
	const char *fromEnv = getenv(envName);
	return (*env)->NewStringUTF(env, fromEnv != NULL ? fromEnv : "");
}

#define FN(RET, NAME) JNIEXPORT RET JNICALL Java_com_evriren_AMTRoot_##NAME
#define NOARGS(NAME) FN(void, NAME)(JNIEnv *env, jclass cls) { Buf b = begin(#NAME); logCall(env, &b); }

FN(jboolean, init)(JNIEnv *env, jclass cls, jobject assets, jstring docsDir, jstring publicDocsDir, jstring cacheDir,
		jstring persistentStorageDir, jstring deviceId, jstring advertisingId, jstring androidDeviceId, jstring params, jfloat density) {
	Buf b = begin("init");
	put(&b, "%s, ", assets != NULL ? "assets" : "null");
	jstring strings[] = {docsDir, publicDocsDir, cacheDir, persistentStorageDir, deviceId, advertisingId, androidDeviceId, params};
	for (int i = 0; i < 8; i++) { putString(env, &b, strings[i]); put(&b, ", "); }
	put(&b, "%g", (double)density);
	logCall(env, &b);
	return JNI_TRUE;
}

FN(void, initFonts)(JNIEnv *env, jclass cls, jobject assets) {
	Buf b = begin("initFonts");
	put(&b, "%s", assets != NULL ? "assets" : "null");
	logCall(env, &b);
}

NOARGS(process)
NOARGS(shutdown)
NOARGS(onActivate)
NOARGS(onDeactivate)
NOARGS(onResumeForeground)
NOARGS(onEnterBackground)
NOARGS(onBackBtnPressed)

FN(jint, multiplayerNeedRunInBg)(JNIEnv *env, jclass cls) {
	jstring value = setting(env, "bfg.engine.runInBgSeconds", "BFG_RUN_IN_BG_SECONDS");
	const char *c = (*env)->GetStringUTFChars(env, value, NULL);
	jint seconds = atoi(c);
	(*env)->ReleaseStringUTFChars(env, value, c);
	Buf b = begin("multiplayerNeedRunInBg");
	logCall(env, &b);
	return seconds;
}

FN(void, onInputEvent)(JNIEnv *env, jclass cls, jfloatArray eventData, jint eventDataCount, jfloatArray allPointers, jint allPointersCount, jint kind) {
	Buf b = begin("onInputEvent");
	putFloats(env, &b, eventData);
	put(&b, ", %d, ", eventDataCount);
	putFloats(env, &b, allPointers);
	put(&b, ", %d, %d", allPointersCount, kind);
	logCall(env, &b);
}

FN(void, onSurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h) {
	Buf b = begin("onSurfaceChanged");
	put(&b, "%d, %d", w, h);
	logCall(env, &b);
}

FN(jstring, getAdServiceParams)(JNIEnv *env, jclass cls, jint type) {
	char property[64], envName[64];
	snprintf(property, sizeof property, "bfg.engine.adServiceParams.%d", type);
	snprintf(envName, sizeof envName, "BFG_AD_SERVICE_PARAMS_%d", type);
	Buf b = begin("getAdServiceParams");
	put(&b, "%d", type);
	logCall(env, &b);
	return setting(env, property, envName);
}

FN(jstring, getTapjoyParams)(JNIEnv *env, jclass cls) {
	Buf b = begin("getTapjoyParams");
	logCall(env, &b);
	return setting(env, "bfg.engine.tapjoyParams", "BFG_TAPJOY_PARAMS");
}

FN(void, onAdPrepared)(JNIEnv *env, jclass cls, jint type, jboolean available, jlong callback) {
	Buf b = begin("onAdPrepared");
	put(&b, "%d, %s, %lld", type, BOOL_TEXT(available), (long long)callback);
	logCall(env, &b);
}

FN(void, onAdReward)(JNIEnv *env, jclass cls, jint type, jint result, jlong callback) {
	Buf b = begin("onAdReward");
	put(&b, "%d, %d, %lld", type, result, (long long)callback);
	logCall(env, &b);
}

FN(void, onTrackingAttributionDataReceived)(JNIEnv *env, jclass cls, jstring data, jlong callback) {
	Buf b = begin("onTrackingAttributionDataReceived");
	putString(env, &b, data);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onAnalyticsConversionData)(JNIEnv *env, jclass cls, jint type, jstring data, jlong callback) {
	Buf b = begin("onAnalyticsConversionData");
	put(&b, "%d, ", type);
	putString(env, &b, data);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onPurchaseRequestProductInfoFinish)(JNIEnv *env, jclass cls, jobjectArray products, jobjectArray titles, jobjectArray prices,
		jbooleanArray owned, jlong callback) {
	Buf b = begin("onPurchaseRequestProductInfoFinish");
	putStrings(env, &b, products); put(&b, ", ");
	putStrings(env, &b, titles); put(&b, ", ");
	putStrings(env, &b, prices); put(&b, ", ");
	putBooleans(env, &b, owned);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onPurchaseFinish)(JNIEnv *env, jclass cls, jobjectArray products, jintArray states, jobjectArray signedData,
		jobjectArray signatures, jobjectArray errors, jlong callback) {
	Buf b = begin("onPurchaseFinish");
	putStrings(env, &b, products); put(&b, ", ");
	putInts(env, &b, states); put(&b, ", ");
	putStrings(env, &b, signedData); put(&b, ", ");
	putByteArrays(env, &b, signatures); put(&b, ", ");
	putStrings(env, &b, errors);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onPurchaseConsumed)(JNIEnv *env, jclass cls, jstring product, jboolean success, jstring error, jlong callback) {
	Buf b = begin("onPurchaseConsumed");
	putString(env, &b, product);
	put(&b, ", %s, ", BOOL_TEXT(success));
	putString(env, &b, error);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onGameCenterLoggedInStatusChanged)(JNIEnv *env, jclass cls, jboolean loggedIn, jboolean manually, jlong callback) {
	Buf b = begin("onGameCenterLoggedInStatusChanged");
	put(&b, "%s, %s, %lld", BOOL_TEXT(loggedIn), BOOL_TEXT(manually), (long long)callback);
	logCall(env, &b);
}

FN(void, onGameCenterLoadAchievementsComplete)(JNIEnv *env, jclass cls, jboolean success, jobjectArray ids, jobjectArray names,
		jobjectArray descriptions, jdoubleArray percents, jbooleanArray completed, jbooleanArray hidden, jlong callback) {
	Buf b = begin("onGameCenterLoadAchievementsComplete");
	put(&b, "%s, ", BOOL_TEXT(success));
	putStrings(env, &b, ids); put(&b, ", ");
	putStrings(env, &b, names); put(&b, ", ");
	putStrings(env, &b, descriptions); put(&b, ", ");
	putDoubles(env, &b, percents); put(&b, ", ");
	putBooleans(env, &b, completed); put(&b, ", ");
	putBooleans(env, &b, hidden);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onGameCenterAchievementUpdated)(JNIEnv *env, jclass cls, jboolean success, jstring id, jlong callback) {
	Buf b = begin("onGameCenterAchievementUpdated");
	put(&b, "%s, ", BOOL_TEXT(success));
	putString(env, &b, id);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onGameCenterSaveGameFinished)(JNIEnv *env, jclass cls, jboolean success, jstring name, jlong callback) {
	Buf b = begin("onGameCenterSaveGameFinished");
	put(&b, "%s, ", BOOL_TEXT(success));
	putString(env, &b, name);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onGameCenterLoadGameFinished)(JNIEnv *env, jclass cls, jbyteArray data, jstring name, jlong callback) {
	Buf b = begin("onGameCenterLoadGameFinished");
	putBytes(env, &b, data); put(&b, ", ");
	putString(env, &b, name);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onReceiveLocalNotification)(JNIEnv *env, jclass cls, jint tag) {
	Buf b = begin("onReceiveLocalNotification");
	put(&b, "%d", tag);
	logCall(env, &b);
}

FN(void, onReceivePushNotification)(JNIEnv *env, jclass cls, jstring pushId) {
	Buf b = begin("onReceivePushNotification");
	putString(env, &b, pushId);
	logCall(env, &b);
}

FN(void, onRegisterPushNotification)(JNIEnv *env, jclass cls, jboolean success, jstring tokenOrError, jlong callback) {
	Buf b = begin("onRegisterPushNotification");
	put(&b, "%s, ", BOOL_TEXT(success));
	putString(env, &b, tokenOrError);
	put(&b, ", %lld", (long long)callback);
	logCall(env, &b);
}

FN(void, onNotificationAvailabilityChanged)(JNIEnv *env, jclass cls, jboolean available, jlong callback) {
	Buf b = begin("onNotificationAvailabilityChanged");
	put(&b, "%s, %lld", BOOL_TEXT(available), (long long)callback);
	logCall(env, &b);
}

FN(void, onTextFieldEditingFinished)(JNIEnv *env, jclass cls, jint id, jstring text, jboolean byReturnKey) {
	Buf b = begin("onTextFieldEditingFinished");
	put(&b, "%d, ", id);
	putString(env, &b, text);
	put(&b, ", %s", BOOL_TEXT(byReturnKey));
	logCall(env, &b);
}
