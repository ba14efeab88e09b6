#include "mp4writer.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VIDEO_TIMESCALE 90000
#define MOVIE_TIMESCALE 1000
#define AAC_FRAME_SAMPLES 1024
/* The app's AAC encoder runs at 8000 Hz mono and hands over raw frames without their config. */
#define DEFAULT_AAC_RATE 8000
#define DEFAULT_AAC_CHANNELS 1
/* Seconds from 1904-01-01 (MP4 epoch) to 1970-01-01. */
#define MP4_EPOCH_OFFSET 2082844800u

typedef struct {
    int count;
    int cap;
    uint32_t *sizes;
    uint64_t *offsets;
    int64_t *times;     /* video: arrival time in microseconds */
    int syncCount;
    int syncCap;
    uint32_t *syncSamples;  /* 1-based sample numbers */
} Track;

struct Mp4Writer {
    FILE *fp;
    uint64_t mdatStart;
    uint64_t pos;

    uint8_t sps[512];
    int spsLen;
    uint8_t pps[512];
    int ppsLen;
    int width;
    int height;
    int videoStarted;
    Track video;

    int ascSet;
    uint8_t asc[2];
    int sampleRate;
    int channels;
    Track audio;
};

typedef struct {
    uint8_t *d;
    size_t len;
    size_t cap;
} Buf;

static const int aacRates[] = {
    96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
};

/* ---------- growing byte buffer for the moov box ---------- */

static void buf_reserve(Buf *b, size_t n)
{
    if (b->len + n <= b->cap) return;
    size_t cap = b->cap ? b->cap * 2 : 4096;
    while (cap < b->len + n) cap *= 2;
    uint8_t *d = realloc(b->d, cap);
    if (!d) abort();
    b->d = d;
    b->cap = cap;
}

static void put8(Buf *b, uint32_t v) { buf_reserve(b, 1); b->d[b->len++] = (uint8_t)v; }
static void put16(Buf *b, uint32_t v) { put8(b, v >> 8); put8(b, v); }
static void put24(Buf *b, uint32_t v) { put8(b, v >> 16); put16(b, v); }
static void put32(Buf *b, uint32_t v) { put16(b, v >> 16); put16(b, v); }
static void put64(Buf *b, uint64_t v) { put32(b, (uint32_t)(v >> 32)); put32(b, (uint32_t)v); }
static void putzero(Buf *b, int n) { while (n-- > 0) put8(b, 0); }

static void putbytes(Buf *b, const void *p, size_t n)
{
    buf_reserve(b, n);
    memcpy(b->d + b->len, p, n);
    b->len += n;
}

static size_t box_start(Buf *b, const char *type)
{
    size_t at = b->len;
    put32(b, 0);
    putbytes(b, type, 4);
    return at;
}

static size_t fullbox_start(Buf *b, const char *type, int version, uint32_t flags)
{
    size_t at = box_start(b, type);
    put8(b, version);
    put24(b, flags);
    return at;
}

static void box_end(Buf *b, size_t at)
{
    uint32_t size = (uint32_t)(b->len - at);
    b->d[at] = size >> 24;
    b->d[at + 1] = size >> 16;
    b->d[at + 2] = size >> 8;
    b->d[at + 3] = size;
}

static void put_matrix(Buf *b)
{
    put32(b, 0x00010000); put32(b, 0); put32(b, 0);
    put32(b, 0); put32(b, 0x00010000); put32(b, 0);
    put32(b, 0); put32(b, 0); put32(b, 0x40000000);
}

/* ---------- sample tables ---------- */

static int track_add(Track *t, uint32_t size, uint64_t offset, int64_t time, int sync)
{
    if (t->count == t->cap) {
        int cap = t->cap ? t->cap * 2 : 256;
        uint32_t *s = realloc(t->sizes, cap * sizeof(*s));
        if (!s) return 0;
        t->sizes = s;
        uint64_t *o = realloc(t->offsets, cap * sizeof(*o));
        if (!o) return 0;
        t->offsets = o;
        int64_t *tm = realloc(t->times, cap * sizeof(*tm));
        if (!tm) return 0;
        t->times = tm;
        t->cap = cap;
    }
    if (sync) {
        if (t->syncCount == t->syncCap) {
            int cap = t->syncCap ? t->syncCap * 2 : 64;
            uint32_t *ss = realloc(t->syncSamples, cap * sizeof(*ss));
            if (!ss) return 0;
            t->syncSamples = ss;
            t->syncCap = cap;
        }
        t->syncSamples[t->syncCount++] = t->count + 1;
    }
    t->sizes[t->count] = size;
    t->offsets[t->count] = offset;
    t->times[t->count] = time;
    t->count++;
    return 1;
}

