#!/usr/bin/env python3
# Writes the game's data into src/main/resources: the 19 levels /0.bin../18.bin from the
# plain maps in data/levels/N.txt, and placeholders for the art and music the game needs
# (flat images of the sizes the code uses, silent MIDI files). Formats: ImageBank.java, TileMap.java.
# Run: python3 data/make.py
#
# A map: one character a 16x16 cell, the player stands on the cell below. '#' solid tile (layer 1),
# '-' front tile (layer 0), '.' empty; the letters of LEGEND below place objects and enemies;
# 'legend <char> <kind> field=value ...' gives a character a kind of KINDS with the tile fields
# (frameX frameY hitY speedX speedY flagsA flagsB; dx dy shift it); 'tiles 1' takes the second tile set.
# Linked things (lever and its targets, key and door, sign and what it hints at) share speedY.
import os, re, struct, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, '..', 'src', 'main', 'resources')
TILE = 16

# image bank /g.bin: id -> (frame width, height, columns, rows, colour, hit box inset x, y, w, h)
FRAMES = {
	0: (16, 16, 8, 2, None, 0, 0, 0, 0),      # tile set, a flat colour a tile
	1: (16, 16, 8, 2, None, 0, 0, 0, 0),      # tile set of levels 13-19
	2: (12, 16, 20, 1, 0x3060f0, 1, 0, 1, 0), # player body
	3: (10, 8, 4, 1, 0xf0c090, 0, 0, 0, 0),   # head
	4: (8, 12, 2, 1, 0xc0c000, 0, 0, 0, 0),   # lever
	5: (32, 8, 1, 1, 0x40c0c0, 0, 0, 0, 0),   # elevator, moving platform
	6: (8, 8, 6, 1, 0xe0e0e0, 0, 0, 0, 0),    # fork
	7: (32, 8, 2, 1, 0x806040, 0, 0, 0, 0),   # falling platform
	8: (8, 32, 2, 1, 0x804000, 0, 0, 0, 0),   # door
	9: (12, 12, 2, 1, 0x804080, 0, 0, 0, 0),  # fireball shooter
	10: (16, 8, 3, 1, 0xa0a0a0, 0, 0, 0, 0),  # spikes
	11: (8, 8, 4, 1, 0xffd700, 0, 0, 0, 0),   # key
	12: (6, 6, 2, 1, 0xff6000, 0, 0, 0, 0),   # fireball
	13: (8, 8, 1, 1, 0xffff00, 0, 0, 0, 0),   # coin
	14: (8, 8, 1, 1, 0xff80c0, 0, 0, 0, 0),   # extra life
	15: (8, 8, 1, 1, 0xc0c0ff, 0, 0, 0, 0),   # fork pickup
	16: (8, 8, 4, 1, 0x60a060, 0, 0, 0, 0),   # animation
	17: (16, 16, 1, 1, 0x00ff00, 0, 0, 0, 0), # hint sign, exit
	18: (16, 16, 4, 1, 0xd02020, 0, 0, 0, 0), # walker
	19: (16, 12, 2, 1, 0xd06020, 0, 0, 0, 0), # flyer
	20: (16, 16, 2, 1, 0xa02060, 0, 0, 0, 0), # up/down enemy
	21: (24, 24, 4, 1, 0x800000, 0, 0, 0, 0), # boss
	22: (8, 8, 4, 1, 0x2080ff, 0, 0, 0, 0),   # animated sprite
	23: (8, 8, 4, 1, 0xffd700, 0, 0, 0, 0),   # keys in the HUD
	24: (12, 12, 4, 1, 0xffffff, 0, 0, 0, 0), # sparkle
	25: (6, 6, 1, 1, 0xffff00, 0, 0, 0, 0),   # coin icon
	26: (8, 8, 1, 1, 0x808080, 0, 0, 0, 0),
	27: (6, 6, 1, 1, 0xff80c0, 0, 0, 0, 0),   # life icon
	28: (8, 8, 1, 1, 0x808080, 0, 0, 0, 0),
	29: (100, 70, 1, 1, 0x505050, 0, 0, 0, 0), # controls picture
	30: (20, 33, 1, 1, 0x433905, 0, 0, 0, 0), # panel
	31: (8, 8, 1, 1, 0x808080, 0, 0, 0, 0),
	32: (8, 8, 1, 1, 0x808080, 0, 0, 0, 0),
	33: (8, 8, 1, 2, 0xffffb5, 0, 0, 0, 0),   # scroll arrows, two stacked
}
TILE_COLOURS = {0: 0x6a6a6a, 1: 0x7a5a3a}

