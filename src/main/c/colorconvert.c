#include "colorconvert.h"

/*
 * BT.601 limited range, integer arithmetic. "ARGB" buffers hold 4 bytes per pixel in the order
 * B, G, R, A, which is an ARGB int (0xAARRGGBB) stored little-endian.
 */

static inline uint8_t clamp255(int v)
{
    return (uint8_t)(v < 0 ? 0 : (v > 255 ? 255 : v));
}

static inline void yuv_to_bgra(int y, int u, int v, uint8_t *dst)
{
    int c = 298 * (y - 16);
    int d = u - 128;
    int e = v - 128;
    dst[0] = clamp255((c + 516 * d + 128) >> 8);
    dst[1] = clamp255((c - 100 * d - 208 * e + 128) >> 8);
    dst[2] = clamp255((c + 409 * e + 128) >> 8);
    dst[3] = 255;
}

static inline uint8_t rgb_to_y(int r, int g, int b)
{
    return (uint8_t)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
}

static inline uint8_t rgb_to_u(int r, int g, int b)
{
    return clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
}

static inline uint8_t rgb_to_v(int r, int g, int b)
{
    return clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
}

void nv12_to_bgra(int width, int height, const uint8_t *nv12, uint8_t *bgra)
{
    int cw = (width + 1) / 2;
    const uint8_t *uvPlane = nv12 + (size_t)width * height;
    for (int j = 0; j < height; j++) {
        const uint8_t *yRow = nv12 + (size_t)j * width;
        const uint8_t *uvRow = uvPlane + (size_t)(j / 2) * cw * 2;
        uint8_t *dst = bgra + (size_t)j * width * 4;
        for (int i = 0; i < width; i++) {
            yuv_to_bgra(yRow[i], uvRow[(i / 2) * 2], uvRow[(i / 2) * 2 + 1], dst + i * 4);
        }
    }
}

/* Writes Y to yPlane and the 2x2-averaged chroma through u and v, each advancing by uvStep. */
static void bgra_to_yuv420(int width, int height, const uint8_t *bgra, uint8_t *yPlane,
        uint8_t *u, uint8_t *v, int uvStep)
{
    for (int j = 0; j < height; j++) {
        const uint8_t *src = bgra + (size_t)j * width * 4;
        uint8_t *yRow = yPlane + (size_t)j * width;
        for (int i = 0; i < width; i++) {
            yRow[i] = rgb_to_y(src[i * 4 + 2], src[i * 4 + 1], src[i * 4]);
        }
    }
    for (int j = 0; j < height; j += 2) {
        int j2 = j + 1 < height ? j + 1 : j;
        for (int i = 0; i < width; i += 2) {
            int i2 = i + 1 < width ? i + 1 : i;
            const uint8_t *p00 = bgra + ((size_t)j * width + i) * 4;
            const uint8_t *p01 = bgra + ((size_t)j * width + i2) * 4;
            const uint8_t *p10 = bgra + ((size_t)j2 * width + i) * 4;
            const uint8_t *p11 = bgra + ((size_t)j2 * width + i2) * 4;
            int b = (p00[0] + p01[0] + p10[0] + p11[0] + 2) >> 2;
            int g = (p00[1] + p01[1] + p10[1] + p11[1] + 2) >> 2;
            int r = (p00[2] + p01[2] + p10[2] + p11[2] + 2) >> 2;
            *u = rgb_to_u(r, g, b);
            *v = rgb_to_v(r, g, b);
            u += uvStep;
            v += uvStep;
        }
    }
}

void bgra_to_i420(int width, int height, const uint8_t *bgra, uint8_t *i420)
{
    size_t ySize = (size_t)width * height;
    size_t cSize = (size_t)((width + 1) / 2) * ((height + 1) / 2);
    bgra_to_yuv420(width, height, bgra, i420, i420 + ySize, i420 + ySize + cSize, 1);
}

void bgra_to_nv12(int width, int height, const uint8_t *bgra, uint8_t *nv12)
{
    size_t ySize = (size_t)width * height;
    bgra_to_yuv420(width, height, bgra, nv12, nv12 + ySize, nv12 + ySize + 1, 2);
}

void i420_to_nv12(int width, int height, const uint8_t *i420, uint8_t *nv12)
{
    size_t ySize = (size_t)width * height;
    size_t cSize = (size_t)((width + 1) / 2) * ((height + 1) / 2);
    const uint8_t *u = i420 + ySize;
    const uint8_t *v = u + cSize;
    uint8_t *uv = nv12 + ySize;
    for (size_t i = 0; i < ySize; i++) nv12[i] = i420[i];
    for (size_t i = 0; i < cSize; i++) {
        uv[2 * i] = u[i];
        uv[2 * i + 1] = v[i];
    }
}

size_t yuv420_size(int width, int height)
{
    return (size_t)width * height + 2 * (size_t)((width + 1) / 2) * ((height + 1) / 2);
}