static void track_free(Track *t)
{
    free(t->sizes);
    free(t->offsets);
    free(t->times);
    free(t->syncSamples);
}

static int64_t now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static int write_bytes(Mp4Writer *w, const void *p, size_t n)
{
    if (n && fwrite(p, 1, n, w->fp) != n) return 0;
    w->pos += n;
    return 1;
}

static int write_be32(Mp4Writer *w, uint32_t v)
{
    uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v };
    return write_bytes(w, b, 4);
}

/* ---------- SPS parsing (for the picture size) ---------- */

typedef struct {
    uint8_t *d;
    int len;
    int bit;
} BitReader;

static uint32_t read_bit(BitReader *r)
{
    if (r->bit >= r->len * 8) return 0;
    uint32_t v = (r->d[r->bit >> 3] >> (7 - (r->bit & 7))) & 1;
    r->bit++;
    return v;
}

static uint32_t read_bits(BitReader *r, int n)
{
    uint32_t v = 0;
    while (n-- > 0) v = (v << 1) | read_bit(r);
    return v;
}

static uint32_t read_ue(BitReader *r)
{
    int zeros = 0;
    while (read_bit(r) == 0 && zeros < 32 && r->bit < r->len * 8) zeros++;
    return ((1u << zeros) - 1) + read_bits(r, zeros);
}

static int32_t read_se(BitReader *r)
{
    uint32_t v = read_ue(r);
    return (v & 1) ? (int32_t)((v + 1) / 2) : -(int32_t)(v / 2);
}

static void skip_scaling_list(BitReader *r, int size)
{
    int last = 8, next = 8;
    for (int j = 0; j < size; j++) {
        if (next != 0) next = (last + read_se(r) + 256) % 256;
        last = next == 0 ? last : next;
    }
}

static void parse_sps(Mp4Writer *w)
{
    uint8_t rbsp[512];
    int n = 0, zeros = 0;
    for (int i = 1; i < w->spsLen; i++) {   /* skip the NAL header */
        uint8_t c = w->sps[i];
        if (zeros >= 2 && c == 3) {
            zeros = 0;
            continue;
        }
        zeros = c == 0 ? zeros + 1 : 0;
        rbsp[n++] = c;
    }
    BitReader r = { rbsp, n, 0 };

    uint32_t profile = read_bits(&r, 8);
    read_bits(&r, 16);          /* constraint flags, level */
    read_ue(&r);                /* seq_parameter_set_id */
    uint32_t chroma = 1, separate = 0;
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 ||
            profile == 83 || profile == 86 || profile == 118 || profile == 128 ||
            profile == 138 || profile == 139 || profile == 134 || profile == 135) {
        chroma = read_ue(&r);
        if (chroma == 3) separate = read_bit(&r);
        read_ue(&r);            /* bit_depth_luma_minus8 */
        read_ue(&r);            /* bit_depth_chroma_minus8 */
        read_bit(&r);           /* qpprime_y_zero_transform_bypass_flag */
        if (read_bit(&r)) {
            for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                if (read_bit(&r)) skip_scaling_list(&r, i < 6 ? 16 : 64);
            }
        }
    }
    read_ue(&r);                /* log2_max_frame_num_minus4 */
    uint32_t pocType = read_ue(&r);
    if (pocType == 0) {
        read_ue(&r);
    } else if (pocType == 1) {
        read_bit(&r);
        read_se(&r);
        read_se(&r);
        uint32_t cycle = read_ue(&r);
        for (uint32_t i = 0; i < cycle && i < 256; i++) read_se(&r);
    }
    read_ue(&r);                /* max_num_ref_frames */
    read_bit(&r);               /* gaps_in_frame_num_value_allowed_flag */
    uint32_t widthMbs = read_ue(&r) + 1;
    uint32_t heightMapUnits = read_ue(&r) + 1;
    uint32_t frameMbsOnly = read_bit(&r);
    if (!frameMbsOnly) read_bit(&r);
    read_bit(&r);               /* direct_8x8_inference_flag */
    uint32_t cropL = 0, cropR = 0, cropT = 0, cropB = 0;
    if (read_bit(&r)) {
        cropL = read_ue(&r);
        cropR = read_ue(&r);
        cropT = read_ue(&r);
        cropB = read_ue(&r);
    }

    int cropUnitX = 1, cropUnitY = 2 - frameMbsOnly;
    if (chroma != 0 && !separate) {
        cropUnitX = chroma == 3 ? 1 : 2;
        cropUnitY *= chroma == 1 ? 2 : 1;
    }
    w->width = (int)(widthMbs * 16 - (cropL + cropR) * cropUnitX);
    w->height = (int)((2 - frameMbsOnly) * heightMapUnits * 16 - (cropT + cropB) * cropUnitY);
}

