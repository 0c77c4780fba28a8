#!/usr/bin/env python3
"""Stand-in for the enrollment service (SHIELD) that ShieldClient talks to.

Accounts, activation links and accesses come from a JSON data file (default: shield_data.json
beside this file); used links and activated accesses are written back to it. Codes are checked
for real: TOTP (RFC 6238, SHA-1, 30 s, 6 digits) and one-use recovery codes. Sessions are
cookies, and writes need the CSRF token as ShieldClient sends it. A config never carries a
PrivateKey: the device inserts its own.

    python3 stubs/shield_server.py --port 8700 [--data FILE]
    python3 stubs/shield_server.py --totp SECRET      # prints the current code for SECRET
    then start the app with -Dconnect.shield.url=http://127.0.0.1:8700
"""
import argparse
import base64
import binascii
import datetime
import hashlib
import hmac
import http.server
import json
import os
import re
import secrets
import struct
import threading
import time

CLAIM = re.compile(r"/api/v1/bastion/vpn-claim/([A-Za-z0-9_-]{16,128})/")
lock = threading.Lock()
sessions = {}  # sessionid -> (email, csrftoken)
pending = {}   # mfa_token -> email


def totp(secret, at=None, step=0):
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    counter = int((at or time.time()) // 30) + step
    mac = hmac.new(key, struct.pack(">Q", counter), hashlib.sha1).digest()
    o = mac[-1] & 0x0F
    return "%06d" % ((struct.unpack(">I", mac[o:o + 4])[0] & 0x7FFFFFFF) % 1_000_000)


def code_ok(holder, code, method):
    """Checks a code against holder's TOTP secret (one step of clock skew either way) or spends
    one of its recovery codes."""
    code = (code or "").strip()
    if method == "totp" and holder.get("totp_secret"):
        return any(hmac.compare_digest(code, totp(holder["totp_secret"], step=s)) for s in (-1, 0, 1))
    if method == "recovery" and code in holder.get("recovery", []):
        holder["recovery"].remove(code)
        return True
    return False


def valid_key(text):
    try:
        return len(base64.b64decode(text or "", validate=True)) == 32
    except (binascii.Error, ValueError):
        return False


class Shield:
    def __init__(self, path):
        self.path = path
        with open(path) as f:
            self.data = json.load(f)

    def save(self):
        with open(self.path, "w") as f:
            json.dump(self.data, f, indent=2)

    def peer(self, peer_id):
        return next((p for p in self.data["peers"] if p["peer_id"] == peer_id), None)

    def account(self, email):
        return next((a for a in self.data["accounts"] if a["email"].lower() == (email or "").lower()), None)

    def link(self, token):
        return next((l for l in self.data["links"] if l["token"] == token), None)

    def activate(self, peer, public_key, device_name):
        peer["activated_at"] = datetime.date.today().isoformat()
        peer["public_key"] = public_key
        peer["device_name"] = device_name or peer["device_name"]
        self.save()
        s = self.data["server"]
        return "\n".join([
            f"# Peer-Id: {peer['peer_id']}",
            f"# Tunnel: {peer['tunnel']}",
            "# Issuer: SHIELD",
            f"# Connection: {peer['vpn_name']}",
            f"# Device: {peer['device_name']}",
            f"# Issued: {peer['activated_at']}",
            "[Interface]",
            f"Address = {peer['address']}",
            f"DNS = {peer['dns']}",
            "",
            "[Peer]",
            f"PublicKey = {s['public_key']}",
            f"AllowedIPs = {peer['allowed_ips']}",
            f"Endpoint = {s['endpoint']}",
            "PersistentKeepalive = 25",
            "",
        ])


def make_handler(shield):
    class Handler(http.server.BaseHTTPRequestHandler):
        def reply(self, code, body=None, cookies=()):
            data = json.dumps(body if body is not None else {}).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            for c in cookies:
                self.send_header("Set-Cookie", c + "; Path=/; HttpOnly")
            self.end_headers()
            self.wfile.write(data)

        def body(self):
            n = int(self.headers.get("Content-Length") or 0)
            try:
                return json.loads(self.rfile.read(n) or b"{}")
            except ValueError:
                return {}

        def cookie(self, name):
            for part in (self.headers.get("Cookie") or "").split(";"):
                k, _, v = part.strip().partition("=")
                if k == name:
                    return v
            return None

        def session(self, write):
            s = sessions.get(self.cookie("sessionid") or "")
            if s is None:
                return None
            if write and (self.headers.get("X-CSRFToken") != s[1] or not self.headers.get("Referer")):
                return None
            return s[0]

        def signed_in(self, email):
            sid, csrf = secrets.token_hex(16), secrets.token_hex(16)
            sessions[sid] = (email, csrf)
            self.reply(200, {"user": {"email": email}}, [f"sessionid={sid}", f"csrftoken={csrf}"])

        def open_link(self, token):
            """The unused link for token, or None once 404 (unknown) or 410 (used) is answered."""
            link = shield.link(token)
            if link is None or link["used"]:
                self.reply(404 if link is None else 410)
                return None
            return link

        def do_GET(self):
            with lock:
                m = CLAIM.fullmatch(self.path)
                if m:
                    link = self.open_link(m.group(1))
                    if link is None:
                        return
                    mfa = bool(link.get("totp_secret") or link.get("recovery"))
                    return self.reply(200, {"mfa_required": mfa, "methods": ["totp", "recovery"] if mfa else [],
                                            "device_name": ""})
                if self.path == "/api/v1/bastion/connect/peers/":
                    email = self.session(write=False)
                    if email is None:
                        return self.reply(403)
                    ids = shield.account(email)["peers"]
                    peers = [{k: p[k] for k in ("peer_id", "device_name", "vpn_name", "description", "activated_at")}
                             for p in shield.data["peers"] if p["peer_id"] in ids]
                    return self.reply(200, {"peers": peers})
                self.reply(404)

        def do_POST(self):
            with lock:
                req = self.body()
                m = CLAIM.fullmatch(self.path)
                if m:
                    link = self.open_link(m.group(1))
                    if link is None:
                        return
                    if not valid_key(req.get("public_key")):
                        return self.reply(400, {"detail": "bad public key"})
                    if link.get("totp_secret") or link.get("recovery"):
                        if req.get("code") is None:
                            return self.reply(401, {"detail": "code required"})
                        if req.get("method") not in ("totp", "recovery"):
                            return self.reply(400, {"detail": "MFA method not supported"})
                        if not code_ok(link, req["code"], req["method"]):
                            shield.save()
                            return self.reply(403, {"detail": "code refused"})
                    link["used"] = True
                    return self.reply(201, {"config": shield.activate(shield.peer(link["peer"]), req["public_key"],
                                                                       req.get("device_name"))})
                if self.path == "/api/auth/login/":
                    account = shield.account(req.get("email"))
                    if account is None or not hmac.compare_digest(account["password"], req.get("password") or ""):
                        return self.reply(401, {"detail": "login refused"})
                    if account.get("totp_secret") or account.get("recovery"):
                        token = secrets.token_hex(16)
                        pending[token] = account["email"]
                        return self.reply(200, {"requires_mfa": True, "mfa_token": token,
                                                "available_methods": ["totp", "recovery"]})
                    return self.signed_in(account["email"])
                if self.path == "/api/auth/mfa/challenge/":
                    email = pending.get(req.get("mfa_token") or "")
                    if email is None or not code_ok(shield.account(email), req.get("code"), req.get("method")):
                        shield.save()
                        return self.reply(401, {"detail": "code refused"})
                    shield.save()
                    del pending[req["mfa_token"]]
                    return self.signed_in(email)
                m = re.fullmatch(r"/api/v1/bastion/connect/peers/([A-Za-z0-9-]{1,64})/activate/", self.path)
                if m:
                    email = self.session(write=True)
                    if email is None:
                        return self.reply(403)
                    peer = shield.peer(m.group(1))
                    if peer is None or peer["peer_id"] not in shield.account(email)["peers"]:
                        return self.reply(404)
                    if not valid_key(req.get("public_key")):
                        return self.reply(400, {"detail": "bad public key"})
                    return self.reply(201, {"config": shield.activate(peer, req["public_key"], req.get("device_name"))})
                self.reply(404)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8700)
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "shield_data.json"))
    p.add_argument("--totp")
    a = p.parse_args()
    if a.totp:
        print(totp(a.totp))
        return
    server = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(Shield(a.data)))
    print(f"enrollment stand-in on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
