#!/usr/bin/env python3
"""Local stand-in for the servers the analytics/recommendation SDK talks to.

It plays the event collector, the online configuration service, the
recommendation/search service and the visual-tagging service (HTTP config
endpoint plus the TCP tagging socket), for development and tests. It is NOT
the real service: answers are computed only from what it has received in
this run and from its command-line options. Standard library only.

Start it with:
    python3 stubs/server.py --port 8080 --socket-port 8081 --appkey demo
    (add --cert c.pem --key k.pem for HTTPS, --tagging-config elements.json
     for tagging elements; see --help for everything else)
"""
import argparse
import base64
import codecs
import json
import os
import re
import socket
import ssl
import sys
import threading
import time
import uuid
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ARGS = None  # parsed command line
DELIM = "\\0"  # the two characters backslash and zero that end each phone message
LOCK = threading.Lock()  # guards EVENTS and RIDS
EVENTS = []  # every received event, in arrival order
RIDS = set()  # request ids issued by /rec and /2.0/Search.do
PRINT_LOCK = threading.Lock()


def log(*parts):
    with PRINT_LOCK:  # one whole line per thing, even from several threads
        print(*parts, flush=True)


def lst_ids(params):
    """Item ids of params.lst, a JSON string holding [{"i": id, ...}, ...]."""
    try:
        entries = json.loads(params["lst"]) if isinstance(params.get("lst"), str) else params.get("lst")
    except ValueError:
        entries = None
    entries = entries if isinstance(entries, list) else []
    return [str(e["i"]) for e in entries if isinstance(e, dict) and e.get("i") not in (None, "")]


def iid_of(event):
    iid = event["params"].get("iid")
    return None if iid in (None, "") else str(iid)


def candidates(events):
    """{iid: latest MAddItem params without iid} for the items still on offer."""
    added, alive = {}, set()
    for ev in events:
        iid = iid_of(ev)
        if iid and ev["type"] == "MAddItem":
            added[iid] = {k: v for k, v in ev["params"].items() if k != "iid"}
            alive.add(iid)
        elif iid and ev["type"] == "MRmItem":
            alive.discard(iid)
    if added:
        return {iid: added[iid] for iid in alive}
    # no MAddItem ever received: every item id mentioned in any event
    return {iid: {} for ev in events for iid in [iid_of(ev)] + lst_ids(ev["params"]) if iid}


def scores(events):
    count = Counter()
    for ev in events:
        if ev["type"] == "MVisit" and iid_of(ev):
            count[iid_of(ev)] += 1
        elif ev["type"] in ("MAddCart", "MOrder", "MPay"):
            count.update(lst_ids(ev["params"]))
    return count


def as_text(value):
    return value if isinstance(value, str) else json.dumps(value, ensure_ascii=False)


def ranked(query, text=None):
    """Scored result list for /rec (text None) or /Search.do (text = qstr)."""
    with LOCK:
        events = list(EVENTS)
    items, count = candidates(events), scores(events)
    if text is not None:
        needle = text.lower()
        items = {iid: p for iid, p in items.items()
                 if needle in iid.lower() or any(needle in as_text(v).lower() for v in p.values())}
    order = sorted(items, key=lambda iid: (-count[iid], iid))
    num = max(0, int(query.get("num", 10)))
    return [{"iid": iid, "score": count[iid], **{k: v for k, v in items[iid].items() if k != "score"}}
            for iid in order[:num]]


# ---------------------------------------------------------------- tagging config
def load_elements():
    """Elements of --tagging-config (re-read each time); [] without it."""
    if not ARGS.tagging_config:
        return []
    try:
        with open(ARGS.tagging_config, encoding="utf-8") as f:
            data = json.load(f)
    except (OSError, ValueError) as e:
        log(f"tagging-config unreadable ({e}); answering no elements")
        return []
    items = data.get("events", []) if isinstance(data, dict) else data
    out = []
    for e in items if isinstance(items, list) else []:
        if not isinstance(e, dict):
            continue
        el = {k: str(e.get(k, "")) for k in ("id", "name", "path", "pk", "cur_class_name", "app_version")}
        te = e.get("take_effect", True)
        el["take_effect"] = te.lower() in ("true", "1", "yes") if isinstance(te, str) else bool(te)
        out.append(el)
    return out


