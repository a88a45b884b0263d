/*
 * Stand-in for the llama.cpp JNI library behind com.zennelor.glasses.local.OnDeviceLlama, which
 * cannot be had (and no model weights can be fetched). It exports the seven JNI functions the
 * binding declares and behaves like a tiny model:
 *  - nativeLoad: the model file must exist and be readable; the handle holds the context;
 *  - nativeApplyTemplate: renders the OpenAI-shape messages in the ChatML form Qwen models use,
 *    the tools listed one JSON object a line inside <tools>...</tools> in the system block;
 *  - nativeGenerate: computed from the prompt. After a tool response it reports the result; when
 *    the last user message names a listed tool it calls that tool
 *    (<tool_call>{"name": ..., "arguments": {}}</tool_call>); else a short reply built from the
 *    last user message. One token is up to 4 bytes; pieces stream to the sink (one token each,
 *    so a piece may end inside a UTF-8 sequence), nativeCancel stops it with "aborted";
 *  - state save/load: the context (the text processed so far) to and from a file; a generate
 *    reuses the common prefix of the context and the prompt.
 * Built by the sdk module's Maven build with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TOKEN_BYTES 4
#define STATE_MAGIC "ZLLAMA-KV1\n"

typedef struct {
    int n_ctx;
    volatile int cancel;
    char *ctx;      /* text processed so far (prompt + generated) */
    size_t ctx_len;
} Model;

/* ── small helpers ─────────────────────────────────────────────────────── */

typedef struct { char *p; size_t len, cap; } Buf;

static void buf_add(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = 0;
}

static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void throw_rt(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Modified UTF-8 from JNI is fine for the text here, except NUL and supplementary characters;
 * strings go in and out as UTF-8 byte arrays through String.getBytes / new String instead. */
static char *jstr_utf8(JNIEnv *env, jstring s, size_t *len) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, s, gb, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
    out[n] = 0;
    if (len) *len = (size_t)n;
    return out;
}

