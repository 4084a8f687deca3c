#!/usr/bin/env python3
"""Writes the blank placeholder art and the silent sounds into src/main/resources.

Every image is one flat colour, a different one for each file, sized as the drawing
code implies; every sound is a MIDI file with no notes. Run from the project root."""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

IMAGES = [
    ('hit0', 9, 9), ('hp_small', 110, 14), ('hp_big', 130, 21), ('level', 70, 10),
    ('hit_texiao1', 256, 64), ('hit_texiao2', 204, 54), ('hit_texiao3', 195, 77),
    ('Gui_1', 120, 48), ('Gui_2', 67, 7), ('Gui_3', 65, 3), ('Gui_4', 65, 3),
    ('butt0', 40, 20), ('butt1', 40, 20), ('butt2', 40, 20), ('butt3', 40, 20),
    ('kuang', 240, 70), ('splash', 240, 320), ('menu0', 100, 175), ('menu', 100, 175),
    ('last', 240, 320), ('more', 240, 102),
    ('choog0', 120, 30), ('choog1', 240, 320), ('choog2', 140, 140), ('choog3', 200, 80),
    ('ch0', 120, 120), ('ch1', 120, 120), ('ch2', 120, 120), ('no1', 60, 60), ('no2', 60, 60),
    ('inmu0', 160, 180), ('inmu1', 160, 180), ('inmuKey', 38, 42),
    ('level1_tile', 16, 16), ('level2_tile', 16, 16), ('level3_tile', 16, 16),
    ('level1_0_tile', 16, 16), ('level2_0_tile', 16, 16), ('level3_0_tile', 16, 16),
    ('people', 24, 48), ('ceo', 32, 48), ('bisha', 40, 120), ('drug', 16, 16),
    ('npc1', 24, 48), ('npc2', 24, 48), ('npc3', 24, 48), ('npc_boss', 48, 72),
    ('logo/gameLogo', 240, 320), ('logo/d_bg', 240, 320), ('logo/d_soundAsk', 240, 40),
    ('logo/logo0', 40, 56), ('logo/logo1', 40, 56), ('logo/logo2', 40, 56), ('logo/logo3', 40, 56),
    ('logo/logo4', 40, 56), ('logo/logo5', 40, 56), ('logo/logo51', 40, 56), ('logo/logo52', 40, 56),
]
SOUNDS = ['logo/sound1', 'soundopen', 'soundin']


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


for i, (name, width, height) in enumerate(IMAGES):
    # colours spread around the hue circle, so that no two files look alike
    rgb = colorsys.hsv_to_rgb(i * 0.618034 % 1.0, 0.6 + i % 3 * 0.2, 0.95 - i % 4 * 0.2)
    write(name + '.png', png(width, height, [int(255 * c) for c in rgb]))
for name in SOUNDS:
    # format 0, one track, 96 ticks a beat; the track holds only its end
    write(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')
