/*
 * Forms a tree node over download resources, with a parent link and a child list, that sorts by
 * name.
 */
package bzq.mobile.utils;

import bzq.mobile.download.database.DownloadResource;

import java.util.List;

public class ListItem implements Comparable<ListItem> {
    public DownloadResource downloadResource;
    public String name;
    public ListItem parent;
    public List<ListItem> children;

    @Override
    public int compareTo(ListItem listItem) {
        // Returns 0 when the other item or either name is null, so unnamed items compare equal to
        // everything; "a" versus "b" gives a negative result.
        return (listItem == null || listItem.name == null || name == null) ? 0 : name.compareTo(listItem.name);
    }
}
