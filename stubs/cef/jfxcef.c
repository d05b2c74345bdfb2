/*
 * STAND-IN for the CEF (Chromium) engine and its JNI glue, built as jfxcef.dll for tests and the
 * example only. It is not a browser: it implements every native method of
 * com.prirarix.jfxcef.jni.CefLib with plain C structs, calls the Java handlers back from
 * doMessageLoopWork() in the order CEF does, gets page content from the project's own
 * ResourceHandler, runs page scripts in Debian's duktape and paints each page in one colour
 * (document.body.bgColor). No layout, no real rendering, no network stack of its own.
 */
#include <jni.h>
#include <duktape.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_prirarix_jfxcef_jni_CefLib_##name
#define STR "Ljava/lang/String;"

enum { H_LOAD, H_RENDER, H_ROUTER, H_DISPLAY, H_RESOURCE, H_MENU, H_DOWNLOAD, H_LIFESPAN, H_REQUEST, H_COUNT };
enum { KIND_PAGE, KIND_POPUP, KIND_DEVTOOLS };
enum { T_CREATED, T_NAVIGATE, T_STOPPED, T_SCRIPT, T_REPLY, T_CLICK, T_MOVE, T_WHEEL, T_KEY, T_DRAG_ENTER, T_DRAG_OVER, T_DROP };
enum { NAV_URL, NAV_STRING, NAV_BACK, NAV_FORWARD, NAV_RELOAD };

typedef struct Entry { char *url, *html; } Entry;

typedef struct Browser {
    long id, opener;
    int kind, closed, loaded, frame_changed, width, height;
    double zoom_level;
    Entry *history;
    int history_len, history_index;
    char *url, *drag_text;
    unsigned color;
    duk_context *ctx;
    unsigned char *pixels;
    jobject pixel_buffer;
    struct Browser *next;
} Browser;

typedef struct Task {
    int type, a[5];
    long browser, query;
    char *s1, *s2;
    struct Task *next;
} Task;

typedef struct Query {
    long id, browser;
    int persistent;
    duk_context *ctx;
    struct Query *next;
} Query;

static JNIEnv *env; /* the env of the JNI call under way; every callback is made inside one */
static jobject handlers[H_COUNT];
static int shut_down;
static char *cache_path, *log_path;
static int log_severity;
static Browser *browsers;
static Task *queue_head, *queue_tail;
static Query *queries;
static long last_browser_id, last_query_id, last_download_id;

static const char *PRELUDE =
    "(function (N, title, bgColor, url, ratio) {\n"
    "var global = new Function('return this')();\n"
    "function El(tag) { this.tagName = String(tag).toUpperCase(); this.children = []; }\n"
    "El.prototype.appendChild = function (child) { this.children.push(child); return child; };\n"
    "El.prototype.requestFullscreen = function () { N.fullScreen(true); };\n"
    "var head = new El('head'), body = new El('body'), root = new El('html');\n"
    "body.bgColor = bgColor; root.children.push(head, body);\n"
    "function find(el, tag, out) { if (el.tagName === tag) out.push(el);\n"
    "  for (var i = 0; i < el.children.length; i++) find(el.children[i], tag, out); return out; }\n"
    "var document = { head: head, body: body, documentElement: root,\n"
    "  createElement: function (tag) { return new El(tag); },\n"
    "  getElementsByTagName: function (name) { return find(root, String(name).toUpperCase(), []); },\n"
    "  exitFullscreen: function () { N.fullScreen(false); } };\n"
    "Object.defineProperty(document, 'title', { get: function () { return title; },\n"
    "  set: function (v) { title = String(v); N.title(title); } });\n"
    "var location = { reload: function () { N.reload(); } };\n"
    "Object.defineProperty(location, 'href', { get: function () { return url; },\n"
    "  set: function (v) { N.navigate(String(v)); } });\n"
    "var console = {}, levels = { debug: 1, log: 2, info: 2, warn: 3, error: 4 };\n"
    "Object.keys(levels).forEach(function (name) { console[name] = function () {\n"
    "  N.console(levels[name], Array.prototype.map.call(arguments, String).join(' ')); }; });\n"
    "var queries = {};\n"
    "global.window = global; global.document = document; global.location = location;\n"
    "global.console = console; global.devicePixelRatio = ratio;\n"
    "global.javaQuery = function (q) { var id = N.query(String(q.request), !!q.persistent);\n"
    "  queries[id] = q; return id; };\n"
    "global.javaQueryCancel = function (id) { delete queries[id]; N.cancel(id); };\n"
    "global.open = function (u, name, features) { N.open(String(u), features ? 6 : 4); };\n"
    "return { fire: function (name, event) { if (typeof global[name] === 'function') global[name](event); },\n"
    "  reply: function (id, ok, a, b, keep) { var q = queries[id]; if (!keep) delete queries[id];\n"
    "    if (q && ok && q.onSuccess) q.onSuccess(a); if (q && !ok && q.onFailure) q.onFailure(a, b); },\n"
    "  bgColor: function () { return String(document.body && document.body.bgColor || ''); } };\n"
    "})";

/* ---- helpers ---- */

static char *copy_of(const char *s) {
    return strdup(s ? s : "");
}

static char *cstr(JNIEnv *e, jstring s) {
    if (!s) {
        return NULL;
    }
    const char *chars = (*e)->GetStringUTFChars(e, s, NULL);
    char *copy = copy_of(chars);
    (*e)->ReleaseStringUTFChars(e, s, chars);
    return copy;
}

