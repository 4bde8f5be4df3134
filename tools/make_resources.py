#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: pack "/N" is folder N/, entry i is
file N/i. Placeholder art only: PNGs of one colour, TextSprite sheets whose modules are flat blocks
of one colour, a block font, silent WAVs. strings.txt and device/device.xml are hand-written.
Run from the project root: python3 tools/make_resources.py"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")


def png(w, h, rgb):
    """A w x h PNG of one colour (0xRRGGBB)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def wav(samples=800):
    """Silence: PCM 8-bit mono 8 kHz (sample 128 is zero)."""
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    data = b"\x80" * samples
    return (b"RIFF" + struct.pack("<I", 20 + len(fmt) + len(data)) + b"WAVEfmt "
            + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data)


class Sheet:
    """A TextSprite sheet (the layout TextSprite.parseData reads, flags 0x00091101; anim-frames as Sprite reads them). A block is
    (w, h, colour, ox, oy); a block of size 0 is a marker point that draws nothing. Frames and
    anims not given are empty frames and one-frame anims showing frame 0."""

    def __init__(self, *palettes):
        self.palettes = palettes  # each a list of 0xAARRGGBB
        self.modules, self.frames, self.anims = [], {}, {}

    def frame(self, f, *blocks):
        fms = []
        for w, h, c, ox, oy in blocks:
            m = (w, h, c if w and h else 0)
            if m not in self.modules:
                self.modules.append(m)
            fms.append((self.modules.index(m), ox, oy))
        self.frames[f] = fms
        return self

    def anim(self, a, *afs):
        """afs: (frame, duration, ox, oy, transform) each."""
        self.anims[a] = afs
        return self

    def data(self, nframes, nanims):
        out = struct.pack("<HIH", 0x3DF, 0x00091101, len(self.modules))
        out += b"".join(struct.pack("<BB", w, h) for w, h, c in self.modules)
        fms, heads = [], []
        for f in range(nframes):
            heads.append(struct.pack("<HH", len(self.frames.get(f, [])), len(fms)))
            fms += [struct.pack("<BbbB", m, ox, oy, 0) for m, ox, oy in self.frames.get(f, [])]
        out += struct.pack("<H", len(fms)) + b"".join(fms) + struct.pack("<H", nframes) + b"".join(heads)
        afs, heads = [], []
        for a in range(nanims):
            seq = self.anims.get(a, [(0, 1, 0, 0, 0)])
            heads.append(struct.pack("<BH", len(seq), len(afs)))
            afs += [struct.pack("<BBbbB", *af) for af in seq]
        out += struct.pack("<H", len(afs)) + b"".join(afs) + struct.pack("<H", nanims) + b"".join(heads)
        ncol = len(self.palettes[0])
        out += struct.pack("<hBB", -30584, len(self.palettes), ncol % 256)
        out += b"".join(struct.pack("<I", c) for p in self.palettes for c in p)
        out += struct.pack("<H", 0x27F1)
        for w, h, c in self.modules:
            n, px = w * h, b""
            while n > 0:
                px += bytes([128 + min(n, 127), c])
                n -= min(n, 127)
            out += struct.pack("<H", len(px)) + px
        return out


CLEAR, WHITE, BLACK, GREY = 0x00FF00FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080
UI = [CLEAR, WHITE, 0xFF408FCD, 0xFFFDFD82, 0xFFE04020, 0xFF40C040, GREY, BLACK]

# charIndex's map in TextSprite: glyph FM i of font frame 0 is the i-th character.
CHARS = (" !\"#$%&'()[]*+,-./0123456789:;=?\u00a9@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c4\u00c8\u00c9\u00cd"
         "\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db\u00a3abcdefghijklmnopqrstuvwxyz"
         "\u00e1\u00e4\u00e8\u00e9\u00ed\u00f3\u00f6\u00fa\u00fd\u00e7\u00f0\u00ea\u00f1\u00de\u00fc\u00ec\u00fb\u00f2")


def font():
    """Frame 0: FM 0 a transparent 4x8 space (its height is the line height), then one flat
    block per character, 2 wide for narrow punctuation, 5 wide otherwise. Palette 0 white (dark
    screens), palette 1 dark blue (light boxes)."""
    s = Sheet([CLEAR, WHITE], [CLEAR, 0xFF202060])
    blocks = [(4, 8, 0, 0, 0)]
    for ch in CHARS[1:]:
        blocks.append((2 if ch in "!'.,:;()[]\u00a6" else 5, 7, 1, 0, 1))
    s.frame(0, *blocks)
    assert len(CHARS) == 122
    return s.data(1, 1)


def ui0():
    """panels[0] (/9/0): map slots 59 open and 60 locked, map cursor 7, target marker 56, edge
    arrows 61 to 64, hint 3; anims 58 (map cursor), 67 (goal on the map), 49."""
    s = Sheet(UI)
    for f in range(68):
        s.frame(f, (4, 4, 1 + f % 5, -2, -2))
    s.frame(3, (5, 8, 4, 0, 0)).frame(7, (6, 5, 1, 0, 0)).frame(56, (7, 6, 4, -3, 0))
    s.frame(59, (10, 10, 5, -5, -5)).frame(60, (10, 10, 6, -5, -5)).frame(61, (6, 7, 4, -3, 0))
    s.frame(62, (7, 6, 4, -3, 0)).frame(63, (6, 7, 4, 0, -3)).frame(64, (6, 7, 4, -6, -3))
    for a in range(68):
        s.anim(a, (a, 2, 0, 0, 0), (a, 2, 0, -1, 0))
    s.anim(58, (7, 3, -12, -3, 0), (7, 3, -11, -3, 0)).anim(67, (56, 3, 0, -10, 0), (56, 3, 0, -12, 0))
    return s.data(68, 68)


def ui1():
    """panels[1] (/9/1): the intro and questionnaire draw one of its frames at (54, 60)."""
    s = Sheet(UI)
    for f in range(32):
        s.frame(f, (20, 20, 1 + f % 6, 0, 0))
    for a in range(32):
        s.anim(a, (a, 1, 0, 0, 0))
    return s.data(32, 32)


def ui3():
    """panels[3] (/9/3), sprites at (64, 69..74): tabs 3/6 (frames 2/5), pages 8/10, scroll
    arrows 9/11, bubbles 15 to 17 (FM 1 = text anchor), editor panel 19 (FMs 40 to 43 = row
    labels), labels 22 to 29, more-text mark 18, menu bullet 30."""
    s = Sheet(UI)
    for f in range(31):
        s.frame(f, (6, 6, 1 + f % 6, -3, -3))
    s.frame(2, (62, 10, 2, -62, -64)).frame(3, (30, 6, 1, -46, -62))
    s.frame(5, (62, 10, 2, 0, -64)).frame(6, (30, 6, 1, 16, -62))
    s.frame(8, (110, 60, 2, -55, -52), (110, 60, 2, -55, 8))
    s.frame(10, (110, 60, 3, -55, -52), (110, 60, 3, -55, 8))
    s.frame(9, (5, 5, 1, 55, -45)).frame(11, (5, 5, 1, 55, 52))
    for f, c in ((15, 1), (16, 5), (17, 3)):
        s.frame(f, (120, 24, c, -60, -22), (0, 0, 0, 0, -19), (0, 0, 0, 0, 0), (0, 0, 0, 0, 0))
    # down to y 120: the labels of rows 3-8; open at x 4-50, y 8-56, where the editor draws the hero
    s.frame(19, (74, 62, 2, -14, -66), (46, 14, 2, -60, -18), (120, 50, 2, -60, -4),
            *([(0, 0, 0, 0, 0)] * 37 + [(0, 0, 0, -10, -60), (0, 0, 0, -10, -48),
                                        (0, 0, 0, -10, -24), (0, 0, 0, -10, -36)]))
    s.frame(20, (120, 2, 1, -60, -4))
    for f in (22, 24, 25, 26, 28):
        s.frame(f, (40, 7, 1, 0, 0))
    for f in (23, 27, 29):
        s.frame(f, (3, 7, 4, -5, 0), (3, 7, 4, 42, 0))
    s.frame(18, (4, 3, 1, 0, 0)).frame(30, (5, 5, 4, 0, 0))
    for a in range(31):
        s.anim(a, (a, 1, 0, 0, 0))
    for a in (9, 11, 23, 27, 29):
        s.anim(a, (a, 3, 0, 0, 0), (a, 3, 1, 0, 0))
    return s.data(31, 31)


def character(colours, blocks=((12, 24, 1, -6, -24), (3, 3, 1, 6, -20))):
    """A character sheet: frame f a 12x24 block standing on its point with a nose block in front
    (anim a shows frame a), one palette per colour so that data[15] picks the colour. The hero's
    body sets (/2/7, /2/9) stack three blocks instead, modules 0-2, which frameData (/2/8, /2/10)
    gives to parts 3, 0 and 2, the hair 3 pixels to the front. Facing 1 draws them mirrored."""
    s = Sheet(*[[CLEAR, c] for c in colours])
    for f in range(64):
        s.frame(f, *blocks)
    for a in range(64):
        s.anim(a, (a, 2, 0, 0, 0), (a, 2, 0, -1, 0))
    return s.data(64, 64)


BODY = ((12, 6, 1, -3, -24), (12, 10, 1, -6, -18), (12, 8, 1, -6, -8))  # hair (part 3), top (0), legs (2)


def part(*variants):
    """A part sheet (/2/12 + 4 * set + part): one module per variant (w, h), the module that
    loadOutfit puts in place of the body's module of that part; 16 palettes, one per colour value
    0-15 of the editor."""
    s = Sheet(*[[CLEAR, c] for c in SKINS + [0xFF000000 | c >> 1 & 0x7F7F7F for c in SKINS]])
    s.frame(0, *[(w, h, 1, 0, 0) for w, h in variants])
    return s.data(1, 1)


# GameData's entries (layouts as GameData.initTables and its readers take them): /2/4 the cast
# table (zone spots, then one 49-byte row per character), /2/5 the action table.
U = 256  # world units per pixel
# Spots and homes stand on free floor tiles at least 32 px apart, so that the hero, who selects
# characters within 20 px, can stand by one alone, with free floor below, where a talk puts him.
SPOT = [[(x * U, y * U) for x, y in ((40, 56), (104, 72), (40, 104), (88, 104), (120, 104))]] * 4
# (story id, home zone, home x, home y, kind, sheet, stat 9); None is row 7, the hero (slot 0).
CAST = [(1, 1, 72, 72, 50, 2, 0), (2, 1, 8, 104, 50, 2, 0), (3, 2, 72, 72, 50, 2, 0),
        (4, 2, 8, 104, 50, 2, 0), (8, 3, 72, 72, 50, 0, 0), (9, 3, 8, 104, 50, 1, 0),
        (10, 0, 72, 72, 50, 2, 0), None, (11, 0, 8, 104, 50, 2, 0), (12, 3, 88, 104, 50, 2, 0),
        (14, 1, 88, 104, 50, 2, 0)]


def gamedata_entries():
    cast = bytearray([len(SPOT), len(SPOT[0])])
    for zone in SPOT:
        for x, y in zone:
            cast += struct.pack(">2i", x, y)
    cast.append(len(CAST))
    slot = 0
    for entry in CAST:
        story, zone, x, y, kind, sheet, rel = entry or (0, -1, 0, 0, 0, 0, 0)
        slot += entry is not None
        data, stats = [0] * 16, [0] * 25
        data[0], data[1], data[2], data[3] = zone, slot if entry else 0, kind, sheet
        data[5], data[7], data[13], data[14] = data[1], -1, story, OBJECT_ROW.get(story, 0)
        stats[9] = rel
        cast += struct.pack(">16b25b2i", *(data + stats + [x * U, y * U]))
    actions = bytearray([4, 4])  # columns, rows; records: 5 animation, 6-7 x y, 8 effect, 10-15 cost
    for r in range(16):  # the gifts (category 1, items 0-2) cost 20, 100 and 50 money (stat 24)
        cost = {4: 20, 5: 100, 6: 50}.get(r)
        actions += bytes([0, 0, 0, 0, 0, 0, 0, 0, 10, 0]) + (struct.pack(">BBhH", 1, 24, cost, 0) if cost else bytes(6))
    return {"2/4": bytes(cast), "2/5": bytes(actions)}


# Battle's entries (layouts as Battle.buildMap and its readers take them): every zone is 4 rooms of 4 x 4 tiles,
# 2 x 2, with the same objects (kind, u, v in world tiles; an object's front tile is u, v + 1).
OBJECTS = [(9, 1, 0), (7, 3, 0), (28, 0, 2), (22, 5, 0), (23, 7, 0), (27, 7, 2)]
KINDS = {9: (0, 700, [20, 0, 1, 2]), 7: (6, 701, [3, 4, 5, 6, 7]), 22: (12, 702, [8, 9, 10, 11, 12]),
         23: (18, 703, [14, 15, 16, 17, 18]), 27: (24, 704, [13, 19, 21, 22]), 28: (30, 705, []),
         10: (36, 706, [])}  # anim, name, menu
# The characters whose story lines change "their" object (data[14]) own one (kind 10) near their
# home, with free floor in front, at least 20 px from every spot and home: story id: zone, u, v.
OWN = {2: (1, 1, 4), 11: (0, 1, 4), 8: (3, 5, 2), 9: (3, 1, 4), 12: (3, 4, 6)}
ROOMS = ((0, 0), (4, 0), (0, 4), (4, 4))  # first tile of each room of a zone, in record order


def zone_objects(zone):
    """(kind, u, v) of the objects of each room of zone, in record order."""
    own = [(10, u, v) for z, u, v in OWN.values() if z == zone]
    return [[(k, u, v) for k, u, v in OBJECTS + own if 0 <= u - du < 4 and 0 <= v - dv < 4] for du, dv in ROOMS]


# Battle.objects row (data[14]) of each story id: Battle.buildRows numbers the objects room by room.
OBJECT_ROW = {story: sum(zone_objects(z), []).index((10, u, v)) for story, (z, u, v) in OWN.items()}
# action type: (minutes, [(stat, amount taken)]), a negative amount is a gain; others 30 min, free
# 21 and 22 at the mirror (kind 27) are the outfits that step 32 asks for: from the default look
# the dress puts set 0's top and legs (stats 4, 6) at 5 and 3, the suit set 1's at 4 and 4.
COSTS = {0: (120, [(24, -100)]), 7: (60, [(24, -50)]), 2: (30, [(24, 5)]), 21: (30, [(24, 5), (4, -5), (6, -3)]),
         22: (30, [(24, 5), (4, -3), (6, -2)]), 8: (30, [(24, 25)]), 4: (30, [(14, -10)]), 12: (30, [(14, -20)])}
TALK = [[23, 24, 26, 25], [27, 28, 29, 30], [31, 32, 33], [40, 41, 42, 43], [44, 45, 46, 47]]
# story effects: step, object kind, next step, target id (255 partner), target is a character, line
EFFECTS = [(1, 27, 2, 9, 0, 740), (2, 9, 3, 9, 0, 741), (8, 23, 9, 4, 1, 742), (10, 7, 11, 4, 1, 743),
           (16, 7, 17, 255, 1, 744), (18, 7, 19, 255, 1, 745), (31, 27, 32, 12, 1, 746)]


def battle_entries():
    rooms, links = b"", b""
    for zone in range(4):
        for (du, dv), room in zip(ROOMS, zone_objects(zone)):
            rec = bytearray(90)  # zone, width, height, tiles (checkered floors 0 and 2), objects
            rec[0:3] = bytes([zone, 4, 4])
            rec[3:19] = bytes(0 if (u + v) % 2 == 0 else 2 for v in range(4) for u in range(4))
            objs = [(k, u - du, v - dv, 0) for k, u, v in room]
            rec[39] = len(objs)
            rec[40:40 + 4 * len(objs)] = bytes(b for o in objs for b in o)
            rooms += bytes(rec)
        links += bytes([4 * zone, 4 * zone + 1, 0, 4 * zone, 4 * zone + 2, 1, 4 * zone + 1, 4 * zone + 3, 1])
    actions = struct.pack(">H", 23) + b"".join(struct.pack(">H8B", 710 + t, 4, 2, 0, t, 0, 0, 0, 255) for t in range(23))
    types = struct.pack(">H", 23)
    for t in range(23):
        minutes, cost = COSTS.get(t, (30, []))
        types += bytes([t, minutes, 0, 3, 0, len(cost)]) + b"".join(struct.pack(">Bh", *c) for c in cost)
    objects = bytearray(380)
    for kind, (anim, name, menu) in KINDS.items():
        objects[kind * 10:kind * 10 + 4 + len(menu)] = struct.pack(">BHB", anim, name, len(menu)) + bytes(menu)
    tiles, things = Sheet([CLEAR, 0xFF7A9A5A, 0xFF6A8A4A]), Sheet([CLEAR] + [0xFF000000 | c for c in (
        0xC08040, 0x4080C0, 0xC0C040, 0x80C080, 0xC040C0, 0xE0E0E0, 0x806040)])
    for f in range(7):
        things.frame(f, (32, 24, f + 1, 0, 0))
    for a in range(42):
        things.anim(a, (a // 6, 1, 0, 0, 0))
    return {"7/0": tiles.frame(0, (32, 16, 1, 0, 0)).frame(1, (32, 16, 2, 0, 0)).data(2, 0),
            "7/1": struct.pack(">H", 16) + rooms, "7/2": things.data(7, 42),
            "7/3": struct.pack(">H", 12) + links, "7/4": actions, "7/5": bytes(2), "7/6": types,
            "7/7": b"".join(bytes([len(l)]) + b"".join(struct.pack(">H", i) for i in l) for l in TALK),
            "7/8": bytes([len(EFFECTS)]) + b"".join(struct.pack(">5BH", *e) for e in EFFECTS),
            "2/1": bytes([0, 0, 0, 1, 1, 0]), "2/2": bytes([255] * 3), "2/3": bytes(objects)}


def results_icons():
    """examples/res/results/0, the MainCanvas example's icons: frames 0 to 371, all empty but the
    counter bar 0, the stat icons and the ticker icons."""
    s = Sheet(UI).frame(0, (77, 8, 2, 0, 0))
    for i, f in enumerate((169, 256, 287, 288, 290, 291, 292, 293, 294, 295, 296, 297)):
        s.frame(f, (16, 16, 3 + i % 4, 0, 0))
    for f in (368, 370, 371):
        s.frame(f, (12, 12, 1, 0, 0))
    return s.data(372, 1)


SKINS = [0xFFE04020, 0xFF4060E0, 0xFF40C040, 0xFFE0C020, 0xFFC040C0, 0xFF40C0C0, 0xFFE08040, 0xFF808080]

FILES = {  # pack/entry under src/main/resources; other files under the project root
    "examples/res/results/0": results_icons(),
    "0/0": png(128, 149, 0x202040),  # intro picture, centred at (64, 74)
    "0/1": png(128, 149, 0x204060),  # menu background, drawn at (0, 0)
    "0/2": png(17, 7, 0x50B4E0),  # menu cursor
    "0/3": png(60, 10, 0x408FCD),  # "more games" banner row
    "2/0": font(),  # the game font, read at load step 4
    "2/6": b"",  # read at load step 5 and dropped
    "2/8": bytes([3, 0, 2]), "2/10": bytes([3, 0, 2]),  # part of each module of the body
    "2/7": character(SKINS, BODY), "2/9": character(SKINS, BODY), "2/11": character(SKINS),
    # tops and legs: variants 0-2 of the editor, then those an outfit (one bought on any look) reaches
    "2/12": part((12, 10), (10, 10), (12, 7), (12, 9), (10, 8), (12, 16), (10, 6), (8, 10)),  # set 0: top
    "2/14": part((12, 8), (8, 8), (12, 5), (10, 4), (12, 6), (10, 7)),  # set 0: legs
    "2/15": part((12, 6), (12, 3), (10, 8)),  # set 0: hair
    "2/16": part((12, 10), (10, 10), (12, 7), (12, 9), (12, 11), (10, 8), (10, 6), (8, 10)),  # set 1: top
    "2/18": part((12, 8), (8, 8), (12, 5), (10, 4), (12, 9), (10, 7)),  # set 1: legs
    "2/19": part((12, 6), (12, 3), (10, 8)),  # set 1: hair
    "9/0": ui0(), "9/1": ui1(), "9/3": ui3(),
    "9/5": png(128, 112, 0x306030),  # travel map; the zone name is written below it
    "s0.wav": wav(), "s1.wav": wav(), "s3.wav": wav(),
}

FILES.update(gamedata_entries())
FILES.update(battle_entries())

if __name__ == "__main__":
    for name, data in sorted(FILES.items()):
        path = os.path.join(ROOT, name if name.startswith("examples/") else "src/main/resources/" + name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        print("%-8s %6d bytes" % (name, len(data)))
