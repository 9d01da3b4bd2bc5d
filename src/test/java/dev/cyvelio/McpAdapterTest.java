/*
 * Starts the Python adapter as a child process, writes JSON-RPC lines to its stdin and reads one
 * reply line per request from its stdout while a Bridge is open. The notification line carries no
 * id and gets no reply, so four readLine calls answer five written lines, in order. The checks
 * are: initialize names the server, the capabilities tool succeeds and reports bounds,
 * create_draft with a bad colour comes back as a tool result flagged isError, and an unknown tool
 * gets a protocol-level error instead.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** tools/glyph-mcp.py, the MCP stdio adapter the AGENT page names, against the running bridge. */
@RunWith(RobolectricTestRunner.class)
public class McpAdapterTest {

    @Test
    public void theAdapterHandsToolCallsToTheBridge() throws Exception {
        // Started before the try so that finally can always destroy it. The path is relative, so
        // the test must run from the directory that holds tools/.
        Process mcp = new ProcessBuilder("python3", "tools/glyph-mcp.py").start();
        // The Bridge is opened first so it is listening before the adapter forwards any tool call;
        // the resources close in reverse order, streams before the bridge.
        try (Bridge bridge = new Bridge();
             Writer in = new java.io.OutputStreamWriter(mcp.getOutputStream(), StandardCharsets.UTF_8);
             BufferedReader out = new BufferedReader(new InputStreamReader(mcp.getInputStream(), StandardCharsets.UTF_8))) {
            in.write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2024-11-05\"}}\n"
                    + "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}\n"
                    + "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"capabilities\"}}\n"
                    + "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"create_draft\",\"arguments\":{\"colour\":\"red\"}}}\n"
                    + "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"erase_everything\"}}\n");
            // Without the flush the lines could stay in the writer's buffer, and the first
            // readLine would block forever.
            in.flush();
            assertEquals("agent-glyph", new JSONObject(out.readLine()).getJSONObject("result")
                    .getJSONObject("serverInfo").getString("name"));
            JSONObject capabilities = new JSONObject(out.readLine()).getJSONObject("result");
            assertFalse(capabilities.getBoolean("isError"));
            assertTrue(new JSONObject(text(capabilities)).has("bounds"));
            // The bridge refused the draft, but as a tool result with isError set rather than as a
            // JSON-RPC error; the error's path names the argument that failed.
            JSONObject refused = new JSONObject(out.readLine()).getJSONObject("result");
            assertTrue(refused.getBoolean("isError"));
            assertEquals("colour", new JSONObject(text(refused)).getJSONObject("error").getString("path"));
            // An unknown tool name never reaches the bridge as a result, so the reply carries a
            // top-level error object with this code.
            assertEquals(-32602, new JSONObject(out.readLine()).getJSONObject("error").getInt("code"));
        } finally {
            mcp.destroy();
        }
    }

    /**
     * The first content item's text is itself a JSON document, which callers parse a second time.
     */
    private static String text(JSONObject result) throws Exception {
        return result.getJSONArray("content").getJSONObject(0).getString("text");
    }
}
