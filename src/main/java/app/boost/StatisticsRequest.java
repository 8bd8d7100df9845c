/*
 * Abstract contract for a statistics request that builds its own URL and sends itself.
 */
package app.boost;

public abstract class StatisticsRequest {

    /**
     * @return 是否成功执行。
     */
    public abstract boolean execute();

    public abstract String getUrl();

}
