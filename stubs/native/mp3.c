/*
 * Stand-in for the app's native audio engine (libmain): the MP3 encoder natives of
 * TAudioInterface, handed on to LAME. ExportDialog calls Mp3EncodeInit(2, 44100, 192), that is
 * (channels, sample rate, bit rate in kbps), and encodes blocks of interleaved stereo floats.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame;
static int channels;

JNIEXPORT void JNICALL Java_com_bravofen_beatstation_TAudioInterface_Mp3EncodeInit(JNIEnv *env, jclass c,
        jint numChannels, jint sampleRate, jint bitRate)
{
    if (lame) lame_close(lame);
    channels = numChannels;
    lame = lame_init();
    lame_set_num_channels(lame, numChannels);
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_brate(lame, bitRate);
    lame_set_mode(lame, numChannels == 1 ? MONO : JOINT_STEREO);
    lame_init_params(lame);
}

/* Encodes nsamples frames of buf (interleaved when stereo) into out and returns the bytes
 * written; nsamples 0 flushes the encoder's last frames. */
JNIEXPORT jint JNICALL Java_com_bravofen_beatstation_TAudioInterface_Mp3EncodeEncode(JNIEnv *env, jclass c,
        jfloatArray buf, jint nsamples, jbyteArray out, jint outSize)
{
    if (!lame) return 0;
    if (outSize > (*env)->GetArrayLength(env, out)) outSize = (*env)->GetArrayLength(env, out);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, out, NULL);
    int n;
    if (nsamples == 0) {
        n = lame_encode_flush(lame, (unsigned char *)mp3, outSize);
    } else {
        jfloat *pcm = (*env)->GetFloatArrayElements(env, buf, NULL);
        if (channels == 1)
            n = lame_encode_buffer_ieee_float(lame, pcm, pcm, nsamples, (unsigned char *)mp3, outSize);
        else
            n = lame_encode_buffer_interleaved_ieee_float(lame, pcm, nsamples, (unsigned char *)mp3, outSize);
        (*env)->ReleaseFloatArrayElements(env, buf, pcm, JNI_ABORT);
    }
    (*env)->ReleaseByteArrayElements(env, out, mp3, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_bravofen_beatstation_TAudioInterface_Mp3EncodeDestroy(JNIEnv *env, jclass c)
{
    if (lame) lame_close(lame);
    lame = NULL;
}