/* ---------- public API ---------- */

Mp4Writer *mp4_writer_open(const char *fileName)
{
    Mp4Writer *w = calloc(1, sizeof(*w));
    if (!w) return NULL;
    w->fp = fopen(fileName, "wb");
    if (!w->fp) {
        free(w);
        return NULL;
    }

    Buf b = { 0 };
    size_t ftyp = box_start(&b, "ftyp");
    putbytes(&b, "isom", 4);
    put32(&b, 0x200);
    putbytes(&b, "isomiso2avc1mp41", 16);
    box_end(&b, ftyp);
    /* mdat with a 64-bit size, filled in on close */
    put32(&b, 1);
    putbytes(&b, "mdat", 4);
    put64(&b, 0);
    w->mdatStart = b.len - 16;

    int ok = write_bytes(w, b.d, b.len);
    free(b.d);
    if (!ok) {
        fclose(w->fp);
        free(w);
        return NULL;
    }
    return w;
}

typedef struct {
    const uint8_t *p;
    int len;
} Nal;

int mp4_writer_write_h264(Mp4Writer *w, const uint8_t *data, int len)
{
    if (!w || !data || len <= 0) return 0;

    Nal nals[64];
    int nalCount = 0;
    int i = 0, start = -1;
    while (i + 2 < len) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
            if (start >= 0 && nalCount < 64) {
                int end = i;
                while (end > start && data[end - 1] == 0) end--;
                nals[nalCount].p = data + start;
                nals[nalCount++].len = end - start;
            }
            i += 3;
            start = i;
        } else {
            i++;
        }
    }
    if (start < 0) start = 0;   /* no start code: one bare NAL unit */
    if (start < len && nalCount < 64) {
        nals[nalCount].p = data + start;
        nals[nalCount++].len = len - start;
    }

    int key = 0;
    uint32_t sampleSize = 0;
    for (int k = 0; k < nalCount; k++) {
        if (nals[k].len <= 0) continue;
        int type = nals[k].p[0] & 0x1f;
        if (type == 7) {
            if (nals[k].len <= (int)sizeof(w->sps)) {
                memcpy(w->sps, nals[k].p, nals[k].len);
                w->spsLen = nals[k].len;
                parse_sps(w);
            }
        } else if (type == 8) {
            if (nals[k].len <= (int)sizeof(w->pps)) {
                memcpy(w->pps, nals[k].p, nals[k].len);
                w->ppsLen = nals[k].len;
            }
        } else if (type != 9) {
            if (type == 5) key = 1;
            sampleSize += 4 + nals[k].len;
        }
    }

    if (sampleSize == 0) return 1;  /* parameter sets only */
    if (!w->videoStarted) {
        /* The file starts at a key frame whose parameter sets are known. */
        if (!key || w->spsLen < 4 || w->ppsLen == 0) return 1;
        w->videoStarted = 1;
    }

    uint64_t offset = w->pos;
    for (int k = 0; k < nalCount; k++) {
        if (nals[k].len <= 0) continue;
        int type = nals[k].p[0] & 0x1f;
        if (type == 7 || type == 8 || type == 9) continue;
        if (!write_be32(w, (uint32_t)nals[k].len) || !write_bytes(w, nals[k].p, nals[k].len))
            return 0;
    }
    return track_add(&w->video, sampleSize, offset, now_us(), key);
}

static int write_aac_frame(Mp4Writer *w, const uint8_t *data, int len)
{
    if (len <= 0) return 1;
    if (!w->ascSet) {
        int idx = 11;
        for (int k = 0; k < 13; k++) {
            if (aacRates[k] == DEFAULT_AAC_RATE) idx = k;
        }
        w->asc[0] = (uint8_t)((2 << 3) | (idx >> 1));
        w->asc[1] = (uint8_t)(((idx & 1) << 7) | (DEFAULT_AAC_CHANNELS << 3));
        w->sampleRate = DEFAULT_AAC_RATE;
        w->channels = DEFAULT_AAC_CHANNELS;
        w->ascSet = 1;
    }
    uint64_t offset = w->pos;
    if (!write_bytes(w, data, len)) return 0;
    return track_add(&w->audio, (uint32_t)len, offset, 0, 0);
}

