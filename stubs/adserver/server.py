#!/usr/bin/env python3
"""Stand-in for the ad service the SDK talks to (the real one can't be had here).

POST (any path, e.g. /search.shtml): the request's adslots[0].id picks that slot's ads from the
inventory file, which is read again on every request: {"slot id": [ad, ...], ...}. A known slot gets
{"success": true, "ads": [...]}; an unknown one gets {"success": false, "error_code": "40400"}.
GET: a file under the files folder is served with its Content-Length (a Range of bytes=a-b gives
206 and that part, except under whole/, which is always sent whole, as by a server that ignores
Range); any other GET (impression, click, download monitors) gets 200 and an empty body.
Every request is printed on one line, so a person can follow the tracking hits.

    python3 server.py --inventory inventory.json --files files/ [--port 80]
"""
import argparse
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


def log(line):
    print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def reply(self, code, body, content_type="application/json", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        try:
            slot = json.loads(body)["adslots"][0]["id"]
        except (ValueError, KeyError, IndexError, TypeError):
            slot = None
        with open(self.server.inventory, encoding="utf-8") as f:
            inventory = json.load(f)
        if slot in inventory:
            answer = {"success": True, "ads": inventory[slot]}
        else:
            answer = {"success": False, "error_code": "40400"}
        log("POST %s host=%s slot=%s ads=%d User-Agent=%s request=%s" % (
            self.path, self.headers.get("Host"), slot, len(answer.get("ads", [])),
            self.headers.get("User-Agent"), body))
        self.reply(200, json.dumps(answer).encode("utf-8"))

    def do_GET(self):
        path = unquote(urlsplit(self.path).path).lstrip("/")
        file = os.path.join(self.server.files, path)
        if not path or not os.path.isfile(file):
            log("GET %s host=%s -> 200 (tracking)" % (self.path, self.headers.get("Host")))
            self.reply(200, b"", "text/plain")
            return
        with open(file, "rb") as f:
            data = f.read()
        match = re.match(r"bytes=(\d+)-(\d*)$", self.headers.get("Range") or "")
        if match and not path.startswith("whole/"):
            start = int(match.group(1))
            end = int(match.group(2)) if match.group(2) else len(data) - 1
            part = data[start:end + 1]
            log("GET %s host=%s Range=%d-%d -> 206 (%d bytes)" % (self.path, self.headers.get("Host"), start, end, len(part)))
            self.reply(206, part, "application/octet-stream",
                       [("Content-Range", "bytes %d-%d/%d" % (start, start + len(part) - 1, len(data)))])
        else:
            log("GET %s host=%s -> 200 (%d bytes)" % (self.path, self.headers.get("Host"), len(data)))
            self.reply(200, data, "application/octet-stream")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the SDK's ad service")
    parser.add_argument("--inventory", required=True, help="JSON file: slot id -> list of ads")
    parser.add_argument("--files", required=True, help="folder whose files GET serves")
    parser.add_argument("--port", type=int, default=80)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.inventory = os.path.abspath(args.inventory)
    server.files = os.path.abspath(args.files)
    log("adserver stand-in listening on 127.0.0.1:%d" % args.port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
