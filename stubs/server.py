# Stand-in compliance server: python3 stubs/server.py PORT
import json, re, sys, time, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

tokens, starts = set(), {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, **body):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())

    def do_GET(self):  # the MAC key is the client's own: only ts is checked
        ts = re.match(r'MAC .*ts="(\d+)"', self.headers["Authorization"] or "")
        if not ts:
            return self.answer(401, error="access_denied")
        if abs(time.time() - int(ts[1])) > 300:
            return self.answer(400, error="invalid_time")
        tokens.add(token := uuid.uuid4().hex)
        self.answer(200, anti_addiction_token=token)

    def do_POST(self):
        if self.headers["X-TAP-Anti-Addiction-Token"] not in tokens:
            return self.answer(401, error="token_expired")
        session = json.loads(self.rfile.read(int(self.headers["Content-Length"])))["session_id"]
        start = starts.setdefault(session, time.time())
        self.answer(200, remain_time=round(max(0, start + 3600 - time.time())))


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