int mp4_writer_write_aac(Mp4Writer *w, const uint8_t *data, int len)
{
    if (!w || !data || len <= 0) return 0;

    if (len < 7 || data[0] != 0xFF || (data[1] & 0xF6) != 0xF0)
        return write_aac_frame(w, data, len);

    /* ADTS: take the config from the first header and store the frames without headers. */
    while (len >= 7 && data[0] == 0xFF && (data[1] & 0xF6) == 0xF0) {
        int headerLen = (data[1] & 1) ? 7 : 9;
        int frameLen = ((data[3] & 3) << 11) | (data[4] << 3) | (data[5] >> 5);
        if (frameLen < headerLen || frameLen > len) return 0;
        if (!w->ascSet) {
            int profile = (data[2] >> 6) + 1;
            int idx = (data[2] >> 2) & 0xF;
            int ch = ((data[2] & 1) << 2) | (data[3] >> 6);
            w->asc[0] = (uint8_t)((profile << 3) | (idx >> 1));
            w->asc[1] = (uint8_t)(((idx & 1) << 7) | (ch << 3));
            w->sampleRate = idx < 13 ? aacRates[idx] : DEFAULT_AAC_RATE;
            w->channels = ch ? ch : DEFAULT_AAC_CHANNELS;
            w->ascSet = 1;
        }
        if (!write_aac_frame(w, data + headerLen, frameLen - headerLen)) return 0;
        data += frameLen;
        len -= frameLen;
    }
    return 1;
}

/* ---------- moov ---------- */

static void write_stts(Buf *b, const uint32_t *durations, int n)
{
    size_t at = fullbox_start(b, "stts", 0, 0);
    size_t countAt = b->len;
    put32(b, 0);
    uint32_t entries = 0;
    for (int i = 0; i < n;) {
        int j = i;
        while (j < n && durations[j] == durations[i]) j++;
        put32(b, (uint32_t)(j - i));
        put32(b, durations[i]);
        entries++;
        i = j;
    }
    b->d[countAt] = entries >> 24;
    b->d[countAt + 1] = entries >> 16;
    b->d[countAt + 2] = entries >> 8;
    b->d[countAt + 3] = entries;
    box_end(b, at);
}

static void write_sample_tables(Buf *b, const Track *t)
{
    size_t at = fullbox_start(b, "stsc", 0, 0);
    put32(b, 1);
    put32(b, 1);    /* first chunk */
    put32(b, 1);    /* one sample per chunk */
    put32(b, 1);    /* sample description index */
    box_end(b, at);

    at = fullbox_start(b, "stsz", 0, 0);
    put32(b, 0);
    put32(b, (uint32_t)t->count);
    for (int i = 0; i < t->count; i++) put32(b, t->sizes[i]);
    box_end(b, at);

    int large = t->count > 0 && t->offsets[t->count - 1] > 0xFFFFFFFFu;
    at = fullbox_start(b, large ? "co64" : "stco", 0, 0);
    put32(b, (uint32_t)t->count);
    for (int i = 0; i < t->count; i++) {
        if (large) put64(b, t->offsets[i]);
        else put32(b, (uint32_t)t->offsets[i]);
    }
    box_end(b, at);
}

static void write_track_header(Buf *b, uint32_t created, uint32_t trackId, uint64_t movieDuration,
        int audio, int width, int height)
{
    size_t at = fullbox_start(b, "tkhd", 0, 3);
    put32(b, created);
    put32(b, created);
    put32(b, trackId);
    put32(b, 0);
    put32(b, (uint32_t)movieDuration);
    putzero(b, 8);
    put16(b, 0);                    /* layer */
    put16(b, 0);                    /* alternate group */
    put16(b, audio ? 0x0100 : 0);   /* volume */
    put16(b, 0);
    put_matrix(b);
    put32(b, (uint32_t)width << 16);
    put32(b, (uint32_t)height << 16);
    box_end(b, at);
}

