/*
 * Activity base that shows fragments in a container id chosen by the subclass and tracks which
 * fragment is current.
 */
package com.talrobex.dualspacepro.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public abstract class BaseFragmentActivity extends BaseActivity {

    protected FragmentManager fragmentManager;

    protected Fragment currentFragment;

    public abstract int getContainerId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
    }

    /**
     * Replaces whatever is in the container and makes this fragment current; unlike
     * switchFragment, earlier fragments are removed rather than hidden.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(getContainerId(),fragment);
        ft.commit();
        currentFragment = fragment;
    }

    /**
     * Hides the current fragment and then either shows the target or adds it if it was never
     * added, so earlier fragments stay alive. Passing the fragment that is already current does
     * nothing.
     */
    public void switchFragment(Fragment targetFragment){
        if (currentFragment != targetFragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (targetFragment.isAdded()) {
                ft.hide(currentFragment).show(targetFragment).commit();
            } else {
                ft.hide(currentFragment).add(getContainerId(), targetFragment).commit();
            }
            currentFragment = targetFragment;
        }
    }
}
