#!/usr/bin/env python3
"""Writes the blank placeholder art and sound into src/main/resources/res:
flat-colour boxes for the animations and images, silence for the music, and
the sprite id table 852069. The game has no art; only the counts and sizes
that the code relies on are kept. Run from the project root."""
import struct, zlib, os

OUT = 'src/main/resources/res'

# sprite cache index -> animation id (table 852069); 125..129 are also loaded by id
def sprite_id(i):
    return {125: 131167, 126: 131166, 127: 131177, 128: 131178, 129: 131187}.get(i, 131300 + i)

# animation id -> (parts, width, height, colour)
special = {}
def sprites(indexes, parts, w, h, colour):
    for i in indexes:
        special[sprite_id(i)] = (parts, w, h, colour)

sprites(list(range(39, 48)) + [77], 2, 20, 20, 0x203050)        # the penguin's ten animations
sprites([72, 73, 50, 51, 52, 53, 54, 55], 2, 16, 20, 0x101830)  # the map cursor's eight
sprites([80], 10, 6, 8, 0x402000)                                # digits
sprites([35], 32, 24, 24, 0xc03020)                              # the boost arrow
sprites([89], 4, 24, 8, 0xffd000)                                # stars
sprites([136, 137], 1, 8, 4, 0x8a6a40)                           # map paths across
sprites([138, 139], 1, 4, 8, 0x8a6a40)                           # map paths down
sprites([91, 92, 93, 94], 1, 24, 24, 0x2f8f3f)                   # map decorations
sprites(range(116, 125), 4, 80, 60, 0x7090c0)                    # intro cut-scene
sprites([125, 126, 127, 128, 129], 1, 64, 20, 0xf0f8ff)          # clouds
sprites([147], 4, 80, 60, 0x7090c0)                              # ending
sprites([148], 1, 12, 12, 0xffd000)                              # star counter icon
special[131100] = (5, 16, 8, 0x406080)                           # message frame

direct = [131077, 131079, 131080, 131085, 131090, 131091, 131093, 131097, 131098, 131099, 131102,
          131105, 131108, 131110, 131115, 131116, 131125, 131128, 131129, 131130, 131133, 131134,
          131137, 131138, 131140, 131143, 131147, 131148, 131152] + list(range(196616, 196625))

def colour_of(n):
    return ((n * 2654435761) >> 8) & 0x7f7f7f | 0x303030

def animation(aid, parts=1, w=16, h=16, colour=None):
    colour = colour_of(aid) if colour is None else colour
    b = bytes([0, parts, 1, 0]) + struct.pack('>bbBB', -(w // 2), -(h // 2), w, h) + bytes([0])
    b += bytes([255] * parts) + bytes([100] * parts) + bytes([0])
    for p in range(parts):
        c = colour if p == 0 else (colour + p * 0x0a0a0a) & 0xffffff
        b += bytes([1, 2]) + struct.pack('>bbBBi', -(w // 2), -(h // 2), w, h, c)
    return b

def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def wav(ms=100):
    data = bytes([128]) * (8 * ms)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)

def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)

os.makedirs(OUT, exist_ok=True)
write(852069, b''.join(struct.pack('>i', sprite_id(i)) for i in range(1, 149)))
for i in range(1, 149):
    write(sprite_id(i), animation(sprite_id(i), *special.get(sprite_id(i), (1, 16, 16, None))))
for aid in direct + [131100]:
    write(aid, animation(aid, *special.get(aid, (1, 14, 14, None))))
images = {65539: (120, 60, 0x3060a0), 65540: (120, 60, 0x60a030), 65541: (150, 40, 0x2050a0),
          65542: (16, 16, 0x808080), 65543: (16, 16, 0x808080), 65546: (40, 40, 0xffc040),
          65548: (40, 40, 0xa04040), 65549: (40, 40, 0x40a040), 65550: (40, 40, 0x4040a0)}
for iid, (w, h, c) in images.items():
    write(iid, png(w, h, c))
write(131114, bytes([0]) + struct.pack('>i', 65546) + bytes([0]))  # image reference: the sound question's picture
for sid in range(131072, 131077):
    write(sid, wav())
