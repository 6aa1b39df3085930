/*
 * Orders device labels by priority, highest first, by subtracting the first label's priority from
 * the second's.
 */
package com.lorvivel.android.database;

import com.lorvivel.android.object.DeviceLabel;

import java.util.Comparator;

class LabelPriorityComparator implements Comparator<DeviceLabel>
{
    @Override
    public int compare(DeviceLabel label1, DeviceLabel label2)
    {
        return label2.priority - label1.priority;
    }
}
