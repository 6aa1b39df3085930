package com.lorvivel.sync;

import android.app.Service;
import android.os.Binder;
import android.os.RemoteException;

import com.lorvivel.android.database.AuthorizedAppTable;

/**
 * What LorvivelService hands to the apps that bind to it.
 */
public class LorvivelServiceBinder extends Binder {

    protected final Service service;

    public LorvivelServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Whether the user authorized the app with this id (the server's list of authorized apps, as
     * last read).
     */
    public boolean isApplicationAuthorizedInLorvivel(String appUid) throws RemoteException {
        return AuthorizedAppTable.getInstance().getAppById(service, appUid) != null;
    }
}
