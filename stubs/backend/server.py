#!/usr/bin/env python3
"""Stand-in for the program's backend API, for runs and tests on this machine (not the real service).

Python 3 standard library only. Start: python3 stubs/backend/server.py --port PORT --data DIR [--test]
(--port 0 picks a free port; the first line printed names it). Point the program at it with
-Dpokercopilot.windows.baseUrl=http://127.0.0.1:PORT.

- Sign-in is a plain stand-in of the SMS service: the code is written to this log, nothing is sent.
- Billing answers unpaid: orders stay NOTPAY until they close, subscriptions stay inactive. Only a
  test's own call may mark an order paid or grant a membership, through the /test/ endpoints that
  exist only with --test. Promotion codes grant nothing.
- Encrypted area configs, Lua scripts, model-center bundles and releases are not published here.
- Plans, game presets and fuzzy-search names come from the JSON files beside this one; users,
  tokens, orders and grants are kept in DIR/state.json.
"""
import argparse
import base64
import json
import os
import re
import secrets
import struct
import threading
import time
import uuid
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SMS_TTL_S = 300
SMS_RESEND_S = 60
ORDER_TTL_S = 30 * 60
STS_TTL_S = 15 * 60
PROMOTION_ATTEMPTS = 5
SEARCH_LIMIT = 10
TIERS = ("svip", "vip")


class ApiError(Exception):
    def __init__(self, http, code, message, data=None):
        super().__init__(message)
        self.http, self.code, self.message, self.data = http, code, message, data


