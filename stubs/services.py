#!/usr/bin/env python3
"""Stand-in for the four services the program talks to: the sign-in page, the token service, the
consent service and the crash-report API. It is not those services: it serves their paths over TLS
on 127.0.0.1 for every host name in stubs/hosts, from the accounts and apps in its data folder.

Settings (environment): STUB_DATA (data folder, default stubs/data), STUB_STATE (folder of the
certificate and of the state file, default stubs/state), STUB_TOKEN_SECONDS (access token lifetime,
default 3600), STUB_PORT (default 443).
"""
import html
import json
import os
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.environ.get("STUB_DATA", os.path.join(HERE, "data"))
STATE_DIR = os.environ.get("STUB_STATE", os.path.join(HERE, "state"))
STATE_FILE = os.path.join(STATE_DIR, "state.json")
TOKEN_SECONDS = int(os.environ.get("STUB_TOKEN_SECONDS", "3600"))
PORT = int(os.environ.get("STUB_PORT", "443"))
API = "/ciq-appstore-era/v2/"


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


ACCOUNTS = {a["login"]: a for a in load("accounts.json")}
APPS = {a["appId"]: a for a in load("apps.json")}

# Issued tickets and tokens, kept across restarts.
lock = threading.Lock()
state = {"tickets": {}, "access": {}, "refresh": {}}
if os.path.exists(STATE_FILE):
    with open(STATE_FILE, encoding="utf-8") as f:
        state = json.load(f)


def save():
    with open(STATE_FILE + ".tmp", "w", encoding="utf-8") as f:
        json.dump(state, f)
    os.replace(STATE_FILE + ".tmp", STATE_FILE)


def issue_tokens(login, session):
    """A new access and refresh token for the account, in one sign-in session."""
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    state["access"][access] = {"login": login, "session": session, "issued": time.time()}
    state["refresh"][refresh] = {"login": login, "session": session}
    save()
    return {"access_token": access, "refresh_token": refresh, "token_type": "Bearer",
            "customerId": ACCOUNTS[login]["customerId"], "expires_in": TOKEN_SECONDS}


def login_form(error=""):
    message = f'<p style="color:#b00">{html.escape(error)}</p>' if error else ""
    return f"""<!DOCTYPE html>
<html><head><title>Sign In</title></head>
<body style="font-family:sans-serif;margin:40px">
<h2>Sign In</h2>{message}
<form method="post" action="/sso/embed">
<p><label>Login name<br><input name="username" autofocus></label></p>
<p><label>Password<br><input name="password" type="password"></label></p>
<p><button type="submit" id="login-btn-signin">Sign In</button></p>
</form></body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body="", content_type="application/json", headers=()):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code="-", size="-"):
        self.log_message('"%s" %s %s', self.requestline, code, self.headers.get("Host"))

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        fields = parse_qs(self.rfile.read(length).decode("utf-8"))
        return {k: v[0] for k, v in fields.items()}

    def account(self):
        """The account of a valid bearer token, or None."""
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        with lock:
            entry = state["access"].get(token)
        if entry is None or entry["issued"] + TOKEN_SECONDS < time.time():
            return None
        return ACCOUNTS[entry["login"]]

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/sso/embed":
            if "ticket" in query:
                return self.send(200, "<html><body><p>Signed in.</p></body></html>", "text/html")
            return self.send(200, login_form(), "text/html")
        account = self.account()
        if url.path.startswith("/consentBusinessServices/consents/"):
            if account is None:
                return self.send(401, {"error": "unauthorized"})
            if url.path.rsplit("/", 1)[1] != account["customerId"] + "-GLOBAL_PRIVACY_POLICY":
                return self.send(403, {"error": "forbidden"})
            if account.get("consent") is None:
                return self.send(404, {"error": "no consent"})
            revoked = account["consent"] == "revoked"
            return self.send(200, {"consentTypeId": "GLOBAL_PRIVACY_POLICY",
                                   "referenceId": account["customerId"],
                                   "sourceSystem": "CONSENT_REVOKE_BATCH" if revoked else "SSO",
                                   "state": "REVOKED" if revoked else "GIVEN"})
        if not url.path.startswith(API):
            return self.send(404, {"error": "not found"})
        if account is None:
            return self.send(401, {"error": "unauthorized"})
        path = url.path[len(API):]
        if path == "users":
            return self.send(200, {"userId": account["userId"],
                                   "developerDisplayName": account["developerDisplayName"]})
        if path == "apps":
            if query.get("userUuid") != account["userId"]:
                return self.send(403, {"error": "forbidden"})
            fields = ("appId", "appNames", "latestInternalAppVersion", "latestExternalAppVersion", "betaApp")
            return self.send(200, [{k: app[k] for k in fields}
                                   for app in APPS.values() if app["userId"] == account["userId"]])
        if path.startswith("downloads/"):
            app = APPS.get(path[len("downloads/"):])
            if app is None:
                return self.send(404, {"error": "app not found"})
            if app["userId"] != account["userId"]:
                return self.send(403, {"error": "forbidden"})
            groups = app["groups"]
            if query.get("onlyLatestAppVersion") == "true":
                latest = str(app["latestInternalAppVersion"])
                groups = [g for g in groups if latest in [str(v) for v in g["appVersions"]]]
            return self.send(200, groups)
        return self.send(404, {"error": "not found"})

    def do_POST(self):
        url = urlsplit(self.path)
        fields = self.form()
        if url.path == "/sso/embed":
            account = ACCOUNTS.get(fields.get("username", ""))
            if account is None or account["password"] != fields.get("password"):
                return self.send(200, login_form("Invalid sign in. Please try again."), "text/html")
            ticket = "ST-" + secrets.token_hex(16)
            with lock:
                state["tickets"][ticket] = {"login": account["login"], "used": False}
                save()
            # The ticket goes last: the program keeps all that follows "ticket=".
            return self.send(302, "", "text/html", [("Location", "/sso/embed?ticket=" + ticket)])
        if url.path == "/oauth/service_ticket/token":
            with lock:
                entry = state["tickets"].get(fields.get("service_ticket", ""))
                if fields.get("grant_type") != "service_ticket" or entry is None or entry["used"]:
                    return self.send(400, {"error": "invalid_grant"})
                entry["used"] = True
                return self.send(200, issue_tokens(entry["login"], secrets.token_hex(8)))
        if url.path == "/oauth/refresh_token/token":
            with lock:
                entry = state["refresh"].get(fields.get("refresh_token", ""))
                if fields.get("grant_type") != "refresh_token" or entry is None:
                    return self.send(400, {"error": "invalid_grant"})
                # New tokens end the session's earlier access tokens.
                for token in [t for t, a in state["access"].items() if a["session"] == entry["session"]]:
                    del state["access"][token]
                return self.send(200, issue_tokens(entry["login"], entry["session"]))
        return self.send(404, {"error": "not found"})


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STATE_DIR, "cert.pem"), os.path.join(STATE_DIR, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