def online_config():
    cfg = {"report_policy": ARGS.report_policy, "report_interval": ARGS.report_interval,
           "report_num": ARGS.report_num, "session_timeout": ARGS.session_timeout,
           "search_host": ARGS.search_host}
    for key in ("mars_host", "mars_config"):
        if getattr(ARGS, key):  # an empty string leaves the key out
            cfg[key] = getattr(ARGS, key)
    return cfg


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):  # keep stdout to one line per thing
        pass

    def reply(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self):
        url = urlsplit(self.path)
        path = re.sub("/+", "/", url.path).rstrip("/") or "/"
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        routes = {"/2.0/onlineconfig": self.config, "/OnlineConfig.do": self.config,
                  "/2.0/multi": self.multi, "/Multi.do": self.multi,
                  "/rec": self.rec, "/2.0/Search.do": lambda q, b: self.rec(q, b, search=True),
                  "/app/mars/marsconfig": self.marsconfig}
        if path not in routes:
            log(f"404 {self.command} {self.path}")
            return self.reply(404, {"error": "unknown path", "path": url.path})
        try:
            routes[path](query, body)
        except ValueError as e:  # e.g. num that is not an int
            self.reply(400, {"error": str(e)})

    do_GET = do_POST = route

    def config(self, query, body):
        log(f"online config asked by appkey={query.get('appkey')!r} version={query.get('version')!r}")
        self.reply(200, online_config())

    def multi(self, query, body):
        try:
            doc = json.loads(body.decode("utf-8"))
        except (UnicodeDecodeError, ValueError) as e:
            log(f"400 events body is not JSON: {e}")
            return self.reply(400, {"error": "body is not valid JSON"})
        if not isinstance(doc, dict) or not isinstance(doc.get("events", []), list):
            return self.reply(400, {"error": "expected an object with an events array"})
        kept = []
        for ev in doc.get("events", []):
            if not isinstance(ev, dict):
                continue
            params = ev.get("params") if isinstance(ev.get("params"), dict) else {}
            rec = {"type": str(ev.get("type", "")), "params": params, "time": ev.get("time"),
                   "session": ev.get("sid"), "user": ev.get("uid"),
                   "gid": doc.get("gid"), "appkey": doc.get("appkey")}
            log(json.dumps(rec, ensure_ascii=False))
            if rec["type"] == "MFeedBack":
                rid = params.get("rid")
                with LOCK:
                    known = "was" if str(rid) in RIDS else "was NOT"
                log(f"feedback rid={rid!r} iid={params.get('iid')!r}: rid {known} issued by this server")
            kept.append(rec)
        with LOCK:
            EVENTS.extend(kept)
        self.reply(200, {"received": len(kept)})

    def rec(self, query, body, search=False):
        result = ranked(query, query.get("qstr", "") if search else None)
        rid = ("search-" if search else "rec-") + uuid.uuid4().hex[:12]
        with LOCK:
            RIDS.add(rid)
        log(f"{'search' if search else 'rec'} request {json.dumps(query, ensure_ascii=False)} "
            f"-> rid={rid} items={[r['iid'] for r in result]}")
        self.reply(200, {"rid": rid, "result": result})

    def marsconfig(self, query, body):
        events = load_elements()
        log(f"tagging config asked by appkey={query.get('appkey')!r} os={query.get('os')!r}: "
            f"{len(events)} elements")
        self.reply(200, {"events": events})


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):  # e.g. a failed TLS handshake: one line
        log(f"http {client_address[0]}:{client_address[1]}: error {sys.exc_info()[1]!r}")


