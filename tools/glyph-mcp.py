#!/usr/bin/env python3
"""MCP stdio adapter for Agent Glyph's local bridge (http://127.0.0.1:8765).

Reads JSON-RPC 2.0 messages, one per line, on stdin and answers on stdout. Each tool is one /v1
request of the bridge: discovery, preview, validation, draft/review/save, preferences and the manual
tool controls. The bridge decides what is free and what needs the upgrade; its answer, error or
not, is handed back as the tool's text.
"""
import json
import sys
import urllib.error
import urllib.request

BRIDGE = "http://127.0.0.1:8765"
OBJECT = {"type": "object", "additionalProperties": True}
NONE = {"type": "object", "properties": {}}

# name: (method, path, description, input schema)
TOOLS = {
    "capabilities": ("GET", "/v1/capabilities", "Supported bounds, operations and synthetic preview fixtures.", NONE),
    "states": ("GET", "/v1/states", "States and remembered presentation choices.", NONE),
    "glyphs": ("GET", "/v1/glyphs", "Saved glyph revisions.", NONE),
    "preview": ("POST", "/v1/preview", "Render a face, animation or layer as synthetic fixtures, without playback.", OBJECT),
    "create_draft": ("POST", "/v1/drafts", "Create a separate editable draft from frames (169 values 0..255 each) and durationsMs.", OBJECT),
    "update_draft": ("POST", "/v1/drafts/update", "Replace a draft's frames; needs draftId and its current revision.", OBJECT),
    "delete_draft": ("POST", "/v1/drafts/delete", "Delete a draft.", OBJECT),
    "render": ("POST", "/v1/render", "Render a draft revision or given frames without playback.", OBJECT),
    "validate": ("POST", "/v1/validate", "Check an exact draft revision.", OBJECT),
    "review": ("POST", "/v1/reviews", "Record a review of an exact validated draft revision.", OBJECT),
    "save": ("POST", "/v1/save", "Save a reviewed revision under a name, without assignment or playback.", OBJECT),
    "get_preferences": ("GET", "/v1/preferences", "Current state preferences and their revision.", NONE),
    "set_preferences": ("POST", "/v1/preferences", "Change state preferences; needs expectedRevision.", OBJECT),
    "tools": ("GET", "/v1/tools", "Random tools, their configuration and last committed results.", NONE),
    "tool_action": ("POST", "/v1/tools", "configure, roll, ask, cycle or reset a tool.", OBJECT),
    "arcade": ("GET", "/v1/arcade", "The arcade games and their options.", NONE),
    "set_arcade": ("POST", "/v1/arcade", "Change the arcade games.", OBJECT),
    "stopwatch": ("GET", "/v1/stopwatch", "The stopwatch and tilt timer.", NONE),
    "set_stopwatch": ("POST", "/v1/stopwatch", "Start, stop or reset the stopwatch and timer.", OBJECT),
}


def bridge(method, path, arguments):
    body = json.dumps(arguments or {}).encode() if method == "POST" else None
    request = urllib.request.Request(BRIDGE + path, data=body, method=method,
                                     headers={"Content-Type": "application/json"} if body else {})
    try:
        with urllib.request.urlopen(request, timeout=15) as reply:
            return reply.read().decode(), False
    except urllib.error.HTTPError as refused:
        return refused.read().decode(), True
    except OSError as unreachable:
        return json.dumps({"ok": False, "error": "bridge unreachable: %s" % unreachable}), True


def answer(message):
    method, params = message.get("method"), message.get("params") or {}
    if method == "initialize":
        return {"protocolVersion": params.get("protocolVersion", "2024-11-05"),
                "capabilities": {"tools": {}}, "serverInfo": {"name": "agent-glyph", "version": "1.0"}}
    if method == "ping":
        return {}
    if method == "tools/list":
        return {"tools": [{"name": name, "description": tool[2], "inputSchema": tool[3]}
                          for name, tool in TOOLS.items()]}
    if method == "tools/call":
        tool = TOOLS.get(params.get("name"))
        if tool is None:
            raise LookupError("unknown tool: %s" % params.get("name"))
        text, failed = bridge(tool[0], tool[1], params.get("arguments"))
        return {"content": [{"type": "text", "text": text}], "isError": failed}
    raise NotImplementedError(method)


def main():
    for line in sys.stdin:
        if not line.strip():
            continue
        message = json.loads(line)
        if "id" not in message:
            continue  # a notification needs no answer
        reply = {"jsonrpc": "2.0", "id": message["id"]}
        try:
            reply["result"] = answer(message)
        except NotImplementedError as unknown:
            reply["error"] = {"code": -32601, "message": "method not found: %s" % unknown}
        except LookupError as unknown:
            reply["error"] = {"code": -32602, "message": str(unknown)}
        print(json.dumps(reply), flush=True)


if __name__ == "__main__":
    main()
