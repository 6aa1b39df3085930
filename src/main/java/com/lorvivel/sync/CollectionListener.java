package com.lorvivel.sync;

import com.lorvivel.android.object.CollectionItem;

import java.util.ArrayList;

/**
 * Gets the results of a collection's reads and writes.
 */
public interface CollectionListener {

    void onItemResult(CollectionItem item, boolean exists);

    void onItemReceived(CollectionItem item);

    void onItemsReceived(ArrayList<CollectionItem> items);

    void onItemsUpdated(ArrayList<CollectionItem> items);

    void onIdsReceived(ArrayList<Object> ids);
}
