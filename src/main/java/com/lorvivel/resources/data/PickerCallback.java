package com.lorvivel.resources.data;

/**
 * The answer of a picker the SDK opened for a host app: whether the user completed it.
 */
public interface PickerCallback {
    void onResult(boolean success);
}
