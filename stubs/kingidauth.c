/*
 * Stand-in for the sign-in service's native client library behind
 * com.solvevia.kingidsdk.KingIdAuthentication. The real library cannot be had here; this one is written from
 * the Java callers alone and implements only the natives they call (getToken, saveDeviceLogin,
 * encryptDeviceID), answering from their inputs. It talks to no server and writes nothing to stdout.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* UTF-8 copy of a Java string; "" for null. Free with free(). */
static char *copy(JNIEnv *env, jstring value) {
    const char *chars = value == NULL ? "" : (*env)->GetStringUTFChars(env, value, NULL);
    char *result = strdup(chars);
    if (value != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return result;
}

static jstring refuse(JNIEnv *env, int code, const char *message) {
    char answer[256];
    snprintf(answer, sizeof answer, "{\"error_code\":%d,\"message\":\"%s\"}", code, message);
    return (*env)->NewStringUTF(env, answer);
}

/* FNV-1a over the bytes of text, continuing from hash. */
static unsigned long long fnv1a(unsigned long long hash, const char *text) {
    for (; *text; text++) {
        hash ^= (unsigned char) *text;
        hash *= 1099511628211ULL;
    }
    return hash;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_getToken(JNIEnv *env, jclass cls,
        jstring appId, jstring accessCode, jstring redirectUri, jstring deviceId, jboolean development) {
    char *app = copy(env, appId);
    char *auth = copy(env, accessCode);
    jstring answer;
    if (*app == '\0' || *auth == '\0') {
        answer = refuse(env, 401, "app id and code are required");
    } else {
        unsigned long long hash = fnv1a(fnv1a(14695981039346656037ULL, app), "|");
        char token[64];
        snprintf(token, sizeof token, "{\"access_token\":\"%s%016llx\"}", development ? "dev-" : "",
                fnv1a(hash, auth));
        answer = (*env)->NewStringUTF(env, token);
    }
    free(app);
    free(auth);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_saveDeviceLogin(JNIEnv *env,
        jclass cls, jstring deviceId, jstring accessToken, jstring appId, jstring sdkName, jstring timestamp,
        jstring sdkVersion, jstring appVersion, jstring signature) {
    char *device = copy(env, deviceId);
    char *token = copy(env, accessToken);
    char *sign = copy(env, signature);
    jstring answer;
    if (*token == '\0' || *sign == '\0') {
        answer = refuse(env, 400, "access token and signature are required");
    } else {
        size_t size = 64 + strlen(device) + strlen(sign);
        char *json = malloc(size);
        snprintf(json, size, "{\"saved\":true,\"device_id\":\"%s\",\"signature\":\"%s\"}", device, sign);
        answer = (*env)->NewStringUTF(env, json);
        free(json);
    }
    free(device);
    free(token);
    free(sign);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_kingidsdk_KingIdAuthentication_encryptDeviceID(JNIEnv *env,
        jclass cls, jstring data) {
    char *text = copy(env, data);
    size_t length = strlen(text);
    char *hex = malloc(2 * length + 1);
    for (size_t i = 0; i < length; i++) {
        sprintf(hex + 2 * i, "%02x", (unsigned char) text[i]);
    }
    hex[2 * length] = '\0';
    jstring answer = (*env)->NewStringUTF(env, hex);
    free(text);
    free(hex);
    return answer;
}
