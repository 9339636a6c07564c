/*
 * Checks RpcRequest.parse on JSON request texts. A well-formed request yields its id, method,
 * payload and a default timeout. Each rejected text must end in an RpcException, and the test
 * compares that exception's code.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RpcRequestTest {
    /**
     * Yields the code of the RpcException that parse throws. Any text that parse accepts fails the
     * test, and the null return after fail only gives the method a value on every path.
     */
    private static String code(String json) {
        try {
            RpcRequest.parse(json);
        } catch (RpcException e) {
            return e.code;
        }
        fail("accepted " + json);
        return null;
    }

    @Test
    public void parsesIdMethodPayloadAndDefaultTimeout() throws Exception {
        // The id here comes from the requestId key, and 120000 ms is the timeout expected when the
        // text gives none.
        RpcRequest request = RpcRequest.parse("{\"requestId\":\"r-1\",\"method\":\"core.initialize\",\"payload\":{\"a\":1}}");
        assertEquals("r-1", request.id);
        assertEquals("core.initialize", request.method);
        assertEquals(1, request.payload.getInt("a"));
        assertEquals(120_000L, request.timeoutMs);
    }

    @Test
    public void rejectsBadProtocolIdsNamespaceAndJson() {
        assertEquals("UNSUPPORTED_VERSION", code("{\"protocol\":2,\"id\":\"a\",\"method\":\"core.initialize\"}"));
        assertEquals("UNSUPPORTED_VERSION", code("{\"id\":\"a\",\"method\":\"core.initialize\",\"apiVersion\":\"2\"}"));
        assertEquals("INVALID_ARGUMENT", code("{\"id\":\"a b\",\"method\":\"core.initialize\"}"));
        assertEquals("INVALID_ARGUMENT", code("{\"id\":\"a\",\"method\":\"core.initialize\",\"namespace\":\"ui\"}"));
        assertEquals("INVALID_ARGUMENT", code("{\"id\":\"a\"}"));
        assertEquals("INVALID_ARGUMENT", code("not json"));
    }

    @Test
    public void timeoutRangeIsWiderOnlyForTheStoryCamera() throws Exception {
        // For ui.toast, 999 falls below and 600000 above the allowed range, yet the same 600000 is
        // accepted for camera.captureStory.
        assertEquals("INVALID_ARGUMENT", code("{\"id\":\"a\",\"method\":\"ui.toast\",\"timeoutMs\":999}"));
        assertEquals("INVALID_ARGUMENT", code("{\"id\":\"a\",\"method\":\"ui.toast\",\"timeoutMs\":600000}"));
        assertEquals(600_000L, RpcRequest.parse("{\"id\":\"a\",\"method\":\"camera.captureStory\",\"timeoutMs\":600000}").timeoutMs);
    }
}
