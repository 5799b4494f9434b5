/*
 * Builds object pools that fall back to a factory when empty and flag each object's pooled state
 * as it moves in and out. newPool wraps a thread-synchronized androidx pool in PoolWrapper with
 * the do-nothing resetter. acquire takes a stored object or creates one, then clears its pooled
 * flag. release sets the flag, runs the resetter, then hands the object to the inner pool.
 */
package app.cache.pool;

import android.util.Log;
import androidx.core.util.Pools;

public final class PoolFactories {
    /**
     * Shared resetter that leaves objects untouched, so a pool from newPool only updates the
     * pooled flag on release.
     */
    public static final Resetter<Object> noOpResetter = new Resetter<Object>() {
        @Override
        public void reset(Object obj) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getState();
    }

    public interface Resetter<T> {
        void reset(T obj);
    }

    /**
     * The int is the inner pool's capacity, so at most that many released objects are kept for
     * reuse.
     */
    public static <T extends Poolable> Pools.Pool<T> newPool(int i, Factory<T> factory) {
        return new PoolWrapper(new Pools.SynchronizedPool(i), factory, noOpResetter);
    }

    public static final class PoolWrapper<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public PoolWrapper(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T tAcquire = this.pool.acquire();
            if (tAcquire == null) {
                tAcquire = this.factory.create();
                // Each creation is logged only when verbose logging is on for this tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + tAcquire.getClass());
                }
            }
            if (tAcquire instanceof Poolable) {
                ((StateVerifier.PoolState) ((Poolable) tAcquire).getState()).isPooled = false;
            }
            return tAcquire;
        }

        @Override
        public boolean release(T t) {
            if (t instanceof Poolable) {
                ((StateVerifier.PoolState) ((Poolable) t).getState()).isPooled = true;
            }
            this.resetter.reset(t);
            // Returns the inner pool's answer; when the pool is already full it refuses the
            // object, which is then simply not kept.
            return this.pool.release(t);
        }
    }
}
