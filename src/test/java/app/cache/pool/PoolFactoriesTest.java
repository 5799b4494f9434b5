/*
 * Checks the pool built by PoolFactories.newPool. Objects made by the given factory carry a state
 * that the pool marks on release and clears on acquire, and a pool of size 1 keeps only one
 * released object.
 */
package app.cache.pool;

import androidx.core.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PoolFactoriesTest {

    /**
     * Pool entry that exposes its PoolState field, so the test can read the pooled flag directly.
     */
    static class Item implements PoolFactories.Poolable {
        final StateVerifier.PoolState state = new StateVerifier.PoolState();

        @Override
        public StateVerifier getState() {
            return state;
        }
    }

    @Test
    public void releasedObjectsComeBackMarkedAndAFullPoolDropsTheExtra() {
        Pools.Pool<Item> pool = PoolFactories.newPool(1, Item::new);
        Item first = pool.acquire();
        Item second = pool.acquire();
        assertNotSame(first, second);
        assertFalse(first.state.isPooled);

        assertTrue(pool.release(first));
        assertTrue(first.state.isPooled);
        // The pool already holds first, so it refuses second, yet it still marks second as pooled.
        assertFalse(pool.release(second));
        assertTrue(second.state.isPooled);

        // The next acquire returns the kept object rather than a new one from Item::new.
        assertSame(first, pool.acquire());
        assertFalse(first.state.isPooled);
    }
}
