/*
 * Stand-in for the native engine library sppe-android-backend (decoders, audio and video output,
 * libass), which is not in the repository. It is not that engine: it plays YUV4MPEG2 (.y4m) files
 * on a clock without decoding a pixel, reads SubRip (.srt) subtitles, and draws each subtitle
 * character as a plain 8x16 cell into the RGBA overlay, so that SppeEngine's own calls run under
 * Robolectric. Every answer is computed from what it was given. It holds exactly the JNI
 * functions that SppeEngine calls, bound to SppeNative's package, object and method names.
 * The Maven build compiles it into target/native/libsppe-android-backend.so before the tests.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_net_ralvimex_scorpioplayer2027_engine_SppeNative_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define TPS 10000000LL /* ticks per second: one tick is 100 ns */
#define LOG_MAX 4096   /* the backend log keeps its newest lines within this many bytes */

typedef struct { long long start, end; char *text, *over; } Cue;
typedef struct { char *path; Cue *cues; int n; } Sub;
/* What a scan of a Y4M file finds. */
typedef struct { int w, h, num, den, depth, chroma; long long frames, size; } Media;

typedef struct {
    pthread_mutex_t mu; /* getters run on other threads than the pump */
    int surface, force_sw, fd, open, playing, eof;
    Media m;
    char name[256], err[512], log[LOG_MAX];
    char *config, *shown; /* shown: the subtitle text the overlay shows, NULL for none */
    double rate;
    long long dur, clock, audio_delay, sub_delay, landed, next, last_ns;
    int hw, sw, sel[4], nsubs;
    Sub *subs;
    unsigned char *px; /* overlay RGBA, NULL when empty */
    int ow, oh, ox, oy, gen, pushes;
} St;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static char g_open_err[512];

/* A growable string for the JSON answers. */
typedef struct { char *p; size_t n, cap; } Buf;

static void bput(Buf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->n + k + 1 > b->cap) {
        b->cap = (b->n + k + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->n, k + 1, fmt, ap);
    va_end(ap);
    b->n += k;
}

/* A JSON string literal, or null for NULL. */
static void bstr(Buf *b, const char *s) {
    if (!s) { bput(b, "null"); return; }
    bput(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') bput(b, "\\%c", c);
        else if (c == '\n') bput(b, "\\n");
        else if (c < 0x20) bput(b, "\\u%04x", c);
        else bput(b, "%c", c);
    }
    bput(b, "\"");
}

/* Hands a Buf to Java as a String and frees it; null for an empty Buf. */
static jstring jout(JNIEnv *env, Buf *b) {
    jstring r = b->p ? (*env)->NewStringUTF(env, b->p) : NULL;
    free(b->p);
    return r;
}

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static long long now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* Appends a line to the backend log, dropping the oldest lines when it would overflow. */
static void logf_(St *st, const char *fmt, ...) {
    char line[600];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    strcat(line, "\n");
    size_t k = strlen(line), n = strlen(st->log);
    while (n && n + k >= LOG_MAX) {
        char *nl = strchr(st->log, '\n');
        size_t cut = nl ? (size_t)(nl - st->log) + 1 : n;
        memmove(st->log, st->log + cut, n - cut + 1);
        n -= cut;
    }
    strcat(st->log, line);
}

/* Start of frame k in ticks, and the frame that holds tick t. */
static long long frame_start(const Media *m, long long k) { return k * m->den * TPS / m->num; }
static long long frame_at(const Media *m, long long t) {
    long long k = t * m->num / (m->den * TPS);
    /* Frame starts are truncated to whole ticks, so the next one may already lie at t. */
    return frame_start(m, k + 1) <= t ? k + 1 : k;
}

/* Bytes of one frame's picture after its FRAME line. */
static long long frame_bytes(const Media *m) {
    long long px = (long long)m->w * m->h;
    long long b = m->chroma == 422 ? px * 2 : m->chroma == 444 ? px * 3
                : m->chroma == 400 ? px : px * 3 / 2;
    return m->depth > 8 ? b * 2 : b;
}

