#!/usr/bin/env python3
"""Stand-in for the app's servers (tv-portal.example, tv-service.example, media.example,
site.example), written for local tests only. One TLS server on 127.0.0.1:443 dispatches on the
Host header; its state (accounts, packages, tokens, pairing codes, channels, config) lives in
memory, loaded from data.json beside this file. /stub/* on tv-portal.example are test controls."""
import html, json, os, secrets, ssl, struct, sys, threading, time, zlib
from collections import deque
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, quote

HERE = os.path.dirname(os.path.abspath(__file__))
PORTAL = "https://tv-portal.example"
SEG = 10            # seconds per HLS segment
PAIR_TTL = 600      # a pairing code lives 10 minutes
LOCK = threading.RLock()
S = {}              # the whole state, see reset()


def reset():
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        d = json.load(f)
    S.clear()
    S.update(data=d, packages={}, tokens={}, codes={}, log=deque(maxlen=200),
             gen={c["id"]: 1 for c in d["channels"]}, config=d.get("config", {}))


def account(email, password=None):
    for a in S["data"]["accounts"]:
        if a["email"].lower() == (email or "").strip().lower() and (password is None or a["password"] == password):
            return a
    return None


def active(a):
    exp = S["packages"].get(a["email"])
    return exp is not None and exp > time.time()


def new_token(a):
    t = secrets.token_hex(16)
    S["tokens"][t] = a["email"]
    return t


def norm(code):
    return (code or "").replace("-", "").strip().upper()


def code_state(code):
    """None for an unknown code, else the code's record with an up-to-date state."""
    c = S["codes"].get(norm(code))
    if c and c["state"] != "used" and time.time() > c["exp"]:
        c["state"] = "expired"
    return c


def confirm(code, a, need_package=True):
    """Confirms a pairing code for account a; returns an error word or None."""
    c = code_state(code)
    if c is None:
        return "invalid_code"
    if c["state"] in ("expired", "used"):
        return c["state"]
    if need_package and not active(a):
        return "no_active_package"
    c.update(state="confirmed", email=a["email"])
    return None


def stream_url(ch_id):
    return "%s/live/%s/%d/index.m3u8" % (PORTAL, ch_id, S["gen"][ch_id])


def guide_id(ch):
    return ch.get("guide_id") or ch.get("tvg_id", ch["id"]) or ch["id"]


def playlist():
    out = ['#EXTM3U url-tvg="%s/epg/guide.xml"' % PORTAL]
    for ch in S["data"]["channels"]:
        out.append('#EXTINF:-1 tvg-id="%s" tvg-logo="%s/logo/%s.png" group-title="%s" catchup-days="%d",%s' % (
            ch.get("tvg_id", ch["id"]), PORTAL, ch["id"], ch["group"], ch.get("catchup_days", 0), ch["name"]))
        out.append(stream_url(ch["id"]))
    return "\n".join(out) + "\n"


def programme_at(t, k):
    """Programme slots of channel number k: 30-minute slots, in a repeating 60+30 minute pattern."""
    s = int(t) // 1800
    if (s + k) % 3 == 1:
        s -= 1
    start = s * 1800
    return start, start + (3600 if (s + k) % 3 == 0 else 1800)


