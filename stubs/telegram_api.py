#!/usr/bin/env python3
"""Local stand-in for the Telegram Bot API, used by the tests and the example.

This is NOT the real Telegram service: it is a small in-memory imitation that
answers the Bot API methods the framework uses, so that tests run without any
network. State lives in memory only and is lost when the process stops.

Run (as root, port 443), normally through `stubs/start-services`, which also
creates the certificate, the JVM trust store and the hosts file:

    python3 stubs/telegram_api.py [--token TOKEN] [--host 127.0.0.1] [--port 443]
                                  [--control-port 8081] [--cert FILE] [--key FILE]

Bot API:   https://api.telegram.org/bot<token>/<method>   (api.telegram.org -> 127.0.0.1)
           https://api.telegram.org/file/bot<token>/<file_path>
Control:   http://127.0.0.1:8081/  (POST /updates, GET /chats/<id>/messages, GET /calls,
           GET /files/<file_id>, GET /webhook, GET /health, POST /reset)
"""
import argparse, base64, collections, json, mimetypes, os, re, secrets, ssl, struct, sys, threading, time
import urllib.error, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DEFAULT_TOKEN = '1000000001:StubTokenForLocalTestsOnly0000000000'
FILE_PREFIX = {'photo': 'AgAC', 'video': 'BAAC', 'animation': 'CgAC', 'audio': 'CQAC', 'document': 'BQAC'}
FILE_EXT = {'photo': '.jpg', 'video': '.mp4', 'animation': '.mp4', 'audio': '.mp3'}


class ApiError(Exception):
    def __init__(self, code, description):
        super().__init__(description)
        self.code, self.description = code, description


def bad(description):
    return ApiError(400, 'Bad Request: ' + description)


FilePart = collections.namedtuple('FilePart', 'name mime data')  # an uploaded file of a multipart request


def now():
    return int(time.time())


def u16len(s):  # length in UTF-16 code units, as Telegram counts offsets
    return len(s.encode('utf-16-le')) // 2


def jv(v):
    """A parameter that Telegram takes as JSON (reply_markup, entities, ...)."""
    if v is None or v == '': return None
    return json.loads(v) if isinstance(v, str) else v


def bv(v):
    return v is True or str(v).lower() in ('true', '1')


def img_size(d):
    """(width, height) of a PNG, GIF or JPEG image; (0, 0) if unknown."""
    if d[:8] == b'\x89PNG\r\n\x1a\n' and len(d) >= 24: return struct.unpack('>II', d[16:24])
    if d[:4] == b'GIF8' and len(d) >= 10: return struct.unpack('<HH', d[6:10])
    i = 2
    while d[:2] == b'\xff\xd8' and i + 9 < len(d) and d[i] == 0xFF:
        if d[i + 1] in (0xC0, 0xC1, 0xC2):
            h, w = struct.unpack('>HH', d[i + 5:i + 9])
            return w, h
        i += 2 + int.from_bytes(d[i + 2:i + 4], 'big')
    return 0, 0


# ---------------------------------------------------------------- MarkdownV2

RESERVED = '_*[]()~`>#+-=|{}.!'


