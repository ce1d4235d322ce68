#!/usr/bin/env python3
"""Stand-in for a SuiteCRM server, for running and testing this back end here (it is not SuiteCRM).

A small HTTP server on loopback that answers the two v4_1 REST calls (POST .../rest.php) that
nl.syderen.rme.SuiteCRM makes:
  login           checks user_name and the password's MD5 hash, answers a new session id
  get_entry_list  checks the session, answers the records of module_name from the data file whose
                  fields match the query's "field = 'value'" conditions
The data file (JSON: module name -> list of records) is read on every call, so edits show at once.

  python3 stubs/suitecrm.py --port 8190 --user admin --password admin --data stubs/suitecrm-data.json
"""
import argparse
import hashlib
import json
import re
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


def error(number, name, description):
    return {"name": name, "number": number, "description": description}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        method = form.get("method", [""])[0]
        data = json.loads(form.get("rest_data", ["{}"])[0])
        if method == "login":
            answer = self.login(data)
        elif method == "get_entry_list":
            answer = self.get_entry_list(data)
        else:
            answer = error(1000, "Invalid Call", "unknown method: " + method)
        body = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def login(self, data):
        auth = data.get("user_auth", {})
        expected = hashlib.md5(self.server.password.encode("utf-8")).hexdigest()
        if auth.get("user_name") != self.server.user or auth.get("password") != expected:
            return error(10, "Invalid Login", "Login attempt failed please check the username and password")
        session = uuid.uuid4().hex
        self.server.sessions.add(session)
        return {"id": session, "module_name": "Users", "name_value_list": {}}

    def get_entry_list(self, data):
        if data.get("session") not in self.server.sessions:
            return error(11, "Invalid Session ID", "The session ID is invalid")
        with open(self.server.data, encoding="utf-8") as f:
            records = json.load(f).get(data.get("module_name"), [])
        conditions = re.findall(r"(?:\w+\.)?(\w+)\s*=\s*'([^']*)'", data.get("query") or "")
        found = [r for r in records if all(str(r.get(field)) == value for field, value in conditions)]
        entries = [{"id": r.get("id"), "module_name": data.get("module_name"),
                    "name_value_list": {k: {"name": k, "value": v} for k, v in r.items()}} for r in found]
        return {"result_count": len(entries), "total_count": str(len(entries)), "next_offset": len(entries),
                "entry_list": entries, "relationship_list": []}

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="SuiteCRM REST stand-in")
    parser.add_argument("--port", type=int, default=8190)
    parser.add_argument("--user", default="admin")
    parser.add_argument("--password", default="admin")
    parser.add_argument("--data", default="stubs/suitecrm-data.json")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.user, server.password, server.data, server.sessions = args.user, args.password, args.data, set()
    print("SuiteCRM stand-in on http://127.0.0.1:%d/service/v4_1/rest.php" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
