#!/usr/bin/env python3
"""Writes every file under src/main/resources from the readable tables in this script (python3, stdlib only).

Run it after changing a table: python3 data/make.py. The build does not run it; its output is committed.
Each binary layout below is the one the game's own loader reads (named at each writer). Index bytes point into the
constant pools of the game's interfaces (TrackIds, CareerIds, PieceIds, CarDataIds, UpgradeTextIds, ImageIds, ModelIds):
the script reads those pools from the Java sources and stops if a wanted value is not in its pool.
"""
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# ---------------------------------------------------------------------------------------------------------------
# helpers

class Data(bytearray):
    """Big-endian writer in DataInputStream's terms."""
    def b(self, *v):
        for x in v:
            self += struct.pack('>b', x)
        return self

    def ub(self, *v):
        for x in v:
            self += struct.pack('>B', x)
        return self

    def h(self, *v):
        for x in v:
            self += struct.pack('>h', x)
        return self

    def i(self, *v):
        for x in v:
            self += struct.pack('>i', x)
        return self


def pool(iface, name):
    """The values of the array constant `name` in src/main/java/unnamed/<iface>.java."""
    text = open(os.path.join(SRC, iface + '.java')).read()
    m = re.search(r'\b' + name + r'\s*(\[\])?\s*=\s*\{([^}]*)\}', text)
    if not m:
        raise SystemExit('%s.%s not found' % (iface, name))
    return [int(v) for v in m.group(2).replace('\n', ' ').split(',') if v.strip()]


def ix(values, value, what):
    """Index of `value` in an interface pool."""
    if value not in values:
        raise SystemExit('%s: %d is not in the pool' % (what, value))
    return values.index(value)


def fx(v):
    """16.16 fixed point."""
    return int(round(v * 65536))


