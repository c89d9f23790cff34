#!/usr/bin/env python3
"""Rebuilds the "more games" store's resource files from the text sources in res/.

Run from the repository root:  python3 res/makestore.py

Writes, in src/main/resources:
  gs_resources.bin             fixed entries: fonts, images, property names, the language list
  gs_resources_<lang>.bin      the store's texts, one file per language (English stands in)
  gs_moregames.bin             the catalogue: section "common" and one section per language
  gs/*.png                     the built-in games' icons and logos
and, in stubs/catalogue, the replies of the local catalogue server (stubs/java/standin):
  0.bin (catalogue update), 1-<game>.bin (description), 2-<game>.bin (logo).

Sources: store_resources.txt (strings), store_catalogue.txt (games, groups, server replies),
store_font_small.txt and store_font_big.txt (bitmap fonts). The art is blank placeholder art:
flat colours, with labels written in the store's own font.

Formats (read by com.cyreria.gamestore.common.GameCanvas): an object is a type byte, an int
length and the data (0 UTF-8 string, 1 PNG, 2 bytes, 3 int count + objects); an entry file is a
list of int id + object; the catalogue is a list of sections, each a string object (its name),
an int byte length and its entries. Font data: byte height, byte baseline, unsigned byte count,
then one long a glyph, sorted by character: char 16 bits, x 8, y 8, width 8, height 8, advance
adjustment 8, vertical offset 8.
"""
import os
import struct
import zlib

RES = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(RES, '..', 'src', 'main', 'resources')
SERVER = os.path.join(RES, '..', 'stubs', 'catalogue')
LANGS = ['en', 'fr', 'it', 'de', 'es', 'nl', 'pt']

DARK = (0, 0, 0, 255)
LIGHT = (255, 255, 255, 255)
CLEAR = (0, 0, 0, 0)


# ---------------------------------------------------------------- PNG
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


class Picture:
    """An RGBA picture, written as a true-colour PNG with alpha."""

    def __init__(self, w, h, fill=CLEAR):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, c)

    def png(self):
        raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in self.px)
        out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
        out += chunk(b'IDAT', zlib.compress(raw, 9))
        return out + chunk(b'IEND', b'')


def colour(rgb):
    return ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)


