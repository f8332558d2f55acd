#!/usr/bin/env python3
"""Stand-in for the school's bus API, not the real server: keeps the students and settings of
data.json in memory, applies each update and serves placeholder.png as every student's photo.
Run: python3 stubs/bus_api.py [port]  (default 8080, the port of ApiUtils.BASE_URL)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json")) as f:
    DATA = json.load(f)
STUDENTS = {student["id"]: student for student in DATA["students"]}


class BusApi(BaseHTTPRequestHandler):

    def answer(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def student(self, student):
        return dict(student, image="http://%s/placeholder.png" % self.headers["Host"])

    def call(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "null")
        print(self.command, self.path, "key:", self.headers.get("Api-Key"), "body:", json.dumps(body), flush=True)
        method, path = self.command, self.path.split("?")[0].strip("/")
        if (method, path) == ("GET", "students"):
            return self.answer(200, [self.student(s) for s in STUDENTS.values()])
        if (method, path) == ("GET", "settings"):
            return self.answer(200, DATA["settings"])
        if (method, path) == ("GET", "placeholder.png"):
            with open(os.path.join(HERE, "placeholder.png"), "rb") as image:
                return self.answer(200, image.read(), "image/png")
        if (method, path) == ("PUT", "bus"):
            DATA["onBus"] = body["onBus"]
            return self.answer(200, {"onBus": DATA["onBus"]})
        if (method, path) == ("PUT", "students"):
            changed = [STUDENTS[s["id"]] for s in body["students"] if s.get("id") in STUDENTS]
            for student in changed:
                student.update(current_location=body["location"], status=body["status"])
            return self.answer(200, {"updated": len(changed)})
        student_id = path[len("students/"):]
        if method == "PUT" and path.startswith("students/") and student_id.isdigit():
            student = STUDENTS.get(int(student_id))
            if student is None:
                return self.answer(404, {"error": "no student " + student_id})
            student.update(current_location=body["location"], status=body["status"])
            return self.answer(200, self.student(student))
        self.answer(404, {"error": "no such call"})

    do_GET = do_PUT = call

    def log_message(self, *args):
        pass  # call() prints one line a request


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("bus API stand-in on http://localhost:%d/" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), BusApi).serve_forever()
