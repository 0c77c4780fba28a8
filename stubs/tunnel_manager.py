#!/usr/bin/env python3
"""Stand-in for the tunnel manager service (the privileged daemon the Linux/macOS app talks to).

It is not a VPN: it brings up no interface and moves no packets. It answers the app's protocol —
newline-framed JSON over a Unix socket: ping, list, up, down, stats — keeping the set of running
tunnels and counters that grow while a tunnel is up, so UnixSocketBackend's own code runs here.

    python3 stubs/tunnel_manager.py [--socket /run/cybetower-connect/manager.sock]
"""
import argparse
import json
import os
import signal
import socketserver
import sys
import threading
import time

running = {}  # name -> {"since": seconds, "config": text}
lock = threading.Lock()


def now_ms():
    return int(time.time() * 1000)


def handle(req):
    op = req.get("op")
    with lock:
        if op == "ping":
            return {"ok": True}
        if op == "list":
            return {"ok": True, "running": sorted(running)}
        if op == "up":
            name, config = req.get("name"), req.get("config", "")
            if not name or "[Interface]" not in config:
                return {"ok": False, "error": "bad request"}
            running[name] = {"since": time.time(), "config": config}
            return {"ok": True}
        if op == "down":
            if running.pop(req.get("name"), None) is None:
                return {"ok": False, "error": "not running"}
            return {"ok": True}
        if op == "stats":
            t = running.get(req.get("name"))
            if t is None:
                return {"ok": False, "error": "not running"}
            up = time.time() - t["since"]
            # A handshake every two minutes, the first one a second after up.
            last = t["since"] + 1 + int((up - 1) // 120) * 120 if up >= 1 else 0
            return {"ok": True, "rx": int(up * 50_000), "tx": int(up * 8_000),
                    "handshake": int(last * 1000) if last else 0}
    return {"ok": False, "error": "unknown op"}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline()
        try:
            reply = handle(json.loads(line))
        except ValueError:
            reply = {"ok": False, "error": "bad json"}
        self.wfile.write((json.dumps(reply) + "\n").encode())


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--socket", default="/run/cybetower-connect/manager.sock")
    a = p.parse_args()
    os.makedirs(os.path.dirname(a.socket), exist_ok=True)
    if os.path.exists(a.socket):
        os.unlink(a.socket)
    server = socketserver.ThreadingUnixStreamServer(a.socket, Handler)
    print("tunnel manager stand-in on", a.socket, flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # `kill` removes the socket too
    try:
        server.serve_forever()
    finally:
        os.unlink(a.socket)


if __name__ == "__main__":
    main()
