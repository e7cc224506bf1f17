/* Stand-in for the NDI SDK's C header (the SDK can't be had here): only the types and functions
 * that the app's vspndi library calls, declared from the SDK's documented C API. */
#ifndef VSP_NDI_STANDIN_H
#define VSP_NDI_STANDIN_H
#include <stdbool.h>
#include <stdint.h>

#define NDI_FOURCC(a, b, c, d) ((uint32_t)(a) | ((uint32_t)(b) << 8) | ((uint32_t)(c) << 16) | ((uint32_t)(d) << 24))
#define NDIlib_FourCC_video_type_UYVY NDI_FOURCC('U', 'Y', 'V', 'Y')
#define NDIlib_FourCC_video_type_UYVA NDI_FOURCC('U', 'Y', 'V', 'A')
#define NDIlib_FourCC_video_type_RGBA NDI_FOURCC('R', 'G', 'B', 'A')

typedef enum { NDIlib_frame_type_none = 0, NDIlib_frame_type_video = 1, NDIlib_frame_type_audio = 2 } NDIlib_frame_type_e;
typedef enum { NDIlib_recv_bandwidth_lowest = 0, NDIlib_recv_bandwidth_highest = 100 } NDIlib_recv_bandwidth_e;
typedef enum { NDIlib_recv_color_format_UYVY_RGBA = 2 } NDIlib_recv_color_format_e;
typedef enum { NDIlib_frame_format_type_progressive = 1 } NDIlib_frame_format_type_e;

typedef struct { const char* p_ndi_name; const char* p_url_address; } NDIlib_source_t;
typedef struct { bool show_local_sources; const char* p_groups; const char* p_extra_ips; } NDIlib_find_create_t;
typedef struct {
    NDIlib_source_t source_to_connect_to;
    NDIlib_recv_color_format_e color_format;
    NDIlib_recv_bandwidth_e bandwidth;
    bool allow_video_fields;
    const char* p_ndi_recv_name;
} NDIlib_recv_create_v3_t;
typedef struct { const char* p_ndi_name; const char* p_groups; bool clock_video; bool clock_audio; } NDIlib_send_create_t;

typedef struct {
    int xres, yres;
    uint32_t FourCC;
    int frame_rate_N, frame_rate_D;
    float picture_aspect_ratio;
    NDIlib_frame_format_type_e frame_format_type;
    int64_t timecode;
    uint8_t* p_data;
    int line_stride_in_bytes;
    const char* p_metadata;
    int64_t timestamp;
} NDIlib_video_frame_v2_t;

typedef struct {
    int sample_rate, no_channels, no_samples;
    int64_t timecode;
    float* p_data; /* planar */
    int channel_stride_in_bytes;
    const char* p_metadata;
    int64_t timestamp;
} NDIlib_audio_frame_v2_t;

typedef struct NDIlib_find NDIlib_find;
typedef struct NDIlib_recv NDIlib_recv;
typedef struct NDIlib_send NDIlib_send;
typedef NDIlib_find* NDIlib_find_instance_t;
typedef NDIlib_recv* NDIlib_recv_instance_t;
typedef NDIlib_send* NDIlib_send_instance_t;

bool NDIlib_initialize(void);
NDIlib_find_instance_t NDIlib_find_create_v2(const NDIlib_find_create_t* p_create_settings);
const NDIlib_source_t* NDIlib_find_get_current_sources(NDIlib_find_instance_t p_instance, uint32_t* p_no_sources);
void NDIlib_find_destroy(NDIlib_find_instance_t p_instance);
NDIlib_recv_instance_t NDIlib_recv_create_v3(const NDIlib_recv_create_v3_t* p_create_settings);
NDIlib_frame_type_e NDIlib_recv_capture_v2(NDIlib_recv_instance_t p_instance, NDIlib_video_frame_v2_t* p_video_data,
    NDIlib_audio_frame_v2_t* p_audio_data, void* p_metadata, uint32_t timeout_in_ms);
void NDIlib_recv_free_video_v2(NDIlib_recv_instance_t p_instance, const NDIlib_video_frame_v2_t* p_video_data);
void NDIlib_recv_free_audio_v2(NDIlib_recv_instance_t p_instance, const NDIlib_audio_frame_v2_t* p_audio_data);
void NDIlib_recv_destroy(NDIlib_recv_instance_t p_instance);
NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t* p_create_settings);
void NDIlib_send_send_video_v2(NDIlib_send_instance_t p_instance, const NDIlib_video_frame_v2_t* p_video_data);
int NDIlib_send_get_no_connections(NDIlib_send_instance_t p_instance, uint32_t timeout_in_ms);
void NDIlib_send_destroy(NDIlib_send_instance_t p_instance);

#endif