def parse_markdown_v2(text):
    """Returns (plain_text, entities) or raises ApiError like Telegram does."""
    def fail(msg):
        raise bad("can't parse entities: " + msg)

    def byte_offset(k):
        return len(text[:k].encode('utf-8'))

    out, stack, entities = [], [], []
    u16, i, n = 0, 0, len(text)
    while i < n:
        c, nxt = text[i], text[i + 1] if i + 1 < n else ''
        if c == '\\' and nxt and 0 < ord(nxt) <= 126:
            out.append(nxt)
            u16 += 1
            i += 2
            continue
        top = stack[-1]['type'] if stack else None
        if c not in ('`' if top in ('code', 'pre') else RESERVED):
            out.append(c)
            u16 += u16len(c)
            i += 1
            continue
        is_end = {'bold': c == '*', 'italic': c == '_' and nxt != '_', 'underline': c == '_' and nxt == '_',
                  'strikethrough': c == '~', 'spoiler': c == '|' and nxt == '|', 'code': c == '`',
                  'pre': text.startswith('```', i), 'text_link': c == ']'}.get(top, False)
        if not is_end:  # an entity starts here
            start, extra = i, {}
            if c == '_':
                typ = 'underline' if nxt == '_' else 'italic'
                i += 2 if nxt == '_' else 1
            elif c in '*~[':
                typ = {'*': 'bold', '~': 'strikethrough', '[': 'text_link'}[c]
                i += 1
            elif c == '|' and nxt == '|':
                typ = 'spoiler'
                i += 2
            elif c == '`' and text.startswith('```', i):
                typ = 'pre'
                i += 3
                j = i
                while j < n and not text[j].isspace() and text[j] != '`':
                    j += 1
                if j != i and j < n and text[j] != '`':
                    extra['language'] = text[i:j]
                    i = j
                if i < n and text[i] in '\r\n':  # one new line after the opening ``` is skipped
                    i += 2 if i + 1 < n and text[i + 1] in '\r\n' and text[i + 1] != text[i] else 1
            elif c == '`':
                typ = 'code'
                i += 1
            else:
                fail(f"Character '{c}' is reserved and must be escaped with the preceding '\\'")
            stack.append({'type': typ, 'offset': u16, 'pos': start, 'out': len(out), 'extra': extra})
            continue
        e = stack.pop()  # the entity on top of the stack ends here
        i += {'underline': 2, 'spoiler': 2, 'pre': 3}.get(e['type'], 1)
        if e['type'] == 'text_link':
            if i < n and text[i] == '(':
                j, url = i + 1, []
                while j < n and text[j] != ')':
                    if text[j] == '\\' and j + 1 < n:
                        j += 1
                    url.append(text[j])
                    j += 1
                if j >= n:
                    fail(f"Can't find end of a URL at byte offset {byte_offset(i)}")
                e['extra']['url'], i = ''.join(url), j + 1
            else:
                e['extra']['url'] = ''.join(out[e['out']:])
            if not e['extra']['url']: continue
        if u16 != e['offset']:
            entities.append({'offset': e['offset'], 'length': u16 - e['offset'], 'type': e['type'], **e['extra']})
    if stack:
        name = 'TextUrl' if stack[-1]['type'] == 'text_link' else stack[-1]['type'].capitalize()
        fail(f"Can't find end of {name} entity at byte offset {byte_offset(stack[-1]['pos'])}")
    entities.sort(key=lambda x: (x['offset'], -x['length']))
    return ''.join(out), entities


# ---------------------------------------------------------------- state and Bot API methods

