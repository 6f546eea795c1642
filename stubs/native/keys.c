/*
 * Stand-in for the app's native audio engine (libmain): the key and expiry natives of
 * TAudioInterface. It holds no key, so no purchase signature verifies and the licence check
 * stays in force. The expiry is kept as plain 8 bytes (big-endian milliseconds), and the
 * songset names stored in the database are left as they are.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_bravofen_beatstation_TAudioInterface_getkk(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jbyteArray JNICALL Java_com_bravofen_beatstation_TAudioInterface_getbb(JNIEnv *env, jclass c, jlong expiry)
{
    jbyte bytes[8];
    for (int i = 0; i < 8; i++) bytes[i] = (jbyte)(expiry >> (56 - 8 * i));
    jbyteArray out = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, out, 0, 8, bytes);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_bravofen_beatstation_TAudioInterface_gettt(JNIEnv *env, jclass c, jbyteArray info)
{
    jbyte bytes[8];
    jlong expiry = 0;
    if (!info || (*env)->GetArrayLength(env, info) < 8) return 0;
    (*env)->GetByteArrayRegion(env, info, 0, 8, bytes);
    for (int i = 0; i < 8; i++) expiry = (expiry << 8) | (bytes[i] & 0xff);
    return expiry;
}

JNIEXPORT void JNICALL Java_com_bravofen_beatstation_TAudioInterface_getvv(JNIEnv *env, jclass c, jbyteArray info, jint len)
{
}
