/*
 * Marker annotation that ObjectMerger.findKeyField looks for on fields.
 */
package com.renriza.mobilesdk;

@interface MergeKey {}