static void write_media_header(Buf *b, uint32_t created, uint32_t timescale, uint64_t duration,
        const char *handler, const char *name)
{
    size_t at = fullbox_start(b, "mdhd", 0, 0);
    put32(b, created);
    put32(b, created);
    put32(b, timescale);
    put32(b, (uint32_t)duration);
    put16(b, 0x55C4);   /* "und" */
    put16(b, 0);
    box_end(b, at);

    at = fullbox_start(b, "hdlr", 0, 0);
    put32(b, 0);
    putbytes(b, handler, 4);
    putzero(b, 12);
    putbytes(b, name, strlen(name) + 1);
    box_end(b, at);
}

static void write_dinf(Buf *b)
{
    size_t dinf = box_start(b, "dinf");
    size_t dref = fullbox_start(b, "dref", 0, 0);
    put32(b, 1);
    size_t url = fullbox_start(b, "url ", 0, 1);
    box_end(b, url);
    box_end(b, dref);
    box_end(b, dinf);
}

static void write_video_track(Buf *b, Mp4Writer *w, uint32_t created, uint32_t *durations,
        uint64_t duration)
{
    const Track *t = &w->video;
    uint64_t movieDuration = duration * MOVIE_TIMESCALE / VIDEO_TIMESCALE;

    size_t trak = box_start(b, "trak");
    write_track_header(b, created, 1, movieDuration, 0, w->width, w->height);
    size_t mdia = box_start(b, "mdia");
    write_media_header(b, created, VIDEO_TIMESCALE, duration, "vide", "VideoHandler");
    size_t minf = box_start(b, "minf");
    size_t vmhd = fullbox_start(b, "vmhd", 0, 1);
    putzero(b, 8);
    box_end(b, vmhd);
    write_dinf(b);
    size_t stbl = box_start(b, "stbl");

    size_t stsd = fullbox_start(b, "stsd", 0, 0);
    put32(b, 1);
    size_t avc1 = box_start(b, "avc1");
    putzero(b, 6);
    put16(b, 1);            /* data reference index */
    putzero(b, 16);
    put16(b, w->width);
    put16(b, w->height);
    put32(b, 0x00480000);
    put32(b, 0x00480000);
    put32(b, 0);
    put16(b, 1);            /* frame count */
    putzero(b, 32);         /* compressor name */
    put16(b, 0x0018);
    put16(b, 0xFFFF);
    size_t avcC = box_start(b, "avcC");
    put8(b, 1);
    put8(b, w->sps[1]);     /* profile */
    put8(b, w->sps[2]);     /* compatibility */
    put8(b, w->sps[3]);     /* level */
    put8(b, 0xFF);          /* 4-byte NAL lengths */
    put8(b, 0xE1);          /* one SPS */
    put16(b, w->spsLen);
    putbytes(b, w->sps, w->spsLen);
    put8(b, 1);             /* one PPS */
    put16(b, w->ppsLen);
    putbytes(b, w->pps, w->ppsLen);
    box_end(b, avcC);
    box_end(b, avc1);
    box_end(b, stsd);

    write_stts(b, durations, t->count);
    size_t stss = fullbox_start(b, "stss", 0, 0);
    put32(b, (uint32_t)t->syncCount);
    for (int i = 0; i < t->syncCount; i++) put32(b, t->syncSamples[i]);
    box_end(b, stss);
    write_sample_tables(b, t);

    box_end(b, stbl);
    box_end(b, minf);
    box_end(b, mdia);
    box_end(b, trak);
}