static jstring jstr(const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

/* Prints and clears a pending exception; returns whether there was one. */
static int failed(void) {
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jmethodID method_of(jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void call_void(int h, const char *name, const char *sig, ...) {
    if (!handlers[h]) {
        return;
    }
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, handlers[h], method_of(handlers[h], name, sig), args);
    va_end(args);
    failed();
}

static int call_bool(int h, const char *name, const char *sig, ...) {
    if (!handlers[h]) {
        return 0;
    }
    va_list args;
    va_start(args, sig);
    jboolean result = (*env)->CallBooleanMethodV(env, handlers[h], method_of(handlers[h], name, sig), args);
    va_end(args);
    return failed() ? 0 : result;
}

/* Returns the result, or NULL with *error set when the call threw or there is no handler. */
static jobject call_object(int h, int *error, const char *name, const char *sig, ...) {
    if (!handlers[h]) {
        *error = 1;
        return NULL;
    }
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallObjectMethodV(env, handlers[h], method_of(handlers[h], name, sig), args);
    va_end(args);
    *error = failed();
    return *error ? NULL : result;
}

static void log_line(const char *format, ...) {
    if (!log_path || log_severity == 99) {
        return;
    }
    FILE *file = fopen(log_path, "a");
    if (!file) {
        return;
    }
    va_list args;
    va_start(args, format);
    vfprintf(file, format, args);
    va_end(args);
    fputc('\n', file);
    fclose(file);
}

static Browser *find_browser(long id) {
    for (Browser *b = browsers; b; b = b->next) {
        if (b->id == id && !b->closed) {
            return b;
        }
    }
    return NULL;
}

static jlong frame_of(Browser *b) {
    return 1000 + b->id;
}

static Task *queue(int type, long browser) {
    Task *t = calloc(1, sizeof(Task));
    t->type = type;
    t->browser = browser;
    if (queue_tail) {
        queue_tail->next = t;
    } else {
        queue_head = t;
    }
    queue_tail = t;
    return t;
}

static void free_task(Task *t) {
    free(t->s1);
    free(t->s2);
    free(t);
}

/* Drops the queued tasks of a browser (of one type, or all with type -1); returns how many. */
static int drop_tasks(long browser, int type) {
    int dropped = 0;
    Task **link = &queue_head;
    queue_tail = NULL;
    while (*link) {
        Task *t = *link;
        if (t->browser == browser && (type < 0 || t->type == type)) {
            *link = t->next;
            free_task(t);
            dropped++;
        } else {
            queue_tail = t;
            link = &t->next;
        }
    }
    return dropped;
}

static Browser *new_browser(int kind, long opener, int width, int height) {
    Browser *b = calloc(1, sizeof(Browser));
    b->id = ++last_browser_id;
    b->kind = kind;
    b->opener = opener;
    b->width = width;
    b->height = height;
    b->history_index = -1;
    b->url = copy_of("");
    b->color = 0xFFFFFF;
    b->next = browsers;
    browsers = b;
    queue(T_CREATED, b->id);
    return b;
}

static void forget_queries(duk_context *ctx) {
    Query **link = &queries;
    while (*link) {
        Query *q = *link;
        if (q->ctx == ctx) {
            *link = q->next;
            free(q);
        } else {
            link = &q->next;
        }
    }
}

static void forget_query(long id) {
    for (Query **link = &queries; *link; link = &(*link)->next) {
        if ((*link)->id == id) {
            Query *q = *link;
            *link = q->next;
            free(q);
            return;
        }
    }
}

static Query *find_query(long id) {
    for (Query *q = queries; q; q = q->next) {
        if (q->id == id) {
            return q;
        }
    }
    return NULL;
}

static void free_browser(Browser *b) {
    if (b->ctx) {
        forget_queries(b->ctx);
        duk_destroy_heap(b->ctx);
    }
    if (b->pixel_buffer) {
        (*env)->DeleteGlobalRef(env, b->pixel_buffer);
    }
    for (int i = 0; i < b->history_len; i++) {
        free(b->history[i].url);
        free(b->history[i].html);
    }
    free(b->history);
    free(b->pixels);
    free(b->url);
    free(b->drag_text);
    free(b);
}

/* Frees the browsers closed since the last loop work; none of them is in use then. */
static void free_closed_browsers(void) {
    Browser **link = &browsers;
    while (*link) {
        Browser *b = *link;
        if (b->closed) {
            *link = b->next;
            free_browser(b);
        } else {
            link = &b->next;
        }
    }
}

/* ---- page content ---- */

static const char *find_nocase(const char *text, const char *word) {
    size_t n = strlen(word);
    for (; text && *text; text++) {
        if (strncasecmp(text, word, n) == 0) {
            return text;
        }
    }
    return NULL;
}

/* The text of <title>, or NULL when the page has none. */
static char *parse_title(const char *html) {
    const char *start = find_nocase(html, "<title");
    start = start ? strchr(start, '>') : NULL;
    const char *end = start ? find_nocase(start, "</title") : NULL;
    if (!end) {
        return NULL;
    }
    start++;
    while (start < end && (*start == ' ' || *start == '\n' || *start == '\r' || *start == '\t')) {
        start++;
    }
    return strndup(start, end - start);
}

/* The bgcolor attribute of <body>, "" when there is none. */
static char *parse_bgcolor(const char *html) {
    const char *body = find_nocase(html, "<body");
    const char *end = body ? strchr(body, '>') : NULL;
    const char *attr = body ? find_nocase(body, "bgcolor") : NULL;
    if (!attr || attr > end) {
        return copy_of("");
    }
    attr += 7;
    while (*attr == ' ' || *attr == '=' || *attr == '"' || *attr == '\'') {
        attr++;
    }
    size_t n = strcspn(attr, "\"' >");
    return strndup(attr, n);
}

/* #rrggbb or #rgb; white for anything else. */
static unsigned parse_color(const char *text) {
    size_t n = strlen(text);
    if (text[0] != '#' || strspn(text + 1, "0123456789abcdefABCDEF") != n - 1 || (n != 7 && n != 4)) {
        return 0xFFFFFF;
    }
    unsigned value = (unsigned) strtoul(text + 1, NULL, 16);
    if (n == 4) {
        value = ((value & 0xF00) * 0x1100) | ((value & 0xF0) * 0x110) | ((value & 0xF) * 0x11);
    }
    return value;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Decodes a data: URL: base64 (line breaks allowed) or percent-encoded text. */
static char *decode_data_url(const char *url) {
    const char *comma = strchr(url, ',');
    if (!comma) {
        return copy_of("");
    }
    const char *data = comma + 1;
    char *out = calloc(1, strlen(data) + 1), *o = out;
    const char *base64 = find_nocase(url, ";base64");
    if (base64 && base64 < comma) {
        static const char *alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        unsigned bits = 0;
        int count = 0;
        for (; *data && *data != '='; data++) {
            const char *p = strchr(alphabet, *data);
            if (!p) {
                continue;
            }
            bits = (bits << 6) | (unsigned) (p - alphabet);
            count += 6;
            if (count >= 8) {
                count -= 8;
                *o++ = (char) ((bits >> count) & 0xFF);
            }
        }
    } else {
        for (; *data; data++) {
            if (*data == '%' && hex_value(data[1]) >= 0 && hex_value(data[2]) >= 0) {
                *o++ = (char) (hex_value(data[1]) * 16 + hex_value(data[2]));
                data += 2;
            } else {
                *o++ = *data;
            }
        }
    }
    return out;
}

/* ResourceHandler.createRequest(url).getMimeType(); NULL when unknown or on error. */
static char *resource_mime(const char *url, int *error) {
    jobject response = call_object(H_RESOURCE, error, "createRequest",
            "(" STR ")Lcom/prirarix/jfxcef/jni/ResourceResponse;", jstr(url));
    if (*error || !response) {
        return NULL;
    }
    jstring mime = (*env)->CallObjectMethod(env, response, method_of(response, "getMimeType", "()" STR));
    *error = failed();
    return *error ? NULL : cstr(env, mime);
}

/* ResourceHandler.read(url) as a NUL-terminated copy; NULL with *error set when it threw. */
static char *resource_read(const char *url, int *error, jsize *length) {
    jbyteArray bytes = call_object(H_RESOURCE, error, "read", "(" STR ")[B", jstr(url));
    if (*error || !bytes) {
        *error = 1;
        return NULL;
    }
    *length = (*env)->GetArrayLength(env, bytes);
    char *data = calloc(1, *length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, *length, (jbyte *) data);
    return data;
}

/* ---- scripts ---- */

static Browser *script_browser(duk_context *ctx) {
    duk_push_heap_stash(ctx);
    duk_get_prop_string(ctx, -1, "browser");
    long id = (long) duk_get_number(ctx, -1);
    duk_pop_2(ctx);
    return find_browser(id);
}

/* Reports the error on top of the stack as an uncaught error of the page. */
static void report_error(Browser *b, duk_context *ctx) {
    int line = 0;
    if (duk_is_object(ctx, -1)) {
        duk_get_prop_string(ctx, -1, "lineNumber");
        line = duk_get_int(ctx, -1);
        duk_pop(ctx);
    }
    const char *error = duk_safe_to_string(ctx, -1);
    size_t size = strlen(error) + 10;
    char *message = malloc(size);
    snprintf(message, size, "Uncaught %s", error);
    log_line("script error: %s (%s:%d)", message, b->url, line);
    call_void(H_DISPLAY, "onConsoleMessage", "(JI" STR STR "I)V", (jlong) b->id, 4, jstr(message), jstr(b->url), line);
    free(message);
}

/* After a script: a changed document.body.bgColor means the frame changed. */
static void after_script(Browser *b) {
    duk_context *ctx = b->ctx;
    duk_push_heap_stash(ctx);
    duk_get_prop_string(ctx, -1, "bgColor");
    if (duk_pcall(ctx, 0) == 0) {
        unsigned color = parse_color(duk_safe_to_string(ctx, -1));
        if (color != b->color) {
            b->color = color;
            b->frame_changed = 1;
        }
    }
    duk_pop_2(ctx);
}

/* Calls the page function fn (heap stash) with nargs arguments already pushed after it. */
static void call_page(Browser *b, int nargs) {
    if (duk_pcall(b->ctx, nargs) != 0) {
        report_error(b, b->ctx);
    }
    duk_pop_2(b->ctx);
    after_script(b);
}

static void push_page_function(duk_context *ctx, const char *name) {
    duk_push_heap_stash(ctx);
    duk_get_prop_string(ctx, -1, name);
}

static void new_page(Browser *b, const char *title, const char *bgcolor);

/* The page's script context: an empty page's before the first load. */
static duk_context *page_of(Browser *b) {
    if (!b->ctx) {
        new_page(b, "", "");
    }
    return b->ctx;
}

static void run_script(Browser *b, const char *code) {
    duk_context *ctx = page_of(b);
    duk_push_heap_stash(ctx); /* popped with the result, as in call_page */
    duk_push_string(ctx, code);
    duk_push_string(ctx, b->url);
    if (duk_pcompile(ctx, 0) != 0) {
        report_error(b, ctx);
        duk_pop_2(ctx);
        after_script(b);
        return;
    }
    call_page(b, 0);
}

static duk_ret_t native_console(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (b) {
        call_void(H_DISPLAY, "onConsoleMessage", "(JI" STR STR "I)V", (jlong) b->id, duk_to_int(ctx, 0),
                jstr(duk_safe_to_string(ctx, 1)), jstr(b->url), 0);
    }
    return 0;
}

static duk_ret_t native_title(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (b) {
        call_void(H_DISPLAY, "onTitleChange", "(J" STR ")V", (jlong) b->id, jstr(duk_safe_to_string(ctx, 0)));
    }
    return 0;
}

static duk_ret_t native_full_screen(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (b) {
        call_void(H_DISPLAY, "onFullScreenModeChange", "(JZ)V", (jlong) b->id, (jboolean) duk_to_boolean(ctx, 0));
    }
    return 0;
}

static duk_ret_t native_navigate(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (b) {
        queue(T_NAVIGATE, b->id)->s1 = copy_of(duk_safe_to_string(ctx, 0));
    }
    return 0;
}

static duk_ret_t native_reload(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (b) {
        queue(T_NAVIGATE, b->id)->a[0] = NAV_RELOAD;
    }
    return 0;
}

static duk_ret_t native_query(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (!b) {
        return 0;
    }
    Query *q = calloc(1, sizeof(Query));
    q->id = ++last_query_id;
    q->browser = b->id;
    q->ctx = ctx;
    q->persistent = duk_to_boolean(ctx, 1);
    q->next = queries;
    queries = q;
    long id = q->id;
    call_void(H_ROUTER, "onQuery", "(JJJ" STR ")V", (jlong) b->id, frame_of(b), (jlong) id, jstr(duk_safe_to_string(ctx, 0)));
    duk_push_number(ctx, (double) id);
    return 1;
}

static duk_ret_t native_cancel(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    Query *q = find_query((long) duk_to_number(ctx, 0));
    if (b && q && q->ctx == ctx) {
        long id = q->id;
        forget_query(id);
        call_void(H_ROUTER, "onQueryCanceled", "(JJJ)V", (jlong) b->id, frame_of(b), (jlong) id);
    }
    return 0;
}

static duk_ret_t native_open(duk_context *ctx) {
    Browser *b = script_browser(ctx);
    if (!b) {
        return 0;
    }
    const char *url = duk_safe_to_string(ctx, 0);
    if (!call_bool(H_LIFESPAN, "onBeforePopup", "(JI" STR ")Z", (jlong) b->id, duk_to_int(ctx, 1), jstr(url))) {
        Browser *popup = new_browser(KIND_POPUP, b->id, 0, 0);
        queue(T_NAVIGATE, popup->id)->s1 = copy_of(url);
    }
    return 0;
}

/* A fresh script context for the page just loaded. */
static void new_page(Browser *b, const char *title, const char *bgcolor) {
    if (b->ctx) {
        forget_queries(b->ctx);
        duk_destroy_heap(b->ctx);
    }
    duk_context *ctx = b->ctx = duk_create_heap_default();
    duk_push_heap_stash(ctx);
    duk_push_number(ctx, (double) b->id);
    duk_put_prop_string(ctx, -2, "browser");
    duk_eval_string(ctx, PRELUDE);
    duk_push_object(ctx);
    static const duk_function_list_entry natives[] = {
        {"console", native_console, 2}, {"title", native_title, 1}, {"fullScreen", native_full_screen, 1},
        {"navigate", native_navigate, 1}, {"reload", native_reload, 0}, {"query", native_query, 2},
        {"cancel", native_cancel, 1}, {"open", native_open, 2}, {NULL, NULL, 0}};
    duk_put_function_list(ctx, -1, natives);
    duk_push_string(ctx, title);
    duk_push_string(ctx, bgcolor);
    duk_push_string(ctx, b->url);
    duk_push_number(ctx, pow(1.2, b->zoom_level));
    duk_call(ctx, 5);
    /* [stash page]: keep the page's functions in the stash */
    static const char *names[] = {"fire", "reply", "bgColor"};
    for (int i = 0; i < 3; i++) {
        duk_get_prop_string(ctx, -1, names[i]);
        duk_put_prop_string(ctx, -3, names[i]);
    }
    duk_pop_2(ctx);
}

/* Calls window[name] of the page with an object of the named int fields, plus data when given. */
static void fire_event(Browser *b, const char *name, const char *keys, const int *values, const char *data) {
    duk_context *ctx = page_of(b);
    push_page_function(ctx, "fire");
    duk_push_string(ctx, name);
    duk_push_object(ctx);
    char *copy = copy_of(keys), *save = NULL;
    int i = 0;
    for (char *key = strtok_r(copy, ",", &save); key; key = strtok_r(NULL, ",", &save)) {
        duk_push_int(ctx, values[i++]);
        duk_put_prop_string(ctx, -2, key);
    }
    free(copy);
    if (data) {
        duk_push_string(ctx, data);
        duk_put_prop_string(ctx, -2, "data");
    }
    call_page(b, 2);
}

/* ---- navigation ---- */

static void loading_state(Browser *b, int loading, int index, int length) {
    call_void(H_LOAD, "onLoadingStateChange", "(JZZZ)V", (jlong) b->id, (jboolean) loading,
            (jboolean) (index > 0), (jboolean) (index + 1 < length));
}

static void download(Browser *b, const char *url) {
    long id = ++last_download_id;
    const char *slash = strrchr(url, '/');
    const char *name = slash ? slash + 1 : url;
    if (!call_bool(H_DOWNLOAD, "onBeforeDownload", "(JJ" STR STR ")Z", (jlong) b->id, (jlong) id, jstr(name), jstr(url))) {
        return;
    }
    char cwd[4096];
    const char *dir = cache_path ? cache_path : getcwd(cwd, sizeof(cwd));
    mkdir(dir, 0777);
    size_t size = strlen(dir) + strlen(name) + 2;
    char *path = malloc(size);
    snprintf(path, size, "%s/%s", dir, name);
    call_void(H_DOWNLOAD, "onInternalDownload", "(JJ" STR ")V", (jlong) b->id, (jlong) id, jstr(path));
    int error = 0;
    jsize length = 0;
    char *data = resource_read(url, &error, &length);
    FILE *file = error ? NULL : fopen(path, "wb");
    if (file) {
        fwrite(data, 1, length, file);
        fclose(file);
        jclass cls = (*env)->FindClass(env, "com/prirarix/jfxcef/jni/DownloadItem");
        jobject item = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        (*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, cls, "setId", "(J)V"), (jlong) id);
        (*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, cls, "setUrl", "(" STR ")V"), jstr(url));
        (*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, cls, "setFullPath", "(" STR ")V"), jstr(path));
        (*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, cls, "setReceivedBytes", "(J)V"), (jlong) length);
        (*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, cls, "setTotalBytes", "(J)V"), (jlong) length);
        (*env)->CallVoidMethod(env, item, (*env)->GetMethodID(env, cls, "setComplete", "(Z)V"), JNI_TRUE);
        call_bool(H_DOWNLOAD, "onDownloadUpdated", "(Lcom/prirarix/jfxcef/jni/DownloadItem;)Z", item);
    }
    free(data);
    free(path);
}

