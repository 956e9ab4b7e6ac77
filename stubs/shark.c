/*
 * Stand-in for "shark", the game's native engine, which is not in this repository and is not
 * rebuilt. It implements the JNI functions that DAL and DrawableView declare, so that the Java
 * side runs on its host, and nothing of the game itself:
 * - it logs what reached the engine, one line a call, to the file that SHARK_LOG names (else to
 *   stderr), and each non-zero signal that NilEvent returns;
 * - its frame is a plain RGB_565 background with a solid square where the pen last touched;
 * - PostUserEvent queues signals that NilEvent hands back, oldest first.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define QUEUE_SIZE 64
#define BACKGROUND 0x2444 /* dark green */
#define SQUARE 0xFFE0     /* yellow */
#define SQUARE_SIZE 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int width, height, changed;
static unsigned short *frame;
static int pen_x = -1, pen_y = -1;
static int queue[QUEUE_SIZE], queue_head, queue_count;
static int last_value;

static void log_args(const char *format, va_list args) {
    const char *path = getenv("SHARK_LOG");
    FILE *out = path && *path ? fopen(path, "a") : NULL;
    vfprintf(out ? out : stderr, format, args);
    fputc('\n', out ? out : stderr);
    if (out) fclose(out);
}

/* Callers hold the lock. */
static void log_line(const char *format, ...) {
    va_list args;
    va_start(args, format);
    log_args(format, args);
    va_end(args);
}

/* Logs an input that reaches the engine; each input marks the frame changed. */
static void log_input(const char *format, ...) {
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&lock);
    log_args(format, args);
    changed = 1;
    pthread_mutex_unlock(&lock);
    va_end(args);
}

/* Callers hold the lock. */
static void draw(void) {
    int scale = width > 320 ? 2 : 1;
    if (!frame) return;
    for (int i = 0; i < width * height; i++) frame[i] = BACKGROUND;
    if (pen_x < 0 || pen_y < 0) return;
    for (int y = pen_y * scale; y < pen_y * scale + SQUARE_SIZE * scale && y < height; y++)
        for (int x = pen_x * scale; x < pen_x * scale + SQUARE_SIZE * scale && x < width; x++)
            frame[y * width + x] = SQUARE;
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_org_dorveza_shark_DAL_Constructor(JNIEnv *env, jclass cls, jint w, jint h,
        jstring android_id, jstring android_ver, jstring filesdir, jstring locale) {
    const char *id = chars(env, android_id), *ver = chars(env, android_ver);
    const char *dir = chars(env, filesdir), *loc = chars(env, locale);
    pthread_mutex_lock(&lock);
    log_line("Constructor %d %d %s %s %s %s", w, h, id, ver, dir, loc);
    free(frame);
    width = w;
    height = h;
    frame = w > 0 && h > 0 ? malloc((size_t)w * h * sizeof *frame) : NULL;
    draw();
    changed = 1;
    pthread_mutex_unlock(&lock);
    release(env, android_id, id);
    release(env, android_ver, ver);
    release(env, filesdir, dir);
    release(env, locale, loc);
}

JNIEXPORT void JNICALL Java_org_dorveza_shark_DAL_Destructor(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    log_line("Destructor");
    free(frame);
    frame = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_dorveza_shark_DAL_ImportResourceFromAsset(JNIEnv *env, jclass cls,
        jstring apk_name, jint size, jint offset, jint resource_id) {
    const char *apk = chars(env, apk_name);
    long got = 0;
    FILE *in = apk ? fopen(apk, "rb") : NULL;
    if (in && size > 0 && fseek(in, offset, SEEK_SET) == 0) {
        char *data = malloc(size);
        if (data) got = fread(data, 1, size, in);
        free(data);
    }
    if (in) fclose(in);
    pthread_mutex_lock(&lock);
    log_line("ImportResourceFromAsset %d %d %d %ld %s", resource_id, size, offset, got, apk);
    pthread_mutex_unlock(&lock);
    release(env, apk_name, apk);
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DAL_KeyDown(JNIEnv *env, jclass cls, jint key, jint key_mode) {
    log_input("KeyDown %d %d", key, key_mode);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DAL_Pen(JNIEnv *env, jclass cls, jint btn, jint x, jint y) {
    if (btn == 1) {
        pthread_mutex_lock(&lock);
        pen_x = x;
        pen_y = y;
        draw();
        pthread_mutex_unlock(&lock);
    }
    log_input("Pen %d %d %d", btn, x, y);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DAL_Accelerometer(JNIEnv *env, jclass cls, jfloat xg, jfloat yg, jfloat zg) {
    log_input("Accelerometer %.3f %.3f %.3f", xg, yg, zg);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DAL_NilEvent(JNIEnv *env, jclass cls) {
    int signal = 0;
    pthread_mutex_lock(&lock);
    if (queue_count > 0) {
        signal = queue[queue_head];
        queue_head = (queue_head + 1) % QUEUE_SIZE;
        queue_count--;
        if (signal) log_line("NilEvent %d", signal);
    }
    pthread_mutex_unlock(&lock);
    return signal;
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DAL_PostUserEvent(JNIEnv *env, jclass cls, jint event_nr, jint value) {
    int queued = 0;
    pthread_mutex_lock(&lock);
    log_line("PostUserEvent %d %d", event_nr, value);
    if (queue_count < QUEUE_SIZE) {
        queue[(queue_head + queue_count) % QUEUE_SIZE] = event_nr;
        queue_count++;
        queued = 1;
    }
    last_value = value;
    changed = 1;
    pthread_mutex_unlock(&lock);
    return queued;
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DAL_getFPS(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_org_dorveza_shark_DAL_GetOpenURL(JNIEnv *env, jclass cls) {
    char url[64];
    pthread_mutex_lock(&lock);
    snprintf(url, sizeof url, "http://localhost/%d", last_value);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DrawableView_isItRepaintTime(JNIEnv *env, jclass cls) {
    int repaint;
    pthread_mutex_lock(&lock);
    repaint = changed;
    changed = 0;
    pthread_mutex_unlock(&lock);
    return repaint;
}

JNIEXPORT jint JNICALL Java_org_dorveza_shark_DrawableView_getBufferAsShort(JNIEnv *env, jclass cls,
        jobject buffer, jint w, jint h) {
    unsigned short *out = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    int done = 0;
    pthread_mutex_lock(&lock);
    if (frame && out) {
        jlong n = (jlong)width * height;
        if ((jlong)w * h < n) n = (jlong)w * h;
        if (capacity < n) n = capacity;
        for (jlong i = 0; i < n; i++) out[i] = frame[i];
        done = 1;
    }
    pthread_mutex_unlock(&lock);
    return done;
}
