/*
 * Thin layer over VirtualCore's per-user package records: it lists users, finds the first free
 * user for one more clone, installs there, and finds which user holds a package.
 */
package app.boost;

import com.lody.virtual.client.core.VirtualCore;

/**
 * Virtual users. An app is cloned at most once per user, so each further clone of it goes to the
 * lowest user id that does not hold it yet.
 */
public class VirtualUserHelper {

    /**
     * Every user holding at least one clone, ascending.
     */
    public static int[] getUserIds() {
        return VirtualCore.get().getUserIds();
    }

    /**
     * Example: a package cloned for users 0, 1 and 3 gives 2; one never cloned gives 0.
     */
    public static int getNextUserId(String packageName) {
        int userId = 0;
        // The counter moves only when it meets its current value, so the users must arrive in
        // ascending order: 0, 1, 3 gives 2, but 1, 0 would give 1.
        for (int user : VirtualCore.get().getPackageInstalledUsers(packageName)) {
            if (user == userId) {
                userId++;
            }
        }
        return userId;
    }

    /**
     * Clones an already cloned package for one more user. Returns that user id, or -1 when the
     * package has no clone yet.
     */
    public static int installAsUser(int userId, String packageName) {
        // Returns the given id on success, so a caller can pass in getNextUserId's result and test
        // the answer against -1.
        return VirtualCore.get().installPackageAsUser(userId, packageName) ? userId : -1;
    }

    /**
     * The first user holding a clone of the package, or 0 when none does.
     */
    public static int getUserId(String packageName) {
        int[] userIds = VirtualCore.get().getPackageInstalledUsers(packageName);
        // 0 means both "no clone" and user 0, so a result of 0 alone doesn't show that a clone
        // exists.
        return userIds.length > 0 ? userIds[0] : 0;
    }
}
