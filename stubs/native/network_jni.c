/*
 * Stand-in for libnetwork_jni.so, the app's native ICE/P2P media library behind the Java classes in
 * tw.com.garlenex.icemedia2. The real library and the ICE rendezvous server it talks to cannot be
 * had, so this plain C version implements every native of networkJNI without any networking:
 *  - Connect starts a thread that, after a short pause (300 ms video, 150 ms audio; system
 *    properties network_jni.video_connect_ms / network_jni.audio_connect_ms change them), reports
 *    "connected" (event id 0) to the I_EventSink, or "failed" (id 1) when the server or session
 *    string is empty.
 *  - An H.264 session then produces a small valid Baseline stream, 176x144 at 15 fps: SPS, PPS and
 *    an IDR picture of one flat colour (I_PCM macroblocks) once a second, P frames of skipped
 *    macroblocks in between. Read hands out one Annex-B NAL unit (with its 00 00 00 01 start code)
 *    per call, its time stamp in ms and its type (1 SPS, 2 PPS, 3 IDR, 4 other frame).
 *  - An audio session's Read hands out 8 kHz 16-bit mono little-endian PCM, a quiet 400 Hz tone,
 *    paced in real time in 20 ms packets.
 *  - Write counts the talk bytes and discards them.
 * Set NETWORK_JNI_STUB_VERBOSE in the environment to get a line on stderr per connect/disconnect.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JF(name) Java_tw_com_garlenex_icemedia2_networkJNI_##name
#define MB_W 11 /* 176x144 = 11x9 macroblocks */
#define MB_H 9
#define FPS 15
#define GOP 15 /* one IDR per second */
#define NCOL 4 /* the IDR colour changes each second */
#define IDR_MAX (MB_W * MB_H * 400 + 64)

static JavaVM *g_vm;
static jclass g_cls;          /* networkJNI */
static jmethodID g_onevent;   /* networkJNI.SwigDirector_I_EventSink_OnEvent */
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static char *g_config_path;   /* kept by module_init */

/* ---- the canned H.264 stream ---- */
typedef struct { uint8_t *p; int bytes, bit; } bw;
static void put1(bw *b, int v) {
  if (b->bit == 0) b->p[b->bytes] = 0;
  if (v) b->p[b->bytes] |= 0x80 >> b->bit;
  if (++b->bit == 8) { b->bit = 0; b->bytes++; }
}
static void putb(bw *b, unsigned v, int n) { while (n--) put1(b, (v >> n) & 1); }
static void ue(bw *b, unsigned v) { int n = 0; while (((v + 1) >> n) > 1) n++; putb(b, 0, n); putb(b, v + 1, n + 1); }
static void trailing(bw *b) { put1(b, 1); while (b->bit) put1(b, 0); }

/* Start code plus the RBSP with emulation prevention bytes inserted. */
static int nal_pack(uint8_t *out, const uint8_t *r, int n) {
  int o = 4, z = 0;
  out[0] = out[1] = out[2] = 0; out[3] = 1;
  for (int i = 0; i < n; i++) {
    if (z >= 2 && r[i] <= 3) { out[o++] = 3; z = 0; }
    out[o++] = r[i];
    z = r[i] ? 0 : z + 1;
  }
  return o;
}

static uint8_t sps[32], pps[32], idr[NCOL][IDR_MAX], pfr[GOP][32], rbsp[IDR_MAX];
static int sps_len, pps_len, idr_len[NCOL], pfr_len[GOP];
static pthread_once_t stream_once = PTHREAD_ONCE_INIT;

