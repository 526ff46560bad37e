#!/usr/bin/env python3
"""Stand-in for the shop's server (api.php), which can't be had here: a small working server written
from what the app's Api sends and reads. It serves api.php?a=ACTION on 127.0.0.1, keeps its data in
memory from seed.json beside this file, and writes scan photos and return videos under a data folder.

    python3 stubs/server.py [PORT] [DATA_DIR]     (PORT also from RESI_PORT; 0 picks a free one)

It prints "port N" once it listens."""
import datetime, email.parser, email.policy, json, os, secrets, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'), encoding='utf-8'))
DATA = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix='resi-server-')
kunci = threading.Lock()
users = {u['id']: dict(u) for u in SEED['users']}
retur = {r['id']: dict(r, status='menunggu', diterima=None, video=None, kondisi='', uid=None) for r in SEED['retur']}
tokens, resi, unggahan, selesai = {}, [], {}, {}


def now():
    return datetime.datetime.now()


def fmt(t):
    return t.strftime('%Y-%m-%d %H:%M:%S')


class Tolak(Exception):
    def __init__(self, code, pesan, **extra):
        super().__init__(pesan)
        self.code, self.body = code, dict(ok=False, pesan=pesan, **extra)


def pengguna(u):
    return {k: u[k] for k in ('id', 'nama', 'username', 'role', 'tarif')}


def resi_json(r, u):
    batas = datetime.timedelta(minutes=SEED['menit_batal'])
    bisa = r['status'] == 'masuk' and r['uid'] == u['id'] and now() - r['t'] <= batas
    return dict({k: r[k] for k in ('id', 'kode', 'kurir', 'marketplace', 'status', 'tarif', 'pengajuan', 'penerima')},
                waktu=fmt(r['t']), bisa_batal=bisa)


def rekap(daftar):
    aktif = [r for r in daftar if r['status'] != 'batal']

    def hitung(kunci_):
        n = {}
        for r in aktif:
            n[r[kunci_]] = n.get(r[kunci_], 0) + 1
        return [{'nama': k, 'n': v} for k, v in sorted(n.items())]
    return {'paket': len(aktif), 'upah': sum(r['tarif'] for r in aktif),
            'per_kurir': hitung('kurir'), 'per_marketplace': hitung('marketplace')}


def retur_json(r):
    sudah = f"Sudah direkam {r['diterima']}" if r['video'] else ''
    return dict({k: r[k] for k in ('id', 'jenis', 'toko', 'order_id', 'resi', 'alasan', 'status', 'tipe', 'barang', 'diterima')},
                ada_video=bool(r['video']), sudah=sudah)


def tersimpan(kode):
    """The receipt stored under kode and not cancelled, with the message that names who scanned it."""
    r = next((r for r in resi if r['kode'] == kode and r['status'] != 'batal'), None)
    return r, f"Sudah discan {users[r['uid']]['nama']} pada {fmt(r['t'])}" if r else ''


def milik(u, tanggal):
    return [r for r in resi if r['uid'] == u['id'] and r['t'].strftime('%Y-%m-%d') == tanggal]