def xmltv():
    fmt = lambda t: datetime.fromtimestamp(t, timezone.utc).strftime("%Y%m%d%H%M%S +0000")
    now = time.time()
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stub">']
    chans = S["data"]["channels"]
    for ch in chans:
        out.append('<channel id="%s"><display-name>%s</display-name><icon src="%s/logo/%s.png"/></channel>' % (
            html.escape(guide_id(ch)), html.escape(ch["name"]), PORTAL, ch["id"]))
    for k, ch in enumerate(chans):
        t, n = programme_at(now - 2 * 86400, k)[0], 0
        while t < now + 86400:
            start, stop = programme_at(t, k)
            n += 1
            out.append('<programme start="%s" stop="%s" channel="%s"><title lang="ka">%s — გადაცემა %d</title>'
                       '<desc>%s</desc></programme>' % (fmt(start), fmt(stop), html.escape(guide_id(ch)),
                       html.escape(ch["name"]), start // 1800 % 1000, html.escape(ch["group"])))
            t = stop
    out.append("</tv>")
    return "\n".join(out) + "\n"


def png(color):
    w = h = 64
    rgb = bytes.fromhex(color.lstrip("#"))
    raw = b"".join(b"\x00" + rgb * w for _ in range(h))
    chunk = lambda typ, data: struct.pack(">I", len(data)) + typ + data + struct.pack(">I", zlib.crc32(typ + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def hls(ch_id, gen, q):
    head = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEG]
    seg = lambda n: ["#EXTINF:%d.0," % SEG, "/live/%s/%d/seg%d.ts" % (ch_id, gen, n)]
    if "utc" in q:      # catch-up: the whole programme that starts around utc, as VOD
        k = [c["id"] for c in S["data"]["channels"]].index(ch_id)
        start, stop = programme_at(int(q["utc"]), k)
        body = head + ["#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MEDIA-SEQUENCE:%d" % (start // SEG)]
        for n in range(start // SEG, stop // SEG):
            body += seg(n)
        body.append("#EXT-X-ENDLIST")
    else:
        first = int(time.time()) // SEG - 3
        body = head + ["#EXT-X-MEDIA-SEQUENCE:%d" % first]
        for n in range(first, first + 3):
            body += seg(n)
    return "\n".join(body) + "\n"


def ts_segment(n):
    # A few 188-byte packets: sync byte 0x47, PID 0x1FFF (null packets), continuity counter.
    return b"".join(bytes([0x47, 0x1F, 0xFF, 0x10 | (i & 15)]) + bytes([n & 255]) * 184 for i in range(4))


def page(title, body):
    return ('<!doctype html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s'
            '</body></html>' % (html.escape(title), html.escape(title), body))


PAIR_MSG = {None: "კოდი დადასტურებულია — დაბრუნდით ტელევიზორთან", "invalid_code": "კოდი არ მოიძებნა",
            "expired": "კოდის ვადა ამოიწურა", "used": "კოდი უკვე გამოყენებულია",
            "no_active_package": "პაკეტი არ არის აქტიური", "bad_credentials": "არასწორი ელფოსტა ან პაროლი",
            "no_account": "შესაფერისი ანგარიში ვერ მოიძებნა"}


class Handler(BaseHTTPRequestHandler):
    server_version = "stub"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_VERBOSE"):
            sys.stderr.write("%s %s\n" % (self.headers.get("Host", ""), fmt % args))

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        u = urlsplit(self.path)
        host = self.headers.get("Host", "").split(":")[0].lower()
        n = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(n) if n else b""
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
            q.update({k: v[0] for k, v in parse_qs(self.raw.decode("utf-8")).items()})
        if host == "tv-service.example" and q.get("action") == "pair_check":
            time.sleep(S.get("delay", 0))   # /stub/delay: a slow check, outside the lock
        with LOCK:
            if not u.path.startswith("/stub/"):
                S["log"].append("%s %s%s" % (host, u.path, "?" + u.query if u.query else ""))
            fn = {"tv-portal.example": self.portal, "tv-service.example": self.service,
                  "media.example": self.media, "site.example": self.site}.get(host)
            if fn is None or fn(u.path, q) is False:
                self.send(404, {"ok": False, "error": "not_found"})

    def portal(self, path, q):
        if path.startswith("/stub/"):
            return self.control(path[6:], q)
        if path == "/api/app.php" and q.get("action") == "login" and self.command == "POST":
            a = account(q.get("email"), q.get("password") or "")
            if a is None:
                return self.send(401, {"ok": False, "error": "bad_credentials"})
            if not active(a):
                return self.send(403, {"ok": False, "error": "no_active_package"})
            return self.send(200, {"ok": True, "token": new_token(a), "name": a["name"]})
        if path == "/api/app.php" and q.get("action") == "info":
            a = account(S["tokens"].get(q.get("token", "")))
            if a is None:
                return self.send(401, {"ok": False, "error": "no_token"})
            exp = S["packages"].get(a["email"])
            pk = [{"name": S["data"].get("package_name", "Package"),
                   "expires_at": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(exp))}] if active(a) else []
            return self.send(200, {"ok": True, "packages": pk})
        if path == "/playlist/m3u.php":
            a = account(S["tokens"].get(q.get("token", "")))
            if a is None:
                return self.send(401, "სესია არ არის ნაპოვნი", "text/plain; charset=utf-8")
            if not active(a):
                return self.send(403, "პაკეტი არ არის აქტიური", "text/plain; charset=utf-8")
            return self.send(200, playlist(), "audio/x-mpegurl; charset=utf-8")
        if path == "/epg/guide.xml":
            return self.send(200, xmltv(), "application/xml; charset=utf-8")
        chans = {c["id"]: c for c in S["data"]["channels"]}
        parts = path.strip("/").split("/")
        if len(parts) == 2 and parts[0] == "logo" and parts[1].endswith(".png") and parts[1][:-4] in chans:
            return self.send(200, png(chans[parts[1][:-4]]["color"]), "image/png")
        if len(parts) == 4 and parts[0] == "live" and parts[1] in chans:
            if parts[2] != str(S["gen"][parts[1]]):
                return self.send(404, "stream moved", "text/plain")
            if parts[3] == "index.m3u8":
                return self.send(200, hls(parts[1], S["gen"][parts[1]], q), "application/vnd.apple.mpegurl")
            if parts[3].startswith("seg") and parts[3].endswith(".ts") and parts[3][3:-3].isdigit():
                return self.send(200, ts_segment(int(parts[3][3:-3])), "video/mp2t")
            return False
        if path == "/public/pair.php":
            return self.pair_page(q)
        if path == "/public/social_login.php":
            code = norm(q.get("pair"))
            a = account(q["email"]) if q.get("email") else next(
                (x for x in S["data"]["accounts"] if active(x)), None)
            err = confirm(code, a) if a else "no_account"
            if err:
                return self.send(403, page("შესვლა: " + q.get("provider", ""), "<p>%s</p>" % PAIR_MSG[err]),
                                 "text/html; charset=utf-8")
            link = "televizia://login?code=" + quote(code)
            return self.send(302, page(PAIR_MSG[None], '<p><a href="%s">%s</a></p>' % (link, link)),
                             "text/html; charset=utf-8", [("Location", link)])
        return False

    def pair_page(self, q):
        code = norm(q.get("code"))
        msg = ""
        if self.command == "POST":
            a = account(q.get("email"), q.get("password") or "")
            err = confirm(code, a) if a else "bad_credentials"
            if not err:
                return self.send(200, page(PAIR_MSG[None], "<p>%s</p>" % code), "text/html; charset=utf-8")
            msg = '<p class="error">%s</p>' % PAIR_MSG[err]
        form = ('%s<p>კოდი: <b>%s</b></p><form method="post" action="/public/pair.php?code=%s">'
                '<input name="email" type="email" placeholder="ელფოსტა"> <input name="password" type="password" '
                'placeholder="პაროლი"> <button type="submit">დადასტურება</button></form>') % (
            msg, html.escape(code[:4] + "-" + code[4:]), quote(code))
        return self.send(200, page("ტელევიზორის დაკავშირება", form), "text/html; charset=utf-8")

    def service(self, path, q):
        if path != "/api/app.php":
            return False
        if q.get("action") == "pair_start":
            code = "".join(secrets.choice("ABCDEFGHIJKLMNOPQRSTUVWXYZ") for _ in range(8))
            S["codes"][code] = {"state": "pending", "exp": time.time() + PAIR_TTL, "email": None}
            return self.send(200, {"ok": True, "code": code})
        if q.get("action") == "pair_check":
            c = code_state(q.get("code"))
            if c is None:
                return self.send(404, {"ok": False, "error": "invalid_code"})
            if c["state"] == "pending":
                return self.send(202, {"ok": False, "error": "pending"})
            if c["state"] in ("used", "expired"):
                return self.send(410, {"ok": False, "error": c["state"]})
            a = account(c["email"])
            if not active(a):
                return self.send(403, {"ok": False, "error": "no_active_package"})
            c["state"] = "used"
            return self.send(200, {"ok": True, "token": new_token(a), "name": a["name"]})
        return False

    def media(self, path, q):
        if path != "/api/app_config.php":
            return False
        if q.get("action") == "get":
            return self.send(200, {"ok": True, "config": S["config"]})
        if q.get("action") in ("check", "set") and self.command == "POST":
            try:
                body = json.loads(self.raw.decode("utf-8") or "{}")
            except ValueError:
                body = {}
            if body.get("key") != S["data"]["admin_key"]:
                return self.send(403, {"ok": False, "error": "არასწორი გასაღები"})
            if q["action"] == "check":
                return self.send(200, {"ok": True})
            if not isinstance(body.get("config"), dict):
                return self.send(400, {"ok": False, "error": "config არ არის"})
            S["config"] = body["config"]
            return self.send(200, {"ok": True, "config": S["config"]})
        return False

    def site(self, path, q):
        if path != "/admin" and not path.startswith("/admin/"):
            return False
        return self.send(200, page("საიტის ადმინპანელი", "<p>site.example%s</p>" % html.escape(path)),
                         "text/html; charset=utf-8")

    def control(self, what, q):
        if what == "reset":
            reset()
            return self.send(200, {"ok": True})
        if what == "log":
            return self.send(200, list(S["log"]))
        if what == "delay":
            S["delay"] = float(q.get("s", 0))
            return self.send(200, {"ok": True})
        if what == "grant":
            a = account(q.get("email"))
            if a is None:
                return self.send(404, {"ok": False, "error": "no_account"})
            S["packages"][a["email"]] = time.time() + 30 * 86400
            return self.send(200, {"ok": True})
        if what == "move":
            if q.get("channel") not in S["gen"]:
                return self.send(404, {"ok": False, "error": "no_channel"})
            S["gen"][q["channel"]] += 1
            return self.send(200, {"ok": True, "url": stream_url(q["channel"])})
        if what == "confirm":
            a = account(q.get("email"))
            err = confirm(q.get("code"), a, need_package=False) if a else "no_account"
            return self.send(200 if not err else 409, {"ok": not err, "error": err} if err else {"ok": True})
        if what == "expire":
            c = code_state(q.get("code"))
            if c is None:
                return self.send(404, {"ok": False, "error": "invalid_code"})
            c["exp"] = 0
            return self.send(200, {"ok": True})
        if what == "config" and self.command == "POST":
            try:
                S["config"] = json.loads(self.raw.decode("utf-8"))
            except ValueError:
                return self.send(400, {"ok": False, "error": "bad_json"})
            return self.send(200, {"ok": True, "config": S["config"]})
        return False


def main():
    reset()
    run = os.path.join(HERE, ".run")
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(run, "cert.pem"), os.path.join(run, "key.pem"))
    srv = ThreadingHTTPServer((os.environ.get("STUB_IP", "127.0.0.1"), 443), Handler)
    srv.daemon_threads = True
    # The handshake runs in the request thread, so one slow client cannot hold up accept().
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    srv.serve_forever()


if __name__ == "__main__":
    main()