def png(w, h, rgba=(0, 0, 0, 0)):
    """A w x h PNG of one colour (RGBA, 8 bits); fully transparent by default."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


FILES = {}


def put(path, data):
    FILES[path] = bytes(data)


PATHS = re.findall(r'"(/[a-z]+)"', open(os.path.join(SRC, 'ResourceTable.java')).read())


def res(rid, data):
    """Resource id -> its file ResourceTable.resourcePaths[id]."""
    put(PATHS[rid], data)


# ---------------------------------------------------------------------------------------------------------------
# texts: id -> English text ('|' breaks a line; text 50 gets the MIDlet-Version at its \0). Ids with no entry are
# empty lines (the whole bank must stay within the 5000 bytes GameEngine reads).

TEXTS = {
    0: '', 1: '',
    # pause menu in the race (GameScene overlay 1) and its confirms
    6: 'Resume', 7: 'Restart', 9: 'Restart the race?', 10: 'Quit', 11: 'Quit to the menu?',
    22: 'Options', 24: 'About', 25: 'Help', 5: 'Back',
    # help and about pages (paged text boxes)
    50: 'Need for Speed|Most Wanted 2|Version \\0',
    51: 'Race to win cash, buy cars and upgrades, and beat the boss of each chapter to open the next one.|'
        '|Keys:|2 or Up: nitro|4 and 6 or Left and Right: steer|8 or Down: brake|'
        '5 or Fire: drift; press again to end it|Right soft key: pause|'
        '|Nitro fills as you drive fast. Drift through corners to score points.',
    54: 'Tutorial', 58: 'Loading...', 64: 'Secret car', 70: 'Sold by SMS',
    # options items (race options page) and check marks
    80: 'Sound', 81: 'Vibration', 82: 'HUD', 85: '[x]', 86: '[ ]',
    # best records on the pre-race panel (rows 92-97; 98 when there is none yet)
    92: 'Best lap', 93: 'Best time', 94: 'Best drift', 95: 'Best time', 96: 'Best score', 97: 'Best result',
    98: '--',
    102: 'Page', 103: '/', 105: 'Race again?', 149: 'Results', 153: 'Race info',
    # career chapters
    154: 'Chapter 1: Rookie', 155: 'Chapter 2: Street', 156: 'Chapter 3: Pro', 157: 'Chapter 4: Most Wanted',
    158: 'Escaped!', 159: 'Busted!',
    # car names (GameEngine.mapCarToModel)
    188: 'Volkswagen R21', 189: 'Nissan 350Z', 190: 'BMW M3 E92', 191: 'Shelby GT500KR',
    192: 'Porsche 911 Turbo', 193: 'Nissan GT-R (R35)', 194: 'Mercedes Benz SL65 AMG', 195: 'Audi RS4',
    196: 'You won!', 197: 'You lost',
    # race HUD and result table (GameScene)
    106: 'Lap', 107: 'Pos', 108: 'Time', 109: 'Best', 110: 'Total', 111: 'km/h', 142: 'Paused', 150: 'Are you sure?',
    160: 'Police car', 161: 'taken down!', 170: 'Taken down',  # 160 161: GameScene.collectPiece
    88: 'Lap time ', 90: 'Final lap', 104: 'done', 259: 'Hit +',  # the lap box (GameScene), a target's points
    172: 'Prize', 173: 'Position', 174: 'Time', 175: 'Penalty',
    177: 'Score', 178: 'Hits', 180: 'Trap 1', 181: 'Trap 2', 182: 'Trap 3', 183: 'Trap 4',
    184: 'Trap 5', 185: 'Trap 6', 186: 'Cash won', 267: 'm', 270: 'Total',
    # menus (GameScreen)
    134: 'Quick race', 112: 'Garage', 113: 'Upgrades', 114: 'Career', 115: 'More games', 116: 'Online',
    117: 'Unlock full game', 118: 'Get more games', 119: 'Main menu', 120: 'Quit the game?', 121: 'Prize: ',
    122: 'Owned',
    123: 'Boss beaten! The next chapter is open.', 124: 'All events won! The boss race is open.',
    125: 'Circuit', 126: 'Sprint', 127: 'Knockout', 128: 'Takedown', 129: 'Road smash', 130: 'Speed trap',
    131: 'One on one', 132: 'Boss race', 133: 'Tutorial',
    # tutorial hints (GameScene.startTutorialStep 1..7)
    203: 'Welcome! Follow the hints to learn to race.',
    204: 'Press 4 or 6 to steer.',
    205: 'Mind the traffic for a while.',
    206: 'Press 5 on a straight for the speed-breaker.',
    207: 'Press 5 in a curve to drift, 5 again to end it.',
    208: 'Balance the drift with 4 and 6.',
    209: 'Stay close behind the rival.',
    210: 'Press 2 to fire nitro.',
    200: 'Good. Now the speed-breaker.', 201: 'Last lesson: the nitro.',  # the dialogs of steps 4 and 7
    311: 'Sending...',  # UnlockScene: the SMS on its way
    258: 'racers left', 260: ',', 272: 'Game store',
    # game store (UnlockScene) and SMS purchases
    273: 'Cash', 274: 'Secret car', 275: 'Super abilities',
    276: 'Perfect drift', 277: 'Rapid nitro', 278: 'Road rage',
    279: 'Drifts never sway.', 280: 'Nitro refills fast.', 281: 'Traffic hits do not wreck you.',
    282: 'Locked', 283: 'Buy', 284: 'On', 285: 'Off', 286: 'Ability on', 287: 'Ability off',
    288: 'The Porsche 911 Turbo is yours!', 289: 'Buy this item by SMS?', 290: 'Buy',
    291: 'You already own this.', 292: 'You got ', 293: ' cash!',
    294: 'Unlock the full game by SMS?', 295: 'The demo is over. Unlock the full game to race on.',
    296: 'Full game unlocked. Thank you!', 297: 'Not enough cash. Buy more by SMS?',
    298: 'Leave the game? The full game has more to race.',
    300: 'Connecting...', 301: 'You won cash: ', 302: 'No prize this time.', 303: 'Connection failed',
    309: 'One more SMS confirms the purchase.', 310: 'The SMS failed. Try again?',
    # SmsUnlockCanvas 312-326 (312 and 313 are lower-cased and their letters a,b,c / d,e are replaced by numbers:
    # they must not hold those letters otherwise; '$' breaks a line there)
    312: 'Fee: c units$Send b SMS (a units per SMS)', 313: 'SMS so far: d$Still to go: e',
    314: 'Back', 315: 'OK', 316: 'Send', 317: 'Purchase complete. Thank you!', 318: 'The SMS could not be sent.',
    319: 'Sending SMS...', 320: 'One free SMS confirms it.',
    321: 'Full game unlock.$', 322: '40000 cash.$', 323: 'Porsche 911 Turbo.$', 324: 'Perfect drift.$',
    325: 'Rapid nitro.$', 326: 'Road rage.$',
}


# ---------------------------------------------------------------------------------------------------------------
# /font.dat: a proportional 5x7 bitmap font (descenders 2 rows lower) in GlyphFont's stroke form, read by
# GameEngine.loadFonts: u8 renderMode=1, s16 count, count x u16 char (ascending), s16 (unused), s16 lineHeight,
# s32 colour, count x u8 pitch (advance, and the row length of stroke positions), bool wide=false,
# per glyph: u8 strokes, strokes x (u8 pos = y*pitch+x, u8 run: bit 7 vertical, bits 0-6 length).
# Space is not a glyph (GlyphFont advances 5 px); '|' is the line break and has no glyph.

GLYPHS = '''
! #/#/#/#/#/./#
" #.#/#.#
# .#.#./.#.#./#####/.#.#./#####/.#.#./.#.#.
$ ..#../.####/#.#../.###./..#.#/####./..#..
% ##.../##..#/...#./..#../.#.../#..##/...##
& .##../#..#./#.#../.#.../#.#.#/#..#./.##.#
' #/#
( ..#/.#./#../#../#../.#./..#
) #../.#./..#/..#/..#/.#./#..
* ...../..#../#.#.#/.###./#.#.#/..#../.....
+ ...../..#../..#../#####/..#../..#../.....
, ../../../../../.#/.#/#.
- ..../..../..../####/..../..../....
. ././././././#
/ ....#/....#/...#./..#../.#.../#..../#....
0 .###./#...#/#..##/#.#.#/##..#/#...#/.###.
1 ..#../.##../..#../..#../..#../..#../.###.
2 .###./#...#/....#/...#./..#../.#.../#####
3 #####/...#./..#../...#./....#/#...#/.###.
4 ...#./..##./.#.#./#..#./#####/...#./...#.
5 #####/#..../####./....#/....#/#...#/.###.
6 ..##./.#.../#..../####./#...#/#...#/.###.
7 #####/....#/...#./..#../.#.../.#.../.#...
8 .###./#...#/#...#/.###./#...#/#...#/.###.
9 .###./#...#/#...#/.####/....#/...#./.##..
: ././#/././#/.
; ../../.#/../../.#/.#/#.
< ...#/..#./.#../#.../.#../..#./...#
= ...../...../#####/...../#####/...../.....
> #.../.#../..#./...#/..#./.#../#...
? .###./#...#/....#/...#./..#../...../..#..
@ .###./#...#/....#/.##.#/#.#.#/#.#.#/.###.
A .###./#...#/#...#/#####/#...#/#...#/#...#
B ####./#...#/#...#/####./#...#/#...#/####.
C .###./#...#/#..../#..../#..../#...#/.###.
D ###../#..#./#...#/#...#/#...#/#..#./###..
E #####/#..../#..../####./#..../#..../#####
F #####/#..../#..../####./#..../#..../#....
G .###./#...#/#..../#.###/#...#/#...#/.####
H #...#/#...#/#...#/#####/#...#/#...#/#...#
I ###/.#./.#./.#./.#./.#./###
J ..###/...#./...#./...#./...#./#..#./.##..
K #...#/#..#./#.#../##.../#.#../#..#./#...#
L #..../#..../#..../#..../#..../#..../#####
M #...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#
N #...#/#...#/##..#/#.#.#/#..##/#...#/#...#
O .###./#...#/#...#/#...#/#...#/#...#/.###.
P ####./#...#/#...#/####./#..../#..../#....
Q .###./#...#/#...#/#...#/#.#.#/#..#./.##.#
R ####./#...#/#...#/####./#.#../#..#./#...#
S .####/#..../#..../.###./....#/....#/####.
T #####/..#../..#../..#../..#../..#../..#..
U #...#/#...#/#...#/#...#/#...#/#...#/.###.
V #...#/#...#/#...#/#...#/#...#/.#.#./..#..
W #...#/#...#/#...#/#.#.#/#.#.#/#.#.#/.#.#.
X #...#/#...#/.#.#./..#../.#.#./#...#/#...#
Y #...#/#...#/.#.#./..#../..#../..#../..#..
Z #####/....#/...#./..#../.#.../#..../#####
[ ###/#../#../#../#../#../###
\\ #..../#..../.#.../..#../...#./....#/....#
] ###/..#/..#/..#/..#/..#/###
^ ..#../.#.#./#...#
_ ...../...../...../...../...../...../#####
` #./.#
a ...../...../.###./....#/.####/#...#/.####
b #..../#..../#.##./##..#/#...#/#...#/####.
c ...../...../.###./#..../#..../#...#/.###.
d ....#/....#/.##.#/#..##/#...#/#...#/.####
e ...../...../.###./#...#/#####/#..../.###.
f ..##/.#../.#../###./.#../.#../.#..
g ...../...../.####/#...#/#...#/.####/....#/....#/.###.
h #..../#..../#.##./##..#/#...#/#...#/#...#
i .#./.../##./.#./.#./.#./###
j ...#/..../..##/...#/...#/...#/...#/#..#/.##.
k #.../#.../#..#/#.#./##../#.#./#..#
l ##./.#./.#./.#./.#./.#./###
m ...../...../##.#./#.#.#/#.#.#/#.#.#/#.#.#
n ...../...../#.##./##..#/#...#/#...#/#...#
o ...../...../.###./#...#/#...#/#...#/.###.
p ...../...../####./#...#/#...#/####./#..../#..../#....
q ...../...../.####/#...#/#...#/.####/....#/....#/....#
r ...../...../#.##./##..#/#..../#..../#....
s ...../...../.####/#..../.###./....#/####.
t .#../.#../###./.#../.#../.#.#/..#.
u ...../...../#...#/#...#/#...#/#..##/.##.#
v ...../...../#...#/#...#/#...#/.#.#./..#..
w ...../...../#...#/#...#/#.#.#/#.#.#/.#.#.
x ...../...../#...#/.#.#./..#../.#.#./#...#
y ...../...../#...#/#...#/#...#/.####/....#/....#/.###.
z ...../...../#####/...#./..#../.#.../#####
{ ..#/.#./.#./#../.#./.#./..#
} #../.#./.#./..#/.#./.#./#..
~ ...../...../.#.../#.#.#/...#./...../.....
'''
FONT_LINE_HEIGHT = 9


def strokes(rows):
    """Cover the glyph's pixels with runs: vertical runs of pixels that stand alone in their row, then rows."""
    on = {(x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == '#'}
    alone = {(x, y) for (x, y) in on if (x - 1, y) not in on and (x + 1, y) not in on}
    out, done = [], set()
    for (x, y) in sorted(alone, key=lambda p: (p[0], p[1])):
        if (x, y) in done or (x, y - 1) in alone:
            continue
        n = 0
        while (x, y + n) in alone:
            n += 1
        if n > 1:
            out.append((x, y, n, True))
            done.update((x, y + k) for k in range(n))
    for y, r in enumerate(rows):
        x = 0
        while x < len(r):
            if (x, y) in on and (x, y) not in done:
                n = 0
                while (x + n, y) in on and (x + n, y) not in done:
                    n += 1
                out.append((x, y, n, False))
                x += n
            else:
                x += 1
    return out


def font():
    glyphs = []
    for line in GLYPHS.strip('\n').split('\n'):
        ch, rows = line[0], line[2:].split('/')
        glyphs.append((ch, rows))
    glyphs.sort()
    d = Data().ub(1).h(len(glyphs))
    for ch, _ in glyphs:
        d.h(ord(ch))
    d.h(0).h(FONT_LINE_HEIGHT).i(0xFFFFFF)
    for _, rows in glyphs:
        d.ub(len(rows[0]) + 1)
    d.ub(0)
    for _, rows in glyphs:
        pitch = len(rows[0]) + 1
        s = strokes(rows)
        d.ub(len(s))
        for x, y, n, vertical in s:
            d.ub(y * pitch + x, n | (0x80 if vertical else 0))
    put('/font.dat', d)
    return {ch for ch, _ in glyphs}


# ---------------------------------------------------------------------------------------------------------------
# id 18: the palette, 155 RGB triplets (SpriteData.loadPalette reads ResourceTable.sizes[18] = 465 bytes).
# Indices the code names (menus: GameEngine list/selector drawers; HUD: GameScene) get their own colour; the low
# indices are the colours the sprite frames below pick with type-10 parts; the rest are a dark grey.

BLACK, WHITE, GOLD, DARK, GREY, LIGHT, RED, GREEN, BLUE, YELLOW, CYAN, ORANGE = range(12)
PALETTE = {
    BLACK: (0, 0, 0), WHITE: (255, 255, 255), GOLD: (224, 173, 43), DARK: (40, 40, 52), GREY: (96, 96, 108),
    LIGHT: (176, 176, 184), RED: (200, 40, 30), GREEN: (40, 170, 60), BLUE: (40, 90, 200), YELLOW: (254, 226, 26),
    CYAN: (91, 255, 240), ORANGE: (240, 120, 20),
    81: (230, 230, 230),                     # selector corners, speedo needle
    88: (224, 173, 43), 103: (80, 80, 92), 107: (30, 70, 40),      # HUD lines, radar
    96: (224, 173, 43), 98: (16, 16, 24),    # list box border and fill
    100: (224, 173, 43), 108: (70, 70, 90),  # selected menu row: edge and fill
    110: (40, 40, 52), 112: (224, 173, 43),  # store panel fill and border
    113: (224, 173, 43), 114: (60, 60, 78), 115: (24, 24, 32), 117: (34, 34, 46),  # selector box
    118: (200, 40, 30), 120: (20, 20, 28), 122: (224, 173, 43), 124: (60, 60, 78),  # HUD panels
    125: (40, 170, 60), 126: (200, 40, 30), 127: (254, 226, 26), 128: (40, 90, 200), 129: (240, 120, 20),
    130: (176, 176, 184), 131: (40, 170, 60), 132: (200, 40, 30), 133: (91, 255, 240),
}


def palette():
    d = Data()
    for k in range(155):
        d.ub(*PALETTE.get(k, (48, 48, 60)))
    res(18, d)


# ---------------------------------------------------------------------------------------------------------------
# id 4: the 89 sprite sequences (SpriteData.loadSequences): per sequence s8 frames; per frame s16 duration (ms),
# s8 parts; per part s8 type and its fields: 3 rect / 4 filled rect / 8 line: s16 x4; 7 anchor: s16 x, y;
# 10 colour: s8 palette index. The art is blank, so frames are plain vector shapes (no image regions).
# A frame is drawn at a point (x, y); the shapes below are placed around it as each caller expects.

def col(c): return [(10, c)]
def box(x, y, w, h, c): return [(10, c), (4, x, y, w, h)]
def outline(x, y, w, h, c): return [(10, c), (3, x, y, w, h)]
def line(x1, y1, x2, y2, c): return [(10, c), (8, x1, y1, x2, y2)]
def at(x, y): return [(7, x, y)]


def tri(x, y, w, h, left, c):
    """A filled arrow head w wide and h high (h odd), pointing left or right, drawn as vertical lines."""
    parts = []
    for k in range(w):
        half = (h // 2) * (k if left else w - 1 - k) // max(w - 1, 1)
        parts += line(x + k, y + h // 2 - half, x + k, y + h // 2 + half, c)
    return parts


SOFT_ICONS = [  # sequence 29, drawn centred on x with its bottom on y; frames = GameEngine.keyToSoftSlot
    line(-5, -6, -2, -3, WHITE) + line(-2, -3, 4, -9, WHITE),                             # 0 OK / Select / Yes
    line(-4, -9, 4, -1, WHITE) + line(-4, -1, 4, -9, WHITE),                              # 1 No
    box(-5, -9, 10, 2, WHITE) + box(-5, -6, 10, 2, WHITE) + box(-5, -3, 10, 2, WHITE),    # 2 menu
    line(-5, -5, 5, -5, WHITE) + line(-5, -5, -1, -9, WHITE) + line(-5, -5, -1, -1, WHITE),  # 3 Back
    box(-4, -9, 3, 9, WHITE) + box(1, -9, 3, 9, WHITE),                                  # 4 Pause
]

SEQUENCES = {
    # ability icons of the store (UnlockScene.carSlotOrder): 2, 0, 4 unlocked; 3, 1, 5 locked
    0: [box(0, 0, 40, 40, GOLD)], 1: [box(0, 0, 40, 40, GREY)], 2: [box(0, 0, 40, 40, GOLD)],
    3: [box(0, 0, 40, 40, GREY)], 4: [box(0, 0, 40, 40, GOLD)], 5: [box(0, 0, 40, 40, GREY)],
    6: [box(0, 0, 8, 8, GOLD)],                   # store hot-key mark above the left soft key
    14: [box(0, 0, 8, 16, DARK)],                 # menu header (its height lays out the network screens)
    19: [box(0, 0, 32, 32, GREY)] * 3,            # "More games" logos 1URL..3URL
    20: [col(WHITE)], 46: [col(WHITE)],            # dialog speaker animations: none / portrait
    21: [[]], 23: [[]],                           # store backdrops (the store draws its own boxes)
    29: SOFT_ICONS,
    30: [box(0, -16, 24, 16, DARK) + box(0, -16, 24, 1, GOLD)],     # left soft-key plate at (0, height)
    31: [box(-24, -16, 24, 16, DARK) + box(-24, -16, 24, 1, GOLD)],  # right soft-key plate at (width, height)
    39: [box(0, 0, 40, 48, BLUE)], 40: [box(0, 0, 40, 48, RED)], 41: [box(0, 0, 40, 48, GREEN)],
    42: [box(0, 0, 40, 48, ORANGE)], 43: [box(0, 0, 40, 48, CYAN)],  # dialog portraits (speakers)
    # the race's HUD panels (GameScene.initLayout) hang left of the screen's bottom-right corner, above the panels' height
    47: [box(-48, 30, 4 * (k + 1), 2, ORANGE) for k in range(10)],   # rpm lights over the speedo panel
    48: [tri(0, 0, 5, 9, False, GREEN)], 49: [tri(0, 0, 5, 9, True, RED)],  # rival ahead / behind
    57: [box(0, 0, 3, 10, WHITE)], 58: [box(0, 0, 3, 10, GOLD)], 59: [box(0, 0, 8, 8, GOLD)],
    60: [box(0, -3, 6, 6, WHITE)], 61: [outline(-102, 7, 48, 20, GOLD)],
    62: [col(WHITE), col(WHITE)], 63: [box(0, 0, 4, 4, CYAN)], 64: [outline(0, 0, 60, 6, WHITE)],
    65: [outline(0, 0, 60, 6, WHITE)], 66: [outline(-108, 6, 60, 22, GOLD), outline(-108, 6, 60, 22, WHITE)],
    67: [outline(-48, 0, 48, 32, GOLD) + at(-24, 28) + at(-26, 4)],    # speedo panel: needle pivot, speed text
    68: [outline(-46, 2, 44, 28, GREY)],
    72: [box(0, 0, 153, 12, DARK)],               # tutorial header
    # loading screen: panel centred on the point; anchor 0 = text 58, anchors 1-2 = the bar's corners
    73: [box(-64, -24, 128, 48, DARK) + outline(-64, -24, 128, 48, GOLD) + at(0, -14) + at(-50, 6) + at(50, 12)
         + outline(-52, 4, 105, 11, GREY)],
    74: [box(0, 0, 6, 6, GOLD)],                  # loading bar tile (wider than 2 px, or the fill never ends)
    83: [box(0, 5, 5, 5, GOLD)],                  # marked menu row
    86: [tri(0, 0, 5, 9, True, GOLD)], 87: [tri(0, 0, 5, 9, False, GOLD)],  # page arrows
}
DEFAULT_FRAME = box(0, 0, 8, 8, GREY)


def sprites():
    d = Data()
    for s in range(89):
        frames = SEQUENCES.get(s, [DEFAULT_FRAME])
        d.b(len(frames))
        for parts in frames:
            d.h(100).b(len(parts))
            for p in parts:
                d.b(p[0])
                if p[0] == 10:
                    d.b(p[1])
                else:
                    d.h(*p[1:])
    res(4, d)


# id 24: the region table, 128 rows of u8 image slot, s16 x, y, w, h (SpriteData.loadRegionTable). No frame above
# draws an image region, so every row is empty.
def regions():
    res(24, Data().ub(*[0] * 128 * 9))


# id 0: the animation clips (ClipTable.load): s16 clips; per clip s16 start frame, s16 end frame, s16 events;
# per event s16 start, s16 end, s8 flags (bit 0 white fade, bit 1 black fade). Frames are 40 ms (AnimTrack).
# The race plays clips 0-12 and more; the placeholder scene has no animation, so every clip is 1 s long.
CLIPS = [(25 * k, 25 * k + 24, []) for k in range(32)]


def clips():
    d = Data().h(len(CLIPS))
    for start, end, events in CLIPS:
        d.h(start, end, len(events))
        for a, b, flags in events:
            d.h(a, b).b(flags)
    res(0, d)


# ---------------------------------------------------------------------------------------------------------------
# The eight cars, in GameEngine.carNames order. name = text id (GameEngine.mapCarToModel), cls = text id shown
# before the name in the car lists, price = cash (GameEngine.ownCar), top = top speed in km/h (the HUD shows
# speed >> 12, so speeds are km/h << 12), rating = accel, handling, nitro, grip (16.16, 1.0 = best).

CARS = [
    # name  cls  price  top  accel handl nitro grip
    (188, 240,  2000, 230, 0.55, 0.60, 0.50, 0.60),  # Volkswagen R21
    (189, 240,  8000, 250, 0.60, 0.70, 0.55, 0.65),  # Nissan 350Z
    (195, 241, 14000, 260, 0.65, 0.70, 0.60, 0.75),  # Audi RS4
    (190, 241, 20000, 270, 0.70, 0.75, 0.65, 0.70),  # BMW M3 E92
    (191, 242, 28000, 280, 0.80, 0.60, 0.75, 0.60),  # Shelby GT500KR
    (194, 242, 36000, 300, 0.80, 0.70, 0.80, 0.70),  # Mercedes Benz SL65 AMG
    (193, 243, 45000, 310, 0.90, 0.85, 0.85, 0.85),  # Nissan GT-R (R35)
    (192, 244, 60000, 320, 0.95, 0.90, 0.90, 0.90),  # Porsche 911 Turbo (the SMS secret car)
]
# The race loads only three textures (GameScene.buildNodes): 48, the player's car's and one rival's; a model whose
# texture is none of them has no nodes. So the eight cars share one texture, and the other models use 48.
CAR_TEXTURES = [9] * 8  # the car's texture (an Image2D resource: a blank PNG)
# The models the race drives besides the cars (rows 8..): 8 the police car, 9.. the traffic cars
# (Piece.randomTrafficType). Not sold, no name; columns as CARS.
OTHER_CARS = [
    (0, 0, 0, 290, 0.80, 0.80, 0.50, 0.75),  # 8 police car
    (0, 0, 0, 140, 0.30, 0.40, 0.00, 0.60),  # 9.. traffic: a small car, a van, a saloon, a truck, a taxi
    (0, 0, 0, 120, 0.20, 0.30, 0.00, 0.55),
    (0, 0, 0, 160, 0.40, 0.50, 0.00, 0.60),
    (0, 0, 0, 100, 0.10, 0.20, 0.00, 0.50),
    (0, 0, 0, 150, 0.30, 0.40, 0.00, 0.60),
]
GEARS = [(0.30, 40), (0.50, 30), (0.70, 22), (0.85, 16), (1.00, 12)]  # share of top speed, km/h gained per second


def cars():
    """id 8 (GameEngine.loadCarData): u8 n; per car 8 x u8 CarDataIds.ids indexes (idA = class text,
    idB = name text, kindA..F: car key, body node, wheel node, wreck node (model file 0), -, texture resource),
    s32 price, s32 upgrade price factor (16.16), s32 flags (bit 0: sold at the dealer), 4 x s32 footprint (x1, z1,
    x2, z2), 23 x s32 (body height; front wheel, rear wheel, light pair 2, light pair 1, pair 3 as x, y, z; tiers A-G:
    top speed (km/h << 12 = world units/s), acceleration factor on the gear table, steering (lane change speed,
    units/s), nitro, body kit, grip (share of top speed kept in the sharpest bend), braking (units/s^2)), s8 gears,
    gears x (s32 acceleration (units/s^2), s32 top speed of it). A world unit is about a car's length."""
    ids = pool('CarDataIds', 'ids')
    rows = CARS + OTHER_CARS
    d = Data().ub(len(rows))
    for k, (name, cls, price, top, acc, hnd, nos, grip) in enumerate(rows):
        texture = CAR_TEXTURES[k] if k < len(CARS) else 48
        for v in (cls, name, k, k, 16 + k, 32 + k, 0, texture):
            d.ub(ix(ids, v, 'CarDataIds.ids'))
        d.i(price, fx(1 + 0.15 * k), 1 if k < 7 else 0)
        d.i(fx(-0.22), fx(-0.4), fx(0.22), fx(0.4))  # narrower than a lane (0.6: Piece.LANE), or cars side by side touch
        d.i(fx(0.25), fx(0.27), fx(0.12), fx(0.43), fx(0.27), fx(0.12), fx(-0.43), fx(0.2), fx(0.17), fx(-0.7),
            fx(0.2), fx(0.17), fx(0.7), fx(0.17), fx(0.3), fx(-0.63))
        d.i(top << 12, fx(0.8 + 0.4 * acc), fx(1.0 + hnd), fx(nos), 0, fx(grip), (100 + int(60 * grip)) << 12)
        d.b(len(GEARS))
        for share, gain in GEARS:
            d.i(gain << 12, int(top * share) << 12)
    res(8, d)


# id 59 (GameEngine.loadUpgradeData): the upgrades, one row per stat in GameEngine.modeNames order. s8 n; per stat
# 3 x s8 UpgradeTextIds.ids indexes (name, description, short label: text ids), s8 levels; per level s8 ids
# index (level name), s32 price (times the car's price factor), s32 effect (16.16 ratio).
LEVELS = [(45, 1500, 1.10), (46, 3000, 1.20), (47, 6000, 1.30)]
UPGRADES = [(30, 35, 40, LEVELS), (31, 36, 41, LEVELS), (32, 37, 42, LEVELS), (33, 38, 43, LEVELS),
            (34, 39, 44, [(45, 5000, 1.0)])]
TEXTS.update({
    30: 'Top speed', 31: 'Acceleration', 32: 'Handling', 33: 'Nitro', 34: 'Body kit',
    35: 'A faster top speed.', 36: 'Quicker off the line.', 37: 'Sharper turns.', 38: 'More nitro power.',
    39: 'A new look for your car.', 40: 'SPD', 41: 'ACC', 42: 'HND', 43: 'NOS', 44: 'KIT',
    45: 'Stage 1', 46: 'Stage 2', 47: 'Stage 3',
    240: 'D', 241: 'C', 242: 'B', 243: 'A', 244: 'S',
})


def upgrades():
    text_ids = pool('UpgradeTextIds', 'ids')
    d = Data().b(len(UPGRADES))
    for name, desc, label, levels in UPGRADES:
        d.b(*[ix(text_ids, v, 'UpgradeTextIds.ids') for v in (name, desc, label)]).b(len(levels))
        for text, price, ratio in levels:
            d.b(ix(text_ids, text, 'UpgradeTextIds.ids')).i(price, fx(ratio))
    res(59, d)


# id 107 (GameEngine.loadTrackData): the 23 tracks. s8 n; per track s16 TrackIds.trackIds index (A: scenery node of
# model file 4), s16 index (B: resource 53, a texture), s32 background colour 0xRRGGBB (GameScene), s16 index (the
# level file's resource id), s8 flags (bit 0: a circuit, laps counted at the line; bit 1: point to point, for the
# tracks of the sprint events), s32 (unread).
# The rows follow the order of TrackIds.trackIds.
TRACKS = [(1024, 73), (1024, 69), (1024, 70), (1024, 71), (1024, 72),
          (1025, 74), (1025, 75), (1025, 76), (1025, 77), (1025, 78), (1025, 79),
          (1027, 88), (1027, 89), (1027, 90), (1027, 91), (1027, 92),
          (1026, 81), (1026, 82), (1026, 83), (1026, 84), (1026, 85), (1026, 86), (1026, 87)]
SKY = {1024: 0x7090C0, 1025: 0x9098A8, 1026: 0xD09060, 1027: 0x182030}  # background colour by scenery area


def tracks():
    keys = pool('TrackIds', 'trackIds')
    d = Data().b(len(TRACKS))
    for k, (area, level) in enumerate(TRACKS):
        d.h(ix(keys, area, 'TrackIds.trackIds'), ix(keys, 53, 'TrackIds.trackIds'))
        d.i(SKY[area]).h(ix(keys, level, 'TrackIds.trackIds')).b(2 if k in point_to_point_tracks() else 1)
        d.i(5000 + 500 * k)
    res(107, d)


# ---------------------------------------------------------------------------------------------------------------
# id 20 (GameEngine.loadCareerData): the career. Event codes are the race modes of GameScene (0 circuit, 1 sprint,
# 2 knockout, 3 timed collect, 4 ram targets, 5 speed traps, 6 one-on-one, 7 boss: winning it opens the next
# chapter; GameEngine.pickQuickRaceEvent wants a mode 1 event in chapters 1 and 3, mode 2 or 4 in chapter 2, mode 1 or 2
# in chapter 4). Layout: s8 chapters; per chapter s8 CareerIds.careerIds index (name text), s32 flags, s8 events;
# per event s8 mode, s8 careerIds index (track: a row of id 107), s8 difficulty, s32 prize (half is paid, a
# quarter on a replay), s16 (unused), s16 laps, s32 time limit (s, mode 3), s32 target (mode 4: points of the
# objects hit, id 40 column C; mode 5: the speeds at the speed traps added up, km/h), s32 traffic off (bit 0 side
# traffic, bit 1 crossing traffic), s8 traffic density (0 none; the spawn intervals are divided by it), s8 most
# crossing cars at once, s8 dialogs; per dialog s8 moment (0 before the race, 2 after a win, 3 after a loss), s8 lines; per line
# s8 speakerSprites index (speaker: a sprite sequence, 20 = no portrait), s8 dialogTextIds index (text); s8 rivals;
# per rival s8 racerCars index (car model 0-7).

INTRO, WON, LOST = 0, 2, 3
BOSS = {INTRO: [(42, 212), (20, 213)], WON: [(42, 211)], LOST: [(42, 214)]}
CAREER = [
    # name, [(mode, track, prize, dialogs, rivals)]; the tutorial (mode 8) comes first and pays nothing (GameScene.finishRound)
    (154, [(8, 1, 0, {}, []), (0, 1, 2000, {INTRO: [(39, 215), (39, 216)]}, [0, 1, 2]), (1, 2, 2000, {}, [0, 1, 3]),
           (5, 3, 2500, {}, []), (3, 4, 2500, {}, []), (7, 0, 5000, BOSS, [3])]),
    (155, [(2, 5, 3000, {}, [1, 2, 3]), (4, 6, 3000, {}, []), (0, 7, 3500, {}, [1, 2, 4]),
           (1, 8, 3500, {}, [2, 3, 4]), (6, 9, 4000, {}, [4]),
           (7, 10, 8000, {INTRO: [(43, 217), (20, 218)], WON: [(43, 219)], LOST: [(43, 220)]}, [4])]),
    (156, [(1, 11, 4500, {}, [3, 4, 5]), (3, 12, 4500, {}, []), (5, 13, 5000, {}, []), (0, 14, 5000, {}, [3, 4, 5]),
           (7, 15, 12000, {INTRO: [(40, 221), (20, 222)], WON: [(40, 223)], LOST: [(40, 224)]}, [5])]),
    (157, [(2, 16, 6000, {}, [4, 5, 6]), (1, 17, 6000, {}, [4, 5, 6]), (4, 18, 6500, {}, []),
           (6, 19, 7000, {}, [6]), (3, 20, 7000, {}, []), (0, 21, 7500, {}, [5, 6, 7]),
           (7, 22, 20000, {INTRO: [(41, 225), (41, 226), (20, 227)], WON: [(41, 228), (39, 229)],
                           LOST: [(41, 230)]}, [7])]),
]
TEXTS.update({
    211: 'Lucky run. Next time I will not hold back.', 212: 'So you are the new driver in town.',
    213: 'Beat him and the next chapter opens.', 214: 'Go home, rookie.',
    215: 'Welcome to the street. Win races to earn cash.', 216: 'Beat the boss of each chapter to move on.',
    217: 'My crew runs this part of the city.', 218: 'Win this one to reach the pro races.',
    219: 'Fine. The road is yours.', 220: 'Too slow for my crew.',
    221: 'Pros only here. Keep up if you can.', 222: 'One more boss to go after this one.',
    223: 'You earned it.', 224: 'Come back with a faster car.',
    225: 'Everyone wants my spot on the list.', 226: 'Nobody has taken it yet.',
    227: 'The last race of the career.', 228: 'The city is yours now.', 229: 'You are the Most Wanted!',
    230: 'The list stays mine.',
})


LAPS = {0: 2, 1: 1, 2: 3, 3: 3, 4: 2, 5: 1, 6: 2, 7: 2, 8: 1}  # by mode; the knockout drops a racer each lap


def target(mode, track, chapter):
    if mode == 4:
        return (6 + 2 * chapter) * PROP_POINTS
    if mode == 5:
        return len(speed_traps(track)) * (130 + 10 * chapter)
    return 0


def career():
    seq_a, seq_b = pool('CareerIds', 'careerIds'), pool('CareerIds', 'speakerSprites')
    seq_c, seq_d = pool('CareerIds', 'dialogTextIds'), pool('CareerIds', 'racerCars')
    d = Data().b(len(CAREER))
    for chapter, (name, events) in enumerate(CAREER):
        d.b(ix(seq_a, name, 'CareerIds.careerIds')).i(0).b(len(events))
        for mode, track, prize, dialogs, rivals in events:
            d.b(mode, ix(seq_a, track, 'CareerIds.careerIds'), chapter).i(prize)
            d.h(0, LAPS[mode])
            # the tutorial starts with no traffic: its step 3 lets side traffic in (GameScene.startTutorialStep)
            d.i(90 + 10 * chapter, target(mode, track, chapter), 3 if mode == 8 else 0).b(1 + chapter // 2, 2)
            d.b(len(dialogs))
            for moment in sorted(dialogs):
                d.b(moment, len(dialogs[moment]))
                for speaker, text in dialogs[moment]:
                    d.b(ix(seq_b, speaker, 'CareerIds.speakerSprites'), ix(seq_c, text, 'CareerIds.dialogTextIds'))
            d.b(len(rivals), *[ix(seq_d, r, 'CareerIds.racerCars') for r in rivals])
    res(20, d)


# id 40 (GameEngine.loadPieceTypeData): one row per piece type 0..39 (the race's pieces: Piece.setup(type)). s8 n; per row
# s16 PieceIds.pieceTypeIds index (A: body kit node of car model n, getPaintModelId), s16 index (B: the node of a
# prop of this type, -1 for cars), s8 C (points for hitting one in mode 4), s16 D (16.16 share of its speed a car
# loses running into one), s32 E (kind flags as Piece and GameScene read them: 1 car, 2 follows a car ahead, 4 police,
# 8 overtakes, 16 fixed object (crash when hit; placed by the level), 2097152 health bar (rammed down, it is taken),
# 4194304 a marker without a model).
CAR, FOLLOWS, POLICE, OVERTAKES, FIXED, HEALTH, MARKER = 1, 2, 4, 8, 16, 2097152, 4194304
PROP_POINTS = 10
PIECE_TYPES = {
    0: CAR,                               # the player
    1: CAR | OVERTAKES, 3: CAR | OVERTAKES,   # the boss, the rivals
    4: CAR | POLICE | HEALTH, 5: CAR | POLICE | HEALTH,  # police cars (level entries of mode 3, the roadblock)
    6: CAR | FOLLOWS, 7: CAR | FOLLOWS,   # traffic on the road, oncoming traffic
    8: CAR, 9: CAR, 10: CAR,              # parked cars (level entries), crossing traffic
    11: FIXED, 12: FIXED,                 # a barrier and a cone on the road
    35: MARKER,                           # the start line
    36: 0, 37: 0,                         # start and finish of a point-to-point track (a prop, not in the way)
}
IMPACT = {11: 0.3, 12: 0.15}


def bodies():
    codes = pool('PieceIds', 'pieceTypeIds')
    nodes = sorted(c for c in codes if c >= 1280)
    d = Data().b(40)
    for k in range(40):
        flags = PIECE_TYPES.get(k, 0)
        paint = nodes[k] if k < len(CARS) else -1
        prop = -1 if flags & (CAR | MARKER) else nodes[k % len(nodes)]
        d.h(ix(codes, paint, 'PieceIds.pieceTypeIds'), ix(codes, prop, 'PieceIds.pieceTypeIds'))
        d.b(PROP_POINTS if flags & FIXED else 0).h(fx(IMPACT.get(k, 0.1))).i(flags)
    res(40, d)


# id 45 (GameEngine.loadTuningData): s8 n; per row 4 x s32, s8 m; per entry 3 x s32, s8. Read by getTuningRow /
# getTuningSet, which have no caller; its size (ResourceTable.sizes[45] = 1174 bytes) fits 17 rows of 4 entries
# (8 cars and 9 other drivers). Rows: top speed (km/h << 12), acceleration, braking, steering (16.16); entries:
# speed from (km/h << 12), acceleration (km/h per s << 12), grip (16.16), gear.
def tuning():
    d = Data().b(17)
    for k in range(17):
        top = CARS[k][3] if k < 8 else 160 + 10 * (k - 8)
        d.i(top << 12, fx(0.7), fx(0.8), fx(0.7)).b(4)
        for g in range(4):
            d.i((top * g // 4) << 12, (12 - 2 * g) << 12, fx(1.0 - 0.1 * g)).b(g + 1)
    res(45, d)


# ---------------------------------------------------------------------------------------------------------------
# id 37 (ProductMenu.parseData, read into a fixed 57-byte buffer): byte 0 unused, s8 n = 3, n x (s8 length, name);
# the names must be the hard-coded products "1URL,2URL,3URL"; then n x s16 title, n x s16 button, n x s16 text,
# and 11 x s16 fixed texts (0 catalogue note, 1-3 text, button and title when there is no product, 4 link confirm,
# 5-8 soft keys Select, Back, Yes, No, 9 banner, 10 the "get it" button).
PRODUCTS = [('1URL', 327, 330, 333), ('2URL', 328, 331, 334), ('3URL', 329, 332, 335)]
MENU_TEXTS = list(range(336, 347))
TEXTS.update({
    327: 'Racing game', 328: 'Puzzle game', 329: 'Sports game',
    330: 'More like this', 331: 'More like this', 332: 'More like this',
    333: 'Another fast racing game.', 334: 'A game of quick puzzles.', 335: 'Play the big sports.',
    336: 'See the catalogue in your phone\'s browser.', 337: 'No games to show.', 338: 'Catalogue', 339: 'More games',
    340: 'Open the link? The game will close.', 341: 'Select', 342: 'Back', 343: 'Yes', 344: 'No',
    345: 'More games', 346: 'Get it',
})


def more_games():
    d = Data().ub(0, len(PRODUCTS))
    for name, _, _, _ in PRODUCTS:
        d.ub(len(name)).extend(name.encode('ascii'))
    for col in (1, 2, 3):
        d.h(*[p[col] for p in PRODUCTS])
    d.h(*MENU_TEXTS)
    assert len(d) == 57, len(d)
    res(37, d)


# /dcn.bin (PayCodeUtil): lines "Key:value\n". Code and destination values are stored shifted (PayCodeUtil.decodeCode
# drops the last char and shifts digits by -3 and A-Z by -3, both round), so they are written shifted by +3 with a
# trailing '0'. Code "prefix|suffix": the SMS text is prefix + vendor/game/order ids + suffix. One code at price 1.
# The number is a placeholder: the SMS stand-in refuses every message.
SMS = {'DJSMSCode1': ('PAY|', True), 'DJSMSDest1': ('10000', True), 'DJSMSDesc1': ('SMS to 10000', False),
       'DJSMSShortCode1': ('0', False)}


def shift(text):
    out = ''
    for c in text:
        if c.isdigit():
            c = str((int(c) + 3) % 10)
        elif 'A' <= c <= 'Z':
            c = chr((ord(c) - 65 + 3) % 26 + 65)
        out += c
    return out + '0'


def dcn():
    put('/dcn.bin', ''.join('%s:%s\n' % (k, shift(v) if coded else v) for k, (v, coded) in SMS.items()).encode())


# Images: blank (transparent) PNGs. The sprite sheets of GameEngine.resourceList (ImageIds.IMAGE_IDS; mask 1 is
# loaded at start-up and must load, or GameEngine.preloadResources waits for ever), and the splash /qq.png.
# No frame draws a region of them; UnlockScene draws 68 and 39 whole as soft-key icons. The 3D textures
# (ResourceCache.getImage2D: the race's 48 and the level textures 49..57, the car textures) are PNGs too: the M3G
# stand-in's Loader makes an Image2D of a PNG and a placeholder group of anything else.
TEXTURES = list(range(48, 58)) + CAR_TEXTURES


def images():
    for rid in pool('ImageIds', 'IMAGE_IDS'):
        if rid >= 0:
            res(rid, png(16, 16))
    models = pool('ModelIds', 'modelFiles')
    for rid in TEXTURES:
        assert rid not in models, 'texture %d is a model file in ModelIds' % rid
        res(rid, png(16, 16))
    put('/qq.png', png(64, 32))


# /hdr (AppUtil.setData): UTF-8, one text per line, line n = text id n. GameEngine reads at most 5000 bytes of it.
# The game wraps long texts at any char (TextRenderer.splitLines), so the texts it shows in boxes and pages are
# broken here at word ends with '|' into lines of at most WRAP chars, which fit the narrowest box (the store's
# panel beside its 40 px portrait: 115 px, 6 px a char).
WRAP = 18
WRAPPED = [50, 51, 120, 123, 124, 279, 280, 281, 288, 289, 291, 294, 295, 296, 297, 298, 309, 310, 336, 337, 340] \
    + list(range(203, 211)) + list(range(211, 231))


def wrap(text):
    out = []
    for part in text.split('|'):
        line = ''
        for word in part.split(' '):
            if line and len(line) + 1 + len(word) > WRAP:
                out.append(line)
                line = word
            else:
                line = line + ' ' + word if line else word
        out.append(line)
    return '|'.join(out)


def texts(chars):
    last = max(TEXTS)
    lines = [wrap(TEXTS[k]) if k in WRAPPED else TEXTS.get(k, '') for k in range(last + 1)]
    for k, t in enumerate(lines):
        assert '\n' not in t, k
        missing = {c for c in t if c not in chars and c not in ' |$\\'}
        assert not missing, (k, missing)
    data = '\n'.join(lines).encode('utf-8')
    assert len(data) <= 5000, len(data)
    put('/hdr', data)



# ---------------------------------------------------------------------------------------------------------------
# Race data (engine): the track pieces, the tracks' race set-up (id 80) and the level files (ids 69..79, 81..92).
#
# id 80 (GameEngine.loadRaceData): s8 pieces; per piece s16 code (the value the level files name through
# LevelIds.levelFileIds), s32 minX, s32 minZ, s32 maxX, s32 maxZ (its bounds, piece-local 16.16), s8 points; per point
# s32 x, s32 y, s32 z (piece-local 16.16) and s8 curve (-3..3: how sharply the road turns there, > 0 towards +x);
# then s8 tracks (the rows of id 107); per track s32 lowest and s32 highest pace of the rivals (16.16 share of their
# top speed; GameScene spreads them over the rivals, Piece.setPace), s8 traffic cars at once (getTrafficCount).
# A piece's path runs from its origin along +z. The race places a piece at (x, z) turned by angle a (degrees):
# world = (x + px cos a - pz sin a, z + px sin a + pz cos a); its heading +z becomes (-sin a, cos a).
#
# Level file (GameScene.loadLevel): s8 images, images x s16 LevelIds index (the track's texture, only the last
# counts); s8 groups; per group s32 x, s32 z (16.16), s16 angle (degrees), s8 flags (bit 0 mirror, bit 1 the piece
# has a side-road crossing: crossing traffic), s16 LevelIds index (piece code), s8 nodes, nodes x s16 LevelIds
# index (scenery node ids); s16 entries; per entry s32 x, s32 z (16.16, inside a piece's bounds), s16 parameter
# (Piece.setHeading(p << 16), degrees; 0 here), s16 LevelIds index (the entry's kind, a piece type of id 40: 36
# start, 37 finish of a point-to-point track, 39 speed trap, 4 and 5 police cars to take down (mode 3), 11 and 12
# a barrier and a cone to hit (mode 4), 8 and 9 parked cars).

STRAIGHT, CURVE = 0, 1          # piece codes (values of LevelIds.levelFileIds)
PIECE_LENGTH = 48.0             # a straight: 48 units long, 16 wide
CURVE_RADIUS = 24.0             # a curve: a quarter circle to the right (+x), radius 24
HALF_WIDTH = 8.0


def piece_table():
    """Pieces: (code, (minX, minZ, maxX, maxZ), [(x, y, z, curve)])."""
    import math
    straight = [(0.0, 0.0, 6.0 * k, 0) for k in range(8)]
    curve = []
    for k in range(6):
        t = math.radians(15 * k)
        curve.append((CURVE_RADIUS * (1 - math.cos(t)), 0.0, CURVE_RADIUS * math.sin(t), 2))
    return [(STRAIGHT, (-HALF_WIDTH, 0.0, HALF_WIDTH, PIECE_LENGTH), straight),
            (CURVE, (-HALF_WIDTH, 0.0, CURVE_RADIUS + HALF_WIDTH, CURVE_RADIUS + HALF_WIDTH), curve)]


# traffic cars at once (getTrafficCount): the race builds this many traffic node sets, and every traffic and crossing
# car on the road takes one until it is left behind (each of the three spawners makes one every 1.5 to 10 s)
TRAFFIC_POOL = 10
# the rivals' pace (lowest, highest share of their top speed) on the tracks of each chapter: slower in the first
# ones, where the player races the first car against faster ones
PACE = {0: (0.75, 0.9), 1: (0.8, 0.95), 2: (0.85, 1.0), 3: (0.85, 1.0)}


def race_table():
    d = Data()
    pieces = piece_table()
    d.b(len(pieces))
    for code, bounds, points in pieces:
        d.h(code).i(*[fx(v) for v in bounds]).b(len(points))
        for x, y, z, curve in points:
            d.i(fx(x), fx(y), fx(z)).b(curve)
    d.b(len(TRACKS))
    for k in range(len(TRACKS)):
        chapter = min(c for c, (name, events) in enumerate(CAREER) for e in events if e[1] == k)
        d.i(*[fx(v) for v in PACE[chapter]]).b(TRAFFIC_POOL)
    res(80, d)


def point_to_point_tracks():
    """The tracks of the sprint events (mode 1): open roads with a start and a finish (flag bit 1 of id 107)."""
    return {track for name, events in CAREER for mode, track, prize, dialogs, rivals in events if mode == 1}


def track_modes(track):
    return {mode for name, events in CAREER for mode, t, prize, dialogs, rivals in events if t == track}


def layout(k, open_road):
    """The pieces of track k in driving order: a rectangle of right curves (a circuit) or a U (a sprint)."""
    a, b = 3 + k % 3, 2 + k % 2
    if open_road:
        return [STRAIGHT] * a + [CURVE] + [STRAIGHT] * b + [CURVE] + [STRAIGHT] * a
    side = [STRAIGHT] * a + [CURVE] + [STRAIGHT] * b + [CURVE]
    return side + side


def place(codes):
    """World placement of each piece in driving order: (x, z, angle, code), starting at the origin heading +z."""
    import math
    x, z, a, out = 0.0, 0.0, 0, []
    for code in codes:
        out.append((x, z, a, code))
        c, s = math.cos(math.radians(a)), math.sin(math.radians(a))
        if code == STRAIGHT:
            x, z = x - PIECE_LENGTH * s, z + PIECE_LENGTH * c
        else:
            x, z = x + CURVE_RADIUS * (c - s), z + CURVE_RADIUS * (s + c)
            a -= 90
    return out


def along(piece, t):
    """The point t units along a straight piece."""
    import math
    x, z, a, code = piece
    return x - t * math.sin(math.radians(a)), z + t * math.cos(math.radians(a))


def speed_traps(k):
    """The straights of track k that have a speed trap in mode 5 (every other one, at most 4)."""
    straights = [p for p in place(layout(k, k in point_to_point_tracks())) if p[3] == STRAIGHT]
    return straights[1::2][:4]


def aside(point, a, side):
    """The point moved side units to the right of a piece turned by angle a (its heading (-sin a, cos a))."""
    import math
    return point[0] + side * math.cos(math.radians(a)), point[1] + side * math.sin(math.radians(a))


TRACK_TEXTURE = {1024: 54, 1025: 55, 1026: 56, 1027: 57}   # scenery area (id 107 column A) -> level texture
PIECE_NODE = {STRAIGHT: 256, CURVE: 257}                     # scenery node of each piece (model file 1)


def levels():
    glyphs = pool('LevelIds', 'levelFileIds')

    def g(value):
        return ix(glyphs, value, 'LevelIds.levelFileIds')

    sprint = point_to_point_tracks()
    for k, (area, level) in enumerate(TRACKS):
        open_road = k in sprint
        placed = place(layout(k, open_road))
        d = Data().b(1).h(g(TRACK_TEXTURE[area]))
        d.b(len(placed))
        straights = [p for p in placed if p[3] == STRAIGHT]
        crossing = straights[len(straights) // 2]
        for p in placed:
            x, z, a, code = p
            d.i(fx(x), fx(z)).h(a).b(2 if p is crossing else 0).h(g(code)).b(1).h(g(PIECE_NODE[code]))
        entries = []
        if open_road:
            entries.append(along(straights[0], 1.0) + (36,))
            entries.append(along(straights[-1], PIECE_LENGTH - 1.0) + (37,))
        modes = track_modes(k)
        if 5 in modes:
            for p in speed_traps(k):
                entries.append(along(p, PIECE_LENGTH / 2) + (39,))
        if 3 in modes:
            for n, p in enumerate(straights):
                entries.append(along(p, PIECE_LENGTH / 2) + (4 + n % 2,))
        if 4 in modes:
            for n, p in enumerate(straights):
                for t, side in ((PIECE_LENGTH / 3, -0.5), (2 * PIECE_LENGTH / 3, 0.5)):
                    entries.append(aside(along(p, t), p[2], side) + (11 + n % 2,))
        d.h(len(entries))
        for x, z, kind in entries:
            d.i(fx(x), fx(z)).h(0).h(g(kind))
        res(level, d)


def race_data():
    race_table()
    levels()

def main():
    chars = font()
    palette()
    sprites()
    regions()
    clips()
    cars()
    upgrades()
    tracks()
    career()
    race_data()
    bodies()
    tuning()
    more_games()
    dcn()
    images()
    texts(chars)
    for old in os.listdir(OUT) if os.path.isdir(OUT) else []:
        if '/' + old not in FILES:
            os.remove(os.path.join(OUT, old))
    os.makedirs(OUT, exist_ok=True)
    for path, data in sorted(FILES.items()):
        with open(OUT + path, 'wb') as f:
            f.write(data)
    print('%d files, %d bytes in %s' % (len(FILES), sum(map(len, FILES.values())), OUT))


if __name__ == '__main__':
    main()
