/* Stand-in for the NDI SDK runtime (libndi), which can't be had here: senders and receivers within
 * one process. A running sender is listed as a source; a receiver connected to it by name gets its
 * latest video frame; a sender's connection count is the number of receivers connected to it.
 * No network discovery and no audio: extra IPs are kept, never probed. */
#include "Processing.NDI.Lib.h"
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

struct NDIlib_send {
    char* name;
    uint8_t* data;
    size_t size;
    NDIlib_video_frame_v2_t frame;
    uint64_t seq;
    NDIlib_send* next;
};
struct NDIlib_recv { char* name; uint64_t seen; NDIlib_recv* next; };
struct NDIlib_find { char* extra_ips; NDIlib_source_t* list; uint32_t count; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static NDIlib_send* senders;
static NDIlib_recv* receivers;

static char* copy(const char* s) { return s ? strdup(s) : strdup(""); }

static NDIlib_send* sender_named(const char* name) {
    for (NDIlib_send* s = senders; s; s = s->next) if (strcmp(s->name, name) == 0) return s;
    return NULL;
}

bool NDIlib_initialize(void) { return true; }

NDIlib_find_instance_t NDIlib_find_create_v2(const NDIlib_find_create_t* settings) {
    NDIlib_find* f = calloc(1, sizeof *f);
    if (f) f->extra_ips = copy(settings ? settings->p_extra_ips : NULL);
    return f;
}

const NDIlib_source_t* NDIlib_find_get_current_sources(NDIlib_find_instance_t f, uint32_t* count) {
    pthread_mutex_lock(&lock);
    for (uint32_t i = 0; i < f->count; i++) free((char*)f->list[i].p_ndi_name);
    free(f->list); f->list = NULL; f->count = 0;
    uint32_t n = 0;
    for (NDIlib_send* s = senders; s; s = s->next) n++;
    f->list = calloc(n ? n : 1, sizeof(NDIlib_source_t));
    for (NDIlib_send* s = senders; s && f->list; s = s->next) f->list[f->count++].p_ndi_name = copy(s->name);
    pthread_mutex_unlock(&lock);
    *count = f->count;
    return f->list;
}

void NDIlib_find_destroy(NDIlib_find_instance_t f) {
    if (!f) return;
    for (uint32_t i = 0; i < f->count; i++) free((char*)f->list[i].p_ndi_name);
    free(f->list); free(f->extra_ips); free(f);
}

NDIlib_recv_instance_t NDIlib_recv_create_v3(const NDIlib_recv_create_v3_t* settings) {
    if (!settings || !settings->source_to_connect_to.p_ndi_name) return NULL;
    NDIlib_recv* r = calloc(1, sizeof *r);
    if (!r) return NULL;
    r->name = copy(settings->source_to_connect_to.p_ndi_name);
    pthread_mutex_lock(&lock);
    r->next = receivers; receivers = r;
    pthread_mutex_unlock(&lock);
    return r;
}

NDIlib_frame_type_e NDIlib_recv_capture_v2(NDIlib_recv_instance_t r, NDIlib_video_frame_v2_t* video,
    NDIlib_audio_frame_v2_t* audio, void* metadata, uint32_t timeout_in_ms) {
    (void)audio; (void)metadata; (void)timeout_in_ms;
    NDIlib_frame_type_e type = NDIlib_frame_type_none;
    pthread_mutex_lock(&lock);
    NDIlib_send* s = sender_named(r->name);
    if (video && s && s->data && s->seq > r->seen) {
        uint8_t* data = malloc(s->size);
        if (data) {
            memcpy(data, s->data, s->size);
            *video = s->frame;
            video->p_data = data;
            r->seen = s->seq;
            type = NDIlib_frame_type_video;
        }
    }
    pthread_mutex_unlock(&lock);
    return type;
}

void NDIlib_recv_free_video_v2(NDIlib_recv_instance_t r, const NDIlib_video_frame_v2_t* video) {
    (void)r;
    if (video) free(video->p_data);
}

void NDIlib_recv_free_audio_v2(NDIlib_recv_instance_t r, const NDIlib_audio_frame_v2_t* audio) {
    (void)r;
    if (audio) free(audio->p_data);
}

void NDIlib_recv_destroy(NDIlib_recv_instance_t r) {
    if (!r) return;
    pthread_mutex_lock(&lock);
    for (NDIlib_recv** p = &receivers; *p; p = &(*p)->next) if (*p == r) { *p = r->next; break; }
    pthread_mutex_unlock(&lock);
    free(r->name); free(r);
}

NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t* settings) {
    if (!settings || !settings->p_ndi_name || !*settings->p_ndi_name) return NULL;
    pthread_mutex_lock(&lock);
    NDIlib_send* s = sender_named(settings->p_ndi_name) ? NULL : calloc(1, sizeof *s);
    if (s) { s->name = copy(settings->p_ndi_name); s->next = senders; senders = s; }
    pthread_mutex_unlock(&lock);
    return s;
}

void NDIlib_send_send_video_v2(NDIlib_send_instance_t s, const NDIlib_video_frame_v2_t* video) {
    if (!s || !video || !video->p_data) return;
    size_t size = (size_t)video->line_stride_in_bytes * (size_t)video->yres;
    pthread_mutex_lock(&lock);
    uint8_t* data = size == s->size ? s->data : realloc(s->data, size);
    if (data) {
        memcpy(data, video->p_data, size);
        s->data = data; s->size = size;
        s->frame = *video; s->frame.p_data = NULL;
        s->seq++;
    }
    pthread_mutex_unlock(&lock);
}

int NDIlib_send_get_no_connections(NDIlib_send_instance_t s, uint32_t timeout_in_ms) {
    (void)timeout_in_ms;
    int n = 0;
    pthread_mutex_lock(&lock);
    for (NDIlib_recv* r = receivers; r; r = r->next) if (s && strcmp(r->name, s->name) == 0) n++;
    pthread_mutex_unlock(&lock);
    return n;
}

void NDIlib_send_destroy(NDIlib_send_instance_t s) {
    if (!s) return;
    pthread_mutex_lock(&lock);
    for (NDIlib_send** p = &senders; *p; p = &(*p)->next) if (*p == s) { *p = s->next; break; }
    pthread_mutex_unlock(&lock);
    free(s->name); free(s->data); free(s);
}
