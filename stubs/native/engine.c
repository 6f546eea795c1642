/*
 * Stand-in for the app's native audio engine (libmain): the natives of TAudioInterface that load
 * the data, play loops and render them. It works on the plain data in src/main/assets, read
 * through the AssetManager the Java side hands in:
 *   config.txt                 drumsets, genres and their songsets (see its comments)
 *   Drumsets/<drumset>.txt     the sound of a drumset: freq, decay, gain
 *   Loops/<genre>/<song>.txt   the notes of the fifteen loops of a songset
 * There is no audio device: playback is a thread that follows the tempo on the clock and calls
 * the Java callbacks; rendering for export writes a short decaying tone per note.
 * Positions are in beats of a quarter note, as the Java side counts them.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NLOOPS 15
#define RENDER_RATE 44100.0
#define MAX_TONE 0.3 /* seconds */
#define MAX_EVENTS 64

static const char *LOOP_NAMES[NLOOPS] = {"1234", "Accent", "Empty", "Fill_A1", "Fill_A2", "Fill_A3",
    "Fill_B1", "Fill_B2", "Fill_B3", "Intro", "Main_A", "Main_B", "Outro", "Transition_A", "Transition_B"};

typedef struct { float pos; int note; float dur; } Note;
typedef struct { Note *notes; int count; double length; } Loop;
typedef struct { char name[64], drumset[64]; int bpm, beatsPerBar, beatUnit; } Song;
typedef struct { char name[64]; Song songs[8]; int nsongs; } Genre;

typedef struct {
    char drumsets[8][64];
    int ndrumsets;
    Genre genres[8];
    int ngenres;
    Loop loops[NLOOPS];                 /* of the loaded songset */
    int bpm, beatsPerBar, beatUnit, autoAccent;
    double freq, decay, gain;           /* of the loaded drumset */
    /* playback, guarded by lock */
    pthread_t thread;
    int threadRunning, quit;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int playing, paused, stopAtEnd, stops, announce;
    int cur, pending, beat;             /* beat: last beat reported, within the loop */
    double pos, pendingAt, last;        /* pendingAt: where the queued loop takes over */
    double stopAt;                      /* where an ending with no loop queued stops */
    /* rendering */
    int rloop, roverlay;
    double roverlayAt, rend;
    /* Java side, looked up during calls from Java */
    jclass audio, arrayList, songset, songsetInfo, noteinfo;
    jmethodID onLoop, onBeat, onPlaying, onStopped;
} Engine;

static JavaVM *jvm;
static int streamRate = 48000, streamFrames = 192;

/* ------------------------------------------------------------------ data */

/* Reads a whole asset into a NUL-terminated buffer (free it), or NULL when it is missing. */
static char *read_asset(JNIEnv *env, jobject am, const char *path)
{
    jclass amc = (*env)->GetObjectClass(env, am);
    jmethodID open = (*env)->GetMethodID(env, amc, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jstring jpath = (*env)->NewStringUTF(env, path);
    jobject in = (*env)->CallObjectMethod(env, am, open, jpath);
    if ((*env)->ExceptionCheck(env)) { /* IOException: no such asset */
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass inc = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inc, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inc, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 4096);
    char *buf = malloc(1);
    size_t len = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); break; }
        if (n < 0) break;
        buf = realloc(buf, len + n + 1);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)buf + len);
        len += n;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    buf[len] = 0;
    (*env)->DeleteLocalRef(env, chunk);
    (*env)->DeleteLocalRef(env, in);
    (*env)->DeleteLocalRef(env, jpath);
    return buf;
}

/* Copies s without leading and trailing blanks into out (size n). */
static void trim_copy(char *out, size_t n, const char *s)
{
    while (*s == ' ' || *s == '\t') s++;
    size_t len = strlen(s);
    while (len > 0 && strchr(" \t\r", s[len - 1])) len--;
    if (len >= n) len = n - 1;
    memcpy(out, s, len);
    out[len] = 0;
}

static int loop_index(const char *name)
{
    for (int i = 0; i < NLOOPS; i++)
        if (strcmp(LOOP_NAMES[i], name) == 0) return i;
    return -1;
}