static jstring utf8_jstr(JNIEnv *env, const char *s, size_t n) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)s);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    return (jstring)(*env)->NewObject(env, sc, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static int tokens(size_t bytes) { return (int)((bytes + TOKEN_BYTES - 1) / TOKEN_BYTES); }

/* ── a minimal JSON reader (enough for the messages array) ─────────────── */

typedef struct { const char *s; size_t i, n; } Json;

static void js_ws(Json *j) {
    while (j->i < j->n && (j->s[j->i] == ' ' || j->s[j->i] == '\n' || j->s[j->i] == '\r' || j->s[j->i] == '\t')) j->i++;
}

static void put_utf8(Buf *b, unsigned cp) {
    char t[4];
    if (cp < 0x80) { t[0] = (char)cp; buf_add(b, t, 1); }
    else if (cp < 0x800) { t[0] = (char)(0xC0 | (cp >> 6)); t[1] = (char)(0x80 | (cp & 0x3F)); buf_add(b, t, 2); }
    else if (cp < 0x10000) {
        t[0] = (char)(0xE0 | (cp >> 12)); t[1] = (char)(0x80 | ((cp >> 6) & 0x3F)); t[2] = (char)(0x80 | (cp & 0x3F));
        buf_add(b, t, 3);
    } else {
        t[0] = (char)(0xF0 | (cp >> 18)); t[1] = (char)(0x80 | ((cp >> 12) & 0x3F));
        t[2] = (char)(0x80 | ((cp >> 6) & 0x3F)); t[3] = (char)(0x80 | (cp & 0x3F));
        buf_add(b, t, 4);
    }
}

static unsigned hex4(const char *p) {
    unsigned v = 0;
    for (int k = 0; k < 4; k++) {
        char c = p[k];
        v = v * 16 + (unsigned)(c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : 0);
    }
    return v;
}

/* Reads a string at j (on its opening quote) into out (if not NULL). */
static int js_string(Json *j, Buf *out) {
    if (j->i >= j->n || j->s[j->i] != '"') return 0;
    j->i++;
    while (j->i < j->n && j->s[j->i] != '"') {
        char c = j->s[j->i++];
        if (c != '\\') { if (out) buf_add(out, &c, 1); continue; }
        if (j->i >= j->n) return 0;
        char e = j->s[j->i++];
        const char *r = e == 'n' ? "\n" : e == 't' ? "\t" : e == 'r' ? "\r" : e == 'b' ? "\b" : e == 'f' ? "\f" : NULL;
        if (r) { if (out) buf_str(out, r); continue; }
        if (e == 'u' && j->i + 4 <= j->n) {
            unsigned cp = hex4(j->s + j->i);
            j->i += 4;
            if (cp >= 0xD800 && cp < 0xDC00 && j->i + 6 <= j->n && j->s[j->i] == '\\' && j->s[j->i + 1] == 'u') {
                unsigned lo = hex4(j->s + j->i + 2);
                j->i += 6;
                cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
            }
            if (out) put_utf8(out, cp);
            continue;
        }
        if (out) buf_add(out, &e, 1);
    }
    if (j->i >= j->n) return 0;
    j->i++;
    return 1;
}

/* Skips any value; returns 0 on malformed input. */
static int js_skip(Json *j) {
    js_ws(j);
    if (j->i >= j->n) return 0;
    char c = j->s[j->i];
    if (c == '"') return js_string(j, NULL);
    if (c == '{' || c == '[') {
        char close = c == '{' ? '}' : ']';
        j->i++;
        js_ws(j);
        if (j->i < j->n && j->s[j->i] == close) { j->i++; return 1; }
        for (;;) {
            if (c == '{') {
                js_ws(j);
                if (!js_string(j, NULL)) return 0;
                js_ws(j);
                if (j->i >= j->n || j->s[j->i] != ':') return 0;
                j->i++;
            }
            if (!js_skip(j)) return 0;
            js_ws(j);
            if (j->i >= j->n) return 0;
            if (j->s[j->i] == ',') { j->i++; continue; }
            if (j->s[j->i] == close) { j->i++; return 1; }
            return 0;
        }
    }
    while (j->i < j->n && strchr(",]} \n\r\t", j->s[j->i]) == NULL) j->i++;
    return 1;
}

/* The raw text of the next value. */
static int js_raw(Json *j, const char **start, size_t *len) {
    js_ws(j);
    size_t from = j->i;
    if (!js_skip(j)) return 0;
    *start = j->s + from;
    *len = j->i - from;
    return 1;
}

/* ── template ──────────────────────────────────────────────────────────── */

/* Appends one tool_calls entry as a Qwen <tool_call> block. */
static void render_tool_call(Buf *out, const char *s, size_t n) {
    Json j = { s, 0, n };
    Buf name = {0}, args = {0};
    js_ws(&j);
    if (j.i < j.n && j.s[j.i] == '{') {
        j.i++;
        for (;;) {
            js_ws(&j);
            if (j.i < j.n && j.s[j.i] == '}') break;
            Buf key = {0};
            if (!js_string(&j, &key)) { free(key.p); break; }
            js_ws(&j);
            j.i++; /* ':' */
            js_ws(&j);
            if (key.p && strcmp(key.p, "function") == 0 && j.i < j.n && j.s[j.i] == '{') {
                j.i++;
                for (;;) {
                    js_ws(&j);
                    if (j.i < j.n && j.s[j.i] == '}') { j.i++; break; }
                    Buf fk = {0};
                    if (!js_string(&j, &fk)) { free(fk.p); break; }
                    js_ws(&j);
                    j.i++;
                    js_ws(&j);
                    if (fk.p && strcmp(fk.p, "name") == 0) js_string(&j, &name);
                    else if (fk.p && strcmp(fk.p, "arguments") == 0 && j.i < j.n && j.s[j.i] == '"') js_string(&j, &args);
                    else js_skip(&j);
                    free(fk.p);
                    js_ws(&j);
                    if (j.i < j.n && j.s[j.i] == ',') j.i++;
                }
            } else {
                js_skip(&j);
            }
            free(key.p);
            js_ws(&j);
            if (j.i < j.n && j.s[j.i] == ',') j.i++; else break;
        }
    }
    buf_str(out, "<tool_call>\n{\"name\": \"");
    if (name.p) buf_str(out, name.p);
    buf_str(out, "\", \"arguments\": ");
    buf_str(out, args.p && args.len ? args.p : "{}");
    buf_str(out, "}\n</tool_call>");
    free(name.p);
    free(args.p);
}

static void render_tools(Buf *out, const char *tools, size_t n) {
    Json j = { tools, 0, n };
    js_ws(&j);
    if (j.i >= j.n || j.s[j.i] != '[') return;
    j.i++;
    js_ws(&j);
    if (j.i < j.n && j.s[j.i] == ']') return;
    buf_str(out, "\n\n# Tools\n\nYou may call one or more functions to assist with the user query.\n\n<tools>\n");
    for (;;) {
        const char *s; size_t len;
        if (!js_raw(&j, &s, &len)) break;
        buf_add(out, s, len);
        buf_str(out, "\n");
        js_ws(&j);
        if (j.i < j.n && j.s[j.i] == ',') { j.i++; continue; }
        break;
    }
    buf_str(out, "</tools>\n\nFor each function call, return a json object with function name and arguments "
                 "within <tool_call></tool_call> XML tags.");
}

static int render_messages(Buf *out, const char *msgs, size_t n, const char *tools, size_t tools_n) {
    Json j = { msgs, 0, n };
    js_ws(&j);
    if (j.i >= j.n || j.s[j.i] != '[') return 0;
    j.i++;
    int first = 1;
    for (;;) {
        js_ws(&j);
        if (j.i < j.n && j.s[j.i] == ']') break;
        if (j.i >= j.n || j.s[j.i] != '{') return 0;
        j.i++;
        Buf role = {0}, content = {0}, calls = {0};
        for (;;) {
            js_ws(&j);
            if (j.i < j.n && j.s[j.i] == '}') { j.i++; break; }
            Buf key = {0};
            if (!js_string(&j, &key)) { free(key.p); return 0; }
            js_ws(&j);
            if (j.i >= j.n || j.s[j.i] != ':') { free(key.p); return 0; }
            j.i++;
            js_ws(&j);
            if (strcmp(key.p, "role") == 0) js_string(&j, &role);
            else if (strcmp(key.p, "content") == 0 && j.i < j.n && j.s[j.i] == '"') js_string(&j, &content);
            else if (strcmp(key.p, "tool_calls") == 0 && j.i < j.n && j.s[j.i] == '[') {
                j.i++;
                for (;;) {
                    js_ws(&j);
                    if (j.i < j.n && j.s[j.i] == ']') { j.i++; break; }
                    const char *s; size_t len;
                    if (!js_raw(&j, &s, &len)) { free(key.p); return 0; }
                    if (calls.len) buf_str(&calls, "\n");
                    render_tool_call(&calls, s, len);
                    js_ws(&j);
                    if (j.i < j.n && j.s[j.i] == ',') j.i++;
                }
            } else if (!js_skip(&j)) { free(key.p); return 0; }
            free(key.p);
            js_ws(&j);
            if (j.i < j.n && j.s[j.i] == ',') j.i++;
        }
        const char *r = role.p ? role.p : "user";
        const char *c = content.p ? content.p : "";
        if (first && strcmp(r, "system") != 0 && tools_n > 2) {
            buf_str(out, "<|im_start|>system\n");
            render_tools(out, tools, tools_n);
            buf_str(out, "<|im_end|>\n");
        }
        if (strcmp(r, "tool") == 0) {
            buf_str(out, "<|im_start|>user\n<tool_response>\n");
            buf_str(out, c);
            buf_str(out, "\n</tool_response><|im_end|>\n");
        } else {
            buf_str(out, "<|im_start|>");
            buf_str(out, r);
            buf_str(out, "\n");
            buf_str(out, c);
            if (strcmp(r, "system") == 0) render_tools(out, tools, tools_n);
            if (calls.len) {
                if (content.len) buf_str(out, "\n");
                buf_str(out, calls.p);
            }
            buf_str(out, "<|im_end|>\n");
        }
        first = 0;
        free(role.p); free(content.p); free(calls.p);
        js_ws(&j);
        if (j.i < j.n && j.s[j.i] == ',') j.i++;
    }
    buf_str(out, "<|im_start|>assistant\n");
    return 1;
}

/* ── generation ────────────────────────────────────────────────────────── */

/* Start of the last occurrence of needle in [s, s+n), or NULL. */
static const char *last_of(const char *s, size_t n, const char *needle) {
    size_t m = strlen(needle);
    if (m > n) return NULL;
    for (size_t i = n - m + 1; i-- > 0;) if (memcmp(s + i, needle, m) == 0) return s + i;
    return NULL;
}

/* Text between the marker and the next "<|im_end|>" (or the end). */
static void block_text(const char *from, const char *end, Buf *out) {
    const char *stop = strstr(from, "<|im_end|>");
    if (!stop || stop > end) stop = end;
    buf_add(out, from, (size_t)(stop - from));
}

/* The reply the stand-in model gives to prompt. */
static void compute_reply(const char *p, size_t n, Buf *out) {
    /* The conversation before the final assistant opening. */
    const char *tail = last_of(p, n, "<|im_start|>assistant\n");
    size_t conv = tail ? (size_t)(tail - p) : n;
    const char *last_user = last_of(p, conv, "<|im_start|>user\n");
    if (last_user) {
        const char *body = last_user + strlen("<|im_start|>user\n");
        if (strncmp(body, "<tool_response>\n", 16) == 0) {
            Buf r = {0};
            block_text(body + 16, p + conv, &r);
            const char *e = r.p ? last_of(r.p, r.len, "\n</tool_response>") : NULL;
            size_t rl = e ? (size_t)(e - r.p) : r.len;
            buf_str(out, "Done. The tool said: ");
            if (r.p) buf_add(out, r.p, rl);
            free(r.p);
            return;
        }
    }
    Buf user = {0};
    /* The last user line that is not a tool response. */
    size_t upto = conv;
    while (last_user) {
        const char *body = last_user + strlen("<|im_start|>user\n");
        if (strncmp(body, "<tool_response>\n", 16) != 0) { block_text(body, p + conv, &user); break; }
        upto = (size_t)(last_user - p);
        last_user = last_of(p, upto, "<|im_start|>user\n");
    }
    /* A listed tool named in the user's words is called. */
    const char *tools = strstr(p, "<tools>\n");
    const char *tools_end = tools ? strstr(tools, "</tools>") : NULL;
    if (tools && tools_end && user.p) {
        const char *line = tools + 8;
        while (line < tools_end) {
            const char *nl = memchr(line, '\n', (size_t)(tools_end - line));
            if (!nl) nl = tools_end;
            const char *fn = strstr(line, "\"function\"");
            const char *nm = fn && fn < nl ? strstr(fn, "\"name\":\"") : NULL;
            if (nm && nm < nl) {
                nm += 8;
                const char *q = memchr(nm, '"', (size_t)(nl - nm));
                if (q && q > nm) {
                    char name[256];
                    size_t len = (size_t)(q - nm) < sizeof name - 1 ? (size_t)(q - nm) : sizeof name - 1;
                    memcpy(name, nm, len);
                    name[len] = 0;
                    if (strstr(user.p, name)) {
                        buf_str(out, "<tool_call>\n{\"name\": \"");
                        buf_str(out, name);
                        buf_str(out, "\", \"arguments\": {}}\n</tool_call>");
                        free(user.p);
                        return;
                    }
                }
            }
            line = nl + 1;
        }
    }
    buf_str(out, "You said: ");
    if (user.p) buf_add(out, user.p, user.len);
    else buf_str(out, "nothing");
    if (out->len == 0 || strchr(".!?", out->p[out->len - 1]) == NULL) buf_str(out, ".");
    free(user.p);
}

/* ── JNI ───────────────────────────────────────────────────────────────── */

JNIEXPORT jlong JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeLoad(
    JNIEnv *env, jclass cls, jstring path, jint n_ctx) {
    (void)cls;
    char *p = jstr_utf8(env, path, NULL);
    if (!p) return 0;
    FILE *f = fopen(p, "rb");
    if (!f) {
        char msg[600];
        snprintf(msg, sizeof msg, "failed to load model: %.500s", p);
        free(p);
        throw_rt(env, msg);
        return 0;
    }
    fclose(f);
    free(p);
    Model *m = calloc(1, sizeof(Model));
    m->n_ctx = n_ctx;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jstring JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeApplyTemplate(
    JNIEnv *env, jclass cls, jlong h, jstring messages, jstring tools) {
    (void)cls; (void)h;
    size_t mn, tn;
    char *m = jstr_utf8(env, messages, &mn);
    char *t = m ? jstr_utf8(env, tools, &tn) : NULL;
    if (!t) { free(m); return NULL; }
    Buf out = {0};
    int ok = render_messages(&out, m, mn, t, tn);
    free(m); free(t);
    if (!ok) { free(out.p); throw_rt(env, "chat template: messages are not a JSON array of objects"); return NULL; }
    jstring r = utf8_jstr(env, out.p, out.len);
    free(out.p);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeGenerate(
    JNIEnv *env, jclass cls, jlong h, jstring prompt, jobjectArray stops, jint max_tokens,
    jfloat temperature, jobject sink, jintArray stats_out) {
    (void)cls; (void)stops; (void)temperature;
    Model *m = (Model *)(intptr_t)h;
    m->cancel = 0;
    size_t pn;
    char *p = jstr_utf8(env, prompt, &pn);
    if (!p) return NULL;
    if (tokens(pn) > m->n_ctx) {
        free(p);
        throw_rt(env, "prompt is longer than the context");
        return NULL;
    }
    /* Reuse: the common prefix of the context and the prompt. */
    size_t common = 0;
    while (common < m->ctx_len && common < pn && m->ctx[common] == p[common]) common++;
    int reused = (int)(common / TOKEN_BYTES);

    Buf reply = {0};
    compute_reply(p, pn, &reply);

    jmethodID on_piece = NULL;
    if (sink) {
        jclass sc = (*env)->GetObjectClass(env, sink);
        on_piece = (*env)->GetMethodID(env, sc, "onPiece", "([B)V");
        if (!on_piece) { free(p); free(reply.p); return NULL; }
    }
    size_t done = 0;
    int generated = 0;
    while (done < reply.len && generated < max_tokens) {
        if (m->cancel) {
            free(p); free(reply.p);
            throw_rt(env, "aborted");
            return NULL;
        }
        size_t k = reply.len - done < TOKEN_BYTES ? reply.len - done : TOKEN_BYTES;
        if (on_piece) {
            jbyteArray arr = (*env)->NewByteArray(env, (jsize)k);
            (*env)->SetByteArrayRegion(env, arr, 0, (jsize)k, (const jbyte *)(reply.p + done));
            (*env)->CallVoidMethod(env, sink, on_piece, arr);
            (*env)->DeleteLocalRef(env, arr);
            if ((*env)->ExceptionCheck(env)) { free(p); free(reply.p); return NULL; }
        }
        done += k;
        generated++;
        struct timespec ts = { 0, 2 * 1000 * 1000 };
        nanosleep(&ts, NULL);
    }
    if (m->cancel) {
        free(p); free(reply.p);
        throw_rt(env, "aborted");
        return NULL;
    }
    /* The context now holds the prompt and what was generated. */
    free(m->ctx);
    m->ctx = malloc(pn + done + 1);
    memcpy(m->ctx, p, pn);
    memcpy(m->ctx + pn, reply.p ? reply.p : "", done);
    m->ctx_len = pn + done;
    m->ctx[m->ctx_len] = 0;

    jint stats[3] = { tokens(pn), reused, generated };
    if ((*env)->GetArrayLength(env, stats_out) >= 3) (*env)->SetIntArrayRegion(env, stats_out, 0, 3, stats);
    jstring r = utf8_jstr(env, reply.p ? reply.p : "", done);
    free(p); free(reply.p);
    return r;
}

JNIEXPORT void JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeCancel(JNIEnv *env, jclass cls, jlong h) {
    (void)env; (void)cls;
    ((Model *)(intptr_t)h)->cancel = 1;
}

JNIEXPORT jboolean JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeSaveState(
    JNIEnv *env, jclass cls, jlong h, jstring path) {
    (void)cls;
    Model *m = (Model *)(intptr_t)h;
    char *p = jstr_utf8(env, path, NULL);
    if (!p) return JNI_FALSE;
    FILE *f = fopen(p, "wb");
    free(p);
    if (!f) return JNI_FALSE;
    int ok = fwrite(STATE_MAGIC, 1, strlen(STATE_MAGIC), f) == strlen(STATE_MAGIC)
        && fwrite(m->ctx ? m->ctx : "", 1, m->ctx_len, f) == m->ctx_len;
    ok = fclose(f) == 0 && ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeLoadState(
    JNIEnv *env, jclass cls, jlong h, jstring path) {
    (void)cls;
    Model *m = (Model *)(intptr_t)h;
    char *p = jstr_utf8(env, path, NULL);
    if (!p) return 0;
    FILE *f = fopen(p, "rb");
    free(p);
    if (!f) return 0;
    Buf b = {0};
    char chunk[65536];
    size_t r;
    while ((r = fread(chunk, 1, sizeof chunk, f)) > 0) buf_add(&b, chunk, r);
    fclose(f);
    size_t ml = strlen(STATE_MAGIC);
    if (b.len < ml || memcmp(b.p, STATE_MAGIC, ml) != 0) { free(b.p); return 0; }
    free(m->ctx);
    m->ctx_len = b.len - ml;
    m->ctx = malloc(m->ctx_len + 1);
    memcpy(m->ctx, b.p + ml, m->ctx_len);
    m->ctx[m->ctx_len] = 0;
    free(b.p);
    return tokens(m->ctx_len);
}

JNIEXPORT void JNICALL Java_com_zennelor_glasses_local_OnDeviceLlama_nativeFree(JNIEnv *env, jclass cls, jlong h) {
    (void)env; (void)cls;
    Model *m = (Model *)(intptr_t)h;
    if (!m) return;
    free(m->ctx);
    free(m);
}