/*
 * Reads the Y4M header at off and walks the frames up to end. 0, -errno when the file can't be
 * read (fd < 0: the open that gave it failed), or -22 when it is not Y4M; why gets the reason.
 */
static int y4m_scan(int fd, long long off, long long len, Media *m, char *why, size_t wl) {
    struct stat sb;
    int e = fd < 0 || fstat(fd, &sb) != 0 ? errno : 0;
    if (e) { snprintf(why, wl, "%s", strerror(e)); return -e; }
    long long end = len > 0 ? off + len : sb.st_size;
    char hdr[1024];
    ssize_t got = pread(fd, hdr, sizeof hdr - 1, off);
    if (got < 0) { e = errno; snprintf(why, wl, "%s", strerror(e)); return -e; }
    hdr[got] = 0;
    char *eol = strchr(hdr, '\n');
    memset(m, 0, sizeof *m);
    m->size = end - off;
    m->chroma = 420;
    m->depth = 8;
    if (strncmp(hdr, "YUV4MPEG2 ", 10) != 0 || !eol) {
        snprintf(why, wl, "not a YUV4MPEG2 file");
        return -22;
    }
    *eol = 0;
    for (char *save, *tok = strtok_r(hdr + 10, " ", &save); tok; tok = strtok_r(NULL, " ", &save)) {
        if (tok[0] == 'W') m->w = atoi(tok + 1);
        else if (tok[0] == 'H') m->h = atoi(tok + 1);
        else if (tok[0] == 'F') sscanf(tok + 1, "%d:%d", &m->num, &m->den);
        else if (tok[0] == 'C') {
            size_t tl = strlen(tok);
            m->chroma = !strncmp(tok + 1, "422", 3) ? 422 : !strncmp(tok + 1, "444", 3) ? 444
                      : !strncmp(tok + 1, "mono", 4) ? 400 : 420;
            if (tl > 3 && tok[tl - 3] == 'p') {
                int d = atoi(tok + tl - 2);
                if (d == 10 || d == 12 || d == 16) m->depth = d;
            }
        }
    }
    if (m->w <= 0 || m->h <= 0 || m->num <= 0 || m->den <= 0) {
        snprintf(why, wl, "not a YUV4MPEG2 file: no size or frame rate in its header");
        return -22;
    }
    long long pos = off + (eol - hdr) + 1, fb = frame_bytes(m);
    char line[256];
    /* Each frame is a FRAME line and its picture; a frame cut short is not counted. */
    for (;;) {
        got = pread(fd, line, sizeof line - 1, pos);
        if (got < 6) break;
        line[got] = 0;
        char *nl = strchr(line, '\n');
        if (strncmp(line, "FRAME", 5) != 0 || !nl) break;
        pos += (nl - line) + 1 + fb;
        if (pos > end) break;
        m->frames++;
    }
    return 0;
}

static St *S(jlong h) {
    St *st = (St *)(intptr_t)h;
    if (st) pthread_mutex_lock(&st->mu);
    return st;
}
#define UNLOCK(st) pthread_mutex_unlock(&(st)->mu)

/*
 * Replaces the overlay image (NULL and 0 x 0 for empty), centred at the bottom of the video; each
 * change bumps the generation, each image counts as a push.
 */
static void ov_set(St *st, unsigned char *px, int w, int h) {
    free(st->px);
    st->px = px;
    st->ow = w; st->oh = h;
    st->ox = px ? (st->m.w - w) / 2 : 0;
    st->oy = px ? st->m.h - h - st->m.h / 20 : 0;
    st->gen++;
    if (px) st->pushes++;
}

