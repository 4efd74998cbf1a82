#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, which cannot be reached here.

Started as `python3 stubs/server.py [port]` (port 0 picks a free one); prints "PORT n" once it
listens on 127.0.0.1. It answers:
  /account/<action>  the app's account server (form POST, JSON answers {"ok": ..., "error": ...}):
                     sign-in by personal (bot) token, by dealer token, by login and password,
                     registration, sessions, the cabinet with its playlists and credentials, and
                     channel lists parsed from the playlist a cabinet holds, their programmes
                     from XMLTV files, channels' live and archive addresses, and (GET app/update)
                     the newest app version from stubs/data/update.json. It keeps what it is
                     sent in memory; the tokens that the bot and dealers would issue come from
                     stubs/data/accounts.json.
  /videoteka/app/api.php  the film library's list (stubs/data/films.json): category, search, sort
                     and paging as the app's query asks.
  /videoteka/app/watch.php  a film's watch page, naming its stream (/stream/film-<id>.mp4), or for
                     an embedded film ("embed" in films.json) an iframe of /videoteka/app/embed.php,
                     the page whose video plays that stream.
  /stream/...        streams (and /xtream/live/...) of silence: for live addresses Matroska PCM
                     sent at twice its pace without a length (a minute of it); for films (.mp4)
                     ten minutes of MPEG audio with its length, so it can be sought.
  /request-log       the GET addresses asked for so far, in order, with their User-Agent.
  /xtream/player_api.php  an Xtream provider (stubs/data/xtream.json): user check, live categories,
                     live streams, short EPG; /xtream/xmltv.php its whole guide (guide.xml).
  /data/<file>       the files under stubs/data (playlists, guides, posters), read at request time.
Python standard library only.
"""
import base64
import datetime
import json
import os
import re
import struct
import sys
import threading
import time
import urllib.parse
import urllib.request
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
LOCK = threading.Lock()
USERS = {}      # user id -> user
SESSIONS = {}   # sid -> user id
REQUESTS = []   # GET requests in order: address and User-Agent


class Refusal(Exception):
    pass


def data_json(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def new_user(name='', login='', password='', token='', created=False):
    user = {'id': uuid.uuid4().hex, 'name': name, 'login': login, 'password': password, 'token': token,
            'created': created, 'playlists': [], 'current': ''}
    USERS[user['id']] = user
    return user


def add_playlist(user, label, url='', content='', type_='M3U', source_token='', token_info=None):
    if len(user['playlists']) >= 20:
        raise Refusal('Достигнут лимит: максимум 20 плейлистов.')
    info = token_info or {}
    entry = {'id': uuid.uuid4().hex[:12], 'label': label or 'Плейлист', 'url': url, 'content': content, 'type': type_,
             'added_at': int(time.time()), 'source_token': source_token, 'managed_by': info.get('managed_by', ''),
             'subscription_start': info.get('subscription_start', ''), 'subscription_end': info.get('subscription_end', '')}
    user['playlists'].append(entry)
    user['created'] = True
    if not user['current']:
        user['current'] = entry['id']
    return entry


def find_playlist(user, pid):
    for entry in user['playlists']:
        if entry['id'] == pid:
            return entry
    raise Refusal('Плейлист не найден.')


def parse_m3u(text, base):
    """#EXTINF lines with their attributes, each followed by the stream address."""
    channels, info, epg = [], None, ''
    for raw in text.splitlines():
        line = raw.strip()
        if line.startswith('#EXTM3U'):  # the header's url-tvg (or x-tvg-url) is every channel's guide
            named = re.search(r'(?:url-tvg|x-tvg-url)="([^"]+)"', line)
            epg = urllib.parse.urljoin(base, named.group(1)) if named else ''
        elif line.startswith('#EXTINF'):
            attrs = dict(re.findall(r'([\w-]+)="([^"]*)"', line))
            info = {'name': line.rsplit(',', 1)[-1].strip() if ',' in line else '', 'attrs': attrs}
        elif line and not line.startswith('#') and info is not None:
            a = info['attrs']
            days = a.get('catchup-days') or a.get('tvg-rec') or '0'
            channels.append({'id': a.get('tvg-id') or 'ch%d' % (len(channels) + 1), 'name': info['name'] or a.get('tvg-name', ''),
                             'group': a.get('group-title', ''), 'logo': urllib.parse.urljoin(base, a['tvg-logo']) if a.get('tvg-logo') else '',
                             'rec_days': int(days) if days.isdigit() else 0, 'url': urllib.parse.urljoin(base, line),
                             'tvg_id': a.get('tvg-id', ''), 'tvg_name': a.get('tvg-name', ''), 'epg': epg})
            info = None
    return channels


