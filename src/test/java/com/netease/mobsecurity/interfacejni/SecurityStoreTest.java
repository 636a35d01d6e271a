/*
 * Pins SecurityStore's return codes under Robolectric. A call returns 0 on success and 1 when put
 * finds the alias already taken or update or remove finds it absent. It returns 3 for an empty
 * alias or value. Each test first removes its alias and ignores the result, so an entry left by an
 * earlier run cannot turn the first put into 1.
 */
package com.netease.mobsecurity.interfacejni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityStoreTest {
    private final SecurityStore store = new SecurityStore(RuntimeEnvironment.getApplication());

    @Test
    public void putGetUpdateAndRemoveStrings() {
        store.removeString("pin");
        assertEquals(0, store.putString("pin", "1234"));
        // A put on an alias that already exists returns 1 and keeps the old value, as the next
        // line shows, so only update replaces it.
        assertEquals(1, store.putString("pin", "5678"));
        assertEquals("1234", store.getString("pin"));
        assertEquals(0, store.updateString("pin", "5678"));
        assertEquals("5678", store.getString("pin"));
        assertEquals(0, store.removeString("pin"));
        assertNull(store.getString("pin"));
        // A second remove finds nothing and reports 1.
        assertEquals(1, store.removeString("pin"));
        // Update does not create a missing entry: it returns 1 and leaves the alias absent.
        assertEquals(1, store.updateString("pin", "0000"));
    }

    @Test
    public void putGetUpdateAndRemoveByteArrays() {
        store.removeByteArray("blob");
        assertEquals(0, store.putByteArray("blob", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, store.getByteArray("blob"));
        assertEquals(0, store.updateByteArray("blob", new byte[] {9}));
        assertArrayEquals(new byte[] {9}, store.getByteArray("blob"));
        assertEquals(0, store.removeByteArray("blob"));
        assertNull(store.getByteArray("blob"));
        // The byte-array side follows the same rule, so updating a removed alias gives 1.
        assertEquals(1, store.updateByteArray("blob", new byte[] {7}));
    }

    @Test
    public void emptyAliasOrValueGivesThree() {
        assertEquals(3, store.putString("", "value"));
        assertEquals(3, store.putString("alias", ""));
        assertEquals(3, store.updateString("", "value"));
        assertEquals(3, store.putByteArray("alias", new byte[0]));
        assertEquals(3, store.updateByteArray("", new byte[] {1}));
        // Remove takes no value, yet an empty alias alone is enough for it to return 3.
        assertEquals(3, store.removeByteArray(""));
    }
}