/* Drops media, subtitles and overlay and closes an owned fd: the idle state. */
static void drop(St *st) {
    if (st->fd >= 0) close(st->fd);
    st->fd = -1;
    for (int i = 0; i < st->nsubs; i++) {
        for (int c = 0; c < st->subs[i].n; c++) {
            free(st->subs[i].cues[c].text);
            free(st->subs[i].cues[c].over);
        }
        free(st->subs[i].cues);
        free(st->subs[i].path);
    }
    free(st->subs);
    st->subs = NULL;
    st->nsubs = 0;
    if (st->px) ov_set(st, NULL, 0, 0);
    free(st->shown);
    st->shown = NULL;
    free(st->config);
    st->config = NULL;
    memset(&st->m, 0, sizeof st->m);
    st->open = st->playing = st->eof = 0;
    st->dur = st->clock = st->landed = st->next = 0;
    st->sel[0] = st->sel[1] = st->sel[2] = st->sel[3] = -1;
}

/* The subtitle track behind a stream index (-1 = the primary subtitle), or NULL. */
static Sub *sub_at(St *st, int index) {
    if (index == -1) index = st->sel[2];
    return index >= 1 && index <= st->nsubs ? &st->subs[index - 1] : NULL;
}

static const char *cue_text(const Cue *c) { return c->over ? c->over : c->text; }

/* The text of the track's cue that shows at t, with the delay and overrides applied. */
static const char *text_at(St *st, Sub *s, long long t) {
    for (int i = 0; s && i < s->n; i++)
        if (s->cues[i].start + st->sub_delay <= t && t < s->cues[i].end + st->sub_delay)
            return cue_text(&s->cues[i]);
    return NULL;
}

/*
 * Opens media from fd for the handle; the stand-in owns fd from here on. Errors name the file,
 * the info JSON and the log its name.
 */
static int open_fd(JNIEnv *env, St *st, int fd, const char *file, const char *name, jstring config,
                   long long off, long long len) {
    Media m;
    char why[256];
    int r = y4m_scan(fd, off, len, &m, why, sizeof why);
    drop(st);
    if (r != 0) {
        if (fd >= 0) close(fd);
        snprintf(st->err, sizeof st->err, "open %s: %s", file, why);
        pthread_mutex_lock(&g_mu);
        snprintf(g_open_err, sizeof g_open_err, "%s", st->err);
        pthread_mutex_unlock(&g_mu);
        return r;
    }
    st->m = m;
    st->fd = fd;
    st->open = 1;
    st->sel[0] = 0;
    st->dur = frame_start(&st->m, st->m.frames);
    snprintf(st->name, sizeof st->name, "%s", name);
    st->config = jdup(env, config);
    logf_(st, "open %s config %s", name, st->config ? st->config : "null");
    return 0;
}

FN(jlong, nativeCreate) {
    St *st = calloc(1, sizeof *st);
    pthread_mutex_init(&st->mu, NULL);
    st->fd = -1;
    st->rate = 1.0;
    drop(st);
    logf_(st, "create");
    return (jlong)(intptr_t)st;
}

FN(void, nativeDestroy, jlong h) {
    St *st = S(h);
    if (!st) return;
    drop(st);
    UNLOCK(st);
    pthread_mutex_destroy(&st->mu);
    free(st);
}

FN(void, nativeSetSurface, jlong h, jobject surface) {
    St *st = S(h);
    if (!st) return;
    st->surface = surface != NULL;
    logf_(st, "surface %s", st->surface ? "set" : "cleared");
    UNLOCK(st);
}

FN(void, nativeSetForceSoftware, jlong h, jboolean on) {
    St *st = S(h);
    if (!st) return;
    st->force_sw = on;
    logf_(st, "force software %s", on ? "on" : "off");
    UNLOCK(st);
}

FN(jint, nativeOpenFd, jlong h, jint fd, jstring nameHint, jstring config, jlong off, jlong len) {
    St *st = S(h);
    if (!st) return -1;
    char *name = jdup(env, nameHint);
    int r = open_fd(env, st, fd, name ? name : "fd", name ? name : "fd", config, off, len);
    free(name);
    UNLOCK(st);
    return r;
}

