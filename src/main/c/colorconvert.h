#ifndef COLORCONVERT_H
#define COLORCONVERT_H

#include <stddef.h>
#include <stdint.h>

void nv12_to_bgra(int width, int height, const uint8_t *nv12, uint8_t *bgra);
void bgra_to_i420(int width, int height, const uint8_t *bgra, uint8_t *i420);
void bgra_to_nv12(int width, int height, const uint8_t *bgra, uint8_t *nv12);
void i420_to_nv12(int width, int height, const uint8_t *i420, uint8_t *nv12);

/* Bytes in a 4:2:0 frame: Y plus two chroma planes of ceil(w/2) x ceil(h/2). */
size_t yuv420_size(int width, int height);

#endif
