/*
 * HttpPolicy.localHost is fed Host header values: loopback names, with or without a port and with
 * IPv6 in brackets, are accepted; the empty value, other addresses, lookalike names and malformed
 * ports are refused.
 */
package dev.cyvelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpPolicyTest {

    @Test
    public void acceptsLoopbackNamesWithOrWithoutAPort() {
        for (String host : new String[] {"127.0.0.1:8765", "127.0.0.1", "localhost:8765", "LocalHost", "[::1]:8765", "[::1]"})
            assertTrue(host, HttpPolicy.localHost(host));
    }

    @Test
    public void refusesEveryOtherHost() {
        // Rebound names, lookalikes, other addresses, a bad port and no Host at all.
        for (String host : new String[] {"", "evil.example:8765", "127.0.0.1.evil.example", "localhost.evil.example",
                "127.0.0.2:8765", "192.168.1.5:8765", "::1", "[::1]x", "127.0.0.1:", "127.0.0.1:80:80", "localhost:abc"})
            assertFalse(host, HttpPolicy.localHost(host));
    }
}
