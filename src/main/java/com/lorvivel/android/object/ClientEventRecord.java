package com.lorvivel.android.object;

import com.lorvivel.sync.EventRecord;

import java.util.ArrayList;

/**
 * An event record meant for particular client apps, named by their app ids.
 */
public class ClientEventRecord extends EventRecord {
    private ArrayList<String> clientIds = new ArrayList<>();

    public ArrayList<String> getClientIds() {
        return clientIds;
    }
}
