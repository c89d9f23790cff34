#!/usr/bin/env python3
"""Rebuilds the game's resource files from the text sources in res/.

Run from the repository root:  python3 res/makepaks.py

Writes src/main/resources/pak0.dat .. pak11.dat, Language.dat and unnamed/IconClock.png.
The pak layout is fixed by ResourceCanvas.indexList / fileLength (131 entries of pak, offset,
length): every resource is written into exactly its slot, images padded with a tEXt chunk,
string tables and grids padded with zero bytes.

Sources: images.txt (placeholder art), strings_<lang>.txt (main table), about_<lang>.txt,
help_<lang>.txt (English stands in for a language without its own file), languages.txt,
levels.txt (world maps 70-73 and levels 74-109).
"""
import os
import re
import struct
import zlib

RES = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(RES, '..', 'src', 'main', 'resources')
JAVA = os.path.join(RES, '..', 'src', 'main', 'java', 'unnamed', 'ResourceCanvas.java')
LANGS = ['en', 'fr', 'it', 'de', 'es', 'nl', 'pt']


def read_table(name):
    """indexList or fileLength of ResourceCanvas.java, so the layout has one source."""
    src = open(JAVA, encoding='utf-8').read()
    body = re.search(r'\b' + name + r'\s*=\s*\{([^}]*)\}', src).group(1)
    return [int(v) for v in re.findall(r'\d+', body)]


# ---------------------------------------------------------------- PNG
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(pixels, palette):
    """pixels: rows of palette indices; palette: list of (r, g, b, a).  An indexed PNG whose
    PLTE is followed directly by tRNS (ResourceCanvas.applyPalette stops at that tRNS)."""
    h, w = len(pixels), len(pixels[0])
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c[:3]) for c in palette))
    alpha = [c[3] for c in palette]
    while alpha and alpha[-1] == 255:
        alpha.pop()
    if alpha:
        out += chunk(b'tRNS', bytes(alpha))
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    return out + chunk(b'IEND', b'')


def pad_png(data, length):
    """Grows a PNG to exactly length bytes with a tEXt chunk before IEND."""
    slack = length - len(data)
    if slack == 0:
        return data
    if slack < 20:
        raise ValueError('PNG of %d bytes does not leave room for padding in %d' % (len(data), length))
    text = b'Comment\0' + b' ' * (slack - 20)
    return data[:-12] + chunk(b'tEXt', text) + data[-12:]


def hexcol(s):
    if s == 'none':
        return (0, 0, 0, 0)
    return (int(s[0:2], 16), int(s[2:4], 16), int(s[4:6], 16), 255)


def darker(c):
    return (c[0] * 5 // 8, c[1] * 5 // 8, c[2] * 5 // 8, c[3])


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.palette = [(0, 0, 0, 0)]
        self.px = [[0] * w for _ in range(h)]

    def ink(self, c):
        if c not in self.palette:
            self.palette.append(c)
        return self.palette.index(c)

    def rect(self, x, y, w, h, c):
        i = self.ink(c)
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy][xx] = i

    def box(self, x, y, w, h, c, inset=0):
        """A flat frame: fill with a darker 1-pixel border."""
        x, y, w, h = x + inset, y + inset, w - 2 * inset, h - 2 * inset
        self.rect(x, y, w, h, darker(c))
        self.rect(x + 1, y + 1, w - 2, h - 2, c)

    def encode(self):
        return png(self.px, self.palette)


# Colour groups of GameScreen.colorPalettes (light, mid, dark) and the green set that the
# palette swap of ids 4 and 18 rewrites.
GROUPS = [(0xFF, 0x5A, 0x63), (0xFF, 0xCE, 0x00), (0x63, 0xFF, 0x42), (0x42, 0x8C, 0xFF)]
GREENS = [(0x63, 0xFF, 0x42, 255), (0x21, 0xC6, 0x00, 255), (0x10, 0x7B, 0x00, 255)]


