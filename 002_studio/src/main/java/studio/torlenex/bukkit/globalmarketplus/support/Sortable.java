/*
 * Defines mode-aware comparison for sortable objects and a static helper returning them in
 * descending order.
 */
package studio.torlenex.bukkit.globalmarketplus.support;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Sortable {

    public abstract int compareTo(Sortable sortable);
    public abstract int compareTo(Sortable sortable, Named mode);
    /**
     * Selection sort on a copy, so the input list is untouched; only a comparison result of
     * exactly 1 counts as greater, so equal elements keep their original relative order. Costs
     * O(n²) comparisons.
     */
    public static List sortArray(List sortables, Named mode) {
        List<Sortable> sortableList = new ArrayList<>(sortables);
        List<Sortable> list = new LinkedList<>();
        // Repeatedly moves the greatest remaining element into the result
        for (int i = sortableList.size() - 1; i > -1; i--) {
            Sortable sortable = sortableList.get(0);
            int position = 0;
            for (int j = 0; j < sortableList.size(); j++) {
                if (sortableList.get(j) != null && sortableList.get(j).compareTo(sortable, mode) == 1) {
                    sortable = sortableList.get(j);
                    position = j;
                }
            }
            list.add(sortableList.get(position));
            sortableList.remove(position);
        }
        return list;
    }

}
