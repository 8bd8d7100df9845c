/*
 * Is a bound service that hands the system account framework the binder of an
 * AccountAuthenticator. onBind depends on onCreate having built the authenticator first.
 */
package com.talrobex.dualspacepro.service.alive.accountsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

}
