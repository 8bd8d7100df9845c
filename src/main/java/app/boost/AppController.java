package app.boost;

/**
 * Adds emptiness, pending and loading state, and refresh to the app store and change callbacks.
 */
public interface AppController extends AppChangeListener, AppStore {
    boolean isEmpty();
    
    boolean isPending(String pkg);
    
    void setLoading(boolean isLoading);
    
    void refresh();
}