static int loop_index_j(JNIEnv *env, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i = loop_index(name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return i;
}

static double bar_length(Engine *e) { return e->beatsPerBar * 4.0 / e->beatUnit; }
/* The start of the bar after the one playing (lock held). */
static double next_bar(Engine *e) { return (floor(e->pos / bar_length(e) + 1e-9) + 1) * bar_length(e); }

static void parse_config(Engine *e, char *text)
{
    char *save, *line;
    e->ndrumsets = e->ngenres = 0;
    for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char f[5][64];
        if (strncmp(line, "drumset ", 8) == 0 && e->ndrumsets < 8) {
            trim_copy(e->drumsets[e->ndrumsets++], 64, line + 8);
        } else if (strncmp(line, "genre ", 6) == 0 && e->ngenres < 8) {
            Genre *g = &e->genres[e->ngenres++];
            trim_copy(g->name, 64, line + 6);
            g->nsongs = 0;
        } else if (strncmp(line, "songset ", 8) == 0 && e->ngenres > 0) {
            Genre *g = &e->genres[e->ngenres - 1];
            if (g->nsongs == 8 || sscanf(line + 8, "%63[^;];%63[^;];%63[^;];%63[^;];%63[^;]",
                                         f[0], f[1], f[2], f[3], f[4]) != 5) continue;
            Song *s = &g->songs[g->nsongs++];
            trim_copy(s->name, 64, f[0]);
            trim_copy(s->drumset, 64, f[1]);
            s->bpm = atoi(f[2]);
            s->beatsPerBar = atoi(f[3]);
            s->beatUnit = atoi(f[4]);
        }
    }
}

/* Loop file: "loop <name>" lines, each followed by "<position> <note> <length>" lines. */
static void parse_loops(Engine *e, char *text)
{
    char *save, *line;
    Loop *l = NULL;
    for (int i = 0; i < NLOOPS; i++) {
        free(e->loops[i].notes);
        e->loops[i] = (Loop){NULL, 0, 0};
    }
    for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char name[32];
        Note n;
        if (sscanf(line, "loop %31s", name) == 1) {
            int i = loop_index(name);
            l = i < 0 ? NULL : &e->loops[i];
        } else if (l && sscanf(line, "%f %d %f", &n.pos, &n.note, &n.dur) == 3) {
            l->notes = realloc(l->notes, (l->count + 1) * sizeof(Note));
            l->notes[l->count++] = n;
        }
    }
    /* the last note closes the pattern: the loop lasts its position, in whole beats */
    for (int i = 0; i < NLOOPS; i++) {
        Loop *p = &e->loops[i];
        p->length = p->count ? round(p->notes[p->count - 1].pos) : 0;
        if (p->count && p->length < 1) p->length = bar_length(e);
    }
}

/* ------------------------------------------------------------------ playback */

enum { EV_LOOP, EV_BEAT, EV_PLAYING, EV_STOPPED };
typedef struct { int type, value; double pos, length; } Event;
typedef struct { Event ev[MAX_EVENTS]; int n; } Events;

static void push(Events *q, int type, int value, double pos, double length)
{
    if (q->n < MAX_EVENTS) q->ev[q->n++] = (Event){type, value, pos, length};
}

