#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/f1/Resources/.

Art is blank (one flat colour a picture), music is silent, and the track data is the plainest form
that the race code reads: nine ring tracks, each around its grid (GameView.startPositions and
gridOffsets, times 12/8). Run: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

from texts import SCREEN, MENUS, HELP, DRIVERS

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'f1', 'Resources')
START = [511, 1388, 2367, 1708, 383, 1516, 1407, 1516, 3455, 1260, 3391, 1196, 3455, 1388, 3519, 1516,
         2431, 1580]
CAR_SIZES = [32, 30, 31, 31, 32, 32, 32, 32, 32, 32, 32, 26, 32, 26, 32, 27, 32, 27, 32, 28, 32, 26, 32, 24,
             32, 22, 32, 18, 32, 21, 32, 24, 32, 29]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, width, height, rgba):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + bytes(rgba) * width
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def midi(name):
    # one track holding only its end: a silent tune
    track = b'\x00\xff\x2f\x00'
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def texts():
    lines = SCREEN + MENUS + HELP + DRIVERS
    write('Textos.txt', ''.join(line + '\r\n' for line in lines).encode('ascii'))


def c4444(a, r, g, b):
    return a << 12 | r << 8 | g << 4 | b


# surfaces in the low 5 bits of a block entry
ROAD, GRASS, LINE, CHECK = 0, 1, 2, 3
# tiles: 0 road, 1 start line, 2 grass (drawn as an image); 64 kerb, 65 grass (drawn as pixels)
TILE_PALETTES = {0: c4444(15, 6, 6, 6), 1: c4444(15, 15, 15, 15), 2: c4444(15, 2, 9, 2),
                 64: c4444(15, 12, 2, 2), 65: c4444(15, 3, 10, 3)}
CAR_COLOURS = [c4444(15, 14, 1, 1), c4444(15, 1, 3, 14), c4444(15, 14, 13, 1), c4444(15, 1, 12, 3)]


def palettes():
    table = [0] * 1760
    paltable = bytearray(184)
    for i, (tile, colour) in enumerate(sorted(TILE_PALETTES.items())):
        paltable[tile] = i           # GameView adds 5: tile palettes start at palette 5
        table[(i + 5) * 16] = colour
    for car, base in enumerate([46, 62, 78, 94]):
        table[base * 16 + 1] = CAR_COLOURS[car]
    write('paletas.bin', struct.pack('>1760h', *[v - 65536 if v > 32767 else v for v in table]))
    write('PALTABLE.BIN', bytes(paltable))
    write('CARACTER.BIN', bytes(184 * 144))
    frames = b''
    for i in range(17):
        frames += b'\1' * (CAR_SIZES[i * 2] * CAR_SIZES[i * 2 + 1])
    write('imag_8bit.bin', frames)


def blocks():
    # block 10 grass, 11 road, 12 road with the start line drawn across its top row, 13 road
    # checkpoint, 14 road edged with kerbs; every other id is grass. The ids stay clear of moveTable's
    # segments (0..5): no ring crosses a map edge where they would be needed.
    def entry(tile, surface):
        return (tile << 3) << 5 | surface
    table = []
    for block in range(100):
        for row in range(8):
            for col in range(8):
                if block == 12:
                    table.append(entry(1 if row == 0 else 0, LINE))
                elif block == 13:
                    table.append(entry(0, CHECK))
                elif block == 14 and col in (0, 7):
                    table.append(entry(64, ROAD))
                elif block in (11, 14):
                    table.append(entry(0, ROAD))
                else:
                    table.append(entry(65 if (row + col) % 2 else 2, GRASS))
    write('BLOQUES.BIN', struct.pack('>6400H', *table))