def current_playlist(user):
    return next((p for p in user['playlists'] if p['id'] == user['current']), None)


def playlist_text(entry, base):
    """The playlist's M3U text, uploaded or fetched from its link, and the address it is read against."""
    if entry['content']:
        return entry['content'], base
    url = urllib.parse.urljoin(base, entry['url'])
    with urllib.request.urlopen(url, timeout=15) as response:
        return response.read().decode('utf-8', 'replace'), url


def playlist_channels(entry, base):
    return parse_m3u(*playlist_text(entry, base))


def sign_in(user, base, device):
    user['device'] = device
    sid = uuid.uuid4().hex
    SESSIONS[sid] = user['id']
    return auth_answer(user, sid, base)


def auth_answer(user, sid, base):
    current = current_playlist(user)
    channels = playlist_channels(current, base) if current else []
    if current:
        current['channels'] = len(channels)
    # Channels go out without their addresses: live_stream and stream give them one at a time.
    return {'cookie': sid, 'label': current['label'] if current else '', 'channels': [dict(c, url='') for c in channels]}


def issued(kind, token):
    """What the bot or a dealer issued under this token; the app keeps tokens upper-cased."""
    return {key.upper(): value for key, value in data_json('accounts.json')[kind].items()}.get(token.strip().upper())


def xmltv_time(value):
    return int(datetime.datetime.strptime(value.strip(), '%Y%m%d%H%M%S %z').timestamp())


def programmes(root, ids):
    """The programmes of these channels in an XMLTV document; one whose time does not parse is skipped."""
    for item in root.iter('programme'):
        if item.get('channel') in ids:
            try:
                yield {'start': xmltv_time(item.get('start')), 'stop': xmltv_time(item.get('stop')), 'title': item.findtext('title', '')}
            except (AttributeError, ValueError):
                pass


def guide(user, form, base):
    """Programmes of one channel from the XMLTV sources the app names, the channel's own (epg, its
    playlist's url-tvg) and those registered, else stubs/data/guide.xml."""
    named = form.get('urls', '').split('\n') + [form.get('epg', '')] + user.get('epg_sources', [])
    sources = list(dict.fromkeys(u.strip() for u in named if u.strip())) or ['/data/guide.xml']
    ids = {form.get('tvg_id', ''), form.get('channel', ''), form.get('tvg_name', '')} - {''}
    programs = []
    for source in sources:
        with urllib.request.urlopen(urllib.parse.urljoin(base, source.strip()), timeout=15) as response:
            programs.extend(programmes(ET.fromstring(response.read()), ids))
    return sorted(programs, key=lambda p: p['start'])


def channel_url(user, channel_id, base):
    current = current_playlist(user)
    for channel in playlist_channels(current, base) if current else []:
        if channel['id'] == channel_id:
            return channel['url']
    raise Refusal('Канал не найден.')


def dealer_token(token):
    info = issued('dealer_tokens', token)
    if info is None:
        raise Refusal('Неверный токен.')
    if info['subscription_end'] < datetime.date.today().isoformat():
        raise Refusal('rustv_subscription_expired')
    return info


def cabinet(user):
    current = current_playlist(user)
    return {'created': user['created'], 'limit': 20, 'login': user['login'], 'has_password': bool(user['password']),
            'current_id': user['current'], 'current_label': current['label'] if current else '', 'current_saved': current is not None,
            'playlists': [{'id': p['id'], 'label': p['label'], 'url': p['url'], 'channels': p.get('channels', 0),
                           'current': p['id'] == user['current'], 'type': p['type'], 'local': False, 'added_at': p['added_at'],
                           'source_token': p['source_token'], 'managed_by': p['managed_by'],
                           'subscription_start': p['subscription_start'], 'subscription_end': p['subscription_end']}
                          for p in user['playlists']]}