static void write_audio_track(Buf *b, Mp4Writer *w, uint32_t created, uint32_t trackId)
{
    const Track *t = &w->audio;
    uint64_t duration = (uint64_t)t->count * AAC_FRAME_SAMPLES;
    uint64_t movieDuration = duration * MOVIE_TIMESCALE / w->sampleRate;

    size_t trak = box_start(b, "trak");
    write_track_header(b, created, trackId, movieDuration, 1, 0, 0);
    size_t mdia = box_start(b, "mdia");
    write_media_header(b, created, (uint32_t)w->sampleRate, duration, "soun", "SoundHandler");
    size_t minf = box_start(b, "minf");
    size_t smhd = fullbox_start(b, "smhd", 0, 0);
    put32(b, 0);
    box_end(b, smhd);
    write_dinf(b);
    size_t stbl = box_start(b, "stbl");

    size_t stsd = fullbox_start(b, "stsd", 0, 0);
    put32(b, 1);
    size_t mp4a = box_start(b, "mp4a");
    putzero(b, 6);
    put16(b, 1);            /* data reference index */
    putzero(b, 8);
    put16(b, w->channels);
    put16(b, 16);           /* sample size */
    put32(b, 0);
    put32(b, (uint32_t)w->sampleRate << 16);

    uint32_t maxSize = 0;
    uint64_t total = 0;
    for (int i = 0; i < t->count; i++) {
        if (t->sizes[i] > maxSize) maxSize = t->sizes[i];
        total += t->sizes[i];
    }
    uint32_t avgBitrate = duration ? (uint32_t)(total * 8 * w->sampleRate / duration) : 0;

    size_t esds = fullbox_start(b, "esds", 0, 0);
    put8(b, 0x03);                  /* ES_Descriptor */
    put8(b, 3 + 2 + 13 + 2 + 2 + 3);
    put16(b, trackId);
    put8(b, 0);
    put8(b, 0x04);                  /* DecoderConfigDescriptor */
    put8(b, 13 + 2 + 2);
    put8(b, 0x40);                  /* MPEG-4 audio */
    put8(b, 0x15);                  /* audio stream */
    put24(b, maxSize);
    put32(b, avgBitrate);
    put32(b, avgBitrate);
    put8(b, 0x05);                  /* DecoderSpecificInfo */
    put8(b, 2);
    putbytes(b, w->asc, 2);
    put8(b, 0x06);                  /* SLConfigDescriptor */
    put8(b, 1);
    put8(b, 0x02);
    box_end(b, esds);
    box_end(b, mp4a);
    box_end(b, stsd);

    uint32_t frameDuration = AAC_FRAME_SAMPLES;
    size_t stts = fullbox_start(b, "stts", 0, 0);
    put32(b, 1);
    put32(b, (uint32_t)t->count);
    put32(b, frameDuration);
    box_end(b, stts);
    write_sample_tables(b, t);

    box_end(b, stbl);
    box_end(b, minf);
    box_end(b, mdia);
    box_end(b, trak);
}

void mp4_writer_close(Mp4Writer *w)
{
    if (!w) return;

    uint32_t created = (uint32_t)(time(NULL) + MP4_EPOCH_OFFSET);
    const Track *v = &w->video;

    /* Video sample durations from arrival times, in 90 kHz units. */
    uint32_t *durations = NULL;
    uint64_t videoDuration = 0;
    if (v->count > 0) {
        durations = malloc(v->count * sizeof(*durations));
        if (!durations) abort();
        int64_t prev = 0;
        for (int i = 1; i < v->count; i++) {
            int64_t dts = (v->times[i] - v->times[0]) * VIDEO_TIMESCALE / 1000000;
            if (dts <= prev) dts = prev + 1;
            durations[i - 1] = (uint32_t)(dts - prev);
            prev = dts;
        }
        durations[v->count - 1] = v->count > 1 ? durations[v->count - 2] : VIDEO_TIMESCALE / 25;
        videoDuration = (uint64_t)prev + durations[v->count - 1];
    }
    uint64_t audioDuration = w->audio.count > 0
            ? (uint64_t)w->audio.count * AAC_FRAME_SAMPLES * MOVIE_TIMESCALE / w->sampleRate : 0;
    uint64_t movieDuration = videoDuration * MOVIE_TIMESCALE / VIDEO_TIMESCALE;
    if (audioDuration > movieDuration) movieDuration = audioDuration;

    Buf b = { 0 };
    size_t moov = box_start(&b, "moov");
    size_t mvhd = fullbox_start(&b, "mvhd", 0, 0);
    put32(&b, created);
    put32(&b, created);
    put32(&b, MOVIE_TIMESCALE);
    put32(&b, (uint32_t)movieDuration);
    put32(&b, 0x00010000);      /* rate */
    put16(&b, 0x0100);          /* volume */
    putzero(&b, 10);
    put_matrix(&b);
    putzero(&b, 24);
    put32(&b, 3);               /* next track id */
    box_end(&b, mvhd);

    if (v->count > 0) write_video_track(&b, w, created, durations, videoDuration);
    if (w->audio.count > 0) write_audio_track(&b, w, created, 2);
    box_end(&b, moov);

    uint64_t mdatSize = w->pos - w->mdatStart;
    write_bytes(w, b.d, b.len);
    if (fseek(w->fp, (long)(w->mdatStart + 8), SEEK_SET) == 0) {
        uint8_t s[8];
        for (int i = 0; i < 8; i++) s[i] = (uint8_t)(mdatSize >> (56 - 8 * i));
        fwrite(s, 1, 8, w->fp);
    }
    fclose(w->fp);

    free(b.d);
    free(durations);
    track_free(&w->video);
    track_free(&w->audio);
    free(w);
}