def ring(track):
    """Block ids of one 16x32 track and its racing line. The ring's sides are four blocks wide. Cars
    start up the side that holds the grid; on even tracks the ring lies to the right of it
    (clockwise), on odd ones to the left (counter-clockwise), and those cross the map's left edge:
    columns wrap."""
    x = START[track * 2] * 12 // 8
    y = START[track * 2 + 1] * 12 // 8
    g0 = (x - 232) // 96                     # unwrapped first column of the grid's side
    c0 = g0 if track % 2 == 0 else g0 - 7    # unwrapped first column of the ring
    r0 = 2 + track % 3                       # top side rows r0..r0+3
    r1 = min(31, max(29, (y - 40) // 96 + 5))  # bottom side rows r1-3..r1, below the start line
    line_row = (y - 40) // 96                # start line block, just ahead of the pole
    grid_side = 0 if track % 2 == 0 else 7
    cells = bytearray([10] * 512)
    for r in range(r0, r1 + 1):
        for c in range(11):
            side = c < 4 or c >= 7
            if side or r <= r0 + 3 or r >= r1 - 3:
                block = 14 if side else 11
                if side and (c >= 7) == (grid_side == 7) and r == line_row:
                    block = 12
                elif side and (c >= 7) != (grid_side == 7) and r == (r0 + r1) // 2:
                    block = 13
                cells[r * 16 + (c0 + c) % 16] = block
    gx = (g0 + 2) * 96                       # middle of the grid's side
    ox = gx + (7 if track % 2 == 0 else -7) * 96
    turn = 192 if track % 2 == 0 else -192
    ty, by = (r0 + 2) * 96, (r1 - 1) * 96
    sy = line_row * 96
    pts = [(gx, sy), (gx, ty + 192), (gx + turn, ty), (ox - turn, ty), (ox, ty + 192), (ox, by - 192),
           (ox - turn, by), (gx + turn, by), (gx, by - 192), (gx, sy)]
    corners = {1: (gx, ty), 3: (ox, ty), 5: (ox, by), 7: (gx, by)}
    points, controls = [], []
    for i, (px, py) in enumerate(pts):
        points += [px, py, 0, 0]
        if i + 1 < len(pts):
            qx, qy = pts[i + 1]
            if i in corners:
                controls += list(corners[i]) * 2
            else:
                controls += [px + (qx - px) // 3, py + (qy - py) // 3, px + 2 * (qx - px) // 3,
                             py + 2 * (qy - py) // 3]
    return cells, points, controls


def tracks():
    cells, lines = b'', b''
    for track in range(9):
        c, points, controls = ring(track)
        cells += bytes(c)
        n = len(points) // 4
        lines += struct.pack('>h', n) + struct.pack('>%dh' % len(points), *points)
        lines += struct.pack('>%dh' % len(controls), *controls)
    write('tracks.bin', cells)
    write('trazadas.bin', lines)


def tables():
    # 406 unused bytes; 129 bytes: atan(i / 128) in steps of a 320-step turn; 512 shorts: sine of
    # h steps in 14-bit fixed point for h 0..399 (cosine is the sine 80 steps on), then zeros
    atan = bytes(round(math.atan(i / 128) * 320 / (2 * math.pi)) for i in range(129))
    sine = [round(16384 * math.sin(2 * math.pi * h / 320)) for h in range(400)] + [0] * 112
    write('tablas.bin', bytes(406) + atan + struct.pack('>512h', *sine))


def pictures():
    white, grey = (255, 255, 255, 255), (120, 120, 120, 255)
    png('topgam_total.png', 160, 80, (0, 60, 120, 255))
    png('typo0.png', 128, 128, white)
    png('typo1.png', 128, 128, (255, 221, 0, 255))
    png('alo2_scr.png', 176, 208, (0, 90, 160, 255))
    png('careto.png', 36, 40, (230, 180, 140, 255))
    png('boxes.png', 60, 150, grey)
    png('banderas.png', 22, 126, (200, 30, 30, 255))
    for i in range(3):
        png('cir%d.png' % i, 86, 198, (40, 140, 40, 255))
    png('flechas.png', 16, 256, (255, 255, 0, 255))
    png('semaforo.png', 8, 16, (220, 0, 0, 255))
    png('humo.png', 8, 32, (200, 200, 200, 128))
    png('tierra.png', 8, 32, (120, 80, 30, 128))
    png('frenada.png', 6, 96, (20, 20, 20, 128))
    png('marcador.png', 176, 40, (30, 30, 30, 255))
    png('numeros.png', 7, 100, white)
    png('bar_color.png', 176, 10, (0, 200, 0, 255))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    texts()
    palettes()
    blocks()
    tracks()
    tables()
    pictures()
    for name in ['inicio.mid', 'topgam.mid', 'loop2.mid', 'record.mid']:
        midi(name)