FN(jint, nativeOpenPath, jlong h, jstring path, jstring config) {
    St *st = S(h);
    if (!st) return -1;
    char *p = jdup(env, path);
    const char *slash = strrchr(p, '/');
    int r = open_fd(env, st, open(p, O_RDONLY), p, slash ? slash + 1 : p, config, 0, 0);
    if (r == 0) {
        /* Media is scanned up front, so a path's fd is not kept. */
        close(st->fd);
        st->fd = -1;
    }
    free(p);
    UNLOCK(st);
    return r;
}

FN(void, nativeClose, jlong h) {
    St *st = S(h);
    if (!st) return;
    drop(st);
    logf_(st, "close");
    UNLOCK(st);
}

FN(jint, nativePump, jlong h, jint maxWaitMs) {
    St *st = S(h);
    if (!st) return -1;
    int shown = 0;
    if (st->playing) {
        /* The clock follows real time since the last pump or play, times the rate. */
        long long t = now_ns();
        long long clock = st->clock + (long long)((t - st->last_ns) / 100 * st->rate);
        st->last_ns = t;
        if (clock >= st->dur) {
            clock = st->dur;
            st->playing = 0;
            st->eof = 1;
        }
        st->clock = clock;
        for (; st->next < st->m.frames && frame_start(&st->m, st->next) <= clock; st->next++) shown++;
        if (st->force_sw || !st->surface) st->sw += shown; else st->hw += shown;
    }
    UNLOCK(st);
    return shown;
}

/* Play (1) or pause (0); -1 with nothing open. A play restarts the real-time base of the clock. */
static jint set_playing(jlong h, int on) {
    St *st = S(h);
    if (!st) return -1;
    int r = st->open ? 0 : -1;
    if (st->open) {
        st->playing = on;
        st->last_ns = now_ns();
        logf_(st, on ? "play" : "pause");
    }
    UNLOCK(st);
    return r;
}

FN(jint, nativePlay, jlong h) { return set_playing(h, 1); }
FN(jint, nativePause, jlong h) { return set_playing(h, 0); }

FN(jint, nativeSetRate, jlong h, jdouble rate) {
    St *st = S(h);
    if (!st) return -1;
    int r = rate > 0 ? 0 : -22;
    if (rate > 0) {
        st->rate = rate;
        logf_(st, "rate %g", rate);
    }
    UNLOCK(st);
    return r;
}

/* Setters that keep one tick value under the lock. */
#define SET_TICKS(name, field) FN(jint, name, jlong h, jlong ticks) { \
    St *st = S(h); if (!st) return -1; st->field = ticks; UNLOCK(st); return 0; }

SET_TICKS(nativeSetAudioDelay, audio_delay)
SET_TICKS(nativeSetSubtitleDelay, sub_delay)

/* Mode 0 lands on the start of the frame that holds the target, mode 1 exactly on it. */
FN(jint, nativeSeek, jlong h, jlong ticks, jint mode) {
    St *st = S(h);
    if (!st) return -1;
    int r = !st->open ? -1 : mode == 0 || mode == 1 ? 0 : -22;
    if (r == 0) {
        long long t = ticks < 0 ? 0 : ticks > st->dur ? st->dur : ticks;
        st->next = frame_at(&st->m, t);
        st->landed = st->clock = mode == 0 ? frame_start(&st->m, st->next) : t;
        if (st->clock < st->dur) st->eof = 0;
        st->last_ns = now_ns();
        logf_(st, "seek %lld mode %d landed %lld", (long long)ticks, mode, st->landed);
    }
    UNLOCK(st);
    return r;
}

/* Getters that read one value under the lock; def is the answer for handle 0. */
#define GET(type, name, def, expr) FN(type, name, jlong h) { \
    St *st = S(h); if (!st) return def; type r = (expr); UNLOCK(st); return r; }

