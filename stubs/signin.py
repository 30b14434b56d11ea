#!/usr/bin/env python3
"""Stand-in for the web sign-in service, on this machine only.

The gateway asks http://sip-gateway.example/sip.html?mail=JID through the HTTP proxy of
org.brararia.xsip.HTTP_PROXY_ADDRESS/PORT; this stand-in listens there and answers every request
for sip.html itself: <sipstatus>active</sipstatus><sipnumber>N</sipnumber> for a JID that its data
file (stubs/signin-users: 'JID NUMBER' a line) lists, <sipstatus>inactive</sipstatus> otherwise.
Usage: signin.py [port [data file]]
"""
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8118
USERS = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'signin-users')


def sip_number(jid):
    with open(USERS) as users:
        for line in users:
            fields = line.split()
            if len(fields) == 2 and fields[0] == jid:
                return fields[1]
    return None


class SignIn(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if not url.path.endswith('/sip.html'):
            self.send_error(404)
            return
        number = sip_number(parse_qs(url.query).get('mail', [''])[0])
        if number:
            body = '<sipstatus>active</sipstatus><sipnumber>%s</sipnumber>' % number
        else:
            body = '<sipstatus>inactive</sipstatus>'
        self.send_response(200)
        self.send_header('Content-Type', 'text/xml')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body.encode())


HTTPServer(('127.0.0.1', PORT), SignIn).serve_forever()