def account(action, form, base):
    """One account-server call; returns the answer's fields or raises Refusal."""
    if action == 'login':
        token = form.get('token', '').strip().upper()
        known = issued('personal_tokens', token)
        user = next((u for u in USERS.values() if u['token'] == token and token), None)
        if user is None:
            if known is None:
                raise Refusal('Неверный токен.')
            user = new_user(name=known.get('name', ''), token=token, created=bool(known.get('playlists')))
            for p in known.get('playlists', []):
                add_playlist(user, p['label'], url=p['url'])
        return sign_in(user, base, form.get('device', ''))
    if action == 'login_rustv':
        token = form.get('token', '').strip().upper()
        info = dealer_token(token)
        user = next((u for u in USERS.values() if u['token'] == 'dealer:' + token), None)
        if user is None:
            user = new_user(token='dealer:' + token)
            add_playlist(user, info.get('managed_by', 'Плейлист'), url=info['url'], source_token=token, token_info=info)
        return sign_in(user, base, form.get('device', ''))
    if action == 'login_site':
        user = next((u for u in USERS.values() if u['login'] and u['login'] == form.get('login')), None)
        if user is None or user['password'] != form.get('password'):
            raise Refusal('Неверный логин или пароль.')
        return sign_in(user, base, form.get('device', ''))
    if action == 'register':
        login, password = form.get('login', '').strip(), form.get('password', '')
        if not login or len(password) < 8:
            raise Refusal('Введите логин и пароль.')
        if any(u['login'] == login for u in USERS.values()):
            raise Refusal('Этот логин уже занят.')
        return sign_in(new_user(name=form.get('name', ''), login=login, password=password, created=True), base, form.get('device', ''))
    if action == 'token_info':
        info = dealer_token(form.get('token', ''))
        return {'token': form.get('token', ''), 'managed_by': info.get('managed_by', ''),
                'subscription_start': info.get('subscription_start', ''), 'subscription_end': info.get('subscription_end', '')}
    user = USERS.get(SESSIONS.get(form.get('sid', '')))
    if user is None:
        raise Refusal('Сессия закончилась. Войдите снова.')
    sid = form['sid']
    if action in ('session', 'channels'):
        return auth_answer(user, sid, base)
    if action == 'open_playlist':
        user['current'] = find_playlist(user, form.get('id', ''))['id']
        return auth_answer(user, sid, base)
    if action == 'cabinet':
        return cabinet(user)
    if action in ('create_cabinet', 'save_current'):
        user['created'] = True
        return {}
    if action == 'add_playlist':
        url = form.get('url', '').strip()
        if not url:
            raise Refusal('Введите ссылку на плейлист.')
        add_playlist(user, form.get('label', ''), url=url)
        return {}
    if action == 'add_playlist_token':
        token = form.get('token', '').strip()
        info = dealer_token(token)
        add_playlist(user, form.get('label', '') or info.get('managed_by', ''), url=info['url'], type_='TOKEN',
                     source_token=token, token_info=info)
        return {}
    if action == 'upload_playlist':
        content = base64.b64decode(form.get('content', '')).decode('utf-8', 'replace')
        if not parse_m3u(content, base):
            raise Refusal('В плейлисте нет каналов.')
        add_playlist(user, form.get('label', '') or form.get('file_name', ''), content=content)
        return {}
    if action == 'rename_playlist':
        find_playlist(user, form.get('id', ''))['label'] = form.get('name', '').strip() or 'Плейлист'
        return {}
    if action == 'remove_playlist':
        entry = find_playlist(user, form.get('id', ''))
        user['playlists'].remove(entry)
        if user['current'] == entry['id']:
            user['current'] = user['playlists'][0]['id'] if user['playlists'] else ''
        return {}
    if action == 'set_credentials':
        login, password = form.get('login', '').strip(), form.get('password', '')
        if any(u['login'] == login and u is not user for u in USERS.values()):
            raise Refusal('Этот логин уже занят.')
        user['login'], user['password'] = login, password
        return {}
    if action in ('epg_sources', 'epg_refresh'):
        user['epg_sources'] = [u.strip() for u in form.get('urls', '').split('\n') if u.strip()]
        return {}
    if action == 'epg':
        return {'programs': guide(user, form, base)}
    if action == 'now_next':
        now = time.time()
        programs = guide(user, form, base)
        current = next((p for p in programs if p['start'] <= now < p['stop']), None)
        upcoming = next((p for p in programs if p['start'] > now), None)
        return {'now': current, 'next': upcoming}
    if action == 'live_stream':
        return {'url': channel_url(user, form.get('channel', ''), base), 'type': 'hls', 'headers': {}}
    if action == 'stream':
        url = channel_url(user, form.get('channel', ''), base)
        return {'url': url + ('&' if '?' in url else '?') + 'utc=%s&lutc=%s' % (form.get('start', ''), form.get('stop', ''))}
    raise Refusal('Неизвестный запрос: ' + action)