# object kinds: layer, frame, kind number, default fields, placement ('floor': stands on the row below, 'top': at a tile's top)
KINDS = {
	'player': (4, 2, 0, {}, 'floor'),
	'exit': (3, 17, 0, {'speedX': 2}, 'floor'),
	'sign': (3, 17, 0, {'speedX': 1}, 'floor'),
	'lever': (3, 4, 1, {}, 'floor'),
	'elevator': (3, 5, 2, {'hitY': 1, 'speedX': 1}, 'top'),
	'falling': (3, 7, 3, {'flagsB': 20}, 'top'),
	'door': (3, 8, 4, {}, 'floor'),
	'shooter': (3, 9, 5, {'speedX': 40, 'speedY': 20}, 'floor'),
	'spikes': (3, 10, 7, {'speedX': 20}, 'floor'),
	'key': (3, 11, 8, {}, 'floor'),
	'coin': (3, 13, 10, {}, 'floor'),
	'life': (3, 14, 11, {}, 'floor'),
	'fork': (3, 15, 12, {}, 'floor'),
	'anim': (3, 16, 14, {}, 'floor'),
	'walker': (4, 18, 0, {'speedY': 2}, 'floor'),
	'flyer': (4, 19, 1, {'hitY': 1, 'speedY': 2}, 'floor'),
	'updown': (4, 20, 2, {'hitY': 1, 'speedX': 1, 'speedY': 2}, 'floor'),
	'boss': (4, 21, 3, {'hitY': 1, 'speedY': 10}, 'floor'),
	'sprite': (2, 22, 0, {}, 'floor'),
}
LEGEND = {'c': 'coin', '+': 'life', 'f': 'fork', '^': 'spikes', 'w': 'walker', 'v': 'flyer', 'u': 'updown', 'B': 'boss', '*': 'sprite', 'X': 'exit', 'P': 'player'}
FIELDS = ['frameX', 'frameY', 'kind', 'hitY', 'speedX', 'speedY', 'flagsA', 'flagsB']


def png(width, height, pixel):
	rows = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y))[1:] for x in range(width)) for y in range(height))
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


def flat(width, height, colour):
	return png(width, height, lambda x, y: colour)


