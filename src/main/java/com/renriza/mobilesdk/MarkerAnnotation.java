package com.renriza.mobilesdk;

/**
 * Marker annotation.
 */
@interface MarkerAnnotation {
}