# ---------------------------------------------------------------- tagging socket
class PhoneConnection(threading.Thread):
    def __init__(self, conn, addr):
        super().__init__(daemon=True)
        self.conn, self.peer = conn, f"{addr[0]}:{addr[1]}"
        self.accepted, self.closing, self.last_send = False, False, 0.0

    def send(self, method, data):
        wait = self.last_send + 0.5 - time.time()  # the phone parses one object per read()
        if wait > 0:
            time.sleep(wait)
        reply = {"method": method, "timestamp": int(time.time() * 1000), "data": data}
        self.conn.sendall(json.dumps(reply, ensure_ascii=False).encode("utf-8"))
        self.last_send = time.time()
        log(f"tagging {self.peer}: sent {method}")

    def run(self):
        log(f"tagging {self.peer}: connected")
        decoder, utf8, text = json.JSONDecoder(), codecs.getincrementaldecoder("utf-8")("replace"), ""
        try:
            while not self.closing:
                chunk = self.conn.recv(65536)
                if not chunk:
                    log(f"tagging {self.peer}: connection closed by phone")
                    break
                new = utf8.decode(chunk)
                text += new
                while "}" in new and not self.closing:  # a message can only end in a chunk with "}"
                    start = text.find("{")  # skip stray bytes (delimiter leftovers, urgent 0xFF)
                    text = text[start:] if start >= 0 else ""
                    if not text:
                        break
                    try:
                        msg, end = decoder.raw_decode(text)
                    except json.JSONDecodeError as e:
                        if e.pos >= len(text) - 5 or e.msg.startswith("Unterminated string"):
                            break  # probably incomplete: wait for more bytes
                        nxt = text.find(DELIM + "{", e.pos)
                        if nxt < 0:
                            break
                        log(f"tagging {self.peer}: dropped malformed message ({e.msg})")
                        text = text[nxt + 2:]
                        continue
                    text = text[end:]
                    if text.startswith(DELIM):
                        text = text[2:]
                    elif text and not text.startswith("\\"):
                        log(f"tagging {self.peer}: message not followed by the \\0 delimiter")
                    self.handle(msg)
        except OSError as e:
            log(f"tagging {self.peer}: connection error: {e}")
        finally:
            if self.closing:  # denied: let the reply reach the phone before closing
                try:
                    self.conn.shutdown(socket.SHUT_WR)
                    self.conn.settimeout(1)
                    while self.conn.recv(65536):
                        pass
                except OSError:
                    pass
            self.conn.close()
            log(f"tagging {self.peer}: connection ended")

    def handle(self, msg):
        if not isinstance(msg, dict):
            return log(f"tagging {self.peer}: ignored non-object message")
        method, data = msg.get("method"), msg.get("data") if isinstance(msg.get("data"), dict) else {}
        if method == "phone_connection":
            elements = data.get("element_list") if isinstance(data.get("element_list"), list) else []
            log(f"tagging {self.peer}: phone_connection class={data.get('cur_class_name')!r} "
                f"elements={len(elements)} appkey={data.get('appkey')!r} dev={data.get('dev')!r}")
            self.save_screenshot(data.get("screenshot"))
            if self.accepted:
                return
            if data.get("appkey") != ARGS.appkey:
                self.send("deny_connection", {"appkey": data.get("appkey"), "reason": "unknown appkey"})
                self.closing = True
                return
            self.accepted = True
            self.send("accept_connection", {"appkey": data.get("appkey")})
            if ARGS.tagging_config:
                self.send("configuration", {"events": load_elements()})
        elif method == "simulate_click":
            log(f"tagging {self.peer}: simulate_click appkey={data.get('appkey')!r} "
                f"element_id={data.get('element_id')!r} name={data.get('name')!r}")
        elif method == "heart_beat":
            log(f"tagging {self.peer}: heart_beat")
        else:
            log(f"tagging {self.peer}: message {method!r}")

    def save_screenshot(self, b64):
        if not isinstance(b64, str) or not b64:
            return log(f"tagging {self.peer}: no screenshot")
        try:
            png = base64.b64decode(b64.split(",", 1)[-1] if b64.startswith("data:") else b64)
        except ValueError as e:
            return log(f"tagging {self.peer}: screenshot is not base64: {e}")
        try:
            with open(ARGS.screenshot + ".tmp", "wb") as f:
                f.write(png)
            os.replace(ARGS.screenshot + ".tmp", ARGS.screenshot)
        except OSError as e:
            return log(f"tagging {self.peer}: could not save screenshot: {e}")
        kind = "PNG" if png.startswith(b"\x89PNG\r\n\x1a\n") else "not a PNG"
        log(f"tagging {self.peer}: screenshot saved to {ARGS.screenshot} ({len(png)} bytes, {kind})")