static void build_stream(void) {
  static const uint8_t yuv[NCOL][3] = {{41, 240, 110}, {145, 54, 34}, {81, 90, 240}, {128, 128, 128}};
  bw b = {rbsp, 0, 0};
  putb(&b, 0x67, 8); putb(&b, 66, 8); putb(&b, 0xC0, 8); putb(&b, 20, 8); /* Baseline, level 2 */
  ue(&b, 0); ue(&b, 0); ue(&b, 2); ue(&b, 1); put1(&b, 0); /* sps id, log2_max_frame_num-4, poc type 2, 1 ref */
  ue(&b, MB_W - 1); ue(&b, MB_H - 1); put1(&b, 1); put1(&b, 1); put1(&b, 0); put1(&b, 0);
  trailing(&b); sps_len = nal_pack(sps, rbsp, b.bytes);
  b.bytes = b.bit = 0;
  putb(&b, 0x68, 8); ue(&b, 0); ue(&b, 0); put1(&b, 0); put1(&b, 0); ue(&b, 0); ue(&b, 0); ue(&b, 0);
  put1(&b, 0); putb(&b, 0, 2); ue(&b, 0); ue(&b, 0); ue(&b, 0); /* qp, qs, chroma offset: se(0) == ue(0) */
  put1(&b, 0); put1(&b, 0); put1(&b, 0); trailing(&b); pps_len = nal_pack(pps, rbsp, b.bytes);
  for (int c = 0; c < NCOL; c++) { /* IDR: slice header, then every macroblock I_PCM */
    b.bytes = b.bit = 0;
    putb(&b, 0x65, 8); ue(&b, 0); ue(&b, 7); ue(&b, 0); putb(&b, 0, 4); ue(&b, c & 1);
    put1(&b, 0); put1(&b, 0); ue(&b, 0); /* dec_ref_pic_marking, slice_qp_delta */
    for (int m = 0; m < MB_W * MB_H; m++) {
      ue(&b, 25); while (b.bit) put1(&b, 0);
      for (int k = 0; k < 384; k++) putb(&b, yuv[c][k < 256 ? 0 : k < 320 ? 1 : 2], 8);
    }
    trailing(&b); idr_len[c] = nal_pack(idr[c], rbsp, b.bytes);
  }
  for (int f = 1; f < GOP; f++) { /* P frame f: frame_num f, all macroblocks skipped */
    b.bytes = b.bit = 0;
    putb(&b, 0x41, 8); ue(&b, 0); ue(&b, 5); ue(&b, 0); putb(&b, f, 4);
    put1(&b, 0); put1(&b, 0); put1(&b, 0); ue(&b, 0); ue(&b, MB_W * MB_H);
    trailing(&b); pfr_len[f] = nal_pack(pfr[f], rbsp, b.bytes);
  }
}

/* 400 Hz at 8 kHz is 20 samples a period; amplitude 1000 of 32767. */
static const short tone[20] = {0, 309, 588, 809, 951, 1000, 951, 809, 588, 309,
                               0, -309, -588, -809, -951, -1000, -951, -809, -588, -309};

/* ---- helpers ---- */
static long long now_ms(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}
static void note(const char *fmt, const char *kind, long long n) {
  if (getenv("NETWORK_JNI_STUB_VERBOSE")) { fprintf(stderr, "[network_jni stub] "); fprintf(stderr, fmt, kind, n); fputc('\n', stderr); }
}
static char *dup_jstring(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *u = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = u ? strdup(u) : NULL;
  if (u) (*env)->ReleaseStringUTFChars(env, s, u);
  return r;
}

/* ---- sessions ---- */
enum { VIDEO, AUDIO };
enum { IDLE, RUNNING, STOPPING };
typedef struct { const uint8_t *d; int len, type; jlong ts; } qent;
typedef struct {
  int kind, source_id, state, stop, connected, fail;
  jweak sink; /* the Java I_EventSink, weak so the session does not keep it (and its owner) alive */
  pthread_mutex_t mu;
  pthread_cond_t cv;
  pthread_t th;
  long long t0, delivered, talk_bytes;
  qent *q; int cap, head, count, dropping;
} session;

/* Wait on the session's condition until the deadline or a stop; the mutex is held. */
static void sleep_until(session *s, long long deadline) {
  while (!s->stop && now_ms() < deadline) {
    struct timespec t = {deadline / 1000, (deadline % 1000) * 1000000};
    pthread_cond_timedwait(&s->cv, &s->mu, &t);
  }
}