GET(jlong, nativeLastSeekLanded, 0, st->landed)
GET(jlong, nativeClockNow, 0, st->clock)
GET(jlong, nativeDuration, 0, st->dur)
GET(jint, nativeEof, -1, st->eof)
GET(jint, nativeStreamCount, -1, st->open + st->nsubs)
GET(jint, nativeSubCount, -1, st->nsubs)
GET(jlong, nativeSubtitleDelay, 0, st->sub_delay)
GET(jint, nativeOverlayGeneration, -1, st->gen)
GET(jint, nativeHwFrames, -1, st->hw)
GET(jint, nativeSwBlitted, -1, st->sw)
GET(jint, nativeOverlayPushes, -1, st->pushes)
GET(jint, nativeOutBitDepth, -1, st->m.depth)
GET(jint, nativeOutColorFormat, -1, st->m.chroma)
/* No audio output, HDR or hardware queue here. */
GET(jint, nativeAudioWrites, -1, 0)
GET(jint, nativeAudioDrops, -1, 0)
GET(jint, nativeHwSubmitFail, -1, 0)
GET(jint, nativeHdrCalls, -1, 0)
GET(jint, nativeDataSpace, -1, 0)

/* -1 leaves a slot; any other value must be a stream of that kind, else nothing changes. */
FN(jint, nativeSelect, jlong h, jint video, jint audio, jint sub, jint sub2) {
    St *st = S(h);
    if (!st) return -1;
    int ok = (video == -1 || (video == 0 && st->open)) && audio == -1
             && (sub == -1 || sub_at(st, sub)) && (sub2 == -1 || sub_at(st, sub2));
    if (ok) {
        int v[4] = {video, audio, sub, sub2};
        for (int k = 0; k < 4; k++) if (v[k] != -1) st->sel[k] = v[k];
    }
    UNLOCK(st);
    return ok ? 0 : -22;
}

/* kind 0 video, 1 audio, 2 primary subtitle, 3 secondary subtitle. */
FN(jint, nativeSelected, jlong h, jint kind) {
    St *st = S(h);
    if (!st) return -1;
    int r = kind >= 0 && kind < 4 ? st->sel[kind] : -22;
    UNLOCK(st);
    return r;
}

FN(jstring, nativeInfoJson, jlong h) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    if (st->open) {
        bput(&b, "{\"name\":");
        bstr(&b, st->name);
        bput(&b, ",\"format\":\"yuv4mpegpipe\",\"size\":%lld,\"duration\":%lld,\"width\":%d,"
                 "\"height\":%d,\"fps\":%.6g,\"streams\":%d,\"config\":", st->m.size, st->dur,
             st->m.w, st->m.h, (double)st->m.num / st->m.den, 1 + st->nsubs);
        bstr(&b, st->config);
        bput(&b, "}");
    }
    UNLOCK(st);
    return jout(env, &b);
}

FN(jstring, nativeStatusJson, jlong h) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    bput(&b, "{\"state\":\"%s\",\"clock\":%lld,\"duration\":%lld,\"rate\":%g,\"audio_delay\":%lld,"
             "\"sub_delay\":%lld,\"frames\":%d}",
         !st->open ? "idle" : st->eof ? "ended" : st->playing ? "playing" : "paused",
         st->clock, st->dur, st->rate, st->audio_delay, st->sub_delay, st->hw + st->sw);
    UNLOCK(st);
    return jout(env, &b);
}

FN(jstring, nativeStreamJson, jlong h, jint index) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    Sub *s = index > 0 ? sub_at(st, index) : NULL;
    if (index == 0 && st->open)
        bput(&b, "{\"index\":0,\"type\":\"video\",\"width\":%d,\"height\":%d,\"frames\":%lld,"
                 "\"bit_depth\":%d}", st->m.w, st->m.h, st->m.frames, st->m.depth);
    else if (s) {
        bput(&b, "{\"index\":%d,\"type\":\"subtitle\",\"path\":", index);
        bstr(&b, s->path);
        bput(&b, ",\"cues\":%d}", s->n);
    }
    UNLOCK(st);
    return jout(env, &b);
}

