"""A level's first stage, the round on foot (PlayController): the content of
the level file's section 100 + i for level i. Layout (big-endian): short
seconds, byte fish count, then per fish byte x, byte y in 256ths of the field.
The fish lie on a ring around the penguin's start in the middle, the first one
on its right; later levels have more fish."""
import math, struct


def stage_one(level):
    count = 3 + (level - 1) // 5
    fish = b''
    for k in range(count):
        angle = 2 * math.pi * k / count
        fish += bytes([round(128 + 96 * math.cos(angle)), round(128 + 96 * math.sin(angle))])
    return struct.pack('>hB', 8 + 3 * count, count) + fish
