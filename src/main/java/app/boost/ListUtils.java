/*
 * Small list helpers: wrap one item in a new mutable list, and treat null and empty lists alike.
 */
package app.boost;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * A new list holding just item.
     */
    public static <T> List<T> toList(T item) {
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