static void navigate(Browser *b, Task *t) {
    int target = b->history_index, push = 0;
    const char *url = t->s1, *html = t->s2;
    switch (t->a[0]) {
        case NAV_BACK:
            target--;
            break;
        case NAV_FORWARD:
            target++;
            break;
        case NAV_RELOAD:
            break;
        default:
            push = 1;
    }
    if (!push) {
        if (target < 0 || target >= b->history_len) {
            return;
        }
        url = b->history[target].url;
        html = b->history[target].html;
    }
    char *page_url = copy_of(url), *page_html = html ? copy_of(html) : NULL;
    int index = push ? b->history_index + 1 : target;
    int length = push ? index + 1 : b->history_len;
    long id = b->id;
    jlong frame = frame_of(b);
    if (call_bool(H_REQUEST, "onBeforeBrowse", "(JJ" STR ")Z", (jlong) id, frame, jstr(page_url)) || !find_browser(id)) {
        free(page_url);
        free(page_html);
        return;
    }
    int error = 0;
    jsize length_read;
    char *content = NULL;
    if (page_html) {
        content = copy_of(page_html);
    } else if (strncasecmp(page_url, "data:", 5) == 0) {
        content = decode_data_url(page_url);
    } else {
        char *mime = resource_mime(page_url, &error);
        if (!error && mime && strncmp(mime, "text/", 5) != 0) {
            download(b, page_url);
            free(mime);
            free(page_url);
            free(page_html);
            return;
        }
        free(mime);
        content = error ? NULL : resource_read(page_url, &error, &length_read);
    }
    loading_state(b, 1, index, length);
    call_void(H_LOAD, "onLoadStart", "(JJ)V", (jlong) id, frame);
    if (error) {
        log_line("load error -2: %s", page_url);
        call_void(H_LOAD, "onLoadError", "(JJI)V", (jlong) id, frame, -2);
        loading_state(b, 0, b->history_index, b->history_len);
        free(page_url);
        free(page_html);
        return;
    }
    if (push) {
        for (int i = index; i < b->history_len; i++) {
            free(b->history[i].url);
            free(b->history[i].html);
        }
        b->history = realloc(b->history, sizeof(Entry) * length);
        b->history[index].url = copy_of(page_url);
        b->history[index].html = page_html ? copy_of(page_html) : NULL;
    }
    b->history_index = index;
    b->history_len = length;
    free(b->url);
    b->url = page_url;
    b->loaded = 1;
    call_void(H_DISPLAY, "onAddressChange", "(JJ" STR ")V", (jlong) id, frame, jstr(page_url));
    char *title = parse_title(content), *bgcolor = parse_bgcolor(content);
    call_void(H_DISPLAY, "onTitleChange", "(J" STR ")V", (jlong) id, jstr(title ? title : page_url));
    new_page(b, title ? title : "", bgcolor);
    b->color = parse_color(bgcolor);
    b->frame_changed = 1;
    call_void(H_LOAD, "onLoadEnd", "(JJ)V", (jlong) id, frame);
    loading_state(b, 0, index, length);
    free(title);
    free(bgcolor);
    free(content);
    free(page_html);
}