FN(jstring, nativeSubJson, jlong h, jint ordinal) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    if (ordinal >= 0 && ordinal < st->nsubs) {
        bput(&b, "{\"ordinal\":%d,\"index\":%d,\"path\":", ordinal, ordinal + 1);
        bstr(&b, st->subs[ordinal].path);
        bput(&b, ",\"cues\":%d}", st->subs[ordinal].n);
    }
    UNLOCK(st);
    return jout(env, &b);
}

FN(jstring, nativeSubText, jlong h, jint ordinal) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    const char *t = ordinal >= 0 ? text_at(st, sub_at(st, ordinal + 1), st->clock) : NULL;
    if (t) bput(&b, "%s", t);
    UNLOCK(st);
    return jout(env, &b);
}

/* Reads a SubRip file: an index line, a timing line, then text lines up to a blank line. */
FN(jint, nativeAddExternalSubtitle, jlong h, jstring path) {
    St *st = S(h);
    if (!st) return -1;
    char *p = jdup(env, path);
    FILE *f = fopen(p, "rb");
    Sub s = {p, NULL, 0};
    int r = 0;
    if (!f) {
        r = -errno;
        snprintf(st->err, sizeof st->err, "subtitle %s: %s", p, strerror(errno));
    } else {
        fseek(f, 0, SEEK_END);
        long n = ftell(f);
        rewind(f);
        char *all = calloc(1, n + 1), *q = all;
        n = (long)fread(all, 1, n, f);
        all[n] = 0;
        fclose(f);
        if (!strncmp(q, "\xEF\xBB\xBF", 3)) q += 3;
        Cue *cur = NULL;
        while (*q) {
            char *line = q, *nl = strchr(q, '\n');
            q = nl ? nl + 1 : q + strlen(q);
            if (nl) *nl = 0;
            size_t ll = strlen(line);
            if (ll && line[ll - 1] == '\r') line[--ll] = 0;
            int t[8];
            if (cur && ll) {
                size_t tl = strlen(cur->text);
                cur->text = realloc(cur->text, tl + ll + 2);
                sprintf(cur->text + tl, "%s%s", tl ? "\n" : "", line);
            } else if (cur) {
                cur = NULL;
            } else if (sscanf(line, "%d:%d:%d,%d --> %d:%d:%d,%d", &t[0], &t[1], &t[2], &t[3],
                              &t[4], &t[5], &t[6], &t[7]) == 8) {
                s.cues = realloc(s.cues, (s.n + 1) * sizeof *s.cues);
                cur = &s.cues[s.n++];
                cur->start = (((t[0] * 60LL + t[1]) * 60 + t[2]) * 1000 + t[3]) * 10000;
                cur->end = (((t[4] * 60LL + t[5]) * 60 + t[6]) * 1000 + t[7]) * 10000;
                cur->text = calloc(1, 1);
                cur->over = NULL;
            }
        }
        free(all);
        if (!s.n) {
            r = -22;
            snprintf(st->err, sizeof st->err, "subtitle %s: no SubRip cue", p);
        }
    }
    if (r == 0) {
        st->subs = realloc(st->subs, (st->nsubs + 1) * sizeof *st->subs);
        st->subs[st->nsubs++] = s;
        r = st->nsubs;
        if (st->sel[2] == -1) st->sel[2] = r;
        logf_(st, "subtitle %s added as stream %d", p, r);
    } else {
        free(s.cues);
        free(p);
    }
    UNLOCK(st);
    return r;
}

