package app.cache.pool;

/**
 * The state that a pooled object (PoolFactories.Poolable) carries: PoolFactories marks it pooled
 * on release and not pooled on acquire.
 */
public abstract class StateVerifier {

    public static final class PoolState extends StateVerifier {
        /**
         * volatile so that a release on one thread is seen by an acquire on another.
         */
        public volatile boolean isPooled;
    }
}
