/*
 * Checks that arguments and results too big for one call cross the binder in parts, through the
 * legacy IDataProvider split calls and through CalmebexServiceClient over provider2. The legacy
 * test sends the argument with splitMessage, assembles it by runCommand with a splitMessage key,
 * then fetches the result with getSplitResult, and checks errors for parts out of order or unknown
 * ids. The client test must route bindService to the service's binder before the client can
 * connect.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.calmebex.util.service.CalmebexServiceClient;
import com.calmebex.util.service.Netpack;
import com.calmebex.util.service.ServiceError;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SplitTest extends AppTest {
    // emoji (two UTF-16 units each) straddle the cut at 50000 characters of both the argument and the result
    static final String BIG = "д".repeat(49970) + "😀".repeat(20) + "z".repeat(80001);
    /**
     * BIG is 49970 + 2 × 20 + 80001 = 130011 UTF-16 units, so BIG_PING is 130022 long and the cut
     * at 50000 falls at offset 21 into the emoji starting at 49979, between the halves of one
     * emoji.
     */
    static final String BIG_PING = "{\"data\":\"" + BIG + "\"}";
    /**
     * The 23-character prefix puts the emoji at 49993 in the result, so its cut at 50000 also
     * splits one.
     */
    static final String BIG_RESULT = "{\"result\":true,\"data\":\"" + BIG + "\"}";

    @Test
    public void legacyBinderSendsBigArgumentsAndResultsInParts() throws Exception {
        IDataProvider p = IDataProvider.Stub.asInterface(service.onBind(new Intent("provider")));
        assertEquals(1, p.getVersion());
        assertEquals("{\"result\":true,\"data\":\"x\"}", p.runCommand("ping", "{\"data\":\"x\"}").result);

        int parts = 0;
        // Parts of 50000 each, 3 in all for 130022 units with the last holding 30022; each call
        // passes id 7, its index and the count.
        for (int i = 0; i < BIG_PING.length(); i += 50000, parts++)
            assertEquals("{\"result\":true}", p.splitMessage("ping", BIG_PING.substring(i, Math.min(i + 50000, BIG_PING.length())), 7, parts, 3).result);
        // The key is command name and id, "ping:7"; parts and size let the service check it has
        // the whole argument.
        Result r = p.runCommand("ping", "{\"splitMessage\":\"ping:7\",\"parts\":" + parts + ",\"size\":" + BIG_PING.length() + "}");
        assertNull(r.error);

        // The result is too big to return, so it comes back as a splitMessage key and a parts
        // count.
        JsonNode d = JSON.readTree(r.result);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < d.get("parts").asInt(); i++)
            joined.append(p.getSplitResult(d.get("splitMessage").asText(), i).result);
        assertEquals(BIG_RESULT, joined.toString());

        // Fetching all parts removes the result, so asking again fails.
        assertTrue(p.getSplitResult(d.get("splitMessage").asText(), 0).error.contains("Message not found"));
        p.splitMessage("ping", "{\"da", 8, 0, 2);
        // Part 2 after part 0 is refused because part 1 is expected next.
        assertTrue(p.splitMessage("ping", "ta\":1}", 8, 2, 2).error.contains("Another part expected 1 got 2"));
        // A first part other than 0 for an unknown id is not found.
        assertTrue(p.splitMessage("ping", "x", 9, 1, 2).error.contains("Message not found ping:9"));
        assertTrue(p.runCommand("ping", "{\"splitMessage\":\"ping:10\",\"parts\":1,\"size\":1}").error.contains("Message not found ping:10"));
        assertTrue(p.runCommand("nope", "{}").error.contains("Unsupported command: nope"));
    }

    @Test
    public void clientLibrarySendsBigArgumentsAndResultsInParts() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent bind = new Intent("provider2").setPackage(pkg);
        // Robolectric does not route bindService by itself; this maps the provider2 intent to the
        // service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(pkg, Service.class.getName()), service.onBind(bind));
        CalmebexServiceClient client = new CalmebexServiceClient(RuntimeEnvironment.getApplication(), pkg, Service.class.getName(), "provider2");

        // The client call runs on a worker thread, and failures come back wrapped in
        // ExecutionException.
        assertEquals(BIG_RESULT, onWorker(() -> client.runCommand("ping", new Netpack(BIG_PING))).stringValue());
        assertEquals(2, client.getService().getVersion());
        try {
            onWorker(() -> client.runCommand("nope", new Netpack("{}")));
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof ServiceError);
            assertTrue(e.getCause().getMessage().contains("Unsupported command: nope"));
        }
        client.disconnect();
        // A second disconnect must not unbind again: exactly one connection is unbound.
        client.disconnect();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
