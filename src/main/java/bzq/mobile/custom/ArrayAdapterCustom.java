package bzq.mobile.custom;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The list of a search field: each item shown in the given row layout (a TextView).
 */
public class ArrayAdapterCustom<T> extends ArrayAdapter<T> {

    public ArrayAdapterCustom(Context context, int rowLayout, List<T> items) {
        super(context, rowLayout, items);
    }
}
