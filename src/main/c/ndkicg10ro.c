/*
 * ndkicg10ro: the app's own native library. DbAdapter.e2() and f1() open the local database
 * through the helper's getWritableDatabase(String) and getReadableDatabase(String) with an empty
 * password; Globals.ndkversion() answers the library's version.
 */
#include <jni.h>

#define NDK_VERSION "ndkicg10ro 1.0"

static jobject open_db(JNIEnv *env, jobject self, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, method,
            "(Ljava/lang/String;)Lnet/sqlcipher/database/SQLiteDatabase;");
    if (mid == NULL) {
        return NULL;
    }
    jstring password = (*env)->NewStringUTF(env, "");
    return (*env)->CallObjectMethod(env, self, mid, password);
}

JNIEXPORT jobject JNICALL Java_com_talrelin_classes_DbAdapter_e2(JNIEnv *env, jobject self)
{
    return open_db(env, self, "getWritableDatabase");
}

JNIEXPORT jobject JNICALL Java_com_talrelin_classes_DbAdapter_f1(JNIEnv *env, jobject self)
{
    return open_db(env, self, "getReadableDatabase");
}

JNIEXPORT jstring JNICALL Java_com_talrelin_classes_Globals_ndkversion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, NDK_VERSION);
}