def serve_tagging(sock):
    while True:
        conn, addr = sock.accept()
        PhoneConnection(conn, addr).start()


# ---------------------------------------------------------------- main
def main():
    global ARGS
    p = argparse.ArgumentParser(description="Local stand-in for the SDK's servers (development/tests only).")
    p.add_argument("--port", type=int, default=8080, help="HTTP(S) port")
    p.add_argument("--bind", default="127.0.0.1", help="address to listen on")
    p.add_argument("--socket-port", type=int, default=8081, help="TCP port of the tagging socket")
    p.add_argument("--appkey", default="demo", help="app key whose tagging connections are accepted")
    p.add_argument("--tagging-config", metavar="FILE", help="JSON list of elements or {\"events\": [...]}")
    p.add_argument("--cert", metavar="FILE", help="PEM certificate: serve HTTPS")
    p.add_argument("--key", metavar="FILE", help="PEM private key for --cert")
    p.add_argument("--report-policy", type=int, default=2, help="1 = by interval, 2 = realtime")
    p.add_argument("--report-interval", type=int, default=30000, help="ms")
    p.add_argument("--report-num", type=int, default=20)
    p.add_argument("--session-timeout", type=int, default=30000, help="ms")
    p.add_argument("--search-host", help="host:port (default <bind>:<port>)")
    p.add_argument("--mars-host", help="tagging socket host:port (default <bind>:<socket-port>; '' omits)")
    p.add_argument("--mars-config", help="tagging config host:port (default <bind>:<port>; '' omits)")
    p.add_argument("--screenshot", default="latest_screenshot.png", metavar="FILE",
                   help="where the latest tagging screenshot is saved")
    ARGS = p.parse_args()
    if ARGS.key and not ARGS.cert:
        p.error("--key needs --cert")
    here = f"{ARGS.bind}:{ARGS.port}"
    ARGS.search_host = here if ARGS.search_host is None else ARGS.search_host
    ARGS.mars_config = here if ARGS.mars_config is None else ARGS.mars_config
    ARGS.mars_host = f"{ARGS.bind}:{ARGS.socket_port}" if ARGS.mars_host is None else ARGS.mars_host

    httpd = Server((ARGS.bind, ARGS.port), Handler)
    scheme = "http"
    if ARGS.cert:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(ARGS.cert, ARGS.key)
        # handshake on first read, in the request thread, so one slow client cannot block accept()
        httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
        scheme = "https"
    tagging = socket.create_server((ARGS.bind, ARGS.socket_port))
    threading.Thread(target=serve_tagging, args=(tagging,), daemon=True).start()
    log(f"serving {scheme}://{here}  tagging socket {ARGS.bind}:{ARGS.socket_port}  appkey={ARGS.appkey!r}")
    log(f"online config: {json.dumps(online_config())}")
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        log("stopped")
    finally:
        httpd.server_close()
        tagging.close()


if __name__ == "__main__":
    main()
