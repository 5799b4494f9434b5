package app.cache.pool;

/**
 * The state that a pooled object (PoolFactories.Poolable) carries: PoolFactories marks it pooled
 * on release and not pooled on acquire.
 */
public abstract class BoatInfo {

    public static final class PoolState extends BoatInfo {
        public volatile boolean isPooled;
    }
}