/* ---- the loop ---- */

static void run_task(Task *t) {
    Browser *b = find_browser(t->browser);
    if (!b) {
        return;
    }
    switch (t->type) {
        case T_CREATED:
            call_void(H_LIFESPAN, "onAfterCreated", "(J)V", (jlong) b->id);
            break;
        case T_NAVIGATE:
            navigate(b, t);
            break;
        case T_STOPPED:
            log_line("load error -3: %s", b->url);
            call_void(H_LOAD, "onLoadError", "(JJI)V", (jlong) b->id, frame_of(b), -3);
            loading_state(b, 0, b->history_index, b->history_len);
            break;
        case T_SCRIPT:
            run_script(b, t->s1);
            break;
        case T_REPLY: {
            Query *q = find_query(t->query);
            if (!q || q->ctx != b->ctx) {
                break;
            }
            int keep = q->persistent;
            if (!keep) {
                forget_query(t->query);
            }
            push_page_function(b->ctx, "reply");
            duk_push_number(b->ctx, (double) t->query);
            duk_push_boolean(b->ctx, t->a[0]);
            if (t->a[0]) {
                duk_push_string(b->ctx, t->s1);
                duk_push_undefined(b->ctx);
            } else {
                duk_push_int(b->ctx, t->a[1]);
                duk_push_string(b->ctx, t->s1);
            }
            duk_push_boolean(b->ctx, keep);
            call_page(b, 5);
            break;
        }
        case T_CLICK:
            fire_event(b, t->a[3] ? "onmouseup" : "onmousedown", "x,y,button", t->a, NULL);
            if (t->a[3] && t->a[2] == 2) {
                jint commands[] = {100, 101, -1, 131, 132};
                jboolean enabled[] = {b->history_index > 0, b->history_index + 1 < b->history_len, 1, 1, 1};
                jintArray command_array = (*env)->NewIntArray(env, 5);
                jbooleanArray enabled_array = (*env)->NewBooleanArray(env, 5);
                (*env)->SetIntArrayRegion(env, command_array, 0, 5, commands);
                (*env)->SetBooleanArrayRegion(env, enabled_array, 0, 5, enabled);
                call_void(H_MENU, "runContextMenu", "(JJII[I[Z)V", (jlong) b->id, frame_of(b), t->a[0], t->a[1],
                        command_array, enabled_array);
            }
            break;
        case T_MOVE:
            fire_event(b, "onmousemove", "x,y,modifiers", t->a, NULL);
            break;
        case T_WHEEL:
            fire_event(b, "onwheel", "x,y,deltaX,deltaY", t->a, NULL);
            break;
        case T_KEY:
            fire_event(b, t->a[0] == 3 ? "onkeypress" : t->a[0] == 2 ? "onkeyup" : "onkeydown",
                    "type,modifiers,keyCode,nativeKeyCode", t->a, NULL);
            break;
        case T_DRAG_ENTER:
            free(b->drag_text);
            b->drag_text = copy_of(t->s1);
            fire_event(b, "ondragenter", "x,y", t->a, b->drag_text);
            break;
        case T_DRAG_OVER:
            fire_event(b, "ondragover", "x,y", t->a, NULL);
            break;
        case T_DROP:
            fire_event(b, "ondrop", "x,y", t->a, b->drag_text ? b->drag_text : "");
            break;
    }
}

