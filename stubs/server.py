#!/usr/bin/env python3
"""Stand-in for the app's backend (verify codes, phone change, driver info) and for the map
place-search API (place/v2/search), neither of which can be had here. It listens on 127.0.0.1:80,
and on 443 over TLS with the test certificate tls.crt (for l2.vendor.example; the build makes the
tests' trust store from it); stubs/hosts points the host names the app calls at it. It keeps its
own data (drivers.json, places.json) and "sends" each verify code by writing it to its log,
stubs/server.log."""
import json
import logging
import math
import os
import random
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
logging.basicConfig(level=logging.INFO, format="%(asctime)s %(message)s",
                    handlers=[logging.FileHandler(os.path.join(HERE, "server.log")), logging.StreamHandler()])
with open(os.path.join(HERE, "drivers.json"), encoding="utf-8") as f:
    drivers = json.load(f)
with open(os.path.join(HERE, "places.json"), encoding="utf-8") as f:
    places = json.load(f)
codes = {}  # phone -> the code last sent to it


def find_driver(userid):
    return next((d for d in drivers if d["userid"] == userid), None)


def verify_code(form):
    phone = form.get("phone", "")
    if not phone:
        return {"status": 101, "msg": "手机号码为空"}
    codes[phone] = "%06d" % random.randrange(10 ** 6)
    logging.info("verify code for %s: %s", phone, codes[phone])
    return {"status": 100, "msg": "验证码已发送"}


def change_phone(form):
    driver = find_driver(form.get("userid"))
    if driver is None:
        return {"status": 104, "msg": "司机不存在"}
    phone = form.get("phone", "")
    if not phone or codes.get(phone) != form.get("code"):
        return {"status": 102, "msg": "验证码错误"}
    del codes[phone]
    driver["phone"] = phone
    logging.info("driver %s now has phone %s", driver["userid"], phone)
    return {"status": 100, "msg": "手机号码已更改"}


def driver_info(userid):
    driver = find_driver(userid)
    if driver is None:
        return {"status": 104, "msg": "司机不存在"}
    return {"status": 100, "driver": {"username": driver["username"], "phone": driver["phone"]}}


def distance(lat1, lng1, lat2, lng2):
    """Metres between two points on the earth (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def place_search(query):
    try:
        lat, lng = map(float, query["location"].split(","))
        radius = float(query.get("radius", 1000))
        size, num = int(query.get("page_size", 10)), int(query.get("page_num", 0))
    except (KeyError, ValueError):
        return {"status": 2, "message": "Parameter Invalid"}
    found = [(round(distance(lat, lng, p["lat"], p["lng"])), p) for p in places if p["query"] == query.get("query")]
    found = sorted((f for f in found if f[0] <= radius), key=lambda f: f[0])
    results = [{"name": p["name"], "address": p["address"], "telephone": p["telephone"],
                "location": {"lat": p["lat"], "lng": p["lng"]}, "detail_info": {"distance": d}}
               for d, p in found[num * size:(num + 1) * size]]
    return {"status": 0, "message": "ok", "total": len(found), "results": results}


class Handler(BaseHTTPRequestHandler):
    def answer(self, params):
        path = urlsplit(self.path).path
        if path == "/phone/getVerifyCode":
            body = verify_code(params)
        elif path == "/auser/changePhone":
            body = change_phone(params)
        elif path.startswith("/user/getDriverInfo/"):
            body = driver_info(path[len("/user/getDriverInfo/"):])
        elif path == "/place/v2/search":
            body = place_search(params)
        else:
            self.send_error(404)
            return
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer({k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()})

    def do_POST(self):
        form = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        self.answer({k: v[0] for k, v in parse_qs(form).items()})


if __name__ == "__main__":
    tls = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "tls.crt"), os.path.join(HERE, "tls.key"))
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
