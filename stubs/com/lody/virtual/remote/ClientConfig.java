package com.lody.virtual.remote;

import android.os.IBinder;

/**
 * Stand-in for the virtualization engine's description of a started client process: g is the
 * binder the process serves.
 */
public class ClientConfig {
    public IBinder g;

    public ClientConfig(IBinder g) {
        this.g = g;
    }
}