static void paint(Browser *b) {
    int size = b->width * b->height * 4;
    unsigned char *pixels = malloc(size);
    for (int i = 0; i < size; i += 4) {
        pixels[i] = b->color & 0xFF;
        pixels[i + 1] = (b->color >> 8) & 0xFF;
        pixels[i + 2] = (b->color >> 16) & 0xFF;
        pixels[i + 3] = 0xFF;
    }
    jobject buffer = (*env)->NewGlobalRef(env, (*env)->NewDirectByteBuffer(env, pixels, size));
    jint rect[] = {0, 0, b->width, b->height};
    jintArray rect_array = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, rect_array, 0, 4, rect);
    /* the previous frame's pixels are kept until this one is delivered */
    if (b->pixel_buffer) {
        (*env)->DeleteGlobalRef(env, b->pixel_buffer);
    }
    free(b->pixels);
    b->pixels = pixels;
    b->pixel_buffer = buffer;
    b->frame_changed = 0;
    call_void(H_RENDER, "onPaint", "(JZIILjava/nio/ByteBuffer;[I)V", (jlong) b->id, JNI_FALSE, b->width, b->height,
            buffer, rect_array);
}

static void message_loop_work(JNIEnv *e) {
    if (shut_down) {
        return;
    }
    env = e;
    /* work queued while this runs waits for the next loop work */
    Task *t = queue_head;
    queue_head = queue_tail = NULL;
    while (t && !shut_down) {
        Task *next = t->next;
        (*env)->PushLocalFrame(env, 64);
        run_task(t);
        (*env)->PopLocalFrame(env, NULL);
        free_task(t);
        t = next;
    }
    for (Browser *b = browsers; b && !shut_down; b = b->next) {
        if (!b->closed && b->frame_changed && b->width > 0 && b->height > 0) {
            (*env)->PushLocalFrame(env, 16);
            paint(b);
            (*env)->PopLocalFrame(env, NULL);
        }
    }
    if (!shut_down) {
        free_closed_browsers();
    }
}