def films(query, base):
    """Videoteka's film list (action=list): category, search (q), sort and paging over films.json."""
    arg = lambda name, default='': query.get(name, [default])[0]
    if arg('action') != 'list':
        return {'ok': False, 'error': 'Неизвестный запрос.'}
    items = [f for f in data_json('films.json') if not arg('category') or f['category'] == arg('category')]
    items = [f for f in items if arg('q').lower() in f['title'].lower()]
    if arg('sort') == 'popular':
        items.sort(key=lambda f: -f['views'])
    else:
        items.reverse()
    limit, page = max(1, int(arg('limit', '30'))), max(1, int(arg('page', '1')))
    pages = max(1, -(-len(items) // limit))
    shown = [dict(f, poster=urllib.parse.urljoin(base, f['poster'])) for f in items[(page - 1) * limit:page * limit]]
    return {'ok': True, 'items': shown, 'page': page, 'pages': pages, 'total': len(items)}


def xtream(query):
    """An Xtream provider's player_api.php over stubs/data/xtream.json, its short EPG from guide.xml."""
    arg = lambda name: query.get(name, [''])[0]
    data = data_json('xtream.json')
    if data['users'].get(arg('username')) != arg('password') or not arg('password'):
        return {'user_info': {'auth': 0}}
    action = arg('action')
    if action == 'get_live_categories':
        return data['categories']
    if action == 'get_live_streams':
        return data['streams']
    if action == 'get_short_epg':
        stream = next((s for s in data['streams'] if str(s['stream_id']) == arg('stream_id')), None)
        root = ET.parse(os.path.join(DATA, 'guide.xml')).getroot()
        return {'epg_listings': [{'title': base64.b64encode(p['title'].encode('utf-8')).decode('ascii'),
                                  'start_timestamp': p['start'], 'stop_timestamp': p['stop']}
                                 for p in programmes(root, {stream['epg_channel_id']} if stream else set())]}
    return {'user_info': {'auth': 1, 'username': arg('username')}}


def silent_audio(seconds):
    """Silent MPEG-1 Layer III frames (32 kbit/s, 48 kHz, mono), as a film's sound."""
    return (b'\xff\xfb\x14\xc4' + bytes(92)) * int(seconds * 48000 / 1152)


def ebml(element_id, *children):
    body = b''.join(c if isinstance(c, bytes) else c.to_bytes(1, 'big') for c in children)
    return element_id + b'\x01' + len(body).to_bytes(7, 'big') + body


def live_head():
    """A Matroska live stream's start: one 16-bit 8 kHz mono PCM track, no length, no index."""
    audio = ebml(b'\xe1', ebml(b'\xb5', struct.pack('>f', 8000.0)), ebml(b'\x9f', 1), ebml(b'\x62\x64', 16))
    track = ebml(b'\xae', ebml(b'\xd7', 1), ebml(b'\x73\xc5', 1), ebml(b'\x83', 2), ebml(b'\x86', b'A_PCM/INT/LIT'), audio)
    head = ebml(b'\x1a\x45\xdf\xa3', ebml(b'\x42\x82', b'matroska'), ebml(b'\x42\x87', 4), ebml(b'\x42\x85', 2))
    info = ebml(b'\x15\x49\xa9\x66', ebml(b'\x2a\xd7\xb1', (1000000).to_bytes(3, 'big')))
    return head + b'\x18\x53\x80\x67\x01\xff\xff\xff\xff\xff\xff\xff' + info + ebml(b'\x16\x54\xae\x6b', track)


def live_second(n):
    """Second n of the live stream: a cluster with one block of silence."""
    return ebml(b'\x1f\x43\xb6\x75', ebml(b'\xe7', (n * 1000).to_bytes(4, 'big')), ebml(b'\xa3', b'\x81\x00\x00\x80' + bytes(16000)))


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return 'http://%s/' % self.headers.get('Host', '127.0.0.1')

    def send(self, code, body, kind):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, answer):
        self.send(200, json.dumps(answer, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')

    def do_GET(self):
        address = urllib.parse.urlsplit(self.path)
        path, query = urllib.parse.unquote(address.path), urllib.parse.parse_qs(address.query)
        if path == '/request-log':
            return self.send_json(REQUESTS)
        REQUESTS.append({'address': self.path, 'agent': self.headers.get('User-Agent', '')})
        if path == '/videoteka/app/api.php':
            return self.send_json(films(query, self.base()))
        if path in ('/videoteka/app/watch.php', '/videoteka/app/embed.php'):
            # The film's watch page names its stream in a directUrl constant; unknown ids get none.
            # An embedded film's watch page has only an iframe, whose page plays the stream.
            film = next((f for f in data_json('films.json') if f['id'] == query.get('id', [''])[0]), None)
            stream = urllib.parse.urljoin(self.base(), '/stream/film-%s.mp4' % film['id']) if film else ''
            if film and film.get('embed') and path.endswith('watch.php'):
                page = '<iframe src="%s"></iframe>' % urllib.parse.urljoin(self.base(), '/videoteka/app/embed.php?id=' + film['id'])
            elif path.endswith('embed.php'):
                page = '<video src="%s" autoplay></video>' % stream
            else:
                page = '<script>const directUrl = %s;</script>' % json.dumps(stream)
            return self.send(200, ('<html><body>%s</body></html>' % page).encode('utf-8'), 'text/html; charset=utf-8')
        if path == '/xtream/player_api.php':
            return self.send_json(xtream(query))
        if path == '/xtream/xmltv.php':  # the provider's whole guide, for its users only
            if xtream(query)['user_info']['auth'] == 1:
                with open(os.path.join(DATA, 'guide.xml'), 'rb') as f:
                    return self.send(200, f.read(), 'application/xml')
            return self.send(403, b'forbidden', 'text/plain')
        if path == '/account/app/update':
            newest = data_json('update.json')
            newest['apk'] = urllib.parse.urljoin(self.base(), newest['apk'])
            return self.send_json(newest)
        if path.startswith('/stream/') or path.startswith('/xtream/live/'):
            try:
                if path.endswith('.mp4'):  # a film: ten minutes, with a length, so it can be sought
                    return self.send(200, silent_audio(600), 'audio/mpeg')
                self.send_response(200)
                self.send_header('Content-Type', 'video/x-matroska')
                self.end_headers()
                self.wfile.write(live_head())
                for n in range(60):  # live: a second of sound every half second, without a length
                    self.wfile.write(live_second(n))
                    self.wfile.flush()
                    time.sleep(0.5)
            except OSError:  # the player closed it
                pass
            return None
        if path.startswith('/data/'):
            name = os.path.normpath(path[len('/data/'):])
            file = os.path.join(DATA, name)
            if not name.startswith('..') and os.path.isfile(file):
                with open(file, 'rb') as f:
                    return self.send(200, f.read(), 'application/octet-stream')
        self.send(404, b'not found', 'text/plain')

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        length = int(self.headers.get('Content-Length') or 0)
        form = {k: v[0] for k, v in urllib.parse.parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True).items()}
        if not path.startswith('/account/'):
            return self.send(404, b'not found', 'text/plain')
        try:
            with LOCK:
                answer = dict(account(path[len('/account/'):], form, self.base()), ok=True)
        except Refusal as refusal:
            answer = {'ok': False, 'error': str(refusal)}
        except Exception as error:
            answer = {'ok': False, 'error': 'Ошибка сервера: %s' % error}
        self.send_json(answer)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print('PORT %d' % server.server_address[1], flush=True)
    server.serve_forever()
