/*
 * Fragment that remembers the context of the activity it is attached to and clears it on detach,
 * so getHostContext returns null while detached.
 */
package com.talrobex.dualspacepro.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

/**
 * Fragment
 */
public class BaseFragment extends Fragment {

    private Context hostContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHostContext(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostContext = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setHostContext(Context hostContext) {
        // Only the first non-null context is kept and later calls are ignored; once onDetach
        // clears the field, a reattach stores the new activity.
        if (this.hostContext == null && hostContext != null) {
            this.hostContext = hostContext;
        }
    }

    public Context getHostContext() {
        return hostContext;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
