/*
 * An eagerly built singleton that keeps no state: init and start each log one event through the
 * statistics singleton per call, so calling either twice logs twice.
 */
package app.boost;

/**
 * Start-up analytics: the main screen opening (from SplashActivity) and the keep-alive service
 * starting (from SuperBoostService).
 */
public class AppBootstrap {

    private static final AppBootstrap instance = new AppBootstrap();

    public static AppBootstrap getInstance() {
        return instance;
    }

    private AppBootstrap() {
    }

    public void init() {
        FirebaseStatistics.getInstance().logMainOpen();
    }

    public void start() {
        FirebaseStatistics.getInstance().logServiceStart();
    }
}
