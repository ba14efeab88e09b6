/*
 * Receives the mode of the tutorial dismissed, as TutorialFragment sends.
 */
package com.elmevel.tendsecure.listener;

public interface TutorialFragmentDismissListener {
    void onTutorialFragmentDismissed(int tutorialMode);
}
