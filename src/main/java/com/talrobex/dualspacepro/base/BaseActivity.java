/*
 * Base activity that calls ViewInjector.inject after both setContentView overloads, so injection
 * runs once the layout exists. It also records whether onDestroy has run, so callers can avoid
 * showing dialogs on a destroyed activity.
 */
package com.talrobex.dualspacepro.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import app.boost.ViewInjector;

/**
 * Activity
 */
public class BaseActivity extends FragmentActivity {

    public static final boolean DEBUG = false;

    /**
     * Reset to false in onCreate, set to true in onDestroy, and read through wasDestroyed.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.destroyed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ViewInjector.inject(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewInjector.inject(this);
    }

    public boolean wasDestroyed(){
        return destroyed;
    }
}