class Stub:
    def __init__(self, token):
        self.token = token
        self.lock = threading.RLock()
        self.cond = threading.Condition(self.lock)
        self.bot = {'id': int(token.split(':')[0]), 'is_bot': True, 'first_name': 'Stub Bot', 'username': 'stub_bot'}
        self.reset()

    def reset(self):
        with self.lock:
            self.chats, self.files, self.paths, self.queries = {}, {}, {}, {}
            self.pending, self.calls = [], []
            self.update_id, self.poll_gen = 0, 0
            self.webhook, self.webhook_error = None, None
            self.cond.notify_all()

    # --- helpers
    def call(self, method, p):
        kind = {'sendphoto': 'photo', 'sendvideo': 'video', 'sendanimation': 'animation', 'sendaudio': 'audio',
                'senddocument': 'document'}.get(method.lower())
        fn = (lambda p: self.send_media(p, kind)) if kind else getattr(self, 'm_' + method.lower(), None)
        if fn is None: raise ApiError(404, 'Not Found')
        with self.lock:
            return json.loads(json.dumps(fn(p)))  # a snapshot, safe to serialize outside the lock

    def log_call(self, method, params, status, response):
        safe = {k: {'file_name': v.name, 'size': len(v.data)} if isinstance(v, FilePart) else v
                for k, v in params.items()}
        with self.lock:
            self.calls.append({'index': len(self.calls), 'method': method, 'params': safe,
                               'status': status, 'response': response})

    def new_chat(self, chat):
        rec = {'chat': chat, 'messages': {}, 'next_id': 1, 'blocked': False,
               'instance': str(secrets.randbits(62))}
        self.chats[chat['id']] = rec
        return rec

    def target(self, p):
        cid = p.get('chat_id')
        if cid in (None, ''): raise bad('chat_id is empty')
        chat = self.chats.get(int(cid)) if re.fullmatch(r'-?\d+', str(cid)) else None
        if chat is None: raise bad('chat not found')
        return chat

    def send_target(self, p):
        chat = self.target(p)
        if chat['blocked']: raise ApiError(403, 'Forbidden: bot was blocked by the user')
        return chat

    def message(self, p, what):
        chat = self.target(p)
        mid = p.get('message_id')
        msg = chat['messages'].get(int(mid)) if mid not in (None, '') else None
        if msg is None: raise bad(f'message to {what} not found')
        return chat, msg

    def own_message(self, p, what='edit'):
        chat, msg = self.message(p, what)
        if msg['from']['id'] != self.bot['id']: raise bad("message can't be edited")
        return chat, msg

    @staticmethod
    def markup(p):
        m = jv(p.get('reply_markup'))
        return m if isinstance(m, dict) and any(m.values()) else None

    @staticmethod
    def formatted(p, key, entities_key):
        text = p.get(key)
        if text is None: return None, None
        text = str(text)
        mode = str(p.get('parse_mode') or '').lower()
        if mode == 'markdownv2':
            text, entities = parse_markdown_v2(text)
            return text, entities or None
        if mode not in ('', 'html', 'markdown'): raise bad('unsupported parse_mode')
        return text, jv(p.get(entities_key)) or None

    def reply_to(self, chat, p):
        rp = jv(p.get('reply_parameters')) or {}
        mid = rp.get('message_id', p.get('reply_to_message_id'))
        if mid in (None, ''): return {}
        m = chat['messages'].get(int(mid))
        if m is None: raise bad('message to be replied not found')
        return {'reply_to_message': {k: v for k, v in m.items() if k != 'reply_to_message'}}

    def bot_message(self, chat, p, **fields):
        msg = {'message_id': chat['next_id'], 'from': self.bot, 'chat': chat['chat'], 'date': now()}
        chat['next_id'] += 1
        fields.update(reply_markup=self.markup(p), **self.reply_to(chat, p))
        msg.update({k: v for k, v in fields.items() if v is not None})
        chat['messages'][msg['message_id']] = msg
        return msg

    def add_file(self, kind, data, name=None, mime=None):
        if not data: raise bad('file must be non-empty')
        if not mime or mime == 'application/octet-stream':
            mime = mimetypes.guess_type(name or '')[0] or mime
        fid = FILE_PREFIX.get(kind, 'BQAC') + secrets.token_urlsafe(30)
        ext = os.path.splitext(name or '')[1] or FILE_EXT.get(kind, '')
        f = {'file_id': fid, 'file_unique_id': 'AgAD' + secrets.token_urlsafe(9), 'file_size': len(data),
             'file_path': f'{kind}s/file_{len(self.files)}{ext}', 'name': name, 'mime': mime, 'data': data}
        self.files[fid] = self.paths[f['file_path']] = f
        return f

    @staticmethod
    def media(f, kind, p):
        obj = {'file_id': f['file_id'], 'file_unique_id': f['file_unique_id']}
        if kind == 'photo':
            w, h = img_size(f['data'])
            return [{**obj, 'file_size': f['file_size'], 'width': w, 'height': h}]
        if kind in ('video', 'animation'):
            obj.update(width=int(p.get('width') or 0), height=int(p.get('height') or 0))
        if kind != 'document':
            obj['duration'] = int(p.get('duration') or 0)
        if kind == 'audio':
            obj.update({k: p[k] for k in ('performer', 'title') if p.get(k)})
        obj.update({k: f[n] for k, n in (('file_name', 'name'), ('mime_type', 'mime')) if f[n]})
        obj['file_size'] = f['file_size']
        return obj

    def input_file(self, p, kind):
        v = p.get(kind)
        if isinstance(v, str) and v.startswith('attach://'):
            v = p.get(v[len('attach://'):])
        if isinstance(v, FilePart): return self.add_file(kind, v.data, v.name, v.mime)
        if v in (None, ''): raise bad(f'there is no {kind} in the request')
        if isinstance(v, str) and v in self.files: return self.files[v]
        raise bad('wrong file identifier/HTTP URL specified')

    def send_media(self, p, kind):
        chat = self.send_target(p)
        f = self.input_file(p, kind)
        caption, entities = self.formatted(p, 'caption', 'caption_entities')
        if caption and len(caption) > 1024: raise bad('message caption is too long')
        return self.bot_message(chat, p, **{kind: self.media(f, kind, p)}, caption=caption or None,
                                caption_entities=entities if caption else None)

    # --- Bot API methods (m_<lowercased name>)
    def m_getme(self, p):
        return {**self.bot, 'can_join_groups': True, 'can_read_all_group_messages': False,
                'supports_inline_queries': False}

    def m_getupdates(self, p):
        if self.webhook:
            raise ApiError(409, "Conflict: can't use getUpdates method while webhook is active; "
                                "use deleteWebhook to delete the webhook first")
        offset, limit = int(p.get('offset') or 0), max(1, min(100, int(p.get('limit') or 100)))
        if offset > 0:
            self.pending = [u for u in self.pending if u['update_id'] >= offset]
        elif offset < 0:
            self.pending = self.pending[offset:]
        self.poll_gen += 1
        gen, deadline = self.poll_gen, time.time() + float(p.get('timeout') or 0)
        while not self.pending and not self.webhook and gen == self.poll_gen and time.time() < deadline:
            self.cond.wait(deadline - time.time())
        if gen != self.poll_gen:
            raise ApiError(409, 'Conflict: terminated by other getUpdates request; '
                                'make sure that only one bot instance is running')
        return [] if self.webhook else self.pending[:limit]

    def m_setwebhook(self, p):
        url = str(p.get('url') or '').strip()
        if not url: return self.m_deletewebhook(p)
        if not re.match(r'https?://', url): raise bad('bad webhook: An HTTPS URL must be provided for webhook')
        secret = p.get('secret_token') or None
        if secret is not None and not re.fullmatch(r'[A-Za-z0-9_-]{1,256}', str(secret)):
            raise bad('secret token contains unallowed characters')
        if bv(p.get('drop_pending_updates')): self.pending.clear()
        self.webhook, self.webhook_error = {'url': url, 'secret': secret}, None
        self.cond.notify_all()
        return True

    def m_deletewebhook(self, p):
        if bv(p.get('drop_pending_updates')): self.pending.clear()
        self.webhook = None
        self.cond.notify_all()
        return True

    def m_getwebhookinfo(self, p):
        info = {'url': self.webhook['url'] if self.webhook else '', 'has_custom_certificate': False,
                'pending_update_count': len(self.pending)}
        if self.webhook_error:
            info.update(last_error_date=self.webhook_error[0], last_error_message=self.webhook_error[1])
        return info

    def m_sendmessage(self, p):
        chat = self.send_target(p)
        text, entities = self.formatted(p, 'text', 'entities')
        if not text or not text.strip(): raise bad('message text is empty')
        if len(text) > 4096: raise bad('message is too long')
        return self.bot_message(chat, p, text=text, entities=entities)

    def m_editmessagetext(self, p):
        chat, msg = self.own_message(p)
        if 'text' not in msg: raise bad('there is no text in the message to edit')
        text, entities = self.formatted(p, 'text', 'entities')
        if not text or not text.strip(): raise bad('message text is empty')
        msg.update(text=text, entities=entities, reply_markup=self.markup(p), edit_date=now())
        for key in ('entities', 'reply_markup'):  # without them in the request, the message has none
            if msg[key] is None: del msg[key]
        return msg

    def m_deletemessage(self, p):
        chat, msg = self.message(p, 'delete')
        del chat['messages'][msg['message_id']]
        return True

    def m_answercallbackquery(self, p):
        qid = str(p.get('callback_query_id') or '')
        if qid not in self.queries:
            raise bad('query is too old and response timeout expired or query ID is invalid')
        self.queries[qid] = {'text': p.get('text'), 'show_alert': bv(p.get('show_alert')), 'url': p.get('url')}
        return True

    def m_sendchataction(self, p):
        return bool(self.send_target(p))

    def m_setmessagereaction(self, p):
        chat, msg = self.message(p, 'react')
        msg['reaction'] = jv(p.get('reaction')) or []
        if not msg['reaction']: del msg['reaction']
        return True

    def m_getfile(self, p):
        f = self.files.get(str(p.get('file_id') or ''))
        if f is None: raise bad('invalid file_id')
        return {k: f[k] for k in ('file_id', 'file_unique_id', 'file_size', 'file_path')}

    # --- the tester's side: updates made as a user would cause them
    def push_update(self, body):
        if not isinstance(body, dict) or len(body) != 1:
            raise ValueError('body must be an object with one key: message, callback_query or my_chat_member')
        kind, obj = next(iter(body.items()))
        make = {'message': self.user_message, 'callback_query': self.user_callback,
                'my_chat_member': self.user_member}.get(kind)
        if make is None or not isinstance(obj, dict): raise ValueError(f'unsupported update kind: {kind}')
        with self.lock:
            self.update_id += 1
            update = {'update_id': self.update_id, kind: make(obj)}
            self.pending.append(update)
            self.cond.notify_all()
            return json.loads(json.dumps(update))

    @staticmethod
    def user(obj):
        f = obj.get('from')
        if not isinstance(f, dict) or 'id' not in f: raise ValueError('"from" with an "id" is required')
        u = {'id': int(f['id']), 'is_bot': False, 'first_name': f.get('first_name') or 'User'}
        u.update({k: f[k] for k in ('last_name', 'username', 'language_code', 'is_premium') if k in f})
        return u

    def chat_of(self, u, chat=None):
        if chat: return self.chats.get(int(chat['id'])) or self.new_chat({'type': 'private', **chat})
        return self.chats.get(u['id']) or self.new_chat(
            {'id': u['id'], **{k: u[k] for k in ('first_name', 'last_name', 'username') if k in u},
             'type': 'private'})

    def upload(self, kind, v):
        if kind not in FILE_PREFIX: return v
        if kind == 'photo' and isinstance(v, list):
            return [self.upload('photo', x)[0] if isinstance(x, dict) and 'content_base64' in x else x for x in v]
        if isinstance(v, dict) and 'content_base64' in v:
            f = self.add_file(kind, base64.b64decode(v['content_base64']), v.get('file_name'), v.get('mime_type'))
            return self.media(f, kind, v)
        return v

    def user_message(self, m):
        u = self.user(m)
        chat = self.chat_of(u, m.get('chat'))
        msg = {'message_id': chat['next_id'], 'from': u, 'chat': chat['chat'], 'date': now()}
        msg.update({k: self.upload(k, v) for k, v in m.items() if k not in msg})
        text = msg.get('text')
        cmd = re.match(r'/[A-Za-z0-9_]{1,64}(@[A-Za-z0-9_]{3,32})?(?=\s|$)', text) if isinstance(text, str) else None
        entities = msg.get('entities') or []
        if cmd and not any(e.get('type') == 'bot_command' and e.get('offset') == 0 for e in entities):
            msg['entities'] = [{'offset': 0, 'length': u16len(cmd.group()), 'type': 'bot_command'}] + entities
        chat['next_id'] += 1
        chat['messages'][msg['message_id']] = msg
        return msg

    def user_callback(self, q):
        u = self.user(q)
        chat = self.chat_of(u, q.get('chat'))
        mid = q.get('message_id') or (q.get('message') or {}).get('message_id')
        msg = chat['messages'].get(int(mid)) if mid else None
        if msg is None: raise ValueError(f"message {mid} not found in chat {chat['chat']['id']}")
        qid = str(secrets.randbits(62))
        self.queries[qid] = None
        out = {'id': qid, 'from': u, 'message': msg, 'chat_instance': chat['instance']}
        out.update({k: q[k] for k in ('data', 'game_short_name') if k in q})
        return out

    def user_member(self, mm):
        u = self.user(mm)
        chat = self.chat_of(u, mm.get('chat'))
        new = mm.get('new_chat_member') or {}
        status = new.get('status', 'member')
        member = lambda st: {'user': self.bot, 'status': st, **({'until_date': 0} if st == 'kicked' else {})}  # noqa
        old = mm.get('old_chat_member') or member('kicked' if chat['blocked'] else 'member')
        if status in ('kicked', 'member'):
            chat['blocked'] = status == 'kicked'
        return {'chat': chat['chat'], 'from': u, 'date': now(), 'old_chat_member': old,
                'new_chat_member': {**member(status), **new, 'user': self.bot}}

    # --- webhook delivery, one background worker, in order
    def webhook_worker(self):
        opener = urllib.request.build_opener(urllib.request.ProxyHandler({}),
                                             urllib.request.HTTPSHandler(context=ssl._create_unverified_context()))
        while True:
            with self.cond:
                while not (self.webhook and self.pending):
                    self.cond.wait()
                update, hook = self.pending[0], dict(self.webhook)
            headers = {'Content-Type': 'application/json'}
            if hook['secret']:
                headers['X-Telegram-Bot-Api-Secret-Token'] = hook['secret']
            body, delivered, error = json.dumps(update, ensure_ascii=False).encode(), False, None
            for _ in range(4):
                try:
                    with opener.open(urllib.request.Request(hook['url'], body, headers, method='POST'), timeout=10):
                        delivered = True
                        break
                except urllib.error.HTTPError as e:
                    error = f'Wrong response from the webhook: {e.code} {e.reason}'
                except Exception as e:  # connection refused, timeout, ...
                    error = f'Connection failed: {e}'
                time.sleep(0.5)
            with self.cond:
                if not delivered:
                    self.webhook_error = (now(), error)
                    if self.webhook != hook:  # the webhook changed meanwhile: keep the update for it
                        continue
                    log(f"webhook: dropped update {update['update_id']} after 4 tries: {error}")
                else:
                    log(f"webhook: delivered update {update['update_id']} to {hook['url']}")
                if self.pending and self.pending[0] is update:
                    self.pending.pop(0)


