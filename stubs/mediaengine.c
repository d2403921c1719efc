/*
 * Stand-in for the native media engine (libmediaengine), which is not part of this library and
 * is not rebuilt here. It provides only the JNI symbol that VideoCodecInfo's static initializer
 * calls, so that the class can load; the real engine caches its codec call-back ids there.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoCodecInfo_initIDs(JNIEnv *env, jclass clazz, jboolean bHasLibMediaNdk)
{
    (void)env;
    (void)clazz;
    (void)bHasLibMediaNdk;
}