# ---------------------------------------------------------------- fonts
class Font:
    def __init__(self, name):
        self.glyphs = []
        for line in open(os.path.join(RES, name), encoding='utf-8'):
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            parts = line.split()
            if parts[0] == 'cell':
                self.w, self.h, self.baseline = int(parts[1]), int(parts[2]), int(parts[4])
            else:
                self.glyphs.append((int(parts[0], 16), parts[1:]))
        self.glyphs.sort()
        self.index = dict((c, i) for i, (c, rows) in enumerate(self.glyphs))
        self.per_row = 256 // self.w if 16 * self.w > 256 else 16

    def place(self, i):
        return (i % self.per_row) * self.w, (i // self.per_row) * self.h

    def strip(self, ink):
        rows = (len(self.glyphs) + self.per_row - 1) // self.per_row
        pic = Picture(self.per_row * self.w, rows * self.h)
        for i, (c, glyph) in enumerate(self.glyphs):
            x, y = self.place(i)
            for j, row in enumerate(glyph):
                for k, dot in enumerate(row):
                    if dot == '#':
                        pic.set(x + k, y + j, ink)
        return pic

    def data(self):
        # The baseline byte is the cell height and the glyphs are cell high with no offset, so a
        # line's top is at the y the store draws it at.
        out = struct.pack('>bbB', self.h, self.h, len(self.glyphs))
        for i, (c, glyph) in enumerate(self.glyphs):
            x, y = self.place(i)
            out += struct.pack('>HBBBBbb', c, x, y, self.w, self.h, 0, 0)
        return out

    def write(self, pic, text, x, y, ink):
        for ch in text:
            i = self.index.get(ord(ch))
            if i is not None:
                for j, row in enumerate(self.glyphs[i][1]):
                    for k, dot in enumerate(row):
                        if dot == '#':
                            pic.set(x + k, y + j, ink)
            x += self.w

    def label(self, text, w, h, back, ink):
        pic = Picture(w, h, back)
        self.write(pic, text, (w - self.w * len(text)) // 2, (h - self.h) // 2, ink)
        return pic


# ---------------------------------------------------------------- objects
def obj(value):
    if isinstance(value, str):
        data = value.encode('utf-8')
        return struct.pack('>bi', 0, len(data)) + data
    if isinstance(value, Picture):
        data = value.png()
        return struct.pack('>bi', 1, len(data)) + data
    if isinstance(value, bytes):
        return struct.pack('>bi', 2, len(value)) + value
    data = struct.pack('>i', len(value)) + b''.join(obj(v) for v in value)
    return struct.pack('>bi', 3, len(data)) + data


def entries(table):
    return b''.join(struct.pack('>i', i) + obj(v) for i, v in sorted(table.items()))


def section(name, table):
    data = entries(table)
    return obj(name) + struct.pack('>i', len(data)) + data


# ---------------------------------------------------------------- sources
def sections(name):
    """Lines of a text source by [section], comments and blank lines dropped."""
    out, current = {}, None
    for line in open(os.path.join(RES, name), encoding='utf-8'):
        line = line.rstrip('\n')
        if not line.strip() or line.startswith('#'):
            continue
        if line.startswith('['):
            current = out.setdefault(line.strip('[]'), [])
        else:
            current.append(line)
    return out


def strings(lines):
    table = {}
    for line in lines:
        key, value = line.split(None, 1)
        value = value.strip()
        if len(value) > 1 and value[0] == value[-1] == '"':
            value = value[1:-1]
        elif value == '=':
            value = ''
        elif value.startswith('list '):
            value = value[5:].split('|')
        table[int(key)] = value
    return table


def records(lines, kind):
    return [line.split(None, 1)[1].split('|') for line in lines if line.split(None, 1)[0] == kind]


# ---------------------------------------------------------------- art
def corners(size, fill):
    """A 2x2 sprite of rounded corners: each quarter is one corner of a box."""
    pic = Picture(2 * size, 2 * size)
    r = size
    for y in range(2 * size):
        for x in range(2 * size):
            if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r:
                pic.set(x, y, fill)
    return pic


def arrows(w, h, vertical, ink):
    """Two triangles: left and right side by side, or up and down stacked."""
    pic = Picture(w if vertical else 2 * w, 2 * h if vertical else h)
    for n in range(2):
        for i in range(w if vertical else h):
            if vertical:
                half = (h * i) // w if i < w // 2 + 1 else (h * (w - 1 - i)) // w
                for j in range(half + 1):
                    pic.set(i, (h - 1 - j) if n == 0 else h + j, ink)
            else:
                half = (w * i) // h if i < h // 2 + 1 else (w * (h - 1 - i)) // h
                for j in range(half + 1):
                    pic.set((w - 1 - j) if n == 0 else w + j, i, ink)
    return pic


def progress_bar(w, h):
    """Seven frames: empty left end, middle, right end; filled left end, middle, part, end."""
    pic = Picture(7 * w, h)
    for n in range(7):
        pic.rect(n * w, 0, w, h, colour(0x808080))
        pic.rect(n * w, 1, w, h - 2, colour(0xE8E8E8 if n < 3 else 0x40B040))
    pic.rect(5 * w + w // 2, 1, w - w // 2, h - 2, colour(0xE8E8E8))
    return pic


PALETTE = [0xD04030, 0x3070D0, 0x30A050, 0xE0A020, 0x9040C0, 0x20A0B0]


def logo(big, title, n):
    return big.label(title.split()[0], 56, 56, colour(PALETTE[(n - 1) % len(PALETTE)]), LIGHT)


def icon(n):
    return Picture(12, 12, colour(PALETTE[(n - 1) % len(PALETTE)]))


def number(path):
    return int(''.join(c for c in path if c.isdigit()))


# ---------------------------------------------------------------- build
def build():
    small, big = Font('store_font_small.txt'), Font('store_font_big.txt')
    text = sections('store_resources.txt')
    fixed = strings(text['fixed'])
    fixed.update({
        5: small.strip(LIGHT), 7: small.data(), 13: small.strip(DARK),
        11: big.data(), 16: big.strip(LIGHT), 23: big.strip(DARK),
        26: corners(4, colour(0xE2E2E2)),
        32: big.label('?', 48, 48, colour(0xC8C8C8), LIGHT),
        33: corners(4, colour(0xF08020)),
        36: small.label('Select', 34, 12, colour(0x404040), LIGHT),
        38: arrows(7, 4, True, colour(0x606060)),
        39: arrows(6, 11, False, colour(0xF08020)),
        41: small.label('Back', 34, 12, colour(0x404040), LIGHT),
        42: corners(4, colour(0xD03020)),
        46: progress_bar(4, 8),
    })
    with open(os.path.join(OUT, 'gs_resources.bin'), 'wb') as f:
        f.write(entries(fixed))
    texts = strings(text['texts'])
    for lang in LANGS:
        with open(os.path.join(OUT, 'gs_resources_%s.bin' % lang), 'wb') as f:
            f.write(entries(texts))

    cat = sections('store_catalogue.txt')
    games = records(cat['catalogue'], 'game')
    groups = records(cat['catalogue'], 'group')
    # Slots: 0 code, 1 title, 2 description, 3 target key, 4 icon, 5 logo ("" = download),
    # 6 single-game group, 7 built-in.
    common_games = [g[:5] + ['' if g[5] == '-' else g[5], '0', g[6]] for g in games]
    common_groups = [g[:5] + ['' if g[5] == '-' else g[5], g[6], '0'] for g in groups]
    local = {1: [g[:3] for g in games], 2: [g[:4] for g in groups]}
    data = section('common', {1: common_games, 2: common_groups})
    for lang in LANGS:
        data += section(lang, local)
    with open(os.path.join(OUT, 'gs_moregames.bin'), 'wb') as f:
        f.write(data)

    os.makedirs(os.path.join(OUT, 'gs'), exist_ok=True)
    for g in games + groups:
        if g[4]:
            with open(os.path.join(OUT, g[4]), 'wb') as f:
                f.write(icon(number(g[4])).png())
        if g[5] and g[5] != '-':
            with open(os.path.join(OUT, g[5]), 'wb') as f:
                f.write(logo(big, g[1], number(g[5])).png())

    os.makedirs(SERVER, exist_ok=True)
    update = [
        [g[:5] + ['' if g[5] == '-' else g[5], '0', g[6]] for g in records(cat['update'], 'game')],
        [g[:5] + ['' if g[5] == '-' else g[5], g[6], '0'] for g in records(cat['update'], 'group')],
        records(cat['update'], 'order')[0][0],
        [b[0] for b in records(cat['update'], 'bundle')],
    ]
    with open(os.path.join(SERVER, '0.bin'), 'wb') as f:
        f.write(obj(update))
    titles = dict((g[0], g[1]) for g in games + records(cat['update'], 'game'))
    for code, value in records(cat['server'], 'description'):
        with open(os.path.join(SERVER, '1-%s.bin' % code), 'wb') as f:
            f.write(obj(value))
    for code, n in records(cat['server'], 'logo'):
        with open(os.path.join(SERVER, '2-%s.bin' % code), 'wb') as f:
            f.write(obj(logo(big, titles[code], int(n)).png()))


if __name__ == '__main__':
    build()