def aksi(a, q, f, u):
    """Answers one action: (status, JSON). f holds the form or multipart fields, u the token's user."""
    if a == 'login':
        c = next((x for x in users.values() if x['username'] == f.get('username')), None)
        if not c or c['password'] != f.get('password'):
            raise Tolak(403, 'Username atau password salah.')
        token = secrets.token_hex(16)
        tokens[token] = c['id']
        return 200, {'ok': True, 'token': token, 'user': pengguna(c)}
    if u is None:
        raise Tolak(401, 'Sesi berakhir, silakan masuk lagi.')
    if a == 'logout':
        for t in [t for t, i in tokens.items() if i == u['id']]:
            del tokens[t]
        return 200, {'ok': True}
    if a == 'saya':
        return 200, {'ok': True, 'user': pengguna(u), 'toko': SEED['toko'], 'hari_ini': now().strftime('%Y-%m-%d'),
                     'aturan': SEED['aturan'], 'hanya_terdaftar': SEED['hanya_terdaftar'],
                     'menit_batal': SEED['menit_batal'], 'versi': SEED['versi']}
    if a == 'scan':
        kode = f.get('kode', '')
        lama, pesan = tersimpan(kode)
        if lama:
            raise Tolak(409, pesan, jenis='dobel')
        aturan = next((x for x in SEED['aturan'] if kode.startswith(x['awalan']) and x['min'] <= len(kode) <= x['max']), None)
        if aturan is None and SEED['hanya_terdaftar']:
            raise Tolak(422, 'Resi tidak dikenali.')
        r = {'id': len(resi) + 1, 'kode': kode, 'kurir': aturan['kurir'] if aturan else 'Lainnya',
             'marketplace': aturan['marketplace'] if aturan else 'Lainnya', 't': now(), 'status': 'masuk',
             'tarif': u['tarif'], 'pengajuan': None, 'penerima': '', 'uid': u['id']}
        with open(os.path.join(DATA, f"resi-{r['id']}.jpg"), 'wb') as o:
            o.write(f.get('foto', b''))
        resi.append(r)
        return 200, {'ok': True, 'resi': resi_json(r, u), 'rekap': rekap(milik(u, now().strftime('%Y-%m-%d')))}
    if a == 'harian':
        daftar = milik(u, q.get('tanggal', ''))
        return 200, {'ok': True, 'rekap': rekap(daftar), 'resi': [resi_json(r, u) for r in daftar]}
    if a == 'riwayat':
        dari, sampai = q.get('dari', ''), q.get('sampai', '')
        daftar = [r for r in resi if r['uid'] == u['id'] and dari <= r['t'].strftime('%Y-%m-%d') <= sampai]
        hari = {}
        for r in daftar:
            hari.setdefault(r['t'].strftime('%Y-%m-%d'), []).append(r)
        diterima = [r['diterima'][:10] for r in retur.values()
                    if r['uid'] == u['id'] and r['diterima'] and dari <= r['diterima'][:10] <= sampai]
        for t in diterima:
            hari.setdefault(t, [])

        def sehari(t, d):
            h = rekap(d)
            return dict(tanggal=t, paket=h['paket'], upah=h['upah'], retur=diterima.count(t),
                        batal=sum(1 for r in d if r['status'] == 'batal'))
        return 200, {'ok': True, 'rekap': rekap(daftar), 'hari': [sehari(t, d) for t, d in sorted(hari.items())]}
    if a == 'cek':
        lama, pesan = tersimpan(q.get('kode'))
        return 200, {'ok': True, 'ada': lama is not None, 'pesan': pesan}
    if a in ('batal', 'ajukan_batal'):
        r = next((r for r in resi if str(r['id']) == f.get('resi_id') and r['uid'] == u['id']), None)
        if r is None:
            raise Tolak(404, 'Resi tidak ditemukan.')
        if a == 'ajukan_batal':
            r['pengajuan'] = f.get('alasan', '')
            return 200, {'ok': True, 'pesan': 'Pengajuan batal terkirim.'}
        if not resi_json(r, u)['bisa_batal']:
            raise Tolak(403, f"Lewat {SEED['menit_batal']} menit, ajukan pembatalan.")
        r['status'] = 'batal'
        return 200, {'ok': True, 'pesan': 'Resi dibatalkan.'}
    if a == 'ganti_password':
        if f.get('lama') != u['password']:
            raise Tolak(403, 'Password lama salah.')
        u['password'] = f.get('baru', '')
        return 200, {'ok': True, 'pesan': 'Password diganti.'}
    if a == 'retur_cek':
        r = next((r for r in retur.values() if r['resi'] == q.get('kode')), None)
        if r is None:
            raise Tolak(404, 'Tidak ada retur untuk resi ini.', jenis='tidak_ada')
        return 200, {'ok': True, 'retur': retur_json(r)}
    if a == 'retur_unggah':
        r = retur.get(int(f.get('retur_id', '0')))
        if r is None:
            raise Tolak(404, 'Retur tidak ditemukan.')
        klien, offset, total = f.get('klien_id', ''), int(f.get('offset', '0')), int(f.get('total', '0'))
        if klien in selesai:
            return 200, {'ok': True, 'selesai': True}
        sebagian = os.path.join(DATA, f'{klien}.part')
        ada = os.path.getsize(sebagian) if os.path.exists(sebagian) else 0
        if 0 <= offset <= ada and 'data' in f:
            with open(sebagian, 'ab') as o:
                o.truncate(offset)
                o.write(f['data'])
            ada = offset + len(f['data'])
        if ada < total or total == 0:
            return 200, {'ok': True, 'lanjut': ada}
        video = os.path.join(DATA, f"retur-{r['id']}-{klien}.mp4")
        os.replace(sebagian, video)
        selesai[klien] = video
        r.update(video=video, diterima=fmt(now()), kondisi=f.get('kondisi', ''), status='diterima', uid=u['id'])
        return 200, {'ok': True, 'selesai': True}
    if a == 'retur_saya':
        batas = fmt(now() - datetime.timedelta(days=7))
        daftar = [r for r in retur.values() if r['uid'] == u['id'] and r['video'] and r['diterima'] >= batas]
        return 200, {'ok': True, 'retur': [retur_json(r) for r in sorted(daftar, key=lambda r: r['diterima'], reverse=True)]}
    raise Tolak(400, f'Aksi tidak dikenal: {a}')


class Layan(BaseHTTPRequestHandler):
    def do_GET(self):
        self.jawab(b'')

    def do_POST(self):
        self.jawab(self.rfile.read(int(self.headers.get('Content-Length', 0))))

    def jawab(self, body):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        jenis = self.headers.get('Content-Type', '')
        f = {}
        if jenis.startswith('multipart/'):
            pesan = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: ' + jenis.encode() + b'\r\n\r\n' + body)
            for p in pesan.iter_parts():
                isi = p.get_payload(decode=True) or b''
                f[p.get_param('name', header='content-disposition')] = isi if p.get_filename() else isi.decode()
        elif body:
            f = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
        auth = self.headers.get('Authorization', '')
        with kunci:
            u = users.get(tokens.get(auth[7:])) if auth.startswith('Bearer ') else None
            try:
                code, out = (404, {'ok': False, 'pesan': 'Tidak ada'}) if url.path != '/api.php' \
                    else aksi(q.get('a', ''), q, f, u)
            except Tolak as e:
                code, out = e.code, e.body
        data = json.dumps(out).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    os.makedirs(DATA, exist_ok=True)
    srv = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('RESI_PORT', '0'))), Layan)
    print(f'port {srv.server_address[1]}', flush=True)
    srv.serve_forever()
