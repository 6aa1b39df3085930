package com.lorvivel.sync;

import android.content.Context;

import com.lorvivel.resources.data.PickerCallback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a picker the SDK opens for a host app offers the user, and what picking one does.
 */
public abstract class PickerRequest implements Serializable {

    public final String appUid;

    protected PickerRequest(String appUid) {
        this.appUid = appUid;
    }

    /**
     * The names the user picks from.
     */
    public abstract ArrayList<String> getChoices(Context context);

    /**
     * Applies the user's pick; the callback says whether it was done.
     */
    public abstract void pick(Context context, String choice, PickerCallback done);
}