/* The cues that show within [from, to), with the delay applied. */
FN(jstring, nativeSubPeekWindow, jlong h, jint index, jlong from, jlong to) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    Sub *s = sub_at(st, index);
    if (s) {
        bput(&b, "[");
        for (int i = 0, k = 0; i < s->n; i++) {
            long long a = s->cues[i].start + st->sub_delay, e = s->cues[i].end + st->sub_delay;
            if (a >= to || e <= from) continue;
            bput(&b, "%s{\"cue\":%d,\"start\":%lld,\"end\":%lld,\"text\":", k++ ? "," : "", i, a, e);
            bstr(&b, cue_text(&s->cues[i]));
            bput(&b, "}");
        }
        bput(&b, "]");
    }
    UNLOCK(st);
    return jout(env, &b);
}

FN(jint, nativeSubSetCueOverride, jlong h, jint index, jint cue, jstring text) {
    St *st = S(h);
    if (!st) return -1;
    Sub *s = sub_at(st, index);
    int r = s && cue >= 0 && cue < s->n ? 0 : -22;
    if (r == 0) {
        free(s->cues[cue].over);
        s->cues[cue].over = jdup(env, text);
    }
    UNLOCK(st);
    return r;
}

/* -1 clears the overrides of every stream. */
FN(jint, nativeSubClearOverrides, jlong h, jint index) {
    St *st = S(h);
    if (!st) return -1;
    int r = index == -1 || sub_at(st, index) ? 0 : -22;
    for (int i = 0; r == 0 && i < st->nsubs; i++) {
        if (index != -1 && index != i + 1) continue;
        for (int c = 0; c < st->subs[i].n; c++) {
            free(st->subs[i].cues[c].over);
            st->subs[i].cues[c].over = NULL;
        }
    }
    UNLOCK(st);
    return r;
}

FN(jstring, nativeLastError, jlong h) {
    St *st = S(h);
    if (!st) return NULL;
    Buf b = {0};
    if (st->err[0]) bput(&b, "%s", st->err);
    UNLOCK(st);
    return jout(env, &b);
}

FN(jstring, nativeOpenError) {
    Buf b = {0};
    pthread_mutex_lock(&g_mu);
    if (g_open_err[0]) bput(&b, "%s", g_open_err);
    pthread_mutex_unlock(&g_mu);
    return jout(env, &b);
}

FN(jstring, nativeBackend, jlong h) {
    St *st = S(h);
    if (!st) return NULL;
    const char *r = !st->open ? NULL : st->force_sw || !st->surface ? "sw" : "hw";
    UNLOCK(st);
    return r ? (*env)->NewStringUTF(env, r) : NULL;
}

FN(jstring, nativeVersion) { return (*env)->NewStringUTF(env, "sppe-stand-in 1.0"); }

FN(jstring, nativeBackendLog, jlong h) {
    St *st = S(h);
    if (!st) return NULL;
    jstring r = (*env)->NewStringUTF(env, st->log);
    UNLOCK(st);
    return r;
}

FN(jint, nativeVideoSize, jlong h, jintArray out) {
    St *st = S(h);
    if (!st) return -1;
    jint v[2] = {st->m.w, st->m.h};
    int r = st->open ? 0 : -1;
    UNLOCK(st);
    if (r == 0) (*env)->SetIntArrayRegion(env, out, 0, 2, v);
    return r;
}

/*
 * Redraws the overlay for subtitle text t. No glyphs are rasterised (there is no renderer here):
 * each character is an 8x16 cell, opaque white for a visible character and transparent for a
 * space, a row of cells per line, clipped to the video width and centred at the bottom.
 */
