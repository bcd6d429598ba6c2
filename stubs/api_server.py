#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here.

Serves the routes the app calls, seeded from data.json beside it (access points, restaurants
with their menus, and the identities that Facebook and Google sign-in tokens stand for). Users,
their tokens, profile edits and orders are kept, and written to the state file when one is named.

    python3 stubs/api_server.py [port [state file]]      (port 3000 by default, on 127.0.0.1)
"""
import json
import os
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json')) as f:
    DATA = json.load(f)

STATE_FILE = sys.argv[2] if len(sys.argv) > 2 else None
STATE = {'users': {}, 'tokens': {}, 'orders': []}
if STATE_FILE and os.path.isfile(STATE_FILE):
    with open(STATE_FILE) as f:
        STATE = json.load(f)
USERS = STATE['users']     # user id -> {"_id", "name", "email", "mobile"?}
TOKENS = STATE['tokens']   # app token -> user id
ORDERS = STATE['orders']


def save():
    if STATE_FILE:
        with open(STATE_FILE, 'w') as f:
            json.dump(STATE, f, indent=1)


def access_point(token):
    return next((ap for ap in DATA['accessPoints'] if ap['token'] == token), None)


class Handler(BaseHTTPRequestHandler):

    def send(self, status, body):
        data = body.encode() if isinstance(body, str) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain' if isinstance(body, str) else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def form(self):
        length = int(self.headers.get('Content-Length') or 0)
        fields = parse_qs(self.rfile.read(length).decode(), keep_blank_values=True)
        return {key: values[0] for key, values in fields.items()}

    def user(self):
        """The user whose token the Authorisation header carries, or None."""
        return USERS.get(TOKENS.get(self.headers.get('Authorisation', '')))

    def do_GET(self):
        path = self.path.split('?')[0]
        if path == '/api/accesspoints':
            # The caller sends its session token, an access point's once checked in: no user check.
            return self.send(200, {'AccessPoints': DATA['accessPoints']})
        if path.startswith('/images/'):
            name = os.path.basename(path)
            if name.endswith('.png') and os.path.isfile(os.path.join(HERE, name)):
                with open(os.path.join(HERE, name), 'rb') as f:
                    data = f.read()
                self.send_response(200)
                self.send_header('Content-Type', 'image/png')
                self.send_header('Content-Length', str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
            return self.send(404, {'error': 'No such image'})
        match = re.fullmatch(r'/api/restaurant/([^/]+)', path)
        if match:
            if not self.user():
                return self.send(401, 'Unauthorized')
            restaurant = next((r for r in DATA['restaurants'] if r['_id'] == match.group(1)), None)
            if restaurant is None:
                return self.send(422, {'error': 'No such restaurant'})
            return self.send(200, {'Menu': {'categories': restaurant['categories']}})
        self.send(404, {'error': 'Not found'})

    def do_POST(self):
        path = self.path.split('?')[0]
        params = self.form()
        match = re.fullmatch(r'/api/auth/(facebook|google)/token', path)
        if match:
            return self.sign_in(match.group(1), params.get('access_token', ''))
        user = self.user()
        if user is None:
            return self.send(401, 'Unauthorized')
        if path == '/api/accesspoints/check':
            point = access_point(params.get('token', ''))
            if point is None:
                return self.send(422, {'error': 'This QR code is not a delivery point'})
            return self.send(200, {'AccessPoint': point})
        if path == '/api/restaurant/available':
            host = 'http://' + self.headers.get('Host', '127.0.0.1')
            return self.send(200, {'restaurants': [
                {'_id': r['_id'], 'name': r['name'], 'image': host + '/images/' + r['image']}
                for r in DATA['restaurants']]})
        if path == '/api/order/create':
            return self.order(params)
        match = re.fullmatch(r'/api/user/([^/]+)', path)
        if match:
            if match.group(1) != user['_id']:
                return self.send(401, {'error': 'Not your profile'})
            if not params.get('name', '').strip():
                return self.send(422, {'error': 'Name is required'})
            user['name'] = params['name']
            user['mobile'] = params.get('mobile', '')
            save()
            return self.send(200, {'user': {'email': user['email'],
                                            'profile': {'name': user['name'], 'mobile': user['mobile']}}})
        self.send(404, {'error': 'Not found'})

    def sign_in(self, provider, provider_token):
        identity = DATA['identities'][provider].get(provider_token)
        if identity is None:
            return self.send(401, 'Unauthorized')
        user = next((u for u in USERS.values() if u['email'] == identity['email']), None)
        if user is None:
            user = {'_id': secrets.token_hex(12), 'name': identity['name'], 'email': identity['email']}
            USERS[user['_id']] = user
        token = secrets.token_hex(16)
        TOKENS[token] = user['_id']
        save()
        self.send(200, {'token': token, 'user': user})

    def order(self, params):
        required = ('token', 'userId', 'restaurantId', 'items', 'bill')
        missing = [name for name in required if not params.get(name)]
        if missing:
            return self.send(422, {'error': 'Missing ' + ', '.join(missing)})
        try:
            items = json.loads(params['items'])
            bill = float(params['bill'])
        except ValueError:
            return self.send(422, {'error': 'Items or bill are malformed'})
        if access_point(params['token']) is None or not items:
            return self.send(422, {'error': 'Check in and add items before ordering'})
        order = {'_id': secrets.token_hex(12), 'userId': params['userId'],
                 'restaurantId': params['restaurantId'], 'accessPoint': params['token'],
                 'items': items, 'bill': bill}
        ORDERS.append(order)
        save()
        self.send(201, {'order': order})

    def log_message(self, format, *args):
        sys.stderr.write('api stand-in: ' + (format % args) + '\n')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 3000
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
