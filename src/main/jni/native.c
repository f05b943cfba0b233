/*
 * The app's native library "native" (com.pellania.audio.JNI), on FFmpeg.
 *
 * Timestamps are in the video stream's time base, the unit FrameDecoder.timeToTimestamp gives.
 * The frame shown at a timestamp is the last frame not after it (the first frame when none is).
 * Pixels are ARGB bytes A, R, G, B: the ints Java's big-endian IntBuffer reads.
 * One source is kept open between setAudioVideoSources and releaseAudioVideoResources; the calls
 * that only need its path (getKeyFramePts, extractVideoFrameJni) open a copy of their own, so they
 * do not move the decoder that getVideoFramesJni goes on with.
 * A stop (stopItJni(true), or updateJniWorkProgress answering true) ends the running task early;
 * each task clears the native flag when it starts, as JniTask clears stopRequested.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    AVPacket *pkt;
    AVFrame *frame;
    AVFrame *next; /* a decoded frame not handed out yet, when has_next */
    struct SwsContext *sws;
    int idx;
    int has_next;
} Video;

static Video src;
static char *src_path;
static pthread_mutex_t src_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int stop_flag;

static void close_video(Video *v)
{
    avcodec_free_context(&v->dec);
    avformat_close_input(&v->fmt);
    av_packet_free(&v->pkt);
    av_frame_free(&v->frame);
    av_frame_free(&v->next);
    sws_freeContext(v->sws);
    memset(v, 0, sizeof *v);
}

static int open_video(Video *v, const char *path)
{
    const AVCodec *codec;
    memset(v, 0, sizeof *v);
    if (avformat_open_input(&v->fmt, path, NULL, NULL) < 0)
        return -1;
    if (avformat_find_stream_info(v->fmt, NULL) < 0
            || (v->idx = av_find_best_stream(v->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0
            || !(v->dec = avcodec_alloc_context3(codec))
            || avcodec_parameters_to_context(v->dec, v->fmt->streams[v->idx]->codecpar) < 0
            || avcodec_open2(v->dec, codec, NULL) < 0) {
        close_video(v);
        return -1;
    }
    v->pkt = av_packet_alloc();
    v->frame = av_frame_alloc();
    v->next = av_frame_alloc();
    return 0;
}

/* A copy of the open source, for the calls that must not move its decoder */
static int open_source(Video *v)
{
    int r;
    pthread_mutex_lock(&src_lock);
    r = src_path ? open_video(v, src_path) : -1;
    pthread_mutex_unlock(&src_lock);
    return r;
}

/* The next frame in decoding order into f, the held one first; < 0 at the end of the stream */
static int read_frame(Video *v, AVFrame *f)
{
    int r;
    if (v->has_next) {
        v->has_next = 0;
        av_frame_unref(f);
        av_frame_move_ref(f, v->next);
        return 0;
    }
    while ((r = avcodec_receive_frame(v->dec, f)) == AVERROR(EAGAIN)) {
        if (av_read_frame(v->fmt, v->pkt) < 0) {
            avcodec_send_packet(v->dec, NULL); /* drain */
            continue;
        }
        if (v->pkt->stream_index == v->idx)
            avcodec_send_packet(v->dec, v->pkt);
        av_packet_unref(v->pkt);
    }
    return r;
}

static void seek_video(Video *v, int64_t ts)
{
    av_seek_frame(v->fmt, v->idx, ts, AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(v->dec);
    av_frame_unref(v->next);
    v->has_next = 0;
}

/* Seeks and leaves in v->frame the frame shown at ts; < 0 when nothing decodes */
static int frame_at(Video *v, int64_t ts)
{
    int got = 0;
    seek_video(v, ts);
    while (read_frame(v, v->next) == 0) {
        if (got && v->next->best_effort_timestamp > ts)
            break;
        av_frame_unref(v->frame);
        av_frame_move_ref(v->frame, v->next);
        got = 1;
    }
    return got - 1;
}

/* Scales f to w x h ARGB at dst */
static void to_argb(Video *v, AVFrame *f, uint8_t *dst, int w, int h)
{
    int stride = w * 4;
    v->sws = sws_getCachedContext(v->sws, f->width, f->height, f->format, w, h, AV_PIX_FMT_ARGB,
            SWS_BILINEAR, NULL, NULL, NULL);
    sws_scale(v->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, &dst, &stride);
}

static void put_long(uint8_t *p, int64_t value)
{
    int k;
    for (k = 0; k < 8; k++)
        p[k] = (uint8_t) ((uint64_t) value >> (56 - 8 * k));
}

static float duration_of(Video *v)
{
    AVStream *st = v->fmt->streams[v->idx];
    if (st->duration != AV_NOPTS_VALUE)
        return (float) (st->duration * av_q2d(st->time_base));
    return (float) (v->fmt->duration / (double) AV_TIME_BASE);
}

/* Seconds to timestamp, in float as FrameDecoder.timeToTimestamp computes it */
static int64_t to_ts(Video *v, float seconds)
{
    AVRational tb = v->fmt->streams[v->idx]->time_base;
    return (int64_t) (tb.den / (tb.num * 1.0f) * seconds);
}

static void fill_info(JNIEnv *env, jobject info, Video *v)
{
    AVStream *st = v->fmt->streams[v->idx];
    AVRational rate = st->avg_frame_rate.num ? st->avg_frame_rate : st->r_frame_rate;
    float duration = duration_of(v);
    int frames = st->nb_frames ? (int) st->nb_frames : (int) (duration * av_q2d(rate));
    jclass c = (*env)->GetObjectClass(env, info);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, c, "duration", "F"), duration);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, c, "setParams", "(IIIIIF)V"),
            st->codecpar->width, st->codecpar->height, frames, st->time_base.num, st->time_base.den,
            (jfloat) av_q2d(rate));
}

