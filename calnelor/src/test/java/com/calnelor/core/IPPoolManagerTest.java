/*
 * Runs IPPoolManager.main, parses its "IP for <account>: <ip>" lines, then drives the singleton
 * directly. The first three accounts must get the three pool addresses without repeats, and later
 * accounts share one of them. An account keeps its address on a second getIP, and a newly added
 * address is handed out to the next new account and comes back after release. A removed address is
 * not handed out again.
 */
package com.calnelor.core;

import com.calnelor.Stdout;
import com.calnelor.core.ippool.IPPoolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IPPoolManagerTest {

    @Test
    void freeIpFirstThenReuseAndReleasedIpsGoBack() {
        Map<String, String> ips = new HashMap<>();
        // Each printed line loses its prefix and is split on ": ", which keys the address by
        // account name.
        for (String line : Stdout.of(() -> IPPoolManager.main(new String[0])).split("\\R")) {
            String[] parts = line.replace("IP for ", "").split(": ");
            ips.put(parts[0], parts[1]);
        }
        Set<String> pool = Set.of("192.168.0.1", "192.168.0.2", "192.168.0.3");
        // Comparing as a set checks that the first three accounts took all three addresses once
        // each, whatever order the pool hands them out in.
        assertEquals(pool, Set.of(ips.get("account1"), ips.get("account2"), ips.get("account3")));
        assertTrue(pool.contains(ips.get("account4")), "no free IP left: a taken one is shared");
        assertTrue(pool.contains(ips.get("account5")));

        IPPoolManager manager = IPPoolManager.getInstance();
        assertEquals(ips.get("account1"), manager.getIP("account1"));

        // The singleton keeps the state that main left behind, so the added address is the only
        // free one and goes to the next new account.
        manager.addIP("added");
        assertEquals("added", manager.getIP("fresh"));
        manager.releaseIP("fresh");
        assertEquals("added", manager.getIP("other"));

        // After removal, "other" moves to one of the original addresses instead of keeping the
        // removed one.
        manager.removeIP("added");
        String reused = manager.getIP("other");
        assertNotEquals("added", reused);
        assertTrue(pool.contains(reused));

        manager.addIP("gone");
        assertEquals("gone", manager.getIP("leaving"));
        manager.releaseIP("leaving");
        manager.removeIP("gone");
        assertTrue(pool.contains(manager.getIP("leaving")), "a removed IP is not handed out again");
    }
}