static void push(session *s, const uint8_t *d, int len, int type, jlong ts) {
  s->q[(s->head + s->count++) % s->cap] = (qent){d, len, type, ts};
}

static void post_event(JNIEnv *env, session *s, int id) {
  if (!env || !s->sink || !g_cls || !g_onevent) return;
  jobject o = (*env)->NewLocalRef(env, s->sink);
  if (!o) return; /* the sink was collected */
  (*env)->CallStaticVoidMethod(env, g_cls, g_onevent, o, s->source_id, id, 0, 0);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
  (*env)->DeleteLocalRef(env, o);
}

/* The connect delay in ms: -Dnetwork_jni.video_connect_ms / network_jni.audio_connect_ms, else
 * 300 for video and 150 for audio (so a test can make audio connect after video). */
static long long connect_delay(JNIEnv *env, int kind) {
  long long d = kind == VIDEO ? 300 : 150;
  if (!env) return d;
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
  jstring key = (*env)->NewStringUTF(env, kind == VIDEO ? "network_jni.video_connect_ms" : "network_jni.audio_connect_ms");
  jstring v = get && key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); v = NULL; }
  char *text = dup_jstring(env, v);
  if (text) { d = atoll(text); free(text); }
  if (v) (*env)->DeleteLocalRef(env, v);
  if (key) (*env)->DeleteLocalRef(env, key);
  if (sys) (*env)->DeleteLocalRef(env, sys);
  return d;
}

static void *worker(void *arg) {
  session *s = arg;
  JNIEnv *env = NULL;
  if (!g_vm || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) env = NULL;
  pthread_mutex_lock(&s->mu);
  /* "ICE negotiation": audio connects a little before video, unless a system property says */
  long long delay = connect_delay(env, s->kind);
  sleep_until(s, now_ms() + delay);
  int stopped = s->stop, ok = !stopped && !s->fail;
  if (ok) { s->t0 = now_ms(); s->connected = 1; }
  pthread_mutex_unlock(&s->mu);
  if (!stopped) post_event(env, s, ok ? 0 : 1);
  note(ok ? "%s session, source %lld: connected" : "%s session, source %lld: did not connect",
       s->kind == VIDEO ? "H264" : "audio", s->source_id);
  pthread_mutex_lock(&s->mu);
  for (long long i = 0; ok && !s->stop; i++) {
    if (s->kind == AUDIO) { pthread_cond_wait(&s->cv, &s->mu); continue; }
    jlong ts = i * 1000 / FPS;
    sleep_until(s, s->t0 + ts);
    if (s->stop) break;
    int g = (int)(i % GOP);
    if (g == 0) { /* a new GOP: resume after any drop, if SPS, PPS and IDR fit */
      s->dropping = s->cap - s->count < 3;
      if (!s->dropping) {
        push(s, sps, sps_len, 1, ts); push(s, pps, pps_len, 2, ts);
        int c = (int)(i / GOP % NCOL);
        push(s, idr[c], idr_len[c], 3, ts);
      }
    } else if (!s->dropping && s->count < s->cap) {
      push(s, pfr[g], pfr_len[g], 4, ts);
    } else {
      s->dropping = 1; /* queue full: skip to the next IDR so no P frame lacks its reference */
    }
    pthread_cond_broadcast(&s->cv);
  }
  pthread_mutex_unlock(&s->mu);
  if (env) (*g_vm)->DetachCurrentThread(g_vm);
  return NULL;
}

static jlong new_session(JNIEnv *env, int kind, jint id, jobject sink, jlong queue_size) {
  pthread_once(&stream_once, build_stream);
  session *s = calloc(1, sizeof *s);
  if (!s) return 0;
  s->kind = kind;
  s->source_id = id;
  s->sink = sink ? (*env)->NewWeakGlobalRef(env, sink) : NULL;
  /* video: queue_size NAL units; audio: queue_size packets of 20 ms may pile up unread */
  s->cap = queue_size < 8 ? 8 : queue_size > 1024 ? 1024 : (int)queue_size;
  if (kind == VIDEO) s->q = calloc(s->cap, sizeof *s->q);
  pthread_condattr_t ca;
  pthread_condattr_init(&ca);
  pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
  pthread_cond_init(&s->cv, &ca);
  pthread_condattr_destroy(&ca);
  pthread_mutex_init(&s->mu, NULL);
  return (jlong)(intptr_t)s;
}