def log(msg):
    sys.stderr.write(f"{time.strftime('%H:%M:%S')} {msg}\n")
    sys.stderr.flush()


# ---------------------------------------------------------------- HTTP

def parse_multipart(raw, boundary):
    params = {}
    for part in (b'\r\n' + raw).split(b'\r\n--' + boundary.encode())[1:]:
        if part.startswith(b'--'): break
        head, _, data = part.partition(b'\r\n\r\n')
        head = head.decode('utf-8', 'replace')
        disp = re.search(r'(?im)^content-disposition:(.*)$', head)
        args = {k.lower(): re.sub(r'\\(.)', r'\1', v[1:-1]) if v.startswith('"') else v for k, v in
                re.findall(r';\s*([\w*]+)=("(?:[^"\\]|\\.)*"|[^;\s]*)', disp.group(1) if disp else '')}
        name, filename = args.get('name'), args.get('filename')
        if "''" in args.get('filename*', ''):  # RFC 5987: filename*=UTF-8''name
            filename = unquote(args['filename*'].split("''", 1)[1])
        ctype = re.search(r'(?im)^content-type:\s*([^;\r\n]+)', head)
        if name is None: continue
        if filename is not None:
            params[name] = FilePart(filename, ctype.group(1).strip() if ctype else None, data)
        else:
            params[name] = data.decode('utf-8')
    return params


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 300
    tag = 'http'

    def read_body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if size == 0:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def send(self, status, body, ctype='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        log(f'[{self.tag}] {fmt % args}')


class ApiHandler(Handler):
    tag = 'api'

    def setup(self):
        self.request.settimeout(30)
        self.request.do_handshake()
        super().setup()

    def log_request(self, code='-', size='-'):
        log(f'[api] {self.command} {re.sub(r"/bot[^/]+/", "/bot<token>/", self.path.split("?")[0])} {code}')

    def params(self, query, raw):
        p = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
        ctype = self.headers.get('Content-Type', '')
        mtype = ctype.split(';')[0].strip().lower()
        if mtype == 'application/json' and raw.strip():
            body = json.loads(raw)
            if not isinstance(body, dict): raise ValueError('JSON object expected')
            p.update(body)
        elif mtype == 'application/x-www-form-urlencoded':
            p.update({k: v[-1] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()})
        elif mtype == 'multipart/form-data':
            boundary = re.search(r'boundary="?([^";]+)"?', ctype)
            if not boundary: raise ValueError('multipart boundary is missing')
            p.update(parse_multipart(raw, boundary.group(1)))
        return p

    def do_GET(self):
        url = urlsplit(self.path)
        raw = self.read_body()
        m = re.fullmatch(r'/file/bot([^/]+)/(.+)', url.path)
        if m:
            f = STUB.paths.get(unquote(m.group(2)))
            if m.group(1) != STUB.token:
                return self.send(401, {'ok': False, 'error_code': 401, 'description': 'Unauthorized'})
            if f is None:
                return self.send(404, {'ok': False, 'error_code': 404, 'description': 'Not Found'})
            return self.send(200, f['data'], f['mime'] or 'application/octet-stream')
        m = re.fullmatch(r'/bot([^/]*)/([^/]*)', url.path)
        if not m: return self.send(404, {'ok': False, 'error_code': 404, 'description': 'Not Found'})
        method, p = m.group(2), {}
        try:
            p = self.params(url.query, raw)
            if m.group(1) != STUB.token: raise ApiError(401, 'Unauthorized')
            status, resp = 200, {'ok': True, 'result': STUB.call(method, p)}
        except ApiError as e:
            status, resp = e.code, {'ok': False, 'error_code': e.code, 'description': e.description}
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            status, resp = 400, {'ok': False, 'error_code': 400, 'description': f'Bad Request: {e}'}
        STUB.log_call(method, p, status, resp)
        self.send(status, resp)

    do_POST = do_GET


class ControlHandler(Handler):
    tag = 'control'

    def do_GET(self):
        self.read_body()
        with STUB.lock:
            reply = self.route_get(urlsplit(self.path))
        self.send(*reply)

    @staticmethod
    def route_get(url):
        path, query = url.path.rstrip('/'), parse_qs(url.query)
        if path == '/health':
            return 200, {'ok': True}
        if path == '/webhook':
            hook, error = STUB.webhook, STUB.webhook_error
            return 200, {'url': hook and hook['url'], 'has_secret': bool(hook and hook['secret']),
                         'pending_update_count': len(STUB.pending), 'last_error': error and error[1]}
        if path == '/calls':
            return 200, json.loads(json.dumps(STUB.calls[int(query.get('since', ['0'])[0]):]))
        m = re.fullmatch(r'/chats/(-?\d+)/messages', path)
        chat = STUB.chats.get(int(m.group(1))) if m else None
        if chat is not None:
            return 200, json.loads(json.dumps([chat['messages'][k] for k in sorted(chat['messages'])]))
        m = re.fullmatch(r'/files/(.+)', path)
        f = STUB.files.get(unquote(m.group(1))) if m else None
        if f is not None:
            return 200, f['data'], f['mime'] or 'application/octet-stream'
        return 404, {'ok': False, 'description': 'chat not found' if path.startswith('/chats/') else 'not found'}

    def do_POST(self):
        path, raw = urlsplit(self.path).path.rstrip('/'), self.read_body()
        if path == '/reset':
            STUB.reset()
            return self.send(200, {'ok': True})
        if path != '/updates': return self.send(404, {'ok': False, 'description': 'not found'})
        try:
            self.send(200, STUB.push_update(json.loads(raw or b'null')))
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            self.send(400, {'ok': False, 'description': str(e)})


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        log(f'connection from {client_address[0]}: {sys.exc_info()[1]!r}')


STUB = None  # the Stub, made in main()


def main():
    global STUB
    ap = argparse.ArgumentParser(description='Local stand-in for the Telegram Bot API (not the real service).')
    for name, default in (('--token', os.environ.get('TELEGRAM_STUB_TOKEN', DEFAULT_TOKEN)), ('--host', '127.0.0.1'),
                          ('--port', 443), ('--control-port', 8081),
                          ('--cert', os.path.join(ROOT, '.services', 'api.telegram.org.crt')),
                          ('--key', os.path.join(ROOT, '.services', 'api.telegram.org.key'))):
        ap.add_argument(name, default=default, type=type(default))
    args = ap.parse_args()
    if not re.fullmatch(r'\d+:\S+', args.token):
        ap.error('the token must look like <digits>:<secret>')
    STUB = Stub(args.token)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    api = Server((args.host, args.port), ApiHandler)
    api.socket = ctx.wrap_socket(api.socket, server_side=True, do_handshake_on_connect=False)
    control = Server((args.host, args.control_port), ControlHandler)
    threading.Thread(target=STUB.webhook_worker, daemon=True).start()
    threading.Thread(target=api.serve_forever, daemon=True).start()
    log(f'Telegram Bot API stub: https://{args.host}:{args.port}/bot<token>/<method>, '
        f'control http://{args.host}:{args.control_port}/, bot id {STUB.bot["id"]}')
    try:
        control.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
