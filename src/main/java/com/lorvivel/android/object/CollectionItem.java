package com.lorvivel.android.object;

/**
 * An item of a collection that CollectionListener reports on.
 */
public class CollectionItem {
}