static void sess_connect(JNIEnv *env, jlong p, jstring host, jstring peer) {
  session *s = (session *)(intptr_t)p;
  if (!s) return;
  pthread_mutex_lock(&s->mu);
  if (s->state == IDLE) { /* a second Connect while one runs is ignored */
    s->stop = s->connected = s->count = s->head = s->dropping = 0;
    s->delivered = 0;
    s->fail = !host || !peer || (*env)->GetStringUTFLength(env, host) == 0 ||
              (*env)->GetStringUTFLength(env, peer) == 0;
    if (pthread_create(&s->th, NULL, worker, s) == 0) s->state = RUNNING;
  }
  pthread_mutex_unlock(&s->mu);
}

static void sess_disconnect(session *s) {
  if (!s) return;
  pthread_mutex_lock(&s->mu);
  if (s->state != RUNNING) { pthread_mutex_unlock(&s->mu); return; }
  s->state = STOPPING;
  s->stop = 1;
  pthread_t th = s->th;
  pthread_cond_broadcast(&s->cv);
  pthread_mutex_unlock(&s->mu);
  if (pthread_equal(th, pthread_self())) pthread_detach(th); /* called from within OnEvent */
  else pthread_join(th, NULL);
  pthread_mutex_lock(&s->mu);
  s->state = IDLE;
  s->connected = s->count = s->head = 0;
  note("%s session disconnected, %lld talk bytes discarded", s->kind == VIDEO ? "H264" : "audio", s->talk_bytes);
  pthread_cond_broadcast(&s->cv);
  pthread_mutex_unlock(&s->mu);
}

static void sess_delete(JNIEnv *env, jlong p) {
  session *s = (session *)(intptr_t)p;
  if (!s) return;
  sess_disconnect(s);
  if (s->sink) (*env)->DeleteWeakGlobalRef(env, s->sink);
  pthread_cond_destroy(&s->cv);
  pthread_mutex_destroy(&s->mu);
  free(s->q);
  free(s);
}

static void sess_write(JNIEnv *env, jlong p, jbyteArray buf) {
  session *s = (session *)(intptr_t)p;
  if (!s || !buf) return;
  jsize n = (*env)->GetArrayLength(env, buf);
  pthread_mutex_lock(&s->mu);
  s->talk_bytes += n;
  pthread_mutex_unlock(&s->mu);
}

/* ---- JNI entry points ---- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  (void)reserved;
  g_vm = vm;
  pthread_once(&stream_once, build_stream);
  return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JF(swig_1module_1init)(JNIEnv *env, jclass cls) {
  if (!g_cls) g_cls = (*env)->NewGlobalRef(env, cls);
  g_onevent = (*env)->GetStaticMethodID(env, cls, "SwigDirector_I_EventSink_OnEvent",
                                        "(Ltw/com/garlenex/icemedia2/I_EventSink;IIII)V");
}

/* module_config */
typedef struct { char *path; } module_config;
JNIEXPORT jlong JNICALL JF(new_1module_1config)(JNIEnv *env, jclass c) {
  return (jlong)(intptr_t)calloc(1, sizeof(module_config));
}
JNIEXPORT void JNICALL JF(delete_1module_1config)(JNIEnv *env, jclass c, jlong p) {
  module_config *m = (module_config *)(intptr_t)p;
  if (m) { free(m->path); free(m); }
}
JNIEXPORT void JNICALL JF(module_1config_1config_1file_1path_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) {
  module_config *m = (module_config *)(intptr_t)p;
  if (!m) return;
  free(m->path);
  m->path = dup_jstring(env, v);
}
JNIEXPORT jstring JNICALL JF(module_1config_1config_1file_1path_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  module_config *m = (module_config *)(intptr_t)p;
  return m && m->path ? (*env)->NewStringUTF(env, m->path) : NULL;
}
JNIEXPORT void JNICALL JF(module_1init)(JNIEnv *env, jclass c, jlong p, jobject o) {
  module_config *m = (module_config *)(intptr_t)p;
  pthread_mutex_lock(&g_mu);
  free(g_config_path);
  g_config_path = m && m->path ? strdup(m->path) : NULL;
  pthread_mutex_unlock(&g_mu);
}
JNIEXPORT void JNICALL JF(module_1uninit)(JNIEnv *env, jclass c) {
  pthread_mutex_lock(&g_mu);
  free(g_config_path);
  g_config_path = NULL;
  pthread_mutex_unlock(&g_mu);
}

