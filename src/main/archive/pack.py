#!/usr/bin/env python3
"""Writes the data archive mj.png and the image archive mjimg.png from archive.json.

Usage: pack.py [OUTPUT_DIR]   (default: the current folder)
The format is the one MahjongCanvas reads: big-endian DataInputStream values, see its constructor,
loadFrames, loadSprites, loadLevel and refreshSprites.
"""
import json, os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def i8(v): return struct.pack(">b", v)
def i16(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">i", v)
def utf(s):
    b = s.encode("utf-8")
    return i16(len(b)) + b
def ints(a): return i16(len(a)) + b"".join(i32(v) for v in a)    # counted int[]; count 0 reads as null
def shorts(a): return i16(len(a)) + b"".join(i16(v) for v in a)
def utfs(a): return i16(len(a)) + b"".join(utf(s) for s in a)


def png(w, h, colour):
    """A solid-colour RGB PNG: the placeholder art."""
    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF)
    row = b"\0" + bytes.fromhex(colour) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def pack(src):
    images = list(src["images"])
    # Every image is also a cell of its full size; archive.json adds the cells cut from part of one.
    cells = dict((n, [n, 0, 0, w, h]) for n, (w, h, c) in src["images"].items())
    cells.update(src["cells"])
    cell_ids = dict((n, k) for k, n in enumerate(cells))
    groups = list(src["groups"])
    sets = list(src["sets"])

    def word(w):
        if isinstance(w, str):                       # a group: bit 31 and the group index
            return -0x80000000 | groups.index(w)
        c, dx, dy = w
        return cell_ids[c] << 20 | (dx + 512) << 10 | (dy + 512)

    cell_table = []
    for image, sx, sy, w, h in cells.values():
        cell_table += [images.index(image) << 24 | (sx + 2048) << 12 | (sy + 2048), w << 12 | h]
    cell_table = [v - (1 << 32) if v >= 1 << 31 else v for v in cell_table]

    # Bodies, each found through an offset table entry.
    item_table = i16(3) + i16(len(src["items"])) + utf("name") + utf("description") + utf("price")
    item_table += i32(0) + i32(0x10000) + i32(0x20000001) + i16(2) + i16(1)
    for name, desc, price in src["items"]:
        item_table += utf(name) + utf(desc) + i32(price)
    arrangements = [shorts([]) + ints([word(w) for w in frames]) for frames in src["arrangements"]]
    lv = src["level"]
    level = utf(lv["name"]) + shorts([]) + utfs([]) + ints([]) + bytes(lv["layout"])
    level += b"".join(i32(m) for m in lv["masks"])
    level += i16(len(lv["groundCells"])) + b"".join(i16(cell_ids[c]) + i16(0) for c in lv["groundCells"])
    for names in (lv["buildingSets"], lv["playerSets"]):
        level += i16(len(names)) + bytes(sets.index(n) for n in names)
    level += i16(0) + i8(len(lv["grid"][0])) + i8(len(lv["grid"]))
    level += b"".join(i32(v) for row in lv["grid"] for v in row)

    pngs = [png(w, h, c) for w, h, c in src["images"].values()]
    image_offsets, at = [], 0
    for p in pngs:
        image_offsets.append(at)
        at += 2 + len(p)

    def header(item_at, arrangement_at, level_at):
        body = ints([]) + ints([item_at]) + ints([]) + ints(image_offsets) + ints(arrangement_at) + ints([level_at])
        body += utf(src["name"]) + utfs(["\n".join(s) for s in src["strings"]]) + ints([])
        body += i16(len(cells)) + b"".join(i32(v) for v in cell_table)
        body += i16(len(groups)) + b"".join(ints([word(w) for w in src["groups"][g]]) for g in groups)
        body += i8(len(sets))
        for k, s in enumerate(sets):
            body += i32(k) + i8(len(src["sets"][s])) + b"".join(ints([word(w) for w in seq]) for seq in src["sets"][s])
        return body

    size = 4 + len(header(0, [0] * len(arrangements), 0))     # offsets do not change the header's size
    item_at = size
    arrangement_at, at = [], item_at + len(item_table)
    for a in arrangements:
        arrangement_at.append(at)
        at += len(a)
    body = header(item_at, arrangement_at, at)
    data = i32(6 << 24 | size) + body + item_table + b"".join(arrangements) + level
    return data, b"".join(i16(len(p)) + p for p in pngs)


if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else "."
    with open(os.path.join(HERE, "archive.json")) as f:
        data, image_data = pack(json.load(f))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "mj.png"), "wb") as f:
        f.write(data)
    with open(os.path.join(out, "mjimg.png"), "wb") as f:
        f.write(image_data)
