/*
 * Callback contract for telling a call controller whether a headset should be used.
 */
package com.alrotia.quickblox.fragments;

public interface OnCallEventsController {
    void onUseHeadSet(boolean use);
}
