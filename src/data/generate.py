#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/, and the animation-frame
table src/main/java/FrameTable.java. Python 3 standard library only.
Run from the repository root:  python3 src/data/generate.py

Formats (read by Game.java): packs /misc.dat /s.dat /t.dat /b.dat = int32 N, N x (int32 offset,
int32 size), the 772 bytes [37, 809) shared by every PNG of the pack ("PLTE" + 256 colours), then
each PNG with those bytes cut out, back to back. Short tables (1.dat, 4.dat, the tile attributes)
= int32 count + big-endian int16s. Maps = 15 x W little-endian uint16, value (row r, col c) at r*W+c.
The art is placeholder: plain single-colour blocks, one colour family per role."""
import colorsys, math, os, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
HERE = os.path.join(ROOT, 'src', 'data')

# ---- Colours: one 256-entry palette shared by every pack --------------------------------------
COLOURS = {
    'black': 0x000000, 'menu': 0x182848, 'splash': 0x2850A0, 'hud': 0x283848,
    'banner': 0xE0B000, 'gameover': 0xA00000, 'filler': 0x404040, 'default': 0x808080,
    'player0': 0x80C0FF, 'player1': 0x50A0FF, 'player2': 0x2080FF, 'player3': 0x1060D0,
    'player4': 0x0840A0, 'escort': 0xB0B0E0,                                     # player: blues
    'shot': 0xFFFF00, 'charge': 0xFFD000, 'glow': 0xFFFFA0, 'homing': 0xD0FF40,  # player shots: yellows
    'enemy': 0x30C030, 'enemy2': 0x208020, 'swoop': 0x00FF90, 'swoop2': 0x00B070,  # enemies: greens
    'heavy': 0x207020, 'heavy2': 0x305830, 'carrier': 0xA0D000, 'carrier2': 0x789800,
    'marker': 0xA060E0,                                                           # end marker: violet
    'eshot': 0xFF2020,                                                            # enemy shots: red
    'pk_homing': 0xFF40FF, 'pk_speed': 0xFFFFFF,                                  # pickups: magenta, white
    'fx0': 0xFFE060, 'fx1': 0xFFA000, 'fx2': 0xFF6000, 'fx3': 0xC03000,          # effects: oranges
}
for i in range(10):  # digits 0-9: one hue each
    COLOURS['d%d' % i] = int(''.join('%02x' % int(v * 255) for v in colorsys.hsv_to_rgb(i / 10, .55, 1)), 16)
# Terrain (rock, floor surface, ceiling surface) and background per stage 1..7.
TERRAIN = [(0x6A4A2A, 0xA07840, 0x805C38), (0x4A5868, 0x8090A8, 0x687890), (0x2A5858, 0x509090, 0x407878),
           (0x5A4468, 0x9070A8, 0x785C90), (0x5A5A28, 0x909048, 0x787838), (0x683424, 0xA05838, 0x884830),
           (0x404050, 0x787890, 0x606078)]
BACKS = [0x101830, 0x181028, 0x002020, 0x201810, 0x102010, 0x200818, 0x080820]
for s in range(7):
    COLOURS.update({'rock%d' % s: TERRAIN[s][0], 'floor%d' % s: TERRAIN[s][1],
                    'ceil%d' % s: TERRAIN[s][2], 'edge%d' % s: (TERRAIN[s][0] >> 1) & 0x7F7F7F,  # half as bright
                    'bg%d' % s: BACKS[s]})
PAL = {name: i for i, name in enumerate(COLOURS)}
PLTE = b''.join(struct.pack('>I', rgb)[1:] for rgb in COLOURS.values()).ljust(768, b'\0')
assert len(PAL) <= 256


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, pixels):
    """Colour type 3, depth 8, PLTE of 256 entries right after IHDR (bytes 37..808 = PLTE)."""
    raw = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', PLTE) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(w, h, colour):
    return png(w, h, bytes([PAL[colour]]) * (w * h))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(name, pngs):
    header = pngs[0][37:809]
    assert all(p[37:809] == header for p in pngs)
    entries = [p[:37] + p[809:] for p in pngs]
    table, offset = b'', 0
    for e in entries:
        table += struct.pack('>ii', offset, len(e))
        offset += len(e)
    write(name, struct.pack('>i', len(entries)) + table + header + b''.join(entries))


def shorts(name, values):
    write(name, struct.pack('>i%dh' % len(values), len(values), *values))


# ---- Sprites and the frame table -----------------------------------------------------------
# One row per animation id: (name, frames); a frame is (width, height, colour). Equal frames
# share one s.dat entry. Every frame lands below 210, so all are decoded once at the first load.
def held(frames, n):  # each frame shown for n ticks (entities step one frame per tick)
    return [f for f in frames for _ in range(n)]


ANIMS = [
    ('player tilt, up to down', [(32, 16, 'player%d' % i) for i in range(5)]),
    ('shot', [(8, 4, 'shot')]),
    ('charged shot 1', [(10, 6, 'charge')]), ('charged shot 2', [(12, 8, 'charge')]),
    ('charged shot 3', [(16, 10, 'charge')]), ('charged shot 4', [(20, 12, 'charge')]),
    ('charged shot 5', [(24, 14, 'charge')]),
    ('charge glow', [(10, 10, 'glow')]),
    ('stage-1 escort', [(24, 12, 'escort')]),
    ('homing missile', [(8, 6, 'homing')] * 32),  # behaviour 29 picks frames 0..31
    ('enemy shot', [(6, 6, 'eshot')]),
    ('wall hit', held([(8, 8, 'fx0'), (8, 8, 'fx1'), (8, 8, 'fx2')], 2)),
    ('player death', held([(24, 24, c) for c in ('fx0', 'fx1', 'fx2', 'fx3')], 4)),
    ('small explosion', held([(16, 16, c) for c in ('fx0', 'fx1', 'fx2', 'fx3')], 2)),
    ('big explosion', held([(24, 24, c) for c in ('fx0', 'fx1', 'fx2', 'fx3')], 3)),
    ('speed-up flash', held([(20, 20, 'fx0'), (20, 20, 'fx1')], 4)),
    ('turret', held([(24, 16, 'enemy'), (24, 16, 'enemy2')], 8)),
    ('swooper', held([(20, 14, 'swoop'), (20, 14, 'swoop2')], 6)),
    ('heavy', held([(32, 24, 'heavy'), (32, 24, 'heavy2')], 8)),
    ('carrier', held([(24, 16, 'carrier'), (24, 16, 'carrier2')], 6)),
    ('end marker', [(32, 32, 'marker')]),
    ('homing pickup', [(12, 12, 'pk_homing')]),
    ('speed pickup', [(12, 12, 'pk_speed')]),
    ('any other kind', [(16, 16, 'default')]),
    # Game.checkTerrainCollisions sizes slot 0 while its hit points are > 0, even after the player left the
    # slot; the empty kind 0 then keeps the last frame number (a byte), so its row has 128 frames.
    ('empty slot', [(16, 16, 'default')] * 128),
]
ANIM = {name: i for i, (name, _) in enumerate(ANIMS)}
SPRITES = []  # s.dat entries 0.. as (w, h, colour)
FRAMES = []
for name, frames in ANIMS:
    for f in frames:
        if f not in SPRITES:
            SPRITES.append(f)
    FRAMES.append([SPRITES.index(f) for f in frames])
assert len(SPRITES) <= 210

# ---- Kinds (1.dat) ---------------------------------------------------------------------------
# tileType: 0 pickup, 1 player shot, 2 inert, 3 player, 4 enemy shot, 5 enemy, 6 boss, 8 effect.
# kind: (animation, tileType, behaviour, fire mode, baseHitPoints = hit points / score / 200, x, y offset)
DEFAULT = ('any other kind', 8, 1, 0, 1, 0, 0)
KINDS = {
    0: ('empty slot', 11, 1, 0, 1, 0, 0),      # empty slot: a tileType outside 0..10 is never drawn
    1: ('player tilt, up to down', 3, 0, 0, 1, 0, 0),
    2: ('charge glow', 2, 3, 0, 1, 20, 0),       # copies its parent (the player)
    8: ('stage-1 escort', 2, 8, 0, 1, 0, -20),   # copies the player's velocity
    15: ('enemy shot', 4, 2, 0, 1, 0, 0),        # behaviour 2 has no case: keeps its aimed velocity
    29: ('homing missile', 1, 29, 0, 2, 0, 0),
    30: ('homing missile', 1, 29, 0, 2, 0, 0),
    33: ('shot', 1, 33, 0, 1, 0, 0),
    37: ('player death', 8, 0, 0, 1, 0, 0),     # its last frame ends the life
    38: ('big explosion', 8, 1, 0, 1, 0, 0),
    39: ('small explosion', 8, 1, 0, 1, 0, 0),
    52: ('homing pickup', 0, 1, 0, 1, 0, 0),
    53: ('speed pickup', 0, 1, 0, 1, 0, 0),
    70: ('speed-up flash', 8, 8, 0, 1, 0, 0),
    195: ('carrier', 5, 69, 0, 3, 0, 0),        # flies left, drops the speed pickup 53
    330: ('turret', 5, 1, 6, 1, 0, 8),          # stands on floor or ceiling, fires often
    331: ('heavy', 5, 1, 0, 100, 0, 0),         # 50 hit points, 20000 points
    332: ('end marker', 6, 1, 0, 127, 0, 0),    # invulnerable; gives the end-of-stage explosions a cell
    333: ('swooper', 5, 70, 1, 2, 0, 0),        # waves leftwards, fires in the left two thirds
}
for k in (10, 11, 13, 35, 36, 137):
    KINDS[k] = ('wall hit', 8, 1, 0, 1, 0, 0)
for k in range(23, 28):
    KINDS[k] = ('charged shot %d' % (k - 22), 1, 23, 0, 2 * (k - 22), 0, 0)


def kind_tables():
    blocks = [[0] * 384 for _ in range(11)]
    for k in range(384):
        anim, tile, beh, fire, item, dx, dy = KINDS.get(k, DEFAULT)
        for b, v in ((0, tile), (1, ANIM[anim]), (2, fire), (3, beh), (7, dx), (8, dy), (9, fire), (10, item)):
            blocks[b][k] = v
    return [v for b in blocks for v in b]  # blocks 4 (spawn shift), 5 (child kind), 6 stay 0


# ---- Stages ----------------------------------------------------------------------------------
# width, terrain (one character per 8 columns: '.' open, '^' floor hill, 'v' low ceiling,
# 'x' both, 'X' narrow pass; rows 5..9 always stay open), spawn cycle (one character every 6
# columns from column 32: f/c turret on floor/ceiling, s swooper, h heavy, k carrier, p homing
# pickup, - nothing).
STAGES = [
    (270, '.....^^..vv..x..^^.vv..X..^.v..x...', 'fs-hcp-fks-ch-s-f'),
    (188, '....^.v.x.^^.vv.X..^v...', 'fsc-kh-fps-c-s'),
    (192, '....vv.^^.x..X.v^.x.....', 'cfs-hkf-sp-c'),
    (192, '....^^.x.vv.X.^v..x.....', 'fcsk-h-sfp-c'),
    (192, '....x.^.v.X.^^.vv.x.....', 'sfc-khs-pf-c'),
    (192, '....v^.X.x..^^vv.X......', 'fcs-hk-fsp-c'),
    (192, '....^v.x.X.^^.vv.x.X....', 'csf-kh-sfpc-'),
]
SPAWN = {'f': 330, 'c': 330, 's': 333, 'h': 331, 'k': 195, 'p': 52}
CHECKPOINT, MARKER = 383, 332


def stage_maps(width, terrain, cycle):
    level = [[0] * width for _ in range(15)]
    sprite = [[0] * width for _ in range(15)]
    tops = []
    for c in range(width):
        t = terrain[c // 8] if c // 8 < len(terrain) else '.'
        ceil, floor = {'.': (1, 13), '^': (1, 11), 'v': (3, 13), 'x': (3, 11), 'X': (4, 10)}[t]
        tops.append((ceil, floor))
        for r in range(15):
            level[r][c] = 3 if r == ceil else 2 if r == floor else 1 if r < ceil or r > floor else 0
    # Last checkpoint <= W-13; the end marker 4 columns on must stay below column 256 (spawn columns
    # are stored as bytes); the stage ends after the 2000-tick wait once scrolling stops at last-9.
    last = width - 20 if width < 256 else 240
    checkpoints = (0, last // 2, last)
    for c in checkpoints:
        sprite[0][c] = CHECKPOINT
    for i, c in enumerate(range(32, last - 3, 6)):
        ch = cycle[i % len(cycle)]
        if ch != '-' and c not in checkpoints:
            near = tops[c - 1:c + 2]  # a turret's sprite spans its column's neighbours
            row = {'f': min(t[1] for t in near) - 1, 'c': max(t[0] for t in near) + 1,
                   's': 6 + 2 * (i % 2), 'h': 7, 'k': 5, 'p': 8}[ch]
            sprite[row][c] = SPAWN[ch]
    sprite[6][last + 4] = MARKER   # on screen when scrolling stops at column last - 9
    return level, sprite


def map_file(grid):
    flat = [v for row in grid for v in row]
    return struct.pack('<%dH' % len(flat), *flat)


# ---- Tile attributes: per stage 576 remaps, 576 transforms, 576 shapes (+ extras, all 0) ----
def tile_attributes():
    t = [0] * 17087
    for s in range(7):
        for tile in (1, 2, 3):
            t[1728 * s + 1152 + tile] = 1  # solid
    return t


def tile_sheet(s):
    """512x384: tile t at (16*(t%32), 16*(t/32)); 1 rock, 2 floor surface, 3 ceiling surface."""
    px = bytearray(512 * 384)
    for t in range(768):
        colour = ('floor%d' if t == 2 else 'ceil%d' if t == 3 else 'rock%d') % s
        x0, y0 = 16 * (t % 32), 16 * (t // 32)
        for y in range(16):
            edge = y in (0, 15)
            for x in range(16):
                px[(y0 + y) * 512 + x0 + x] = PAL[('edge%d' % s) if edge or x in (0, 15) else colour]
    return png(512, 384, px)


# ---- Texts (/l.dat) --------------------------------------------------------------------------
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def texts():
    names, rows = None, []
    with open(os.path.join(HERE, 'texts.txt'), encoding='utf-8') as f:
        for line in f:
            if line.startswith('#') or not line.strip():
                continue
            fields = line.rstrip('\n').split('|')
            assert len(fields) == 7 and fields[6] == '', line
            if fields[0] == 'names':
                names = fields[1:6]
            else:
                assert int(fields[0]) == len(rows), line
                rows.append(fields[1:6])
    data = b''.join(map(utf, names)) + b''.join(utf(row[lang]) for lang in range(5) for row in rows)
    return struct.pack('>i', 5 + 5 * len(rows)) + data


# ---- Music: format-0 MIDI, a few notes each ---------------------------------------------------
def midi(n):
    root = 48 + (n * 5) % 12
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, (n * 9) % 80])
    for step in (0, 4, 7, 12, 7, 4, 0, -5)[:4 + n % 5]:
        ev += bytes([0, 0x90, root + step, 96, 0x83, 0x60, 0x80, root + step, 0])  # 480 ticks
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def frame_table_java():
    rows = ''
    for i, f in enumerate(FRAMES):
        cells = [', '.join(map(str, f[j:j + 32])) for j in range(0, len(f), 32)]
        rows += '        // %d %s\n        {%s},\n' % (i, ANIMS[i][0], (',\n         ').join(cells))
    return ('/*\n * Animation-frame table: frames[animation id][frame] = s.dat sprite index (0..457).\n'
            ' * 1.dat block 384 gives each kind its animation id; row 0 is the player\'s tilt.\n'
            ' * Written by src/data/generate.py together with s.dat and 1.dat: edit the rows there.\n */\n'
            'public final class FrameTable {\n    public static final int[][] frames = {\n'
            + rows + '    };\n}\n')


def main():
    os.makedirs(OUT, exist_ok=True)
    write('l.dat', texts())
    write('00logoBackground.png', solid(320, 240, 'menu'))
    pack('misc.dat', [solid(1, 1, 'black'), solid(240, 120, 'splash'), solid(240, 80, 'hud'),
                      solid(160, 32, 'banner'), solid(160, 32, 'gameover')]
         + [solid(12, 16, 'd%d' % i) for i in range(10)])
    pack('s.dat', [solid(*s) for s in SPRITES] + [solid(8, 8, 'filler')] * (458 - len(SPRITES)))
    sheets = [tile_sheet(s) for s in range(7)]
    pack('t.dat', sheets + [sheets[0], sheets[1], sheets[2], sheets[3], sheets[4], sheets[5], sheets[6]])
    pack('b.dat', [solid(320, 240, 'bg%d' % s) for s in range(7)])
    shorts('1.dat', kind_tables())
    shorts('4.dat', [round(1000 * math.sin(math.radians(d))) for d in range(91)])
    shorts('Map_Tile_Attributes_numberFile.dat', tile_attributes())
    for n, (width, terrain, cycle) in enumerate(STAGES, 1):
        level, sprite = stage_maps(width, terrain, cycle)
        write('Level%d.map' % n, map_file(level))
        write('Sprite%d.map' % n, map_file(sprite))
    for n in [0] + list(range(2, 14)):
        write('%d.mid' % n, midi(n))
    with open(os.path.join(ROOT, 'src', 'main', 'java', 'FrameTable.java'), 'w') as f:
        f.write(frame_table_java())


if __name__ == '__main__':
    main()
