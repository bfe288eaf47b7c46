/*
 * Callback contract through which an incoming-call view reports that the current session was
 * accepted or rejected.
 */
package com.alrotia.quickblox.fragments;

public interface IncomeCallFragmentCallbackListener {
    void onAcceptCurrentSession();

    void onRejectCurrentSession();
}
