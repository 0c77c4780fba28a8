#!/usr/bin/env python3
"""Stand-in for the update file host: serves one manifest and the package it names over HTTP on
localhost, so the app's Updates code (check, download, SHA-256 verification) runs for real.

    python3 stubs/update_host.py --port 8701 --version 1.1.0
    then start the app with -Dconnect.updates.url=http://127.0.0.1:8701/latest.json
"""
import argparse
import hashlib
import http.server
import json


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8701)
    p.add_argument("--version", default="1.1.0")
    a = p.parse_args()
    name = f"cybetower-connect-{a.version}.tar.gz"
    package = f"stand-in package for version {a.version}\n".encode()
    digest = hashlib.sha256(package).hexdigest()
    base = f"http://127.0.0.1:{a.port}"
    manifest = json.dumps({
        "version": a.version,
        "packages": {k: {"url": f"{base}/{name}", "sha256": digest} for k in ("linux", "windows", "macos")},
    }).encode()
    files = {"/latest.json": manifest, "/" + name: package}

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            body = files.get(self.path)
            self.send_response(200 if body is not None else 404)
            self.send_header("Content-Length", str(len(body or b"")))
            self.end_headers()
            self.wfile.write(body or b"")

    print(f"update host stand-in on {base}/latest.json (version {a.version})", flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
