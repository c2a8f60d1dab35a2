/* Stand-in for the Cocos2d-x engine's native library libcocos2dlua (engine and Lua scripts):
 * it implements the natives the game declares and reports what it receives through android.util.Log. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "cocos2dlua"

static void report(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, text));
}

static void reportString(JNIEnv *env, const char *name, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    char *text = malloc(64 + (chars ? strlen(chars) : 4));
    sprintf(text, "%s %s", name, chars ? chars : "null");
    report(env, text);
    free(text);
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT jbyteArray JNICALL Java_com_zentalia_common_Helper_nativeGetImageData(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!file) return (*env)->NewByteArray(env, 0);
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    jbyte *data = malloc(size > 0 ? size : 1);
    size = fread(data, 1, size, file);
    fclose(file);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, data);
    free(data);
    return result;
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativeTakePhoto(JNIEnv *env, jclass cls, jboolean result) {
    report(env, result ? "nativeTakePhoto true" : "nativeTakePhoto false");
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativePickPhoto(JNIEnv *env, jclass cls, jboolean result) {
    report(env, result ? "nativePickPhoto true" : "nativePickPhoto false");
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativeOnImageSavedToGallery(JNIEnv *env, jclass cls, jboolean result) {
    report(env, result ? "nativeOnImageSavedToGallery true" : "nativeOnImageSavedToGallery false");
}

JNIEXPORT void JNICALL Java_com_zentalia_common_Helper_nativeDialogOnClick(JNIEnv *env, jclass cls, jint which) {
    char text[64];
    sprintf(text, "nativeDialogOnClick %d", which);
    report(env, text);
}

JNIEXPORT void JNICALL Java_com_common_android_jni_JniAppIndexing_sendInfo(JNIEnv *env, jclass cls, jstring data) {
    reportString(env, "sendInfo", data);
}

JNIEXPORT void JNICALL Java_com_zentalia_game_GZCocos2dxActivity_nativeSetupEnvironment(JNIEnv *env, jclass cls,
        jint platformCode, jboolean debugMode, jboolean enableEvent) {
    char text[128];
    sprintf(text, "nativeSetupEnvironment platform %d, debug %s, event %s", platformCode,
            debugMode ? "true" : "false", enableEvent ? "true" : "false");
    report(env, text);
}