def draw(style, w, h, fx, fy, colour):
    c = Canvas(w, h)
    fw, fh = w // fx, h // fy
    col = hexcol(colour)
    if style == 'clear':
        pass
    elif style == 'fill':
        c.rect(0, 0, w, h, col)
    elif style == 'frames':
        for j in range(fy):
            for i in range(fx):
                c.box(i * fw, j * fh, fw, fh, col)
    elif style == 'tiles':
        # one colour per sheet row = terrain type (see images.txt); ramps show their facing
        rows = colour.split(',')
        for j in range(fy):
            rc = hexcol(rows[j])
            for i in range(fx):
                c.box(i * fw, j * fh, fw, fh, rc)
                if 5 <= j <= 8:
                    d, e = j - 5, darker(darker(rc))
                    s = fw // 4
                    c.rect(*[(i * fw, j * fh, fw, s), (i * fw + fw - s, j * fh, s, fh),
                              (i * fw, j * fh + fh - s, fw, s), (i * fw, j * fh, s, fh)][d], e)
    elif style == 'sprite':
        # palette-swapped sheet: column = facing (0 up, 1 right, 2 down, 3 left), the facing
        # side is drawn in the darkest green; index 0 stays transparent
        c.palette = GREENS + [(0, 0, 0, 0)]
        c.px = [[3] * w for _ in range(h)]
        for j in range(fy):
            for i in range(fx):
                x, y = i * fw + 1, j * fh + 2
                ww, hh = fw - 2, fh - 2
                c.rect(x, y, ww, hh, GREENS[1])
                c.rect(x + 1, y + 1, ww - 2, hh - 2, GREENS[0])
                s = 3
                c.rect(*[(x, y, ww, s), (x + ww - s, y, s, hh), (x, y + hh - s, ww, s), (x, y, s, hh)][i],
                       GREENS[2])
    elif style == 'items':
        # 4x4 frames: column = group needed, row = variant (group after eating)
        for j in range(fy):
            for i in range(fx):
                c.box(i * fw + 1, j * fh + 1, fw - 2, fh - 2, GROUPS[i] + (255,))
                c.rect(i * fw + fw // 2 - 2, j * fh + fh // 2 - 2, 4, 4, GROUPS[j] + (255,))
    elif style == 'bonus':
        # frames for overlays 24, 25, 26 = groups 0, 2, 1
        for j, g in enumerate([0, 2, 1]):
            c.box(0, j * fh, fw, fh, GROUPS[g] + (255,))
            c.rect(fw // 2 - 2, j * fh + 2, 4, fh - 4, (255, 255, 255, 255))
    elif style == 'clock':
        c.rect(2, 2, w - 4, h - 4, col)
        c.rect(w // 2, 4, 1, h // 2 - 4, (0, 0, 0, 255))
        c.rect(w // 2, h // 2, w // 2 - 4, 1, (0, 0, 0, 255))
    else:
        raise ValueError(style)
    return c.encode()


def images():
    """images.txt: id  WxH  AxB (frames across x down)  style  colour  # role"""
    out = {}
    for line in open(os.path.join(RES, 'images.txt'), encoding='utf-8'):
        line = line.split('#')[0].split()
        if not line:
            continue
        ids, size, grid, style, colour = line
        w, h = map(int, size.split('x'))
        fx, fy = map(int, grid.split('x'))
        assert w % fx == 0 and h % fy == 0, line
        if ids == 'clock':
            keys = ['clock']
        else:
            a, _, b = ids.partition('-')
            keys = range(int(a), int(b or a) + 1)
        for k in keys:
            out[k] = draw(style, w, h, fx, fy, colour)
    return out


# ---------------------------------------------------------------- strings
def utf(s):
    b = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for text without NUL / astral chars
    return struct.pack('>H', len(b)) + b


def table(strings):
    return struct.pack('>i', len(strings)) + b''.join(utf(s) for s in strings)


def text_file(kind, lang):
    path = os.path.join(RES, '%s_%s.txt' % (kind, lang))
    if not os.path.exists(path):
        path = os.path.join(RES, '%s_en.txt' % kind)
    return open(path, encoding='utf-8').read().split('\n')


def lines(kind, lang):
    """about/help: one string per line (a paragraph); '#' lines are comments."""
    ls = [l for l in text_file(kind, lang) if not l.startswith('#')]
    while ls and ls[-1] == '':
        ls.pop()
    return ls


def main_table(lang):
    """strings_<lang>.txt: 'index text' per line; missing indices are empty strings."""
    entries = {}
    for l in text_file('strings', lang):
        if l.startswith('#') or not l.strip():
            continue
        n, _, s = l.partition(' ')
        entries[int(n)] = s
    return [entries.get(i, '') for i in range(max(entries) + 1)]


# ---------------------------------------------------------------- grids
TERRAIN = {'.': 0, '#': 11, '~': 10, '=': 3, '^': 5, '>': 6, 'v': 7, '<': 8}
OBJECT = {'@': 36, 'X': 34, 'F': 35, '*': 33, '2': 30, '3': 31, '4': 32}
OBJECT.update((chr(ord('a') + i), 14 + i) for i in range(16))
NOTE = 'sLKWG'  # floor cells marked for the reader: sign, level entrance, key, bridge, gate


def grids():
    """levels.txt: '= <id> ...' header, then one text row per grid row."""
    out, cur = {}, None
    for l in open(os.path.join(RES, 'levels.txt'), encoding='utf-8'):
        l = l.rstrip('\n')
        if l.startswith('='):
            cur = int(l.split()[1])
            out[cur] = []
        elif l and not l.startswith(';') and cur is not None:
            out[cur].append(l)
    return out


def grid_bytes(rows):
    w, h = len(rows[0]), len(rows)
    data = bytearray([w, h])
    for r in rows:
        assert len(r) == w, r
        for ch in r:
            if ch in TERRAIN:
                data += bytes([TERRAIN[ch], 0])
            elif ch in OBJECT:
                data += bytes([0, OBJECT[ch]])
            elif ch in NOTE:
                data += bytes([0, 0])
            else:
                raise ValueError('unknown cell %r' % ch)
    return bytes(data)


# ---------------------------------------------------------------- paks
def build():
    index, sizes = read_table('indexList'), read_table('fileLength')
    img, lv = images(), grids()
    res = {}
    for i in range(70):
        res[i] = img[i]
    for i in range(70, 110):
        res[i] = grid_bytes(lv[i])
    for n, lang in enumerate(LANGS):
        res[110 + n] = table(lines('about', lang))
        res[117 + n] = table(main_table(lang))
        res[124 + n] = table(lines('help', lang))
    paks = [bytearray(s) for s in sizes]
    for i in range(len(index) // 3):
        pak, off, length = index[3 * i:3 * i + 3]
        data = res[i]
        if len(data) > length:
            raise ValueError('resource %d: %d bytes > slot %d' % (i, len(data), length))
        data = pad_png(data, length) if i < 70 else data + bytes(length - len(data))
        paks[pak][off:off + length] = data
    os.makedirs(os.path.join(OUT, 'unnamed'), exist_ok=True)
    for n, p in enumerate(paks):
        open(os.path.join(OUT, 'pak%d.dat' % n), 'wb').write(bytes(p))
    names = [l for l in open(os.path.join(RES, 'languages.txt'), encoding='utf-8').read().split('\n') if l]
    open(os.path.join(OUT, 'Language.dat'), 'wb').write(table(names))
    # Image.createImage("IconClock.png") resolves against the MIDlet class's package
    open(os.path.join(OUT, 'unnamed', 'IconClock.png'), 'wb').write(img['clock'])


if __name__ == '__main__':
    build()