static void draw_text(St *st, const char *t) {
    int lines = 1, chars = 0, widest = 0;
    for (const char *c = t ? t : ""; *c; c++) {
        if (*c == '\n') chars = 0, lines++;
        else if ((*c & 0xC0) != 0x80 && ++chars > widest) widest = chars; /* UTF-8 lead bytes */
    }
    int w = widest * 8 < st->m.w ? widest * 8 : st->m.w, hgt = lines * 16;
    if (!t || w <= 0) { ov_set(st, NULL, 0, 0); return; }
    unsigned char *px = calloc((size_t)w * hgt, 4);
    const char *ln = t;
    for (int li = 0; li < lines; li++) {
        size_t len = strcspn(ln, "\n");
        int n = 0, ci = 0;
        for (size_t i = 0; i < len; i++) n += (ln[i] & 0xC0) != 0x80;
        for (size_t i = 0; i < len; i++) {
            if ((ln[i] & 0xC0) == 0x80) continue;
            int x0 = (w - n * 8) / 2 + 8 * ci++; /* each line centred, cut off at both sides */
            for (int y = li * 16; ln[i] != ' ' && y < li * 16 + 16; y++)
                for (int x = x0 < 0 ? 0 : x0; x < x0 + 8 && x < w; x++)
                    memset(px + ((size_t)y * w + x) * 4, 255, 4);
        }
        ln += len + 1;
    }
    ov_set(st, px, w, hgt);
}

/* Draws the primary subtitle's text at `at` when it differs from what the overlay shows. */
FN(jint, nativeRenderSubtitle, jlong h, jlong at) {
    St *st = S(h);
    if (!st) return -1;
    const char *t = st->open ? text_at(st, sub_at(st, -1), at) : NULL;
    int changed = t != st->shown && !(t && st->shown && !strcmp(t, st->shown));
    if (changed) {
        free(st->shown);
        st->shown = t ? strdup(t) : NULL;
        draw_text(st, t);
    }
    UNLOCK(st);
    return changed;
}

/* An opaque test image: R = x, G = y, B = 128, A = 255, centred at the bottom. */
FN(jint, nativeTestOverlay, jlong h, jint w, jint hgt, jlong pts) {
    St *st = S(h);
    if (!st) return -1;
    int r = w > 0 && hgt > 0 ? 0 : -22;
    if (r == 0) {
        unsigned char *px = malloc((size_t)w * hgt * 4), *p = px;
        for (int y = 0; y < hgt; y++)
            for (int x = 0; x < w; x++, p += 4) {
                p[0] = x % 256; p[1] = y % 256; p[2] = 128; p[3] = 255;
            }
        ov_set(st, px, w, hgt);
        /* The overlay no longer shows subtitle text, so the next cue is drawn anew. */
        free(st->shown);
        st->shown = NULL;
    }
    UNLOCK(st);
    return r;
}

/* out: width, height, x, y in video pixels, then 0 with an image and 1 when empty. */
FN(jint, nativeOverlayGeometry, jlong h, jintArray out) {
    St *st = S(h);
    if (!st) return -1;
    jint v[5] = {st->ow, st->oh, st->ox, st->oy, st->px ? 0 : 1};
    UNLOCK(st);
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetIntArrayRegion(env, out, 0, n < 5 ? n : 5, v);
    return 0;
}

FN(jint, nativeOverlayPixels, jlong h, jbyteArray dst) {
    St *st = S(h);
    if (!st) return -1;
    jsize need = st->ow * st->oh * 4;
    int r = st->px && (*env)->GetArrayLength(env, dst) >= need ? need : -22;
    if (r > 0) (*env)->SetByteArrayRegion(env, dst, 0, need, (const jbyte *)st->px);
    UNLOCK(st);
    return r;
}

FN(jstring, nativeNdkDecodeProbe, jstring path, jobject surface, jint mode) {
    char *p = jdup(env, path), why[256];
    Media m;
    int fd = open(p, O_RDONLY);
    int r = y4m_scan(fd, 0, 0, &m, why, sizeof why);
    if (fd >= 0) close(fd);
    Buf b = {0};
    if (r == 0) {
        bput(&b, "{\"ok\":true,\"path\":");
        bstr(&b, p);
        bput(&b, ",\"width\":%d,\"height\":%d,\"frames\":%lld,\"mode\":%d,\"surface\":%s}", m.w, m.h,
             m.frames, mode, surface ? "true" : "false");
    } else {
        bput(&b, "{\"ok\":false,\"error\":");
        bstr(&b, why);
        bput(&b, "}");
    }
    free(p);
    return jout(env, &b);
}