def iso(epoch_s):
    return datetime.fromtimestamp(epoch_s, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def log(line):
    print(f"{datetime.now().strftime('%H:%M:%S')} {line}", flush=True)


def placeholder_png(size=160, grey=200):
    """A plain grey square: the QR slot shows something, and it carries nothing payable."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\x00" + bytes([grey]) * size for _ in range(size))
    header = struct.pack(">IIBBBBB", size, size, 8, 0, 0, 0, 0)
    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    return base64.b64encode(png).decode("ascii")


def read_beside(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


class Backend:
    def __init__(self, data_dir, test_mode):
        self.path = os.path.join(data_dir, "state.json")
        self.test_mode = test_mode
        self.lock = threading.Lock()
        self.qr_png = placeholder_png()
        self.state = {"next_user_id": 1, "next_order_id": 1, "users": {}, "tokens": {}, "sms": {},
                      "orders": {}, "activations": {}}
        if os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.state.update(json.load(f))
        self.routes = {
            ("POST", "/auth/sms/send-code"): self.send_code,
            ("POST", "/auth/sms/login"): self.sms_login,
            ("POST", "/auth/refresh"): self.refresh,
            ("POST", "/auth/logout"): self.logout,
            ("GET", "/api/v1/vip/subscription"): lambda r: subscription_of(self.user_of(r)),
            ("GET", "/api/v1/vip/plans"): lambda r: read_beside("plans.json"),
            ("POST", "/api/v1/payment/wechat/native/prepay"): self.prepay,
            ("GET", "/api/v1/promotion/check_promotion_code_status"): self.promotion_status,
            ("POST", "/api/v1/promotion/bind_promotion_request"): self.promotion_bind,
            ("GET", "/api/v1/common-config"): lambda r: {"customer_service_kf_url": None, "diagnostic_mode_allowed": False},
            ("GET", "/api/v1/config/game"): self.game_config,
            ("GET", "/api/v1/search/fuzzy"): self.fuzzy_search,
            ("POST", "/api/v1/model-center/resolve"): self.model_center_resolve,
            ("POST", "/api/v1/data-upload/check"): self.data_upload_check,
            ("GET", "/api/v1/sts"): self.sts,
            ("GET", "/api/version/latest"): lambda r: None,
            ("POST", "/api/v1/attribution/pc/activations"): self.activation,
        }
        # Encrypted configs and Lua scripts are not published here; the client keeps its own.
        for path in ("client", "show-card", "block", "ocr-area"):
            self.routes[("GET", f"/api/v1/config/{path}")] = lambda r: None
        self.routes[("POST", "/api/v1/config/lua-script")] = lambda r: None
        if test_mode:
            self.routes[("POST", "/test/grant")] = self.test_grant

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state, f, ensure_ascii=False)
        os.replace(tmp, self.path)

    def handle(self, method, path, request):
        handler = self.routes.get((method, path))
        match = re.fullmatch(r"/api/v1/payment/wechat/native/orders/([\w-]+)", path)
        if handler is None and method == "GET" and match:
            handler = lambda r: self.order_status(r, match.group(1))
        match_pay = re.fullmatch(r"/test/orders/([\w-]+)/pay", path)
        if handler is None and self.test_mode and method == "POST" and match_pay:
            handler = lambda r: self.test_pay(match_pay.group(1))
        if handler is None:
            raise ApiError(404, 404000, "not found")
        with self.lock:
            return handler(request)

    # --- tokens -------------------------------------------------------------------------------

    def user_of(self, request):
        """The token's user; 401 for a missing, unknown or revoked token, 403002 once the same
        user signed in on another device or the token comes from a device it wasn't issued to."""
        auth = request["headers"].get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        record = self.state["tokens"].get(token)
        if record is None or record["status"] == "revoked":
            raise ApiError(401, 401, "unauthorized")
        device = request["headers"].get("X-Device-ID", "")
        if record["status"] == "superseded" or (device and record["device_id"] and device != record["device_id"]):
            raise ApiError(403, 403002, "账号已在其他设备登录")
        request["token"] = token
        return self.state["users"][str(record["user_id"])]

    def issue_token(self, user, device_id):
        token = secrets.token_urlsafe(32)
        self.state["tokens"][token] = {"user_id": user["id"], "device_id": device_id, "status": "live"}
        return token

    def login_data(self, user, token, is_new_user):
        return {
            "is_new_user": is_new_user,
            "token": token,
            "user": {"id": user["id"], "username": user["username"], "phone": user["phone"], "avatarUrl": "",
                     "bio": "", "isActive": True, "claimAgreed": False},
            "subscription": subscription_of(user),
        }

    # --- sign-in ------------------------------------------------------------------------------

    def send_code(self, request):
        phone = str(request["body"].get("phone_number", "")).strip()
        if not re.fullmatch(r"1\d{10}", phone):
            raise ApiError(400, 400001, "手机号格式不正确")
        now = time.time()
        previous = self.state["sms"].get(phone)
        if previous and now - previous["sent_at"] < SMS_RESEND_S:
            wait = int(SMS_RESEND_S - (now - previous["sent_at"])) + 1
            raise ApiError(429, 429001, f"验证码发送过于频繁，请{wait}秒后再试")
        code = f"{secrets.randbelow(10000):04d}"
        self.state["sms"][phone] = {"code": code, "sent_at": now, "expires_at": now + SMS_TTL_S}
        self.save()
        log(f"sms-code phone={phone} code={code} expires={iso(now + SMS_TTL_S)} (stand-in: not sent)")
        return {"message": "验证码已发送"}

    def sms_login(self, request):
        phone = str(request["body"].get("phone_number", "")).strip()
        code = str(request["body"].get("code", "")).strip()
        entry = self.state["sms"].get(phone)
        if entry is None:
            raise ApiError(400, 400002, "请先获取验证码")
        if time.time() > entry["expires_at"]:
            raise ApiError(400, 400003, "验证码已过期，请重新获取")
        if code != entry["code"]:
            raise ApiError(400, 400004, "验证码错误")
        del self.state["sms"][phone]
        user = next((u for u in self.state["users"].values() if u["phone"] == phone), None)
        is_new_user = user is None
        if is_new_user:
            user = {"id": self.state["next_user_id"], "phone": phone, "username": f"用户{phone[-4:]}", "tiers": {},
                    "promotion_attempts": PROMOTION_ATTEMPTS}
            self.state["next_user_id"] += 1
            self.state["users"][str(user["id"])] = user
        device_id = request["headers"].get("X-Device-ID", "")
        # A login on another device turns that user's older tokens into device mismatches.
        for record in self.state["tokens"].values():
            if record["user_id"] == user["id"] and record["status"] == "live" and record["device_id"] != device_id:
                record["status"] = "superseded"
        token = self.issue_token(user, device_id)
        self.save()
        return self.login_data(user, token, is_new_user)

    def refresh(self, request):
        user = self.user_of(request)
        record = self.state["tokens"][request["token"]]
        record["status"] = "revoked"
        token = self.issue_token(user, record["device_id"])
        self.save()
        return self.login_data(user, token, False)

    def logout(self, request):
        self.user_of(request)
        self.state["tokens"][request["token"]]["status"] = "revoked"
        self.save()
        return None

    # --- billing (answers unpaid) -------------------------------------------------------------

    def prepay(self, request):
        user = self.user_of(request)
        plan_code = str(request["body"].get("plan_code", ""))
        plan = next((p for p in read_beside("plans.json") if p["plan_code"] == plan_code), None)
        if plan is None:
            raise ApiError(400, 400020, "套餐不存在")
        now = time.time()
        order = {
            "out_trade_no": f"SO{datetime.now().strftime('%Y%m%d%H%M%S')}{secrets.token_hex(4)}",
            "order_id": self.state["next_order_id"], "user_id": user["id"], "plan_code": plan_code,
            "amount": plan["price"], "status": "NOTPAY", "fulfillment_status": "pending",
            "expires_at": now + ORDER_TTL_S,
        }
        self.state["next_order_id"] += 1
        self.state["orders"][order["out_trade_no"]] = order
        self.save()
        return {"out_trade_no": order["out_trade_no"], "qr_code_base64": self.qr_png, "status": order["status"],
                "fulfillment_status": order["fulfillment_status"], "expires_at": iso(order["expires_at"])}

    def find_order(self, out_trade_no):
        order = self.state["orders"].get(out_trade_no)
        if order is None:
            raise ApiError(404, 404020, "订单不存在")
        if order["status"] == "NOTPAY" and time.time() > order["expires_at"]:
            order.update(status="CLOSED", fulfillment_status="closed")
            self.save()
        return order

    def order_status(self, request, out_trade_no):
        user = self.user_of(request)
        order = self.find_order(out_trade_no)
        if order["user_id"] != user["id"]:
            raise ApiError(404, 404020, "订单不存在")
        return order_view(order)

    def test_pay(self, out_trade_no):
        order = self.find_order(out_trade_no)
        if order["status"] == "CLOSED":
            raise ApiError(400, 400021, "订单已关闭")
        if order["status"] == "NOTPAY":
            plan = next(p for p in read_beside("plans.json") if p["plan_code"] == order["plan_code"])
            user = self.state["users"][str(order["user_id"])]
            extend(user, plan["type"], plan["duration"], plan["plan_code"])
            order.update(status="SUCCESS", fulfillment_status="succeeded")
            self.save()
            log(f"test: order {out_trade_no} marked paid")
        return order_view(order)

    def test_grant(self, request):
        body = request["body"]
        user = next((u for u in self.state["users"].values()
                     if u["phone"] == str(body.get("phone_number", "")) or str(u["id"]) == str(body.get("user_id"))), None)
        tier = str(body.get("type", "")).lower()
        if user is None or tier not in TIERS:
            raise ApiError(400, 400030, "unknown user or type")
        extend(user, tier, int(body.get("days", 30)), str(body.get("plan_code", f"test_{tier}")))
        self.save()
        log(f"test: granted {tier} to user {user['id']}")
        return subscription_of(user)

    # --- promotion (grants nothing) -----------------------------------------------------------

    def promotion_status(self, request):
        user = self.user_of(request)
        status = "UNBOUND_BINDABLE" if user["promotion_attempts"] > 0 else "UNBOUND_FORBIDDEN"
        return {"status": status, "promotion_code": None, "deadline": None, "is_force": False}

    def promotion_bind(self, request):
        user = self.user_of(request)
        code = str(request["body"].get("code", ""))
        if user["promotion_attempts"] <= 0:
            raise ApiError(400, 400041, "邀请码无效，当前账号已无法继续填写", {"remaining_attempts": 0})
        if not re.fullmatch(r"\d{4}", code):
            raise ApiError(400, 400040, "请输入四位邀请码", {"remaining_attempts": user["promotion_attempts"]})
        # No code grants anything here, so each well-formed code counts as a wrong one.
        user["promotion_attempts"] -= 1
        self.save()
        raise ApiError(400, 400042, "邀请码无效", {"remaining_attempts": user["promotion_attempts"]})

    # --- config -------------------------------------------------------------------------------

    def game_config(self, request):
        presets = read_beside("game_presets.json")
        query = request["query"]
        expected = None
        if query:
            best = best_preset(presets, query)
            expected = best.get("expected_hand_count") if best else None
        return {"game_preset_configs": presets, "expected_hand_count": expected}

    def fuzzy_search(self, request):
        query = request["query"].get("query", "")
        names = read_beside("search_names.json").get(request["query"].get("type") or "platform", [])
        return {"query": query, "results": rank(query, names)}

    def model_center_resolve(self, request):
        # A strategy without Lua artifacts or model routes: the client keeps its cached or bundled setup.
        return {"selection_id": uuid.uuid4().hex, "matched_rule_id": "", "selection_source": "stand_in",
                "selection_reason": "no_published_strategy", "package": {},
                "strategy": {"strategy_id": "", "strategy_version": "", "lua": {}, "model_routes": {}},
                "metadata": {"game": request["body"].get("game")}}

    def data_upload_check(self, request):
        body = request["body"]
        return {"enabled": False, "config_id": 0, "game": body.get("game"), "mode": body.get("mode"),
                "player_num": body.get("player_num")}

    def sts(self, request):
        return {"access_key_id": "STS." + secrets.token_hex(8), "access_key_secret": secrets.token_urlsafe(24),
                "security_token": secrets.token_urlsafe(48), "expiration": iso(time.time() + STS_TTL_S)}

    def activation(self, request):
        body = request["body"]
        event_id = str(body.get("activation_event_id", ""))
        if not event_id:
            raise ApiError(400, 400050, "activation_event_id missing")
        known = event_id in self.state["activations"]
        if not known:
            self.state["activations"][event_id] = {"device_id": request["headers"].get("X-Device-ID", ""),
                                                   "first_open_at": body.get("first_open_at"),
                                                   "origin_token": body.get("origin_token", "")}
            self.save()
        bound = bool(self.state["activations"][event_id]["origin_token"])
        return {"activation_status": "duplicate" if known else "activated",
                "binding_status": "bound" if bound else "no_origin"}


def extend(user, tier, days, plan_code):
    """Adds days to the tier's expiry, counted from now when it has lapsed."""
    now = time.time()
    current = user["tiers"].get(tier, {}).get("expires_at", now)
    base = max(now, current) if days > 0 else now
    user["tiers"][tier] = {"expires_at": base + days * 86400, "plan_code": plan_code}


def subscription_of(user):
    now = time.time()
    tiers = user["tiers"]
    active = [t for t in TIERS if t in tiers and tiers[t]["expires_at"] > now]
    shown = (active or [t for t in TIERS if t in tiers] or [None])[0]

    def expiry(tier):
        return iso(tiers[tier]["expires_at"]) if tier in tiers else None
    detail = None if shown is None else {
        "plan_code": tiers[shown]["plan_code"], "status": "active" if active else "expired", "type": shown}
    return {"has_active": bool(active), "subscription": detail, "expire_time": expiry(shown),
            "vip_expire_time": expiry("vip"), "svip_expire_time": expiry("svip")}


def order_view(order):
    return {"out_trade_no": order["out_trade_no"], "status": order["status"],
            "fulfillment_status": order["fulfillment_status"], "order_id": order["order_id"],
            "plan_code": order["plan_code"], "amount": order["amount"], "channel": "wechat",
            "channel_source": "native", "expires_at": iso(order["expires_at"])}


def best_preset(presets, query):
    """The preset whose keywords match the game (as the client scores them), with no count that
    contradicts the query; more matching mode terms win, then the earlier preset."""
    game, mode = query.get("game_name", ""), query.get("game_mode", "")
    best, best_score = None, 0
    for preset in presets:
        platforms = preset.get("platform_keywords") or []
        if platforms and not any(k in game for k in platforms):
            continue
        if any(str(preset.get(k)) != query[q] for k, q in (("player_count", "player_count"), ("deck_count", "deck_count"))
               if preset.get(k) is not None and q in query):
            continue
        for expression in preset.get("mode_keywords", []):
            terms = [t.strip() for t in expression.split(",") if t.strip()]
            if terms and all(t in mode for t in terms) and len(terms) > best_score:
                best, best_score = preset, len(terms)
    return best


def rank(query, names):
    """Substring matches first (earlier, then shorter), then subsequence matches (tighter first)."""
    q = query.strip().lower()
    if not q:
        return names[:SEARCH_LIMIT]
    scored = []
    for index, name in enumerate(names):
        n = name.lower()
        position = n.find(q)
        if position >= 0:
            scored.append(((0, position, len(n), index), name))
            continue
        positions, start = [], 0
        for ch in q:
            start = n.find(ch, start)
            if start < 0:
                break
            positions.append(start)
            start += 1
        if len(positions) == len(q):
            scored.append(((1, positions[-1] - positions[0], len(n), index), name))
    return [name for _, name in sorted(scored)][:SEARCH_LIMIT]


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def dispatch(self, method):
            started = time.time()
            parts = urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                try:
                    body = json.loads(raw) if raw.strip() else {}
                except ValueError:
                    raise ApiError(400, 400000, "invalid json body")
                request = {"headers": self.headers, "body": body if isinstance(body, dict) else {},
                           "query": {k: v[0] for k, v in parse_qs(parts.query).items()}}
                http, code, message, data = 200, 0, "success", backend.handle(method, parts.path, request)
            except ApiError as error:
                http, code, message, data = error.http, error.code, error.message, error.data
            payload = json.dumps({"code": code, "message": message, "data": data}, ensure_ascii=False).encode("utf-8")
            self.send_response(http)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)
            log(f"{method} {parts.path} -> {http} biz={code} {int((time.time() - started) * 1000)}ms")

        def do_GET(self):
            self.dispatch("GET")

        def do_POST(self):
            self.dispatch("POST")

        def log_message(self, format, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Backend stand-in for local runs and tests.")
    parser.add_argument("--port", type=int, required=True, help="port on 127.0.0.1; 0 picks a free one")
    parser.add_argument("--data", required=True, help="directory for state.json")
    parser.add_argument("--test", action="store_true", help="enable the test-only /test/ endpoints")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(Backend(args.data, args.test)))
    log(f"listening on http://127.0.0.1:{server.server_address[1]}" + (" (test endpoints on)" if args.test else ""))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
