package com.lody.virtual.remote;

import android.os.IBinder;

/**
 * Stand-in for VirtualApp's ClientConfig, the description of a started client process: token is
 * the binder the process serves.
 */
public class ClientConfig {
    public IBinder token;

    public ClientConfig(IBinder token) {
        this.token = token;
    }
}
