/*
 * Seven movement actions: four directions, zoom in, zoom out and reset.
 */
package com.elmevel.tendsecure.model;

public enum PTZActionType {

    PTZ_ACTION_LEFT,
    PTZ_ACTION_RIGHT,
    PTZ_ACTION_UP,
    PTZ_ACTION_DOWN,
    PTZ_ACTION_ZOOM_IN,
    PTZ_ACTION_ZOOM_OUT,
    PTZ_ACTION_RESET;
}
