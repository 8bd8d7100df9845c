package app.boost;

import android.util.SparseArray;

/**
 * One value per virtual user id, kept in ascending user order (put, size, keyAt and get as in
 * SparseArray).
 */
public class UserAppMap<T> extends SparseArray<T> {
}
