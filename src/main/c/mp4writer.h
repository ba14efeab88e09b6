#ifndef MP4WRITER_H
#define MP4WRITER_H

#include <stdint.h>

typedef struct Mp4Writer Mp4Writer;

/* Opens fileName for writing. Returns NULL on failure. */
Mp4Writer *mp4_writer_open(const char *fileName);

/*
 * One access unit of H.264 in Annex-B form (start codes, SPS/PPS before the key frame).
 * Samples are timed by their arrival. Returns 1 on success, 0 on failure.
 */
int mp4_writer_write_h264(Mp4Writer *w, const uint8_t *data, int len);

/* One raw AAC frame, or ADTS frames. Returns 1 on success, 0 on failure. */
int mp4_writer_write_aac(Mp4Writer *w, const uint8_t *data, int len);

/* Writes the index (moov), closes the file and frees the writer. */
void mp4_writer_close(Mp4Writer *w);

#endif
