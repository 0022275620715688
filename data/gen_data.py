#!/usr/bin/env python3
"""Generator for the game's resource files /1../7 and /TEXT (notes/data.md describes them).

Usage:  python3 gen_data.py OUTDIR        (writes OUTDIR/1 .. OUTDIR/7 and OUTDIR/TEXT)

Formats (shared with the readers in GameCanvas and Layout):
 * archive: u16 n, (n+1) x u32 offsets relative to the end of the offset table, data; big-endian;
 * readShort = unsigned big-endian 16 bit, readByte = signed byte;
 * text entry: u16 count, count x (u16 byte length + UTF-8); pack p index i = getString(i);
 * sprite (Layout) entry: u8 P, u8 C, P*C u32 ARGB; u16 M; M*(u8 w, u8 h); M*(w*h colour-index
   bytes); u16 F; F*(u8 parts, parts*(u8 module, s8 x, s8 y, u8 flags)); u16 A;
   A*(u8 len, len*(u8 frame, u8 time));
 * angles: 2048 units per turn. Track outline angles are in those units; the packed per-block
   curve field is in 3-degree steps and the pitch field in degrees (GameCanvas.degreesToAngle converts).
The payloads of /2, /3 and /4 entry 0 follow the loaders in MenuScreen field by field.
Art is plain colour; the font is a readable 5x7 bitmap font (font5x7.py)."""
import math, os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import font5x7
from texts import PACKS, TRACKS, TRACK_INFO_ID

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, 'res')
os.makedirs(OUT, exist_ok=True)

u8 = lambda v: struct.pack('>B', v & 0xFF)
s8 = lambda v: struct.pack('>b', v)
u16 = lambda v: struct.pack('>H', v & 0xFFFF)
s16 = lambda v: struct.pack('>h', v)
u32 = lambda v: struct.pack('>I', v & 0xFFFFFFFF)
rgb = lambda c: bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])   # readArgb reads R, G, B