/* ---- JNI entry points ---- */

#define LIVE_BROWSER(id) \
    Browser *b = shut_down ? NULL : find_browser((long) (id)); \
    if (!b) return

JNIEXPORT void FN(init)(JNIEnv *e, jclass c, jobject setting) {
    env = e;
    if (shut_down || !setting) {
        return;
    }
    jstring cache = (*e)->CallObjectMethod(e, setting, method_of(setting, "getCachePath", "()" STR));
    jstring log = (*e)->CallObjectMethod(e, setting, method_of(setting, "getLogFilePath", "()" STR));
    log_severity = (*e)->CallIntMethod(e, setting, method_of(setting, "getLogSeverity", "()I"));
    cache_path = cstr(e, cache);
    log_path = cstr(e, log);
}

JNIEXPORT void FN(shutdown)(JNIEnv *e, jclass c) {
    env = e;
    if (shut_down) {
        return;
    }
    shut_down = 1;
    while (browsers) {
        Browser *b = browsers;
        browsers = b->next;
        free_browser(b);
    }
    while (queue_head) {
        Task *t = queue_head;
        queue_head = t->next;
        free_task(t);
    }
    queue_tail = NULL;
    for (int i = 0; i < H_COUNT; i++) {
        if (handlers[i]) {
            (*e)->DeleteGlobalRef(e, handlers[i]);
            handlers[i] = NULL;
        }
    }
}

