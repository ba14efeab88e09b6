/*
 * Callback letting a fragment react to a Back press.
 */
package com.elmevel.tendsecure.listener;

public interface FragmentOnBackPressedListener {
    void onBackPressed();
}