def container(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return u16(len(entries)) + b''.join(u32(o) for o in offs) + b''.join(entries)


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(container(entries))


# =============================================================================================
# Sprites (Layout format)
# =============================================================================================
class Spr:
    """Builds one Layout entry. Palettes are lists of ARGB colours (index 0 is transparent by
    convention); modules are (w, h, pixel-index list); frames are lists of parts
    (module, x, y, flags); anims are lists of frame numbers (time 1 each)."""

    def __init__(self, palettes):
        self.palettes = palettes
        self.modules = []
        self.frames = []
        self.anims = []

    def module(self, w, h, pixels=None, colour=1):
        assert 1 <= w <= 255 and 1 <= h <= 255 and w * h <= 3000
        if pixels is None:
            pixels = [colour] * (w * h)
        assert len(pixels) == w * h
        self.modules.append((w, h, pixels))
        return len(self.modules) - 1

    def frame(self, parts):
        self.frames.append(parts)
        return len(self.frames) - 1

    def box_frame(self, w, h, colour=1):
        return self.frame([(self.module(w, h, colour=colour), 0, 0, 0)])

    def bytes(self, min_modules=0):
        while len(self.modules) < min_modules:       # pad (sprite 14 needs >= 8 modules)
            self.module(1, 1, [0])
        assert len(self.modules) <= 128            # parts store the module as a byte
        ncol = max(len(p) for p in self.palettes)
        b = u8(len(self.palettes)) + u8(ncol)
        for p in self.palettes:
            p = list(p) + [0] * (ncol - len(p))
            b += b''.join(u32(c) for c in p)
        b += u16(len(self.modules)) + b''.join(u8(w) + u8(h) for w, h, _ in self.modules)
        b += b''.join(bytes(px) for _, _, px in self.modules)
        b += u16(len(self.frames))
        for parts in self.frames:
            b += u8(len(parts)) + b''.join(u8(m) + s8(x) + s8(y) + u8(fl) for m, x, y, fl in parts)
        b += u16(len(self.anims))
        for a in self.anims:
            b += u8(len(a)) + b''.join(u8(f) + u8(1) for f in a)
        return b


def shade(c, k):
    """Scales the RGB of ARGB colour c by k (0..2), clamped."""
    r, g, bb = (c >> 16) & 255, (c >> 8) & 255, c & 255
    f = lambda v: max(0, min(255, int(v * k)))
    return 0xFF000000 | f(r) << 16 | f(g) << 8 | f(bb)


def pals(n, base_colours):
    """n palettes; palette p = [transparent] + base colours tinted by p."""
    tints = [0xFFFFFF, 0xFF6060, 0x60A0FF, 0x60FF60, 0xFFFF60, 0xFF60FF, 0x60FFFF, 0xFFA040,
             0xA0A0A0, 0x8060FF]
    out = []
    for p in range(n):
        t = tints[p % len(tints)]
        row = [0x00000000]
        for c in base_colours:
            if p == 0:
                row.append(c)
            else:
                tr, tg, tb = (t >> 16) & 255, (t >> 8) & 255, t & 255
                r, g, bb = (c >> 16) & 255, (c >> 8) & 255, c & 255
                row.append(0xFF000000 | (r * tr // 255) << 16 | (g * tg // 255) << 8 | (bb * tb // 255))
        out.append(row)
    return out


def glyph_module(s, ch, colour=1):
    w, rows = font5x7.glyph(ch)
    return s.module(w, len(rows), [colour if v else 0 for r in rows for v in r])


def text_frame(s, text, colour=1):
    """One frame that spells text with the 5x7 glyphs (used for HUD digits)."""
    parts, x = [], 0
    for ch in text:
        m = glyph_module(s, ch, colour)
        parts.append((m, x, 0, 0))
        x += s.modules[m][0] + 1
    return s.frame(parts)


def triangle(w, h, colour=1):
    """Left-pointing solid triangle w x h."""
    px = []
    for y in range(h):
        half = abs(y - (h - 1) / 2.0)
        for x in range(w):
            px.append(colour if x >= half * w / ((h - 1) / 2.0 + 0.5) else 0)
    return px


def plain_sprite(nframes, npal, colour, size=(8, 8), min_modules=8, top=False):
    s = Spr(pals(npal, [colour, shade(colour, 0.6)]))
    for i in range(nframes):
        w, h = size
        px = [1 if (x in (0, w - 1) or y in (0, h - 1)) else 2 for y in range(h) for x in range(w)]
        s.frame([(s.module(w, h, px), -(w // 2), 4 if top else -h, 0)])
    s.anims = [[0, 1 % nframes, 2 % nframes, 3 % nframes]]
    return s.bytes(min_modules)


def font_sprite():
    """/4 entry 1: one frame per glyph of ASCII 32..126, 3 palettes (normal, highlight,
    disabled)."""
    s = Spr([[0x00000000, 0xFFFFFFFF], [0x00000000, 0xFFFFD040], [0x00000000, 0xFF505050]])
    for c in range(32, 127):
        s.frame([(glyph_module(s, chr(c)), 0, 0, 0)])
    return s.bytes()


DIGITS_3x5 = [['###', '#.#', '#.#', '#.#', '###'], ['.#.', '##.', '.#.', '.#.', '###'],
              ['###', '..#', '###', '#..', '###'], ['###', '..#', '.##', '..#', '###'],
              ['#.#', '#.#', '###', '..#', '..#'], ['###', '#..', '###', '..#', '###'],
              ['###', '#..', '###', '#.#', '###'], ['###', '..#', '..#', '.#.', '.#.'],
              ['###', '#.#', '###', '#.#', '###'], ['###', '#.#', '###', '..#', '###']]
DIGITS_4x6 = [['.##.', '#..#', '#..#', '#..#', '#..#', '.##.'], ['..#.', '.##.', '..#.', '..#.', '..#.', '.###'],
              ['.##.', '#..#', '...#', '..#.', '.#..', '####'], ['###.', '...#', '.##.', '...#', '...#', '###.'],
              ['#..#', '#..#', '#..#', '####', '...#', '...#'], ['####', '#...', '###.', '...#', '...#', '###.'],
              ['.##.', '#...', '###.', '#..#', '#..#', '.##.'], ['####', '...#', '..#.', '.#..', '.#..', '.#..'],
              ['.##.', '#..#', '.##.', '#..#', '#..#', '.##.'], ['.##.', '#..#', '#..#', '.###', '...#', '.##.']]
LETTERS_3x5 = {'K': ['#.#', '#.#', '##.', '#.#', '#.#'], 'M': ['#.#', '###', '###', '#.#', '#.#'],
               'H': ['#.#', '#.#', '###', '#.#', '#.#']}


def small_frame(s, rows, w, h, x0, colour):
    """One frame of one w x h module with the bitmap rows ('#' set) placed at column x0."""
    px = [0] * (w * h)
    for y, r in enumerate(rows):
        for x, c in enumerate(r):
            if c == '#':
                px[y * w + x0 + x] = colour
    return s.frame([(s.module(w, h, px), 0, 0, 0)])


def ascii_pixels(art, scale, colours):
    """Pixels of an ASCII drawing scaled by scale; colours maps characters to indices."""
    rows = [''.join(c * scale for c in r) for r in art for _ in range(scale)]
    return len(rows[0]), len(rows), [colours.get(c, 0) for r in rows for c in r]


# Bike select (updateCarSelect): the parts are drawn at (58,27) [17], (60,24) [18] and (58,27)
# [16], in that order, only when the screen or the bike changes; nothing else clears the area
# between the title banner (y 21..34) and the bottom of the name bar (image 16, y 84..97),
# where 'Locked' is written at y 74..81. So sprite 17 is the solid backdrop of that whole area
# (x 0..131, y 35..97) with the wheels, 18 the rider and 16 the body on top (palette = paint colour).
BIKE_BODY = ['...........######...........',
             '.........##########.........',
             '..#######################...',
             '.##########################.',
             '############################',
             '.##########################.',
             '...######..........######...']
BIKE_RIDER = ['..####..', '.######.', '.######.', '..####..', '...##...', '.######.',
              '########', '########', '.######.']


def bike_backdrop(s):
    """Sprite 17 frame: black 132x63 backdrop (3 modules, anchor (58,27) -> x -58, y +8) and
    two wheels centred at screen (40,64) and (92,64), above the Locked text."""
    back = s.module(44, 63, colour=3)
    r = 8
    wheel = s.module(2 * r + 1, 2 * r + 1,
                     [(1 if (x - r) ** 2 + (y - r) ** 2 <= r * r else 0) if (x - r) ** 2 + (y - r) ** 2 > 25
                      else (2 if (x - r) ** 2 + (y - r) ** 2 > 4 else 1)
                      for y in range(2 * r + 1) for x in range(2 * r + 1)])
    return s.frame([(back, -58, 8, 0), (back, -14, 8, 0), (back, 30, 8, 0),
                    (wheel, 40 - r - 58, 64 - r - 27, 0), (wheel, 92 - r - 58, 64 - r - 27, 0)])


def bike_part(n):
    """/6 entry 16, 17 or 18 of the bike select screen (see above)."""
    if n == 17:
        s = Spr(pals(2, [0xFF202020, 0xFFA0A0A0, 0xFF000000]))
        for i in range(7):
            bike_backdrop(s)
    elif n == 16:                                 # body 56x14 at screen (38,46)
        s = Spr(pals(10, [0xFFC02020, shade(0xFFC02020, 0.6)]))
        w, h, px = ascii_pixels(BIKE_BODY, 2, {'#': 1})
        m = s.module(w, h, px)
        for i in range(14):
            s.frame([(m, 38 - 58, 46 - 27, 0)])
    else:                                         # rider 16x18 at screen (58,35)
        s = Spr(pals(2, [0xFF909090, 0xFF404040]))
        w, h, px = ascii_pixels(BIKE_RIDER, 2, {'#': 1})
        m = s.module(w, h, px)
        for i in range(14):
            s.frame([(m, 58 - 60, 35 - 24, 0)])
    s.anims = [[0, 1, 2, 3]]
    return s.bytes(8)


def sprite6(n):
    """/6 entry n (sprite slot n). Frame, palette and anim counts per data.md section 6."""
    if n == 10:                                   # HUD: digits at 7..16, 27..36, 49..58
        # 7..16: position and lap, drawn on light grey boxes 6 px tall (22,9 16x6; 40,20 7x6):
        #        dark 4x6 digits in 6-px-wide frames (a single position digit at x 27 is centred).
        # 27..36: times, speed, totals: 3x5 digits in 4-px-wide frames, since two of them sit in
        #        the 9x5 clears of the two time rows that are only 7 px apart (y 164 and 171).
        # 37 ':' and 38 '.' sit in the 3-px gaps at x 40 and 52; 6 is the 'KMH' unit at 100,171.
        # 49..58: gear, 5x7 in its 10x12 clear.
        s = Spr([[0x00000000, 0xFFFFFFFF, 0xFFFFD040, 0xFF60FF60, 0xFF101830]])
        for i in range(59):
            if 7 <= i <= 16:
                small_frame(s, DIGITS_4x6[i - 7], 6, 6, 1, 4)
            elif 27 <= i <= 36:
                small_frame(s, DIGITS_3x5[i - 27], 4, 5, 0, 2)
            elif 49 <= i <= 58:
                text_frame(s, str(i - 49), 3)
            elif i == 37:
                small_frame(s, ['.', '#', '.', '#', '.'], 3, 5, 1, 1)
            elif i == 38:
                small_frame(s, ['.', '.', '.', '.', '#'], 3, 5, 1, 1)
            elif i == 6:
                parts = []
                for k, ch in enumerate('KMH'):
                    parts.append((s.module(3, 5, [1 if c == '#' else 0 for r in LETTERS_3x5[ch] for c in r]), 4 * k, 0, 0))
                s.frame(parts)
            else:
                s.box_frame(6, 6, 1)
        s.anims = [[0, 1, 2, 3]]
        return s.bytes(8)
    if n == 14:                                   # menu helpers
        s = Spr([[0x00000000, 0xFFFFD040, 0xFF404040, 0xFF40C040, 0xFF203050, 0xFFFFFFFF],
                 [0x00000000, 0xFF808080, 0xFF303030, 0xFF606060, 0xFF202020, 0xFFC0C0C0]])
        arrow = s.module(5, 9, triangle(5, 9, 1))
        for i in range(20):
            if i < 4:                             # anim 0: arrows (flag 1 mirrors the right one)
                s.frame([(arrow, -2 - (i % 2), -1, 0)])
            elif i == 4:                          # title / help backdrop at (0, 0)
                s.frame([(s.module(132, 20, colour=4), 0, 0, 0)])
            elif i == 6:                          # stat bar fill (60 px at 100 %)
                s.frame([(s.module(60, 10, colour=3), 0, 0, 0)])
            elif i == 7:                          # stat bar background
                s.frame([(s.module(60, 10, colour=2), 0, 0, 0)])
            elif i == 10:                         # progress bar
                s.frame([(s.module(4, 6, colour=5), 0, 0, 0)])
            else:
                s.box_frame(6, 6, 1)
        s.anims = [[0, 1, 2, 3]]
        return s.bytes(8)
    if n == 12:                                   # soft keys, anim 0 with 4 aframes
        s = Spr([[0x00000000, 0xFFFFFFFF, 0xFF808080]])
        for i in range(3):
            s.box_frame(10, 6, 1 + (i & 1))
        s.anims = [[0, 1, 2, 1]]
        return s.bytes(8)
    if n == 19:                                   # track icons 0..8
        s = Spr([[0x00000000] + [TRACK_THEME[t]['ground'] | 0xFF000000 for t in range(9)]])
        for t in range(9):
            s.box_frame(24, 24, 1 + t)
        s.anims = [[0, 1, 2, 3]]
        return s.bytes(8)
    if n == 13:                                   # start lights 0..6
        s = Spr([[0x00000000, 0xFF400000, 0xFFFF2020, 0xFFFFC020, 0xFF20FF20]])
        for i in range(7):
            s.box_frame(12, 12, [1, 2, 2, 3, 3, 4, 4][i])
        s.anims = [[0, 1, 2, 3]]
        return s.bytes(8)
    if n in (16, 17, 18):                         # bike select parts (14 / 7 / 14 frames)
        return bike_part(n)
    if n == 8:                                    # carSpriteIndex: bounds give the skyline height
        return plain_sprite(1, 1, 0xFF606060, (16, 16))
    spec = {0: (32, 1, 0xFF404040), 1: (11, 1, 0xFF202020), 4: (11, 7, 0xFFC02020),
            5: (32, 7, 0xFF2020C0), 6: (6, 1, 0xFF808080), 7: (22, 1, 0xFFFFC080),
            11: (8, 1, 0xFFA0A0A0), 15: (8, 1, 0xFFFFFFFF)}
    nf, npal, col = spec.get(n, (8, 1, 0xFF808080))
    size = (16, 24) if n in (0, 4, 5, 7) else (8, 8)
    return plain_sprite(nf, npal, col, size)


# =============================================================================================
# Images (/7)
# =============================================================================================
def png_rgba(w, h, pixel):
    raw = b''.join(b'\x00' + b''.join(struct.pack('>I', ((p & 0xFFFFFF) << 8) | (p >> 24 & 255))
                                      for p in (pixel(x, y) for x in range(w))) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def plain(w, h, argb):
    return png_rgba(w, h, lambda x, y: argb)


def skyline(t):
    th = TRACK_THEME[t]
    sky, hill = th['sky'] | 0xFF000000, th['hill'] | 0xFF000000
    ph = t * 1.3

    def px(x, y):
        top = 9 + 4 * math.sin(x * 2 * math.pi / 66 + ph) + 2 * math.sin(x * 2 * math.pi / 22 + 2 * ph)
        return hill if y >= top else sky
    return png_rgba(132, 16, px)


def road_texture(kerb):
    """32x8 half road, outer edge at x 0: 3 px kerb, then asphalt."""
    return png_rgba(32, 8, lambda x, y: kerb if x < 3 else (0xFF585858 if x < 31 else 0xFFE0E0E0))


def icon_sheet():
    return png_rgba(36, 36, lambda x, y: TRACK_THEME[(y // 12) * 3 + x // 12]['ground'] | 0xFF000000)


def image(i):
    if i <= 8:
        return skyline(i)
    if i == 9:
        return road_texture(0xFFD02020)
    if i == 10:
        return road_texture(0xFFF0F0F0)
    if i in (18, 19):
        return plain(132, 176, 0xFF102040 if i == 19 else 0xFF000030)
    if i in (20, 21):
        return plain(132, 20, 0xFF204060)
    if 22 <= i <= 30:                             # loading-screen previews, by track
        t = {23: 0, 30: 1, 27: 2, 28: 3, 26: 4, 22: 5, 24: 6, 29: 7, 25: 8}[i]
        th = TRACK_THEME[t]
        return png_rgba(132, 80, lambda x, y: (th['sky'] if y < 40 else th['ground']) | 0xFF000000)
    if i == 31:
        return plain(132, 30, 0xFF303030)
    if i in (32, 33):
        return plain(132, 14, 0xFF204060)
    if i in (34, 35, 37, 38):
        return plain(132, 70, 0xFF400000 if i == 38 else 0xFF404000)
    if i == 36:
        return icon_sheet()
    if i == 16:                                   # highlight half-bar, drawn twice (mirrored); translucent,
        # since the main menu draws it over the selected row's text
        return png_rgba(60, 14, lambda x, y: 0xA0A0C0FF if y in (0, 13) else 0x6080A0FF)
    return plain(16, 16, 0xFF808080)


# =============================================================================================
# Sounds (/5)
# =============================================================================================
def wav():
    data = b'\x80' * 400                          # 0.05 s of silence, 8-bit mono 8 kHz
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + 16 + 8 + len(data)) + b'WAVE' + b'fmt '
            + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def midi(notes):
    """Format-0 MIDI, 96 ticks per quarter, 120 bpm, piano; notes = [(pitch, ticks)]."""
    def vlq(v):
        out = [v & 0x7F]
        v >>= 7
        while v:
            out.insert(0, 0x80 | (v & 0x7F))
            v >>= 7
        return bytes(out)
    trk = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0])
    for pitch, ticks in notes:
        trk += bytes([0, 0x90, pitch, 90]) + vlq(ticks) + bytes([0x80, pitch, 64])
    trk += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


SOUNDS = {
    2: [(72, 24)],                                # start beep
    3: [(84, 48)],                                # go
    4: [(48, 24)],
    5: [(76, 12), (83, 24)],                      # menu confirm
    6: [(79, 8)],                                 # cursor move
    7: [(43, 24)],
    8: [(72, 16), (76, 16), (79, 32)],            # final lap
    9: [(60, 24), (64, 24), (67, 24), (72, 72)],  # win
    10: [(67, 24), (63, 24), (60, 72)],           # lose
    11: [(60, 24), (62, 24), (64, 24), (67, 48)],  # standings
    12: [(64, 24), (67, 24), (72, 24), (71, 24), (67, 24), (64, 24), (62, 24), (64, 72)],  # title
    13: [(67, 16), (69, 16), (71, 16), (74, 32)],  # track select
}


# =============================================================================================
# Bikes (/2)
# =============================================================================================
# /2 entry of bike i = GameTables.carTable[18*i + 1]
BIKE_ENTRY = [2, 1, 5, 4, 3, 0, 7, 6, 11, 10, 9, 8, 13, 12]


def bike_stats(i):
    """Bike i (menu order, 7 classes of 2 bikes; the even bike of a pair handles and
    accelerates better, the odd one is faster)."""
    c, odd = i // 2, i & 1
    top = 170 + 22 * c + (14 if odd else 0)                  # km/h: 170 .. 316
    accel = 40 + 8 * c + (0 if odd else 12)                  # 0..100 bar
    handling = 78 - 4 * c + (-6 if odd else 8)               # 0..100 bar
    gears = 4 + (c >= 2) + (c >= 5)                          # 4..6 gears
    return top, accel, handling, gears


def bike(i):
    top, accel, handling, ng = bike_stats(i)
    speed_bar = min(100, max(5, (top - 120) // 2))
    b = u8(speed_bar) + u8(accel) + u8(handling) + u8(16) + u8(0)   # setup bars, carSpeeds slot, pad
    b += u16(round(top / 3.6))                    # maxSpeed (m/s, scaled to Q12 by the loader)
    b += u16(160 + handling * 2)                  # steerRate, 8.8 fixed: 1.0 = 256
    b += u8(0) + u8(0)                            # unused byte, skipped byte
    b += u16(top // 2)                            # acceleration (km/h)
    # gear top speeds (km/h), strictly increasing; quicker bikes have shorter low gears
    first = top * (0.42 - accel / 1000.0)
    gears = [int(round(first + (top - first) * k / (ng - 1))) for k in range(ng)]
    gears[-1] = top
    assert all(a < b2 for a, b2 in zip([0] + gears, gears))
    b += u8(ng) + b''.join(u16(g) for g in gears)
    # physics bytes: ratio0, ratio1 (x10), p2 (x100), p4..p14, p15 (x10)
    b += u8(3 + accel // 15) + u8(3 + handling // 15) + u8(5 + accel // 10)
    b += bytes([10] * 11)
    b += u8(5 + handling // 10)
    for k in range(11):                           # 11 response curves of 2 byte triples
        b += u8(2) + bytes([0, 128, 0, 255, 128, 0])
    return b


# =============================================================================================
# Tracks (/3)
# =============================================================================================
# Per-track colours: sky, hill (skyline silhouette), ground, fog, two verge colours, kerb.
TRACK_THEME = [
    dict(sky=0x5090E0, hill=0x2E6E2E, ground=0x3C9A3C, fog=0xB0C8E0, verge=(0x2F8F2F, 0x3FA03F)),
    dict(sky=0x80B0F0, hill=0xB08850, ground=0xD8B070, fog=0xE8D8B0, verge=(0xC8A060, 0xD8B070)),
    dict(sky=0x60A8F0, hill=0x2060A0, ground=0x50A050, fog=0xC0D8F0, verge=(0xE0D090, 0xD0C080)),
    dict(sky=0x70A0C0, hill=0x1E4E1E, ground=0x2A702A, fog=0x90A890, verge=(0x205A20, 0x2A6A2A)),
    dict(sky=0x101030, hill=0x303050, ground=0x202028, fog=0x303040, verge=(0x404048, 0x303038)),
    dict(sky=0xA0C0E0, hill=0xE0E8F0, ground=0xF0F4F8, fog=0xE0E8F0, verge=(0xF8F8FF, 0xD8E0E8)),
    dict(sky=0xF0A060, hill=0x903020, ground=0xB05030, fog=0xF0C090, verge=(0xA04828, 0xB85838)),
    dict(sky=0x70B0E0, hill=0x306090, ground=0x48904A, fog=0xB8D0E0, verge=(0x3A883A, 0x4A984A)),
    dict(sky=0x4888D8, hill=0x606060, ground=0x40A040, fog=0xB0C0D0, verge=(0xE0E0E0, 0xD02020)),
]

# Track layouts. Each entry is HALF a circuit that turns exactly 180 degrees; the track is that
# half ridden twice, so it turns 360 degrees and ends where it starts (a closed circuit). Hills go
# up and down again, so the start and finish heights match.
# The lengths fit the default records (MenuScreen.initLevelTimes): three laps on the
# first bike, ridden well, take a little under the track's record.
# Pieces: ('S', n) straight of n blocks; ('R'/'L', degrees, k) right/left curve at k 3-degree
# steps per block (degrees / (3k) blocks); ('H', n, a) hill of n blocks, up to a degrees of pitch.
LAYOUTS = [
    # 0 Green Valley: easy oval with one gentle hill on each side
    [('S', 2), ('R', 96, 4), ('H', 2, 4), ('R', 84, 4), ('S', 1)],
    # 1 Desert Run: fast sweepers and a dune
    [('R', 96, 4), ('H', 2, 3), ('R', 84, 4)],
    # 2 Coast Road: three bends along the sea
    [('S', 2), ('R', 72, 4), ('R', 60, 4), ('R', 48, 4)],
    # 3 Forest Ring: rolling hills and medium bends
    [('H', 2, 6), ('R', 96, 4), ('H', 2, 5), ('R', 84, 4), ('S', 2)],
    # 4 Night City: right-angle corners, a chicane, walls along the straights
    [('S', 1), ('R', 84, 4), ('R', 96, 4), ('L', 12, 4), ('R', 12, 4)],
    # 5 Snow Pass: steep mountain road
    [('H', 2, 8), ('R', 96, 4), ('H', 2, 7), ('R', 84, 4), ('S', 1)],
    # 6 Red Canyon: between canyon walls
    [('S', 2), ('R', 84, 4), ('S', 1), ('R', 96, 4), ('S', 1)],
    # 7 Lakeside: long flowing bends round the lake
    [('S', 2), ('R', 48, 4), ('H', 2, 3), ('S', 1), ('R', 48, 4), ('S', 1), ('R', 84, 4), ('S', 1)],
    # 8 Grand Circuit: mixed racing circuit with a crest
    [('S', 2), ('R', 60, 4), ('R', 48, 4), ('H', 2, 5), ('R', 72, 4), ('S', 2)],
]
# tracks that get roadside walls (guard rails) on their straights
WALLED = {4: 'all', 6: 'all', 8: 'some'}


def expand(layout):
    """Returns per-block (curve_steps, pitch_degrees, is_straight) of the whole circuit (the half
    layout twice)."""
    blocks, turn = [], 0
    for p in layout:
        kind = p[0]
        if kind == 'S':
            blocks += [(0, 0, True)] * p[1]
        elif kind in 'LR':
            deg, k = p[1], p[2]
            n = deg // (3 * k)
            assert n * 3 * k == deg, p
            turn += deg if kind == 'R' else -deg
            blocks += [(k if kind == 'R' else -k, 0, False)] * n
        elif kind == 'H':                         # up then down, symmetric
            n, a = p[1], p[2]
            half = n // 2
            up = [int(round(a * math.sin(math.pi * (j + 0.5) / half))) for j in range(half)]
            prof = up + [-v for v in up] + [0] * (n - 2 * half)
            blocks += [(0, v, True) for v in prof]
    assert turn == 180, (layout, turn)
    return blocks + blocks


def track_shape(blocks):
    """2-D centre line (x, y) per block start, 1 block = 1024 units, heading from the curves as
    GameCanvas converts them (3 degrees per step, 2048 units per turn)."""
    pts, x, y, h = [], 0.0, 0.0, 0
    for k, _, _ in blocks:
        pts.append((x, y))
        h += int(k * 3 * 2048 / 360)              # Java int division truncates toward 0
        a = h * 2 * math.pi / 2048
        x += 1024 * math.sin(a)
        y += 1024 * math.cos(a)
    return pts, (x, y), h


def outline(blocks):
    """36 points (angle in 2048 units, radius -128..127, height) of the track around its centre,
    for the track-select screen."""
    pts, _, _ = track_shape(blocks)
    cx = sum(p[0] for p in pts) / len(pts)
    cy = sum(p[1] for p in pts) / len(pts)
    elev, e = [], 0.0
    for _, dy, _ in blocks:
        elev.append(e)
        e += 1024 * math.sin(math.radians(dy))
    emax = max(1.0, max(abs(v) for v in elev))
    polar = []
    for (x, y), z in zip(pts, elev):
        ang = math.atan2(x - cx, y - cy) % (2 * math.pi)
        polar.append((ang, math.hypot(x - cx, y - cy), z))
    rmax = max(r for _, r, _ in polar)
    out = b''
    for i in range(36):
        target = i * 2 * math.pi / 36
        best = min(polar, key=lambda p: min(abs(p[0] - target), 2 * math.pi - abs(p[0] - target)))
        out += u16(i * 2048 // 36) + s8(int(round(best[1] / rmax * 100))) + s8(int(round(best[2] / emax * 20)))
    assert len(out) == 144
    return out


def track(t):
    th = TRACK_THEME[t]
    blocks = expand(LAYOUTS[t])
    N = len(blocks)
    assert N % 2 == 0 and 8 <= N < 65536, N
    C = 2                                         # objects per block (all empty)
    walls = WALLED.get(t)

    b = outline(blocks)
    b += u8(0)                                    # layoutValues[8] (unused)
    b += rgb(th['sky']) + rgb(th['sky'])          # [9] sky, [10] alternate sky
    b += rgb(th['fog'])                           # panelX: far tint / road fog colour
    b += rgb(th['ground']) + rgb(th['ground'])    # [11] ground, [12] alternate
    b += rgb(th['fog']) + rgb(th['fog'])          # [13] fog colour, [14] alternate
    b += u16(2048)                                # fogStart (< 5120)
    b += u8(9) + u8(10) + u8(0)                   # [2], [3]: /7 road textures (32x8), [4] unused
    b += u16(64) + u16(0) + u16(1000)             # [5] gradientSize != 0, [6] minY, [7] maxY
    b += u16(256) + u16(0)                        # road half width (!= 0), comboBonus
    b += rgb(0xFFFFFF) + rgb(0xC0C0C0)            # farColor, midColor
    b += u8(0x30)                                 # flags: bits 4-6 = 3 lanes (!= 0)
    b += rgb(0x000000) + rgb(0x202020)            # HUD bottom, shadow colour
    b += rgb(0x808080) + rgb(0x606060) + rgb(0x707070) + rgb(0x505050) + rgb(0x404040)
    b += u16(512) + u16(64) + u16(256) + u16(128)  # wall height/spread, arch height/pillar (!= 0)
    b += rgb(0) + rgb(0) + rgb(0) + rgb(0)        # 2 skipped, [15], [16]
    b += u8(0)                                    # minimap branch points
    b += u16(64) + u8(64) + u8(64) + u8(64)       # side gap + 3 shade factors
    b += u8(0)                                    # building types
    b += u16(0)                                   # roadside sprite types
    b += u8(0)                                    # skipped block
    b += u16(0)                                   # 3-D models
    # side-object (wall) types: 1 type {offset, flags (bit0 left, bit1 right), even, odd colour}
    b += u16(1) + u16(48) + u8(3) + rgb(0xE0E0E0) + rgb(0xD02020)
    b += u8(0)                                    # triggers
    # road (verge) palettes: 0 = theme verge, 1 = kerb-like alternative
    b += u8(2)
    b += rgb(th['verge'][0]) + rgb(th['verge'][1]) + u8(0) + u8(0)
    b += rgb(shade(th['verge'][0], 0.8)) + rgb(shade(th['verge'][1], 0.8)) + u8(0) + u8(0)
    b += u16(0)                                   # sprite instances
    b += u16(N) + u8(C) + u8(t) + u8(t) + s16(0)  # blockCount, columns, skyline ids, baseHeight

    for k, dy, _ in blocks:                       # packed curve / pitch / flags
        assert -16 <= k <= 15 and -16 <= dy <= 15
        b += u16(((k & 31) << 10) | ((dy & 31) << 5))
    # verge palette per block: darker verge in curves
    b += b''.join(u8(0 if straight or k == 0 else 1) for k, _, straight in blocks)
    # border texture type (0/1): alternate every 2 blocks for kerb stripes
    b += b''.join(u16(((i // 2) & 1) << 12) for i in range(N))
    b += u16(0) * (N * C)                         # object cells: empty
    pts, _, _ = track_shape(blocks)               # block positions /16 (the loader negates x)
    minx = min(p[0] for p in pts)
    miny = min(p[1] for p in pts)
    for x, y in pts:
        b += u16(int((x - minx) / 16)) + u16(int((y - miny) / 16))
    # attrTable, attrFlags, attrValues (= segment attribute: 0x40 | type = walls, 0x20 ends a run)
    attrs = [0] * N
    if walls:
        for i, (k, _, straight) in enumerate(blocks):
            if straight and 8 <= i < N - 8 and (walls == 'all' or (i // 16) % 2 == 0):
                attrs[i] = 0x40
        for i in range(N):
            if attrs[i] == 0 and attrs[i - 1] == 0x40:
                attrs[i] = 0x20
    b += u8(0) * N + u8(0) * N + b''.join(u8(a) for a in attrs)
    # sections: distinct even starts, all on lane 1, colour index < 4
    starts = [0, N // 4 & ~1, N // 2 & ~1, 3 * N // 4 & ~1]
    b += u16(len(starts)) + b''.join(u16(s) + u8(1) + u8((1, 3)[j & 1]) for j, s in enumerate(starts))
    b += u16(0) * 6 + u8(0)                       # skipped
    b += u8(8) + u8(0) + s16(-32)                 # carSpriteIndex (/6 entry 8), frame 0, skyline y offset: 112 - 16 - 32 = 64
    return b


def track_info(t):
    """Track length text: 1 block taken as 20 m."""
    n = len(expand(LAYOUTS[t]))
    return '%.1f km' % (n * 20 / 1000.0)


# =============================================================================================
# Text (/TEXT)
# =============================================================================================
def strings(pack):
    known = dict(PACKS[pack])
    if pack == 0:
        for t in range(9):
            known[TRACK_INFO_ID[t]] = track_info(t)
    out = b''
    for i in range(128):
        s = known.get(i, ' ').encode('utf-8')
        out += u16(len(s)) + s
    return u16(128) + out


def main():
    write('1', [b'', b''])
    bikes = [None] * 14
    for i in range(14):
        bikes[BIKE_ENTRY[i]] = bike(i)
    write('2', bikes)
    write('3', [track(t) for t in range(9)])
    glyphs = list(range(32, 127))
    font_map = (u16(len(glyphs)) + u16(255) + s16(7) + s16(2) + s16(1) + s16(1)
                + b''.join(u16(c) for c in glyphs))
    write('4', [font_map, font_sprite()])
    write('5', [wav(), wav()] + [midi(SOUNDS[i]) for i in range(2, 14)])
    write('6', [sprite6(i) for i in range(20)])
    write('7', [image(i) for i in range(39)])
    write('TEXT', [strings(p) for p in range(3)])


if __name__ == '__main__':
    main()