/* I_EventSink: holds the Java object, weakly while Java owns the native object (as SWIG does) */
typedef struct { jobject self; int weak; } event_sink;
static void sink_ref(JNIEnv *env, event_sink *k, jobject self, int weak) {
  if (k->self) { if (k->weak) (*env)->DeleteWeakGlobalRef(env, k->self); else (*env)->DeleteGlobalRef(env, k->self); }
  k->weak = weak;
  k->self = !self ? NULL : weak ? (*env)->NewWeakGlobalRef(env, self) : (*env)->NewGlobalRef(env, self);
}
JNIEXPORT jlong JNICALL JF(new_1I_1EventSink)(JNIEnv *env, jclass c) {
  return (jlong)(intptr_t)calloc(1, sizeof(event_sink));
}
JNIEXPORT void JNICALL JF(delete_1I_1EventSink)(JNIEnv *env, jclass c, jlong p) {
  event_sink *k = (event_sink *)(intptr_t)p;
  if (k) { sink_ref(env, k, NULL, 0); free(k); }
}
JNIEXPORT void JNICALL JF(I_1EventSink_1director_1connect)(JNIEnv *env, jclass c, jobject self, jlong p, jboolean own, jboolean weak) {
  event_sink *k = (event_sink *)(intptr_t)p;
  if (k) sink_ref(env, k, self, weak);
}
JNIEXPORT void JNICALL JF(I_1EventSink_1change_1ownership)(JNIEnv *env, jclass c, jobject self, jlong p, jboolean take) {
  event_sink *k = (event_sink *)(intptr_t)p;
  if (k) sink_ref(env, k, self, take); /* Java takes ownership: weak; native owns: strong */
}
/* The base-class OnEvent, reached only when Java calls I_EventSink.OnEvent itself (an un-overridden
 * sink, or super.OnEvent). It does nothing: dispatching back to Java here would loop forever. */
JNIEXPORT void JNICALL JF(I_1EventSink_1OnEvent)(JNIEnv *env, jclass c, jlong p, jobject o, jint a, jint b, jint d, jint e) {}

/* H264IceSessionJni */
JNIEXPORT jlong JNICALL JF(new_1H264IceSessionJni)(JNIEnv *env, jclass c, jint id, jlong sp, jobject sink, jlong qs) {
  return new_session(env, VIDEO, id, sink, qs);
}
JNIEXPORT void JNICALL JF(delete_1H264IceSessionJni)(JNIEnv *env, jclass c, jlong p) { sess_delete(env, p); }
JNIEXPORT void JNICALL JF(H264IceSessionJni_1Connect)(JNIEnv *env, jclass c, jlong p, jobject o, jstring host, jint port, jstring peer, jint role) {
  sess_connect(env, p, host, peer);
}
JNIEXPORT void JNICALL JF(H264IceSessionJni_1Disconnect)(JNIEnv *env, jclass c, jlong p, jobject o) {
  sess_disconnect((session *)(intptr_t)p);
}
JNIEXPORT void JNICALL JF(H264IceSessionJni_1Write)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray buf) {
  sess_write(env, p, buf);
}
/* One NAL unit per call; waits up to 20 ms for one, else returns 0. Returns -1 (and drops the
 * unit) if buf is too small. */