static void set_handler(JNIEnv *e, int h, jobject handler) {
    if (shut_down) {
        return;
    }
    if (handlers[h]) {
        (*e)->DeleteGlobalRef(e, handlers[h]);
    }
    handlers[h] = handler ? (*e)->NewGlobalRef(e, handler) : NULL;
}

JNIEXPORT void FN(setLoadHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_LOAD, h); }
JNIEXPORT void FN(setRenderHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_RENDER, h); }
JNIEXPORT void FN(setMessageRouterHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_ROUTER, h); }
JNIEXPORT void FN(setDisplayHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_DISPLAY, h); }
JNIEXPORT void FN(setResourceHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_RESOURCE, h); }
JNIEXPORT void FN(setContextMenuHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_MENU, h); }
JNIEXPORT void FN(setDownloadHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_DOWNLOAD, h); }
JNIEXPORT void FN(setLifeSpanHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_LIFESPAN, h); }
JNIEXPORT void FN(setRequestHandler)(JNIEnv *e, jclass c, jobject h) { set_handler(e, H_REQUEST, h); }

JNIEXPORT jlong FN(createBrowser)(JNIEnv *e, jclass c) {
    return shut_down ? 0 : new_browser(KIND_PAGE, 0, 0, 0)->id;
}

JNIEXPORT jlong FN(createBrowserAsChild)(JNIEnv *e, jclass c, jlong parent, jint x, jint y, jint width, jint height) {
    return shut_down ? 0 : new_browser(KIND_PAGE, 0, width, height)->id;
}

JNIEXPORT void FN(closeBrowser)(JNIEnv *e, jclass c, jlong id, jboolean async) {
    LIVE_BROWSER(id);
    b->closed = 1; /* freed at the end of the next loop work */
    drop_tasks(b->id, -1);
}

JNIEXPORT jlong FN(getWindowHandle)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id) 0;
    return b->id;
}

JNIEXPORT jlong FN(getOpenerWindowHandle)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id) 0;
    return b->opener;
}

JNIEXPORT jboolean FN(isNoManaged)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id) JNI_FALSE;
    return b->kind != KIND_PAGE;
}

JNIEXPORT jboolean FN(isPopup)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id) JNI_FALSE;
    return b->kind != KIND_PAGE;
}

JNIEXPORT jboolean FN(hasDocument)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id) JNI_FALSE;
    return b->loaded;
}

JNIEXPORT jlong FN(getMainFrame)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id) 0;
    return frame_of(b);
}

JNIEXPORT jstring FN(getMainFrameUrl)(JNIEnv *e, jclass c, jlong id) {
    env = e;
    LIVE_BROWSER(id) jstr("");
    return jstr(b->url);
}

JNIEXPORT void FN(showDevTools)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id);
    new_browser(KIND_DEVTOOLS, b->id, 0, 0);
}

JNIEXPORT void FN(doMessageLoopWork)(JNIEnv *e, jclass c) {
    message_loop_work(e);
}

JNIEXPORT void FN(runMessageLoop)(JNIEnv *e, jclass c) {
    while (!shut_down) {
        message_loop_work(e);
        usleep(16000);
    }
}

JNIEXPORT jobject FN(getVersion)(JNIEnv *e, jclass c) {
    if (shut_down) {
        return NULL;
    }
    jclass cls = (*e)->FindClass(e, "com/prirarix/jfxcef/jni/CefVersion");
    jobject version = (*e)->NewObject(e, cls, (*e)->GetMethodID(e, cls, "<init>", "()V"));
    static const char *setters[] = {"setCefVersionMajor", "setCefVersionMinor", "setCefVersionPatch",
        "setChromeVersionMajor", "setChromeVersionMinor", "setChromeVersionBuild", "setChromeVersionPatch"};
    static const int values[] = {76, 0, 5, 0, 0, 0, 0};
    for (int i = 0; i < 7; i++) {
        (*e)->CallVoidMethod(e, version, (*e)->GetMethodID(e, cls, setters[i], "(I)V"), values[i]);
    }
    return version;
}

