#!/usr/bin/env python3
"""Writes the sprite sheets (/a.bin), the maps (/p{N}.bin) and the level scripts
(/script{N}.bin) into src/main/resources, in the formats GameCanvas and Actor read.
Run from the project root."""
import os, struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
POSITION_X = [50, 50, 60, 60, 40, 40, 70, 60, 60, 60, 60, 60, 60, 60, 60, 60, 3790, 60, 60, 60, 60]
POSITION_Y = [367, 367, 143, 367, 367, 111, 447, 367, 191, 367, 191, 367, 367, 143, 367, 175, 335, 287, 607, 367, 367]
# the storyLines conversation each level's trigger opens (level 0 opens 0 by itself)
TRIGGERS = {0: 5, 1: 3, 6: 4, 19: 2, 20: 11}
NONE = (0, 0, 0, 0)


def u16(*values):
    return b''.join(struct.pack('>H', v & 0xFFFF) for v in values)


def sheet(image, size, frames, animations):
    """frames: (top of the image above the position, or None: nothing drawn; body box; attack box); animations, one a state: ([(frame, ticks)], x speed, y speed, x and y acceleration)."""
    width, height = size
    data = u16(image, 1) + bytes((0, 0, width, height)) + u16(len(frames))
    for top, body, attack in frames:
        data += bytes((0, 0 if top is None else 1))
        if top is not None:
            data += struct.pack('bbbb', 0, 0, -(width // 2), -top)
        data += struct.pack('8b', *(body + attack))
    data += u16(len(animations))
    for entries, *motion in animations:
        data += bytes((2 * len(entries) + 10, len(entries)))
        data += b''.join(bytes(entry) for entry in entries) + b'\0' + u16(*motion)
    return data


def still(frame, ticks):
    return ([(frame, ticks)], 0, 0, 0, 0)


def enemy(image, size, attack_states, dying_state):
    width, height = size
    body = (-width // 2 + 2, -height + 4, width // 2 - 2, 0)
    # drawn facing left: it walks left and strikes to its left unless flipped
    frames = [(height, body, NONE), (height, body, (-width // 2 - 28, -height + 8, 0, -4))]
    animations = [still(0, 8) for _ in range(dying_state + 1)]
    animations[1] = ([(0, 8)], -256, 0, 0, 0)
    for state in attack_states:
        animations[state] = still(1, 12)
    animations[dying_state] = still(0, 10)
    return sheet(image, size, frames, animations)


def sprite_sheets():
    hero_body = (-8, -44, 8, 0)
    hero = sheet(0, (24, 48), [(48, hero_body, NONE), (48, hero_body, (0, -40, 40, -4))], [
        still(0, 8), ([(0, 8)], 768, 0, 0, 0),                            # stand, walk
        ([(0, 16)], 512, -1536, 0, 64), ([(0, 8)], 512, -512, 0, 64),     # jump, rising
        ([(0, 8)], 512, 0, 0, 64), still(0, 3),                           # falling, landing
        still(1, 4), still(1, 4), still(0, 6), still(0, 6),               # two strikes, casting, hurt
        still(0, 8), still(0, 8), ([(0, 8)], 0, 256, 0, 64), still(0, 8)])  # dying to dead
    # helpers, triggers and markers draw nothing; a gate (state 3) is a door
    helper = sheet(1, (32, 48), [(None, NONE, NONE), (48, (-16, -48, 16, 0), NONE)],
                   [still(1 if state == 3 else 0, 10) for state in range(11)])
    # a bolt strikes around its position
    strike = (-20, -60, 20, 60)
    thunder = sheet(2, (40, 120), [(60, strike, strike)], [still(0, 4) for _ in range(4)])
    potion = sheet(4, (16, 16), [(16, (-8, -16, 8, 0), NONE)], [still(0, 10), still(0, 10)])
    boss = enemy(7, (48, 72), (3, 4), 7)
    sheets = [hero, helper, thunder, enemy(3, (24, 48), (2,), 3), potion,
              enemy(5, (24, 48), (2,), 3), enemy(6, (24, 48), (2,), 3), boss, boss]
    return u16(len(sheets)) + b''.join(sheets)


def record(kind, state, x, y, params=(0, 0), limits=(0, 0), flipped=False):
    return bytes((kind, state, 8 | (1 if flipped else 0), 0, 0, params[0] & 0xFF, params[1] & 0xFF)) + u16(x, y, *limits, 0, 0)


def level(n):
    floor = (POSITION_Y[n] + 1) // 16
    width = 260 if n == 16 else 120
    height = max(20, floor + 3)
    ground = floor * 16 - 1
    pit = range(40, 43)
    # front layer (flags, tile): 6 is solid, 8 a platform one can jump through, -1 empty
    front = [[(6 if row >= floor and column not in pit else 8 if row == floor - 3 and 20 <= column < 26
               or row == floor - 6 and 27 <= column < 35 else 0xFF, 0) for column in range(width)] for row in range(height)]
    cells = [cell for row in front for cell in row] + [(0, 0)] * (width * height)
    tiles = u16(width, height, 16, 16) + b''.join(bytes(cell) for cell in cells)

    records = [record(0, 0, POSITION_X[n], ground)] + [record(1, 9, POSITION_X[n], ground) for _ in range(4)]
    foes = 14 if n == 6 else 12 if n == 13 else 0 if n == 20 else 6
    # a red potion on the low platform, a blue one past the pit, then the enemies; the gate stands on the high platform
    others = [record(4, 0, 360, ground - 48), record(4, 1, 720, ground)]
    if n in TRIGGERS:
        others.append(record(1, 6, 160, ground + 1, (TRIGGERS[n], 0)))
    if n % 7 != 6:
        others.append(record(1, 3, 500, ground - 96, (n + 1, 1)))
    if n % 7 != 0:
        others.append(record(1, 3, 60, ground, (99, 10)))
    if n == 20:
        others.append(record(7, 0, 1000, ground, limits=(900, 1400)))
    # enemies at odd slots, each pacing 64 pixels either side of its post, clear of the pit
    posts = [880 + 72 * i for i in range(foes)]
    while len(others) < foes:
        others.append(record(3, 0, 0, ground))  # an enemy at an even slot stays hidden
    for post in posts:
        records += [record(3, 0, post, ground, limits=(post - 64, post + 64)), others.pop(0)]
    script = b''.join(records + others)
    return tiles, u16(len(script)) + script


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


write('a.bin', sprite_sheets())
for n in range(21):
    tiles, script = level(n)
    write('p%d.bin' % n, tiles)
    write('script%d.bin' % n, script)
