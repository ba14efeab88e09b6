/*
 * JNI side of com.renriza.im.MediaWrapper.
 *
 * The buffer calls take (array, offset, length) in that order, as MediaWrapper's callers pass
 * them: writeH264Video/writeAacAudio(handle, buf, offset, count), speexDspProcess(handle, buf,
 * offset, byteCount) and resamplerProcess(handle, in, inOffset, inBytes, out, outOffset,
 * outBytes, unused). PCM is 16-bit mono in native (little-endian) byte order.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>

#include "colorconvert.h"
#include "mp4writer.h"

typedef struct {
    SpeexPreprocessState *state;
    int frameSize;
    spx_int16_t *frame;
} Denoiser;

typedef struct {
    SpeexResamplerState *state;
} Resampler;

static int range_ok(JNIEnv *env, jbyteArray array, jint offset, jint length)
{
    if (array == NULL || offset < 0 || length < 0) return 0;
    return (jlong)offset + length <= (*env)->GetArrayLength(env, array);
}

/* ---------- MP4 writer ---------- */

JNIEXPORT jlong JNICALL Java_com_renriza_im_MediaWrapper_initMp4writer(JNIEnv *env, jobject thiz,
        jstring fileName)
{
    if (fileName == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (path == NULL) return 0;
    Mp4Writer *w = mp4_writer_open(path);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return (jlong)(intptr_t)w;
}

JNIEXPORT void JNICALL Java_com_renriza_im_MediaWrapper_unInitMp4writer(JNIEnv *env, jobject thiz,
        jlong handle)
{
    mp4_writer_close((Mp4Writer *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_writeH264Video(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray buf, jint offset, jint count)
{
    if (handle == 0 || count <= 0 || !range_ok(env, buf, offset, count)) return 0;
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    if (data == NULL) return 0;
    int ret = mp4_writer_write_h264((Mp4Writer *)(intptr_t)handle, (uint8_t *)data + offset, count);
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_writeAacAudio(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray buf, jint offset, jint count)
{
    if (handle == 0 || count <= 0 || !range_ok(env, buf, offset, count)) return 0;
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    if (data == NULL) return 0;
    int ret = mp4_writer_write_aac((Mp4Writer *)(intptr_t)handle, (uint8_t *)data + offset, count);
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return ret;
}

/* ---------- noise suppressor ---------- */

JNIEXPORT jlong JNICALL Java_com_renriza_im_MediaWrapper_initSpeexDsp(JNIEnv *env, jobject thiz,
        jint frameSize, jint sampleRate)
{
    if (frameSize <= 0 || sampleRate <= 0) return 0;
    Denoiser *d = calloc(1, sizeof(*d));
    if (d == NULL) return 0;
    d->frameSize = frameSize;
    d->frame = malloc(frameSize * sizeof(spx_int16_t));
    d->state = speex_preprocess_state_init(frameSize, sampleRate);
    if (d->frame == NULL || d->state == NULL) {
        if (d->state) speex_preprocess_state_destroy(d->state);
        free(d->frame);
        free(d);
        return 0;
    }
    int on = 1;
    speex_preprocess_ctl(d->state, SPEEX_PREPROCESS_SET_DENOISE, &on);
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_com_renriza_im_MediaWrapper_unInitSpeexDsp(JNIEnv *env, jobject thiz,
        jlong handle)
{
    Denoiser *d = (Denoiser *)(intptr_t)handle;
    if (d == NULL) return;
    speex_preprocess_state_destroy(d->state);
    free(d->frame);
    free(d);
}

/*
 * Denoises byteCount bytes of PCM in place, frame by frame; a short last frame is padded with
 * silence. Returns the number of bytes processed, or -1.
 */
JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_speexDspProcess(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray buf, jint offset, jint byteCount)
{
    Denoiser *d = (Denoiser *)(intptr_t)handle;
    if (d == NULL || !range_ok(env, buf, offset, byteCount)) return -1;
    int samples = byteCount / 2;
    int frameBytes = d->frameSize * 2;
    for (int done = 0; done < samples; done += d->frameSize) {
        int n = samples - done < d->frameSize ? samples - done : d->frameSize;
        if (n < d->frameSize) memset(d->frame, 0, frameBytes);
        (*env)->GetByteArrayRegion(env, buf, offset + done * 2, n * 2, (jbyte *)d->frame);
        speex_preprocess_run(d->state, d->frame);
        (*env)->SetByteArrayRegion(env, buf, offset + done * 2, n * 2, (jbyte *)d->frame);
    }
    return samples * 2;
}

/* ---------- resampler ---------- */

JNIEXPORT jlong JNICALL Java_com_renriza_im_MediaWrapper_initResampler(JNIEnv *env, jobject thiz,
        jint inSampleRate, jint outSampleRate)
{
    if (inSampleRate <= 0 || outSampleRate <= 0) return 0;
    int err = 0;
    SpeexResamplerState *st = speex_resampler_init(1, inSampleRate, outSampleRate,
            SPEEX_RESAMPLER_QUALITY_VOIP, &err);
    if (st == NULL || err != RESAMPLER_ERR_SUCCESS) {
        if (st) speex_resampler_destroy(st);
        return 0;
    }
    Resampler *r = calloc(1, sizeof(*r));
    if (r == NULL) {
        speex_resampler_destroy(st);
        return 0;
    }
    r->state = st;
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_com_renriza_im_MediaWrapper_unInitResampler(JNIEnv *env, jobject thiz,
        jlong handle)
{
    Resampler *r = (Resampler *)(intptr_t)handle;
    if (r == NULL) return;
    speex_resampler_destroy(r->state);
    free(r);
}

/*
 * Resamples inBytes of PCM from in[inOffset] into out[outOffset], writing at most outBytes.
 * The arrays may be the same. Returns the number of bytes written, or -1.
 */
JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_resamplerProcess(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray in, jint inOffset, jint inBytes, jbyteArray out, jint outOffset,
        jint outBytes, jint unused)
{
    Resampler *r = (Resampler *)(intptr_t)handle;
    if (r == NULL || !range_ok(env, in, inOffset, inBytes) || !range_ok(env, out, outOffset, outBytes))
        return -1;
    spx_uint32_t inLen = inBytes / 2;
    spx_uint32_t outLen = outBytes / 2;
    spx_int16_t *inBuf = malloc((inLen + 1) * sizeof(spx_int16_t));
    spx_int16_t *outBuf = malloc((outLen + 1) * sizeof(spx_int16_t));
    if (inBuf == NULL || outBuf == NULL) {
        free(inBuf);
        free(outBuf);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, in, inOffset, inLen * 2, (jbyte *)inBuf);
    int err = speex_resampler_process_int(r->state, 0, inBuf, &inLen, outBuf, &outLen);
    if (err == RESAMPLER_ERR_SUCCESS)
        (*env)->SetByteArrayRegion(env, out, outOffset, outLen * 2, (jbyte *)outBuf);
    free(inBuf);
    free(outBuf);
    return err == RESAMPLER_ERR_SUCCESS ? (jint)(outLen * 2) : -1;
}

/* ---------- colour converters (0 on success) ---------- */

static int sizes_ok(JNIEnv *env, jint width, jint height, jbyteArray src, size_t srcSize,
        jbyteArray dst, size_t dstSize)
{
    if (width <= 0 || height <= 0 || src == NULL || dst == NULL) return 0;
    return (size_t)(*env)->GetArrayLength(env, src) >= srcSize
            && (size_t)(*env)->GetArrayLength(env, dst) >= dstSize;
}

typedef void (*Converter)(int width, int height, const uint8_t *src, uint8_t *dst);

static jint convert(JNIEnv *env, jint width, jint height, jbyteArray src, size_t srcSize,
        jbyteArray dst, size_t dstSize, Converter fn)
{
    if (!sizes_ok(env, width, height, src, srcSize, dst, dstSize)) return -1;
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (s == NULL) return -1;
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (d == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
        return -1;
    }
    fn(width, height, s, d);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_nv12ToArgb(JNIEnv *env, jclass clazz,
        jint width, jint height, jbyteArray nv12, jbyteArray rgb)
{
    return convert(env, width, height, nv12, yuv420_size(width, height), rgb,
            (size_t)width * height * 4, nv12_to_bgra);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_argbToI420(JNIEnv *env, jclass clazz,
        jint width, jint height, jbyteArray argb, jbyteArray i420)
{
    return convert(env, width, height, argb, (size_t)width * height * 4, i420,
            yuv420_size(width, height), bgra_to_i420);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_argbToNv12(JNIEnv *env, jclass clazz,
        jint width, jint height, jbyteArray argb, jbyteArray nv12)
{
    return convert(env, width, height, argb, (size_t)width * height * 4, nv12,
            yuv420_size(width, height), bgra_to_nv12);
}

JNIEXPORT jint JNICALL Java_com_renriza_im_MediaWrapper_i420ToNv12(JNIEnv *env, jclass clazz,
        jint width, jint height, jbyteArray i420, jbyteArray nv12)
{
    return convert(env, width, height, i420, yuv420_size(width, height), nv12,
            yuv420_size(width, height), i420_to_nv12);
}
