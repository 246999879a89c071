#!/usr/bin/env python3
"""Writes the level file src/main/resources/res/65538: sections of
(short id, int length, bytes). Section 44 is the world map; level i's first
stage is section 100 + i (tools/stage1.py), its flight section 200 + i.
Run from the project root."""
import struct, sys
sys.path.insert(0, 'tools')
from stage1 import stage_one

HOME, BONUS, PATH = 39, (7, 20, 33), (26,)
PART_ENDS = (12, 25, 38)
TILE = 16

def part_of(i):
    return 0 if i <= 12 or i == HOME else 1 if i <= 25 else 2

def kind_of(i):
    return 3 if i in BONUS else 2 if i in PART_ENDS else 0 if i in PATH else 1

# the main path snakes over rows 0, 2, 4, 6 of a 9-column grid, joined by one node on rows 1, 3, 5
main = [HOME] + [i for i in range(1, 39) if i not in BONUS]
cells = [(c, 0) for c in range(9)] + [(8, 1)] + [(c, 2) for c in range(8, -1, -1)] + [(0, 3)] \
    + [(c, 4) for c in range(9)] + [(8, 5)] + [(c, 6) for c in range(8, 8 - 6, -1)]
grid = dict(zip(main, cells))
grid.update({7: (5, 1), 20: (4, 3), 33: (3, 5)})   # each part's bonus hangs below the path
X = lambda c: 20 + c * 40
Y = lambda r: TILE + 20 + r * 32
links = {i: [0, 0, 0, 0] for i in grid}             # up, right, down, left
def join(a, b):
    (ca, ra), (cb, rb) = grid[a], grid[b]
    if ra == rb:
        a, b = (a, b) if ca < cb else (b, a)
        links[a][1], links[b][3] = b, a
    else:
        a, b = (a, b) if ra < rb else (b, a)
        links[a][2], links[b][0] = b, a
for a, b in zip(main, main[1:]):
    join(a, b)
for b in BONUS:
    c, r = grid[b]
    join(b, next(i for i in main if grid[i] == (c, r - 1)))

decorations = [(1, 60, 68), (2, 180, 70), (3, 300, 72), (4, 100, 132), (1, 260, 134), (2, 60, 196), (3, 220, 198), (4, 340, 260)]

def map_section():
    b = b''
    for i in range(40):
        if i not in grid:
            b += bytes([0])
            continue
        c, r = grid[i]
        stages = (0, 0) if i == HOME else (100 + i, 200 + i)
        b += bytes([1]) + struct.pack('>hhhh', X(c), Y(r), *stages) + bytes([1 if i == HOME else kind_of(i), part_of(i)] + links[i])
    b += struct.pack('>hhbb', X(8) + 20, Y(6) + 24, TILE, TILE)
    b += bytes([len(decorations)]) + b''.join(struct.pack('>bhh', *d) for d in decorations)
    order = sorted([(Y(grid[i][1]), i) for i in grid] + [(d[2], 256 + k) for k, d in enumerate(decorations)])
    return b + bytes([len(order)]) + b''.join(struct.pack('>h', n) for y, n in order)

def stage_two(i):
    """A level's flight: size, start (the penguin slides right along it), start speed, timed,
    surfaces (x, y, w, h, type 0 snow / 1 ice / 2 snowbank / 3 rock, slope 0 flat / 1 / 2) and targets
    (the last one is the goal of a timed level)."""
    w, h = 480 + i % 5 * 40, 240
    surfaces = [(0, h - 20, w, 20, 0, 0), (0, 0, 8, h, 0, 0), (w - 8, 0, 8, h, 0, 0),
                (100, 160, 140, 12, 1, 1), (270, 190, 70, 12, 2, 0)]
    if part_of(i) > 0:
        surfaces.append((370, 196, 24, 24, 3, 0))
    targets = [(110, 112), (200, 150), (300, 176)][:1 + i % 3] + [(w - 60, h - 32)]
    b = struct.pack('>hhhhh', w, h, 24, 60, 8000) + bytes([1 if kind_of(i) == 3 else 0, len(surfaces)])
    b += b''.join(struct.pack('>hhhhbb', *s) for s in surfaces)
    return b + bytes([len(targets)]) + b''.join(struct.pack('>hh', *t) for t in targets)

def section(sid, data):
    return struct.pack('>hi', sid, len(data)) + data

out = section(44, map_section())
for i in sorted(grid):
    if i != HOME and kind_of(i) != 0:
        out += section(100 + i, stage_one(i)) + section(200 + i, stage_two(i))
with open('src/main/resources/res/65538', 'wb') as f:
    f.write(out)
