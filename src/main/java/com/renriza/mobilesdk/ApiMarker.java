/*
 * Declares an empty public interface with no members, usable only as a marker type.
 */
package com.renriza.mobilesdk;

public interface ApiMarker
{
}
