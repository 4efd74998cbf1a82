/*
 * Checks that removing the active account through ProviderStore resets activeId to the empty
 * string. The test adds two accounts of different types, makes the second active, removes it, and
 * expects only the first to remain.
 */
package at.mylist.player.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderStoreTest {
    @Test
    public void removingTheActiveAccountClearsTheActiveId() throws Exception {
        ProviderStore store = new ProviderStore(RuntimeEnvironment.getApplication());
        ProviderStore.Account kept = store.add("M3U", "One", "http://a/1.m3u", "", "", 3);
        ProviderStore.Account active = store.add("XTREAM", "Two", "http://b", "u", "p", 5);
        store.setActive(active.id);

        store.remove(active.id);

        assertEquals("", store.activeId());
        assertEquals(1, store.all().size());
        assertEquals(kept.id, store.all().get(0).id);
    }
}
