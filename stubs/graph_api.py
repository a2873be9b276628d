#!/usr/bin/env python3
"""A stand-in for the Facebook Graph API, for egor.facebook.ReadPosts: it answers, from a JSON file,
the three requests that facebook4j sends for ReadPosts (an app access token, a page's feed, a page).

    python3 stubs/graph_api.py [PORT [DATA]]

It listens on 127.0.0.1, PORT 0 or absent for any free port, and prints the port as its first line.
DATA is stubs/graph.json by default: {"apps": {ID: SECRET}, "tokens": [TOKEN],
"pages": {ID: {"name", "link", "posts": [{"id", "created_time", ..., "comments": [...]}]}}}."""
import datetime
import http.server
import json
import os
import secrets
import sys
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'graph.json')) as f:
    DATA = json.load(f)
ISSUED = set()


def created(post):
    return datetime.datetime.strptime(post['created_time'], '%Y-%m-%dT%H:%M:%S%z')


def pick(item, fields):
    """The item's id and those of the fields that it has; comments as a list with its summary."""
    result = {'id': item['id']}
    for field in fields:
        if field == 'comments' and field in item:
            result[field] = {'data': item[field], 'summary': {'total_count': len(item[field])}}
        elif field in item:
            result[field] = item[field]
    return result


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('facebook-api-version', 'v2.12')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, kind, code):
        self.answer(status, {'error': {'message': message, 'type': kind, 'code': code}})

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        path = url.path.strip('/').split('/')
        if path == ['oauth', 'access_token']:
            app = query.get('client_id')
            if query.get('grant_type') != 'client_credentials' or app not in DATA['apps'] \
                    or DATA['apps'][app] != query.get('client_secret'):
                return self.error(400, 'Error validating client secret.', 'OAuthException', 1)
            token = secrets.token_hex(16)
            ISSUED.add(token)
            return self.answer(200, {'access_token': token, 'token_type': 'bearer'})
        if query.get('access_token') not in DATA['tokens'] and query.get('access_token') not in ISSUED:
            return self.error(400, 'Invalid OAuth access token.', 'OAuthException', 190)
        page = DATA['pages'].get(path[0])
        if page is None or path[1:] not in ([], ['feed']):
            return self.error(404, 'Unsupported get request: ' + url.path, 'GraphMethodException', 100)
        fields = [f for f in query.get('fields', '').split(',') if f]
        if path[1:] == []:
            return self.answer(200, pick(dict(page, id=path[0]), fields))
        posts = sorted(page['posts'], key=created, reverse=True)[:int(query.get('limit', 25))]
        self.answer(200, {'data': [pick(post, fields) for post in posts]})


server = http.server.HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
