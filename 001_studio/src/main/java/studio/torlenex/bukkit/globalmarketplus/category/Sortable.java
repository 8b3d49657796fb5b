package studio.torlenex.bukkit.globalmarketplus.category;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Sortable {
    
    public abstract int compareTo(Sortable item);
    
    /**
     * Returns 1 when this object ranks above the given one.
     */
    public abstract int compareTo(Sortable item, NamedItem namedItem);
    
    /**
     * Sorts a list of Sortable objects in descending order by repeatedly taking the greatest remaining element.
     * 
     * @param array The original list that has not been sorted
     * @param namedItem Parameters of type NamedItem
     * @return A new list sorted in descending order.
     */
    public static <T> java.util.List<T> sortArray(java.util.List<T> array, NamedItem namedItem) {
        // Works on a copy, so the input list is left unchanged. Element 0 is the default candidate
        // on each pass. Only a result of exactly 1 replaces it, so the earlier of two equal
        // elements comes first. Null entries never replace the candidate but are still emitted
        // when they sit at index 0.
        java.util.List beforeArray = new ArrayList(array);
        java.util.List afterArray = new LinkedList();
        
        // Runs once per element; each pass removes one element, giving O(n²) comparisons.
        for (int i = beforeArray.size() - 1; i > -1; --i) {
            Sortable temporary = (Sortable)beforeArray.get(0);
            int location = 0;
            for (int j = 0; j < beforeArray.size(); ++j) {
                if (beforeArray.get(j) != null && ((Sortable)beforeArray.get(j)).compareTo(temporary, namedItem) == 1) {
                    temporary = (Sortable)beforeArray.get(j);
                    location = j;
                }
            }
            afterArray.add(beforeArray.get(location));
            beforeArray.remove(location);
        }
        
        return afterArray;
    }
    
}
