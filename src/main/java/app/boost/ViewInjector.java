/*
 * Fills fields marked with ViewId by calling findViewById reflectively on a parent object.
 */
package app.boost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewInjector {

    public static void inject(Object host) {
        injectViews(host, host);
    }

    public static void inject(Object host, Object parent) {
        injectViews(host, parent);
    }

    /**
     * Only fields declared directly on the host's class are scanned, not inherited ones, and
     * fields that are already non-null are kept. parent must have a public findViewById(int), and
     * any reflection failure is rethrown unchecked.
     */
    private static void injectViews(Object host, Object parent) {
        try {
            Method findViewByIdMethod = parent.getClass().getMethod("findViewById", int.class);
            Field[] fields = host.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(ViewId.class) && field.get(host) == null) {
                    ViewId viewId = field.getAnnotation(ViewId.class);
                    field.set(host, findViewByIdMethod.invoke(parent, viewId.value()));
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