JNIEXPORT void FN(setZoomLevel)(JNIEnv *e, jclass c, jlong id, jdouble level) {
    LIVE_BROWSER(id);
    b->zoom_level = level;
    if (b->ctx) {
        duk_push_global_object(b->ctx);
        duk_push_number(b->ctx, pow(1.2, level));
        duk_put_prop_string(b->ctx, -2, "devicePixelRatio");
        duk_pop(b->ctx);
    }
}

static void queue_navigation(JNIEnv *e, jlong id, int kind, jstring url, jstring html) {
    LIVE_BROWSER(id);
    Task *t = queue(T_NAVIGATE, b->id);
    t->a[0] = kind;
    t->s1 = cstr(e, url);
    t->s2 = cstr(e, html);
}

JNIEXPORT void FN(loadUrl)(JNIEnv *e, jclass c, jlong id, jstring url) {
    if (url) queue_navigation(e, id, NAV_URL, url, NULL);
}

JNIEXPORT void FN(loadString)(JNIEnv *e, jclass c, jlong id, jstring html, jstring url) {
    if (html && url) queue_navigation(e, id, NAV_STRING, url, html);
}

JNIEXPORT void FN(reload)(JNIEnv *e, jclass c, jlong id) { queue_navigation(e, id, NAV_RELOAD, NULL, NULL); }
JNIEXPORT void FN(reloadIgnoreCache)(JNIEnv *e, jclass c, jlong id) { queue_navigation(e, id, NAV_RELOAD, NULL, NULL); }
JNIEXPORT void FN(goForward)(JNIEnv *e, jclass c, jlong id) { queue_navigation(e, id, NAV_FORWARD, NULL, NULL); }
JNIEXPORT void FN(goBack)(JNIEnv *e, jclass c, jlong id) { queue_navigation(e, id, NAV_BACK, NULL, NULL); }

JNIEXPORT void FN(stopLoad)(JNIEnv *e, jclass c, jlong id) {
    LIVE_BROWSER(id);
    if (drop_tasks(b->id, T_NAVIGATE) > 0) {
        queue(T_STOPPED, b->id);
    }
}

static void queue_script(JNIEnv *e, jlong id, jstring code) {
    LIVE_BROWSER(id);
    if (code) {
        queue(T_SCRIPT, b->id)->s1 = cstr(e, code);
    }
}

JNIEXPORT void FN(executeJavaScript)(JNIEnv *e, jclass c, jlong id, jstring code) { queue_script(e, id, code); }
JNIEXPORT void FN(addCss)(JNIEnv *e, jclass c, jlong id, jstring code) { queue_script(e, id, code); }

JNIEXPORT void FN(resize)(JNIEnv *e, jclass c, jlong id, jint width, jint height) {
    LIVE_BROWSER(id);
    if (b->width != width || b->height != height) {
        b->width = width;
        b->height = height;
        b->frame_changed = 1;
    }
}

static void queue_input(jlong id, int type, int a0, int a1, int a2, int a3, char *text) {
    LIVE_BROWSER(id);
    Task *t = queue(type, b->id);
    int values[] = {a0, a1, a2, a3};
    memcpy(t->a, values, sizeof(values));
    t->s1 = text;
}

JNIEXPORT void FN(sendMouseClickEvent)(JNIEnv *e, jclass c, jlong id, jint x, jint y, jint button, jboolean up) {
    queue_input(id, T_CLICK, x, y, button, up, NULL);
}

JNIEXPORT void FN(sendMouseMoveEvent)(JNIEnv *e, jclass c, jlong id, jint x, jint y, jint modifiers, jboolean leave) {
    queue_input(id, T_MOVE, x, y, modifiers, leave, NULL);
}

JNIEXPORT void FN(sendMouseWheelEvent)(JNIEnv *e, jclass c, jlong id, jint x, jint y, jint dx, jint dy) {
    queue_input(id, T_WHEEL, x, y, dx, dy, NULL);
}

JNIEXPORT void FN(dragTargetDragEnter)(JNIEnv *e, jclass c, jlong id, jint x, jint y, jstring text) {
    queue_input(id, T_DRAG_ENTER, x, y, 0, 0, cstr(e, text));
}

JNIEXPORT void FN(dragTargetDragOver)(JNIEnv *e, jclass c, jlong id, jint x, jint y) {
    queue_input(id, T_DRAG_OVER, x, y, 0, 0, NULL);
}

JNIEXPORT void FN(dragTargetDrop)(JNIEnv *e, jclass c, jlong id, jint x, jint y) {
    queue_input(id, T_DROP, x, y, 0, 0, NULL);
}

JNIEXPORT void FN(sendKeyEvent)(JNIEnv *e, jclass c, jlong id, jint type, jint modifiers, jint windows_key_code,
        jint native_key_code, jboolean is_system) {
    queue_input(id, T_KEY, type, modifiers, windows_key_code, native_key_code, NULL);
}

static void queue_reply(JNIEnv *e, jlong query_id, int ok, int code, jstring text) {
    Query *q = shut_down ? NULL : find_query((long) query_id);
    if (!q) {
        return;
    }
    Task *t = queue(T_REPLY, q->browser);
    t->query = q->id;
    t->a[0] = ok;
    t->a[1] = code;
    t->s1 = cstr(e, text);
}

JNIEXPORT void FN(javaQuerySuccess)(JNIEnv *e, jclass c, jlong query_id, jstring response) {
    queue_reply(e, query_id, 1, 0, response);
}

JNIEXPORT void FN(javaQueryFailure)(JNIEnv *e, jclass c, jlong query_id, jint code, jstring message) {
    queue_reply(e, query_id, 0, code, message);
}