/* Reports progress; true when the task is to stop (a Java exception ends it too) */
static int report(JNIEnv *env, jobject thiz, jmethodID progress, int percent)
{
    return (*env)->ExceptionCheck(env) || (*env)->CallBooleanMethod(env, thiz, progress, percent)
            || (*env)->ExceptionCheck(env) || stop_flag;
}

static jmethodID progress_method(JNIEnv *env, jobject thiz)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateJniWorkProgress", "(I)Z");
}

JNIEXPORT jint JNICALL Java_com_pellania_audio_JNI_setAudioVideoSources(JNIEnv *env, jclass cls,
        jobjectArray paths, jintArray types)
{
    jint n = (*env)->GetArrayLength(env, paths), i, r = -1;
    jint *t = (*env)->GetIntArrayElements(env, types, NULL);
    pthread_mutex_lock(&src_lock);
    close_video(&src);
    free(src_path);
    src_path = NULL;
    /* The video is the source of type 1 */
    for (i = 0; i < n; i++) {
        if (t[i] == 1) {
            jstring s = (*env)->GetObjectArrayElement(env, paths, i);
            const char *p = (*env)->GetStringUTFChars(env, s, NULL);
            src_path = strdup(p);
            r = open_video(&src, p);
            (*env)->ReleaseStringUTFChars(env, s, p);
            break;
        }
    }
    pthread_mutex_unlock(&src_lock);
    (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL Java_com_pellania_audio_JNI_releaseAudioVideoResources(JNIEnv *env, jclass cls,
        jint sources, jboolean mux)
{
    pthread_mutex_lock(&src_lock);
    close_video(&src);
    free(src_path);
    src_path = NULL;
    pthread_mutex_unlock(&src_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_pellania_audio_JNI_getRawVideoInfoSimple(JNIEnv *env, jobject thiz,
        jobject info, jint track)
{
    pthread_mutex_lock(&src_lock);
    if (src.fmt)
        fill_info(env, info, &src);
    pthread_mutex_unlock(&src_lock);
}

/* Opens path itself; the middle frame copy and its sizes are not needed here */
JNIEXPORT void JNICALL Java_com_pellania_audio_JNI_getRawVideoInfoComplex(JNIEnv *env, jobject thiz,
        jobject info, jstring path, jobject buffer, jint w, jint h, jint shrink, jfloat midSeconds)
{
    Video v;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (open_video(&v, p) == 0) {
        fill_info(env, info, &v);
        close_video(&v);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_pellania_audio_JNI_seekVideoFrame(JNIEnv *env, jclass cls,
        jlong time, jint track)
{
    pthread_mutex_lock(&src_lock);
    if (src.fmt)
        seek_video(&src, time);
    pthread_mutex_unlock(&src_lock);
}

/* The timestamp of the frame shown at that time in seconds; -1 without a source */
JNIEXPORT jlong JNICALL Java_com_pellania_audio_JNI_getKeyFramePts(JNIEnv *env, jclass cls,
        jint index, jint track, jfloat seconds)
{
    Video v;
    jlong ts = -1;
    if (open_source(&v) == 0) {
        ts = to_ts(&v, seconds);
        if (frame_at(&v, ts) == 0)
            ts = v.frame->best_effort_timestamp;
        close_video(&v);
    }
    return ts;
}

/*
 * Decodes count frames from time on, at FrameDecoder's frameWidth x frameHeight, going on from
 * where the last call or seekVideoFrame left the decoder. Slot 0 holds the frame shown at time;
 * slots not filled get the timestamp Long.MAX_VALUE. Returns where the decoded range ends: the
 * timestamp of the next frame (held for the next call), Long.MAX_VALUE when the stream ended
 * after some frames, or time when nothing was decoded or the task was stopped.
 */
JNIEXPORT jlong JNICALL Java_com_pellania_audio_JNI_getVideoFramesJni(JNIEnv *env, jobject thiz,
        jobject pixels, jobject timestamps, jint track, jint count, jint maxWidth, jlong time)
{
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, pixels);
    uint8_t *tsb = (*env)->GetDirectBufferAddress(env, timestamps);
    jmethodID progress = progress_method(env, thiz);
    jlong end = time;
    int n = 0, i;
    stop_flag = 0;
    pthread_mutex_lock(&src_lock);
    if (src.fmt) {
        AVCodecParameters *par = src.fmt->streams[src.idx]->codecpar;
        float ratio = ((float) par->width) / (par->height * 1.0f);
        int fw = par->width >= maxWidth ? maxWidth : par->width;
        int fh = (int) (fw / ratio);
        /* The held frame comes after time when time's own frame was handed out already (the
           prefetch starts at the last frame of a block): decode from the key frame again. */
        if (src.has_next && src.next->best_effort_timestamp > time)
            seek_video(&src, time);
        for (;;) {
            int64_t pts;
            int slot;
            if (read_frame(&src, src.frame) < 0) {
                if (n > 0)
                    end = INT64_MAX;
                break;
            }
            pts = src.frame->best_effort_timestamp;
            if (n == count && pts > time) {
                av_frame_move_ref(src.next, src.frame);
                src.has_next = 1;
                end = pts;
                break;
            }
            slot = pts <= time ? 0 : n;
            to_argb(&src, src.frame, dst + (size_t) slot * fw * fh * 4, fw, fh);
            put_long(tsb + slot * 8, pts);
            n = slot + 1;
            if (report(env, thiz, progress, n * 100 / count)) {
                end = time;
                break;
            }
        }
        for (i = n; i < count; i++)
            put_long(tsb + i * 8, INT64_MAX);
    }
    pthread_mutex_unlock(&src_lock);
    return end;
}

/* Decodes the frame shown at time at full size into buffer, then saveExtractedFrame(w, h) */
JNIEXPORT void JNICALL Java_com_pellania_audio_JNI_extractVideoFrameJni(JNIEnv *env, jobject thiz,
        jobject buffer, jlong time, jint track, jboolean preview)
{
    Video v;
    stop_flag = 0;
    if (open_source(&v) == 0) {
        AVCodecParameters *par = v.fmt->streams[v.idx]->codecpar;
        if (frame_at(&v, time) == 0) {
            to_argb(&v, v.frame, (*env)->GetDirectBufferAddress(env, buffer), par->width, par->height);
            (*env)->CallVoidMethod(env, thiz,
                    (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "saveExtractedFrame", "(II)V"),
                    par->width, par->height);
        }
        close_video(&v);
    }
}

/*
 * Writes thumbnail i as w x h ARGB into buffer and calls argbToJpg(i, w, h), with ThumbnailsTask's
 * rule: the interval is duration / 100 s, at least 4 s; thumbnail i is the frame at the middle of
 * its slot, the last one midway between its slot start and the end. Returns the interval as
 * String.valueOf(float) writes it.
 */
JNIEXPORT jstring JNICALL Java_com_pellania_audio_JNI_extractThumbnailsJni(JNIEnv *env, jobject thiz,
        jobject buffer, jstring path, jint w, jint h)
{
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buffer);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jmethodID jpg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "argbToJpg", "(III)V");
    jmethodID progress = progress_method(env, thiz);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    float interval = 4;
    Video v;
    stop_flag = 0;
    if (open_video(&v, p) == 0) {
        float duration = duration_of(&v);
        int i, rows;
        interval = duration / (1.0f * 100);
        if (interval < 4)
            interval = 4;
        rows = (int) ceil(duration / interval);
        for (i = 0; i < rows; i++) {
            float t = i == rows - 1 ? (i * interval + duration) / 2 : (i + 0.5f) * interval;
            if (frame_at(&v, to_ts(&v, t)) == 0) {
                to_argb(&v, v.frame, dst, w, h);
                (*env)->CallVoidMethod(env, thiz, jpg, i, w, h);
            }
            if (report(env, thiz, progress, (i + 1) * 100 / rows))
                break;
        }
        close_video(&v);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return (*env)->CallStaticObjectMethod(env, string,
            (*env)->GetStaticMethodID(env, string, "valueOf", "(F)Ljava/lang/String;"), (jdouble) interval);
}

JNIEXPORT void JNICALL Java_com_pellania_audio_JNI_stopItJni(JNIEnv *env, jclass cls, jboolean stopDecoders)
{
    stop_flag = stopDecoders;
}