JNIEXPORT jlong JNICALL JF(H264IceSessionJni_1Read)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray buf, jlongArray ts, jintArray type) {
  session *s = (session *)(intptr_t)p;
  if (!s || !buf || s->kind != VIDEO) return 0;
  pthread_mutex_lock(&s->mu);
  long long deadline = now_ms() + 20;
  while (s->count == 0 && s->state == RUNNING && !s->stop && now_ms() < deadline) {
    struct timespec t = {deadline / 1000, (deadline % 1000) * 1000000};
    pthread_cond_timedwait(&s->cv, &s->mu, &t);
  }
  if (s->count == 0) { pthread_mutex_unlock(&s->mu); return 0; }
  qent e = s->q[s->head];
  s->head = (s->head + 1) % s->cap;
  s->count--;
  pthread_mutex_unlock(&s->mu);
  if (e.len > (*env)->GetArrayLength(env, buf)) return -1;
  (*env)->SetByteArrayRegion(env, buf, 0, e.len, (const jbyte *)e.d); /* static data: no lock needed */
  if (ts && (*env)->GetArrayLength(env, ts) > 0) (*env)->SetLongArrayRegion(env, ts, 0, 1, &e.ts);
  jint t = e.type;
  if (type && (*env)->GetArrayLength(env, type) > 0) (*env)->SetIntArrayRegion(env, type, 0, 1, &t);
  return e.len;
}

/* AudioIceSessionJni */
JNIEXPORT jlong JNICALL JF(new_1AudioIceSessionJni)(JNIEnv *env, jclass c, jint id, jlong sp, jobject sink, jlong qs) {
  return new_session(env, AUDIO, id, sink, qs);
}
JNIEXPORT void JNICALL JF(delete_1AudioIceSessionJni)(JNIEnv *env, jclass c, jlong p) { sess_delete(env, p); }
JNIEXPORT void JNICALL JF(AudioIceSessionJni_1Connect)(JNIEnv *env, jclass c, jlong p, jobject o, jstring host, jint port, jstring peer, jint role) {
  sess_connect(env, p, host, peer);
}
JNIEXPORT void JNICALL JF(AudioIceSessionJni_1Disconnect)(JNIEnv *env, jclass c, jlong p, jobject o) {
  sess_disconnect((session *)(intptr_t)p);
}
JNIEXPORT void JNICALL JF(AudioIceSessionJni_1Write)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray buf) {
  sess_write(env, p, buf);
}
/* Whole 20 ms packets (160 samples) that are due by now, as many as fit in buf; 0 if none yet. */
JNIEXPORT jlong JNICALL JF(AudioIceSessionJni_1Read)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray buf) {
  session *s = (session *)(intptr_t)p;
  if (!s || !buf || s->kind != AUDIO) return 0;
  jbyte out[2 * 8000];
  long long max = (*env)->GetArrayLength(env, buf) / 2, n, first;
  if (max > 8000) max = 8000;
  long long chunk = max < 160 ? max : 160;
  pthread_mutex_lock(&s->mu);
  if (!s->connected || chunk <= 0) { pthread_mutex_unlock(&s->mu); return 0; }
  long long due = (now_ms() - s->t0) * 8;
  if (due - s->delivered > s->cap * 160LL) s->delivered = due - s->cap * 160LL; /* reader fell behind */
  n = due - s->delivered;
  if (n > max) n = max;
  n -= n % chunk;
  first = s->delivered;
  s->delivered += n;
  pthread_mutex_unlock(&s->mu);
  for (long long i = 0; i < n; i++) {
    short v = tone[(first + i) % 20];
    out[2 * i] = (jbyte)(v & 0xff);
    out[2 * i + 1] = (jbyte)((v >> 8) & 0xff);
  }
  if (n > 0) (*env)->SetByteArrayRegion(env, buf, 0, (jsize)(2 * n), out);
  return 2 * n;
}