def frame_png(index):
	w, h, cols, rows, colour = FRAMES[index][:5]
	if colour is None:
		base = TILE_COLOURS[index]
		return png(w * cols, h * rows, lambda x, y: base + 0x0b0b0b * (y // h * cols + x // w))
	return flat(w * cols, h * rows, colour)


def image_bank():
	data = bytearray([len(FRAMES)])
	for index in range(len(FRAMES)):
		w, h, cols, rows, colour, ox, oy, ow, oh = FRAMES[index]
		image = frame_png(index)
		data += struct.pack('>h', len(image)) + bytes([ox, oy, ow, oh, cols, rows, 0, 0]) + image
	return bytes(data)


def silent_midi():
	track = b'\x00\xc0\x00' + b'\x83\x00\xff\x2f\x00'  # program change, a bar of rest, end of track
	return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def cell(frame, values):
	return bytes([frame] + [values.get(name, 0) & 0xff for name in FIELDS])


def read_level(path):
	legend = dict((char, (kind, {})) for char, kind in LEGEND.items())
	grid = []
	tiles = 0
	for line in open(path):
		line = line.rstrip('\n')
		if line.startswith('#') and not grid:
			continue
		match = re.match(r'^legend (\S) (\w+)(.*)$', line)
		if match:
			values = dict((k, int(v)) for k, v in re.findall(r'(\w+)=(-?\d+)', match.group(3)))
			legend[match.group(1)] = (match.group(2), values)
		elif line.startswith('tiles '):
			tiles = int(line.split()[1])
		elif line:
			grid.append(line)
	return legend, grid, tiles


def place(kind, values, col, row):
	layer, frame, number, defaults, placement = KINDS[kind]
	w, h = FRAMES[frame][:2]
	fields = dict(defaults, kind=number)
	fields.update(values)
	x = col * TILE + (TILE - w) // 2 + fields.pop('dx', 0)
	y = (row + 1) * TILE + 4 - h if placement == 'floor' else row * TILE + 5
	return layer, cell(frame, fields) + struct.pack('>HH', x, y + fields.pop('dy', 0))


def level(path):
	legend, grid, tiles = read_level(path)
	cols, rows = max(len(line) for line in grid), len(grid)
	solid = [[255] * cols for _ in range(rows)]
	front = [[255] * cols for _ in range(rows)]
	sprites = {2: [], 3: [], 4: []}
	for row, line in enumerate(grid):
		for col, char in enumerate(line):
			if char == '#':
				solid[row][col] = (0, 0)
			elif char == '-':
				front[row][col] = (1, 0)
			elif char in legend:
				kind, values = legend[char]
				if kind == 'player':
					x, y = col * TILE + 2, (row + 1) * TILE + 4 - 16
					sprites[4] += [cell(2, {}) + struct.pack('>HH', x, y), cell(3, {}) + struct.pack('>HH', x + 5, y - 8), cell(6, {}) + struct.pack('>HH', x + 7, y - 7)]
					continue
				layer, data = place(kind, values, col, row)
				sprites[layer].append(data)
				if kind in ('exit', 'sign'):
					front[row][col] = (2 if kind == 'exit' else 3, 0)
			elif char not in '. ':
				raise SystemExit('%s: unknown map character %r' % (path, char))
	def tile_layer(grid_cells):
		data = bytearray([1]) + struct.pack('>HHBB', cols, rows, TILE, TILE)
		for line in grid_cells:
			for value in line:
				data += bytes([255]) if value == 255 else cell(tiles, {'frameX': value[0], 'frameY': value[1]})
		return bytes(data)
	def sprite_layer(items):
		return bytes([0]) + struct.pack('>HHH', rows * TILE, cols * TILE, len(items)) + b''.join(items)
	empty = [[255] * cols for _ in range(rows)]
	return (bytes([7, cols, rows, 7, TILE, 0]) + tile_layer(front) + tile_layer(solid) + sprite_layer(sprites[2])
		+ sprite_layer(sprites[3]) + sprite_layer(sprites[4]) + tile_layer(empty) + sprite_layer([]))


def write(name, data):
	with open(os.path.join(OUT, name), 'wb') as out:
		out.write(data)


def main():
	os.makedirs(OUT, exist_ok=True)
	write('g.bin', image_bank())
	for name, (w, h, colour) in {'ses.png': (128, 128, 0x203060), 'x.png': (64, 32, 0xc0c0c0), 'f.png': (53, 30, 0xffffb5),
			's.png': (100, 30, 0x604020), 'fs.png': (100, 50, 0x206040), 'g.png': (128, 118, 0x102030)}.items():
		write(name, flat(w, h, colour))
	for name in ('mm', 'lc', 'gc', 'mgo', 'fx1', 'fx2', 'fx3', 'fx4'):
		write(name + '.mid', silent_midi())
	for number in range(1, 20):
		write('%d.bin' % (number - 1), level(os.path.join(ROOT, 'levels', '%d.txt' % number)))


if __name__ == '__main__':
	main()
