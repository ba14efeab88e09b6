package com.elmevel.tendsecure.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;

import java.util.List;

/**
 * Base of the activities that show their screens as fragments in one container. Back goes to the
 * shown fragment first when it implements FragmentOnBackPressedListener and the back stack is not
 * empty; otherwise the default handling applies.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Replaces the container's fragment and adds the step to the back stack.
     */
    public static void replaceFragment(int containerId, FragmentManager fragmentManager, Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Same as replaceFragment, with a slide animation both ways.
     */
    public static void replaceFragmentWithSlideInOutAnim(int containerId, FragmentManager fragmentManager, Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(containerId, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Adds the first fragment of a container with a slide animation. It is not put on the back
     * stack, so back on it leaves the activity.
     */
    public static void addFragmentWithSlideInOutAnim(int containerId, FragmentManager fragmentManager, Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.add(containerId, fragment, tag);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                if (fragment != null && fragment.isVisible() && fragment instanceof FragmentOnBackPressedListener) {
                    ((FragmentOnBackPressedListener) fragment).onBackPressed();
                    return;
                }
            }
        }
        super.onBackPressed();
    }
}