static double now_sec(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Moves the play position on by the time passed since the last step (lock held). */
static void step(Engine *e, Events *q)
{
    double t = now_sec();
    double remaining = (t - e->last) * e->bpm / 60.0;
    e->last = t;
    if (e->announce) {
        e->announce = 0;
        push(q, EV_LOOP, e->cur, 0, 0);
    }
    for (;;) {
        double end = e->loops[e->cur].length;
        if (e->pending >= 0 && e->pendingAt < end) end = e->pendingAt;
        if (e->pending < 0 && e->stopAtEnd && e->stopAt < end) end = e->stopAt;
        double nextBeat = (e->beat + 1) * 4.0 / e->beatUnit;
        double target = nextBeat < end ? nextBeat : end;
        double d = target - e->pos;
        if (d > remaining) {
            e->pos += remaining;
            break;
        }
        if (d > 0) remaining -= d;
        e->pos = target;
        if (target == end) { /* the loop ends, the queued loop takes over or the ending stops */
            if (e->pending >= 0) {
                e->cur = e->pending;
                e->pending = -1;
                push(q, EV_LOOP, e->cur, 0, 0);
            } else if (e->stopAtEnd) {
                e->playing = e->stopAtEnd = 0;
                push(q, EV_STOPPED, 0, 0, 0);
                return;
            }
            e->pos = 0;
            e->beat = -1;
            continue;
        }
        push(q, EV_BEAT, ++e->beat, 0, 0);
    }
    push(q, EV_PLAYING, 0, e->pos, e->loops[e->cur].length);
}

static void emit(JNIEnv *env, Engine *e, Events *q)
{
    for (int i = 0; i < q->n; i++) {
        Event *ev = &q->ev[i];
        if (ev->type == EV_LOOP) {
            jstring s = (*env)->NewStringUTF(env, LOOP_NAMES[ev->value]);
            (*env)->CallStaticVoidMethod(env, e->audio, e->onLoop, s);
            (*env)->DeleteLocalRef(env, s);
        } else if (ev->type == EV_BEAT) {
            (*env)->CallStaticVoidMethod(env, e->audio, e->onBeat, (jint)ev->value);
        } else if (ev->type == EV_PLAYING) {
            jvalue args[2];
            args[0].d = ev->pos;
            args[1].f = (jfloat)ev->length;
            (*env)->CallStaticVoidMethodA(env, e->audio, e->onPlaying, args);
        } else {
            (*env)->CallStaticVoidMethod(env, e->audio, e->onStopped);
        }
        if ((*env)->ExceptionCheck(env)) { /* a listener threw: report it and go on */
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
}

static void *play_thread(void *arg)
{
    Engine *e = arg;
    JNIEnv *env;
    /* one step per device buffer, at least 10 ms */
    double tick = (double)streamFrames / streamRate;
    struct timespec ts = {0, (long)((tick < 0.01 ? 0.01 : tick) * 1e9)};
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    pthread_mutex_lock(&e->lock);
    while (!e->quit) {
        int running = e->playing && !e->paused;
        if (!running && !e->stops) {
            pthread_cond_wait(&e->wake, &e->lock);
            continue;
        }
        Events q = {.n = 0};
        for (; e->stops > 0; e->stops--) push(&q, EV_STOPPED, 0, 0, 0);
        if (running) step(e, &q);
        pthread_mutex_unlock(&e->lock);
        emit(env, e, &q);
        if (running) nanosleep(&ts, NULL);
        pthread_mutex_lock(&e->lock);
    }
    pthread_mutex_unlock(&e->lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void start_thread(Engine *e)
{
    if (e->threadRunning) return;
    e->quit = 0;
    e->threadRunning = pthread_create(&e->thread, NULL, play_thread, e) == 0;
}

static void end_thread(Engine *e)
{
    if (!e->threadRunning) return;
    pthread_mutex_lock(&e->lock);
    e->quit = 1;
    e->playing = e->paused = 0;
    pthread_cond_signal(&e->wake);
    pthread_mutex_unlock(&e->lock);
    if (pthread_equal(pthread_self(), e->thread)) pthread_detach(e->thread); /* from a callback */
    else pthread_join(e->thread, NULL);
    e->threadRunning = 0;
}

/* Starts loop i now (lock held). */
static void start_now(Engine *e, int i)
{
    e->playing = 1;
    e->paused = e->stopAtEnd = 0;
    e->cur = i;
    e->pending = -1;
    e->pos = 0;
    e->beat = -1;
    e->announce = 1;
    e->last = now_sec();
    pthread_cond_signal(&e->wake);
}

/* ------------------------------------------------------------------ rendering */

/* Adds the tones of loop l, whose start lies at beat `start`, to n stereo frames from beat t. */
static void add_tones(Engine *e, Loop *l, double start, float *out, int n, double t)
{
    double spb = 60.0 / e->bpm;
    for (int k = 0; k < l->count; k++) {
        Note *note = &l->notes[k];
        if (note->dur <= 0) continue;
        double freq = e->freq * pow(2.0, (note->note - 36) / 12.0);
        double len = note->dur * spb < MAX_TONE ? note->dur * spb : MAX_TONE;
        double s0 = (start + note->pos - t) * spb * RENDER_RATE;
        int a = s0 > 0 ? (int)ceil(s0) : 0;
        int b = (int)ceil(s0 + len * RENDER_RATE);
        if (b > n) b = n;
        for (int i = a; i < b; i++) {
            double x = (i - s0) / RENDER_RATE;
            float v = (float)(e->gain * sin(2 * M_PI * freq * x) * exp(-e->decay * x));
            out[2 * i] += v;
            out[2 * i + 1] += v;
        }
    }
}

/* ------------------------------------------------------------------ natives */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_bravofen_beatstation_TAudioInterface_##name
#define ENGINE ((Engine *)(intptr_t)h)

static jclass global_class(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, name);
    jclass g = (*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
    return g;
}

NATIVE(void, setDefaultStreamValues)(JNIEnv *env, jclass c, jint sampleRate, jint framesPerBuffer)
{
    streamRate = sampleRate;
    streamFrames = framesPerBuffer;
}

NATIVE(jlong, createEngine)(JNIEnv *env, jclass c)
{
    Engine *e = calloc(1, sizeof(Engine));
    (*env)->GetJavaVM(env, &jvm);
    e->audio = (*env)->NewGlobalRef(env, c);
    e->arrayList = global_class(env, "java/util/ArrayList");
    e->songset = global_class(env, "com/bravofen/beatstation/Songset");
    e->songsetInfo = global_class(env, "com/bravofen/beatstation/SongsetInfo");
    e->noteinfo = global_class(env, "com/bravofen/beatstation/Noteinfo");
    e->onLoop = (*env)->GetStaticMethodID(env, c, "OnLoopChanged", "(Ljava/lang/String;)V");
    e->onBeat = (*env)->GetStaticMethodID(env, c, "OnBeatChanged", "(I)V");
    e->onPlaying = (*env)->GetStaticMethodID(env, c, "OnPlaying", "(DF)V");
    e->onStopped = (*env)->GetStaticMethodID(env, c, "OnPlayStopped", "()V");
    e->bpm = 120;
    e->beatsPerBar = e->beatUnit = 4;
    e->freq = 110;
    e->decay = 18;
    e->gain = 0.25;
    e->cur = e->pending = e->rloop = e->roverlay = -1;
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->wake, NULL);
    start_thread(e);
    return (jlong)(intptr_t)e;
}

NATIVE(void, initConfigs)(JNIEnv *env, jclass c, jlong h, jobject am)
{
    char *text = read_asset(env, am, "config.txt");
    if (!text) return;
    parse_config(ENGINE, text);
    free(text);
}

NATIVE(jobject, getDrumsetsConfig)(JNIEnv *env, jclass c, jlong h)
{
    Engine *e = ENGINE;
    jmethodID init = (*env)->GetMethodID(env, e->arrayList, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, e->arrayList, "add", "(Ljava/lang/Object;)Z");
    jobject list = (*env)->NewObject(env, e->arrayList, init);
    for (int i = 0; i < e->ndrumsets; i++) {
        jstring s = (*env)->NewStringUTF(env, e->drumsets[i]);
        (*env)->CallBooleanMethod(env, list, add, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return list;
}

NATIVE(jobject, getGenresConfig)(JNIEnv *env, jclass c, jlong h)
{
    Engine *e = ENGINE;
    jmethodID init = (*env)->GetMethodID(env, e->arrayList, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, e->arrayList, "add", "(Ljava/lang/Object;)Z");
    jmethodID newSongset = (*env)->GetMethodID(env, e->songset, "<init>", "(Ljava/lang/String;IIILjava/lang/String;)V");
    jmethodID newInfo = (*env)->GetMethodID(env, e->songsetInfo, "<init>", "(Ljava/util/ArrayList;Ljava/lang/String;)V");
    jobject genres = (*env)->NewObject(env, e->arrayList, init);
    for (int i = 0; i < e->ngenres; i++) {
        Genre *g = &e->genres[i];
        jobject songs = (*env)->NewObject(env, e->arrayList, init);
        for (int k = 0; k < g->nsongs; k++) {
            Song *s = &g->songs[k];
            jstring drumset = (*env)->NewStringUTF(env, s->drumset);
            jstring name = (*env)->NewStringUTF(env, s->name);
            jobject song = (*env)->NewObject(env, e->songset, newSongset, drumset, s->bpm, s->beatsPerBar, s->beatUnit, name);
            (*env)->CallBooleanMethod(env, songs, add, song);
            (*env)->DeleteLocalRef(env, song);
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, drumset);
        }
        jstring name = (*env)->NewStringUTF(env, g->name);
        jobject info = (*env)->NewObject(env, e->songsetInfo, newInfo, songs, name);
        (*env)->CallBooleanMethod(env, genres, add, info);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, songs);
    }
    return genres;
}

/* path: the drumset name; its sound is read from Drumsets/<name>.txt */
NATIVE(void, loadSoundfont)(JNIEnv *env, jclass c, jlong h, jstring jpath, jobject am)
{
    Engine *e = ENGINE;
    char path[256], *save, *line;
    const char *name = (*env)->GetStringUTFChars(env, jpath, NULL);
    snprintf(path, sizeof path, "Drumsets/%s.txt", name);
    (*env)->ReleaseStringUTFChars(env, jpath, name);
    char *text = read_asset(env, am, path);
    if (!text) return;
    pthread_mutex_lock(&e->lock);
    for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        sscanf(line, "freq %lf", &e->freq);
        sscanf(line, "decay %lf", &e->decay);
        sscanf(line, "gain %lf", &e->gain);
    }
    pthread_mutex_unlock(&e->lock);
    free(text);
}

/* Loads Loops/<loopsPrefix>/<songset>.txt: loopsPrefix is the genre, songset the song's name;
 * gg and nn are its beats per bar and beat unit. maxnn is not used by the stand-in. */
NATIVE(void, loadLoops)(JNIEnv *env, jclass c, jlong h, jstring jprefix, jstring jsong, jint gg, jint nn,
                        jint maxnn, jobject am)
{
    Engine *e = ENGINE;
    char path[512];
    const char *prefix = (*env)->GetStringUTFChars(env, jprefix, NULL);
    const char *song = (*env)->GetStringUTFChars(env, jsong, NULL);
    snprintf(path, sizeof path, "Loops/%s/%s.txt", prefix, song);
    (*env)->ReleaseStringUTFChars(env, jprefix, prefix);
    (*env)->ReleaseStringUTFChars(env, jsong, song);
    char *text = read_asset(env, am, path);
    if (!text) return;
    pthread_mutex_lock(&e->lock);
    if (e->playing) { /* the loops change under the playing one: stop it */
        e->playing = e->paused = 0;
        e->stops++;
        pthread_cond_signal(&e->wake);
    }
    if (gg > 0 && nn > 0) {
        e->beatsPerBar = gg;
        e->beatUnit = nn;
    }
    parse_loops(e, text);
    pthread_mutex_unlock(&e->lock);
    free(text);
}

NATIVE(jobject, getNotesinfo)(JNIEnv *env, jclass c, jlong h, jstring jname)
{
    Engine *e = ENGINE;
    jmethodID init = (*env)->GetMethodID(env, e->arrayList, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, e->arrayList, "add", "(Ljava/lang/Object;)Z");
    jmethodID newNote = (*env)->GetMethodID(env, e->noteinfo, "<init>", "(FIF)V");
    jobject list = (*env)->NewObject(env, e->arrayList, init);
    int i = loop_index_j(env, jname);
    if (i < 0) return list;
    pthread_mutex_lock(&e->lock);
    for (int k = 0; k < e->loops[i].count; k++) {
        Note *n = &e->loops[i].notes[k];
        jobject note = (*env)->NewObject(env, e->noteinfo, newNote, (jdouble)n->pos, n->note, (jdouble)n->dur);
        (*env)->CallBooleanMethod(env, list, add, note);
        (*env)->DeleteLocalRef(env, note);
    }
    pthread_mutex_unlock(&e->lock);
    return list;
}

NATIVE(void, setBpm)(JNIEnv *env, jclass c, jlong h, jint bpm)
{
    pthread_mutex_lock(&ENGINE->lock);
    if (bpm > 0) ENGINE->bpm = bpm;
    pthread_mutex_unlock(&ENGINE->lock);
}

NATIVE(void, setautoAccent)(JNIEnv *env, jclass c, jlong h, jboolean b)
{
    ENGINE->autoAccent = b;
}

/* Starts the loop now when idle; while one plays, queues it to take over at the next bar. */
NATIVE(void, playloop)(JNIEnv *env, jclass c, jlong h, jstring jname)
{
    Engine *e = ENGINE;
    int i = loop_index_j(env, jname);
    if (i < 0) return;
    pthread_mutex_lock(&e->lock);
    if (e->loops[i].count == 0) {
        /* not loaded: nothing to play */
    } else if (!e->playing) {
        start_now(e, i);
    } else {
        e->pending = i;
        e->pendingAt = next_bar(e);
        e->stopAtEnd = 0;
    }
    pthread_mutex_unlock(&e->lock);
}

/* Plays the loop now when idle. While one plays the loop would sound once over it (as Accent
 * does); the stand-in has no audio out, so that leaves playback as it is. */
NATIVE(void, playloopImmediately)(JNIEnv *env, jclass c, jlong h, jstring jname)
{
    Engine *e = ENGINE;
    int i = loop_index_j(env, jname);
    if (i < 0) return;
    pthread_mutex_lock(&e->lock);
    if (e->loops[i].count && !e->playing) start_now(e, i);
    pthread_mutex_unlock(&e->lock);
}

/* Moves the position within the playing loop to t beats. */
NATIVE(void, setPlaytime)(JNIEnv *env, jclass c, jlong h, jdouble t)
{
    Engine *e = ENGINE;
    pthread_mutex_lock(&e->lock);
    if (e->playing && t >= 0) {
        e->pos = fmod(t, e->loops[e->cur].length);
        e->beat = (int)ceil(e->pos * e->beatUnit / 4.0 - 1e-9) - 1;
    }
    pthread_mutex_unlock(&e->lock);
}

NATIVE(jboolean, isPlaying)(JNIEnv *env, jclass c, jlong h)
{
    return ENGINE->playing;
}

NATIVE(void, stopPlay)(JNIEnv *env, jclass c, jlong h)
{
    Engine *e = ENGINE;
    pthread_mutex_lock(&e->lock);
    int was = e->playing;
    e->playing = e->paused = 0;
    pthread_mutex_unlock(&e->lock);
    /* the stop is reported at once, on the caller's thread, before the caller goes on */
    if (was) (*env)->CallStaticVoidMethod(env, e->audio, e->onStopped);
}

NATIVE(void, stopPlayByEnding)(JNIEnv *env, jclass c, jlong h)
{
    Engine *e = ENGINE;
    pthread_mutex_lock(&e->lock);
    e->stopAtEnd = 1;
    /* a queued loop plays to its end; with none queued, playback stops at the end of this bar */
    e->stopAt = e->pending >= 0 ? HUGE_VAL : next_bar(e);
    pthread_mutex_unlock(&e->lock);
}

NATIVE(void, pauseEngine)(JNIEnv *env, jclass c, jlong h)
{
    pthread_mutex_lock(&ENGINE->lock);
    if (ENGINE->playing) ENGINE->paused = 1;
    pthread_mutex_unlock(&ENGINE->lock);
}

NATIVE(void, resumeEngine)(JNIEnv *env, jclass c, jlong h)
{
    Engine *e = ENGINE;
    pthread_mutex_lock(&e->lock);
    if (e->paused) {
        e->paused = 0;
        e->last = now_sec();
        pthread_cond_signal(&e->wake);
    }
    pthread_mutex_unlock(&e->lock);
}

/* Restarts the output: here, the playback thread if stopEngine ended it. */
NATIVE(void, restartEngine)(JNIEnv *env, jclass c, jlong h)
{
    start_thread(ENGINE);
}

/* Stops playback and its thread; the engine's memory stays until deleteEngine. */
NATIVE(void, stopEngine)(JNIEnv *env, jclass c, jlong h)
{
    end_thread(ENGINE);
}

NATIVE(void, deleteEngine)(JNIEnv *env, jclass c, jlong h)
{
    Engine *e = ENGINE;
    end_thread(e);
    for (int i = 0; i < NLOOPS; i++) free(e->loops[i].notes);
    (*env)->DeleteGlobalRef(env, e->audio);
    (*env)->DeleteGlobalRef(env, e->arrayList);
    (*env)->DeleteGlobalRef(env, e->songset);
    (*env)->DeleteGlobalRef(env, e->songsetInfo);
    (*env)->DeleteGlobalRef(env, e->noteinfo);
    pthread_mutex_destroy(&e->lock);
    pthread_cond_destroy(&e->wake);
    free(e);
}

NATIVE(void, startRender)(JNIEnv *env, jclass c, jlong h)
{
    pthread_mutex_lock(&ENGINE->lock);
    ENGINE->rloop = ENGINE->roverlay = -1;
    ENGINE->rend = 0;
    pthread_mutex_unlock(&ENGINE->lock);
}

/* The loop to render: its start is beat 0 of the audioT that RenderLoop gets from now on. */
NATIVE(void, startRenderLoop)(JNIEnv *env, jclass c, jlong h, jstring jname)
{
    Engine *e = ENGINE;
    int i = loop_index_j(env, jname);
    pthread_mutex_lock(&e->lock);
    e->roverlayAt -= e->rend; /* an overlay still sounding keeps its place in time */
    e->rloop = i;
    e->rend = 0;
    pthread_mutex_unlock(&e->lock);
}

/* A loop that sounds once over the rendered one, from beat audioTime (e.g. Accent). */
NATIVE(void, startRenderLoopImmediately)(JNIEnv *env, jclass c, jlong h, jstring jname, jdouble audioTime)
{
    Engine *e = ENGINE;
    int i = loop_index_j(env, jname);
    pthread_mutex_lock(&e->lock);
    e->roverlay = i;
    e->roverlayAt = audioTime;
    pthread_mutex_unlock(&e->lock);
}

/* Fills `frames` interleaved stereo frames (at 44100 Hz) from beat audioT of the rendered loop.
 * Returns true while the loop goes on after this block, false once the block reached its end
 * (or nothing is queued): the caller then queues the loop again from beat 0. */
NATIVE(jboolean, RenderLoop)(JNIEnv *env, jclass c, jlong h, jfloatArray jout, jint frames, jdouble audioT)
{
    Engine *e = ENGINE;
    jsize size = (*env)->GetArrayLength(env, jout) / 2;
    int n = frames < size ? frames : size;
    float *out = calloc(2 * (size_t)n + 1, sizeof(float));
    jboolean goesOn = JNI_FALSE;
    pthread_mutex_lock(&e->lock);
    if (e->rloop >= 0 && e->loops[e->rloop].count) {
        Loop *l = &e->loops[e->rloop];
        add_tones(e, l, 0, out, n, audioT);
        if (e->roverlay >= 0) {
            Loop *o = &e->loops[e->roverlay];
            add_tones(e, o, e->roverlayAt, out, n, audioT);
            if (audioT > e->roverlayAt + o->length) e->roverlay = -1;
        }
        e->rend = audioT + (double)n / RENDER_RATE * e->bpm / 60.0;
        goesOn = e->rend < l->length - 1e-9;
    }
    pthread_mutex_unlock(&e->lock);
    (*env)->SetFloatArrayRegion(env, jout, 0, 2 * n, out);
    free(out);
    return goesOn;
}

NATIVE(void, endRender)(JNIEnv *env, jclass c, jlong h)
{
    pthread_mutex_lock(&ENGINE->lock);
    ENGINE->rloop = ENGINE->roverlay = -1;
    pthread_mutex_unlock(&ENGINE->lock);
}
