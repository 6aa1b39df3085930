/*
 * Lets a table handler report, for a given Context, whether it is prunable.
 */
package com.lorvivel.android.database;

import android.content.Context;

public interface Prunable {
	boolean isPrunable(Context context);
}
