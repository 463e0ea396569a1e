#!/usr/bin/env python3
"""Writes the world data read by MapLoader, ImageCache, ObjectTable and QuestList (map.bin,
animation.bin, uires.bin, object.bin, script.bin, quest.bin, dialog.bin) and the blank
placeholder images of tiles and sprites in ../img. Run: python3 make_world.py
Formats are described at the top of those classes; all numbers are big-endian."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
IMG = os.path.join(HERE, "..", "img")


def png(name, w, h, colours):
    """A w x h PNG split into equal vertical strips, one plain colour each."""
    rows = b"".join(b"\0" + b"".join(bytes(colours[x * len(colours) // w]) for x in range(w)) for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    with open(os.path.join(IMG, name + ".png"), "wb") as f:
        f.write(data + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


def write(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)


def bank(images, anims):
    """anims: list of (frames, actions); frame = [(slot, sx, sy, w, h, dx, dy, turn)],
    action = [(frame, duration, event)]."""
    out = struct.pack(">h", len(images)) + b"".join(utf(n) for n in images) + struct.pack(">h", len(anims))
    for frames, actions in anims:
        out += struct.pack(">h", len(frames))
        for parts in frames:
            out += struct.pack(">b", len(parts))
            for p in parts:
                out += shorts(p[:7]) + struct.pack(">b", p[7])
        out += struct.pack(">h", len(actions))
        for steps in actions:
            out += struct.pack(">h", len(steps)) + b"".join(struct.pack(">hbb", *s) for s in steps)
    return out


def sprite(slot, w, h, actions):
    """A figure standing on its position: frame 0 upright, 1 a pixel higher, 2 turned 90 (lying)."""
    frames = [[(slot, 0, 0, w, h, -w // 2, -h, 0)], [(slot, 0, 0, w, h, -w // 2, -h - 1, 0)],
              [(slot, 0, 0, w, h, -h // 2, -w, 1)]]
    return frames, actions


STAND, WALK = [(0, 4, 0)], [(0, 3, 0), (1, 3, 0)]


def animations():
    png("hero", 16, 24, [(40, 80, 200)])
    png("npc", 16, 24, [(220, 200, 40)])
    png("enemy", 18, 18, [(200, 40, 40)])
    png("coin", 10, 10, [(255, 210, 0)])
    png("follower", 14, 20, [(60, 180, 90)])
    png("trigger", 24, 24, [(150, 60, 200)])
    png("portrait", 48, 48, [(240, 190, 150)])
    png("icons", 13 * 16, 16, [(60 + 15 * i, 200 - 12 * i, 40 + 16 * i) for i in range(13)])
    images = ["hero", "npc", "enemy", "coin", "follower", "trigger", "portrait", "icons"]
    # hero actions: 0 stand, 1 walk, 2 attack, 3 hurt, 8 dead, the rest stand
    hero = [STAND, WALK, [(1, 2, 0), (0, 2, 4)], [(1, 2, 0)]] + [STAND] * 4 + [[(2, 4, 0)]] + [STAND] * 4
    trigger = sprite(5, 24, 24, [STAND, WALK, [(2, 3, 0)], [(1, 3, 0), (2, 3, 0)], STAND])
    icons = ([[(7, 16 * i, 0, 16, 16, -8, -8, 0)] for i in range(13)], [[(i, 4, 0)] for i in range(13)])
    portrait = ([[(6, 0, 0, 48, 48, -24, -48, 0)]], [[(0, 6, 4)], [(0, 4, 0)]])
    return images, [sprite(0, 16, 24, hero), sprite(1, 16, 24, [STAND, WALK]), sprite(2, 18, 18, [STAND, WALK]),
                    sprite(3, 10, 10, [STAND, WALK, STAND, STAND]), sprite(4, 14, 20, [STAND, WALK]),
                    trigger, portrait, icons]


def maps():
    png("tiles", 64, 16, [(90, 160, 70), (110, 110, 110), (60, 110, 200), (150, 100, 50)])
    out = struct.pack(">h", 2)
    for cols, rows, pond, doors in ((60, 50, (16, 10, 5, 4), ((14, 1),)), (30, 50, (10, 20, 4, 6), ((4, 48),))):
        ground = [0] * (cols * rows)
        blocked = [0] * (cols * rows)
        for r in range(rows):
            for c in range(cols):
                i = r * cols + c
                if r in (0, rows - 1) or c in (0, cols - 1):
                    ground[i], blocked[i] = 1, 1
                elif pond[0] <= c < pond[0] + pond[2] and pond[1] <= r < pond[1] + pond[3]:
                    ground[i], blocked[i] = 2, 1
        for c, r in doors:
            for k in (c, c + 1):
                ground[r * cols + k], blocked[r * cols + k] = 3, 0
        body = shorts([cols, rows, 16]) + utf("tiles") + shorts([8] + list(range(8)))
        body += struct.pack(">h", 1) + shorts(ground) + bytes(blocked)
        out += struct.pack(">i", len(body)) + body
    write("map.bin", out)


# actor types: behaviour, animation, hp, attack, defence, experience, gold, speed
TYPES = [(0, 0, 100, 10, 5, 0, 0, 3), (1, 1, 1, 0, 0, 0, 0, 0), (2, 2, 30, 12, 2, 60, 15, 2),
         (19, 3, 1, 0, 0, 0, 0, 0), (7, 4, 1, 0, 0, 0, 0, 3), (3, 5, 1, 0, 0, 0, 0, 0),
         (5, 5, 1, 0, 0, 0, 0, 0), (58, 5, 1, 10, 0, 0, 0, 0), (99, 5, 1, 0, 0, 0, 0, 0)]


def objects():
    out = struct.pack(">h", len(TYPES)) + b"".join(struct.pack(">b", t[0]) + shorts(t[1:]) for t in TYPES)
    styles = [(0, 0), (1, 0), (2, 1)]
    out += struct.pack(">h", len(styles)) + b"".join(struct.pack(">bb", *s) for s in styles)
    out += shorts([8, 7, 6])
    choices = [("你愿意帮助我们吗？", [0, 2, 1, 9, 3, 0], ["愿意", "不愿意"])]
    out += struct.pack(">h", len(choices))
    for prompt, signs, options in choices:
        out += utf(prompt) + struct.pack(">h", len(signs)) + shorts(signs) + struct.pack(">b", len(options))
        out += b"".join(utf(o) for o in options)
    write("object.bin", out)


def actor(kind, x, y, block=-1, flags=0, action=0, rect=None, params=()):
    l, t, r, b = rect or (x - 12, y - 24, x + 12, y + 4)
    return [kind, block, flags, 0, action, 0, 0, 1, x, y, l, t, r, b, 0] + list(params)


def script():
    map0 = [actor(0, 240, 320, flags=4), actor(1, 200, 260, block=0), actor(2, 800, 400, flags=4),
            actor(3, 260, 380, params=[50]), actor(4, 220, 350, flags=4),
            actor(5, 900, 100, rect=(640, 0, 960, 800), params=[0, 0, 0, 0, 1, 1, 2, -1, -1, -1]),
            actor(6, 120, 560, action=1, params=[0, 30]), actor(7, 420, 300, params=[10, 30, 20, 5]),
            actor(8, 100, 420, params=[0, 20])]
    map1 = [actor(0, 80, 80, flags=4), actor(2, 240, 400, flags=0x40), actor(3, 120, 300, params=[80])]
    # region 0: the elder walks right, down and back in 36 frames; moves are (action, dx, dy, frames)
    regions0 = [(40, [(1, [1, 2, 0, 12, 1, 0, 2, 12, 1, -2, -2, 12])])]
    out = struct.pack(">h", 2)
    for actors, regions in ((map0, regions0), (map1, [])):
        body = struct.pack(">h", len(actors)) + b"".join(struct.pack(">h", len(a)) + shorts(a) for a in actors)
        body += struct.pack(">h", len(regions))
        for ticks, members in regions:
            body += shorts([ticks, len(members)] + [m[0] for m in members])
            body += b"".join(struct.pack(">h", len(m[1])) + struct.pack(">%db" % len(m[1]), *m[1]) for m in members)
        out += struct.pack(">i", len(body)) + body
    write("script.bin", out)


def quests():
    data = [("消灭怪物", "村长请你消灭村东的怪物。"), ("探索山洞", "去北边的山洞看看。")]
    out = struct.pack(">h", len(data)) + b"".join(utf(n) + utf(d) for n, d in data)
    flag_types = [0] * 40
    flag_types[5] = 2
    out += struct.pack(">h", 40) + bytes(flag_types) + struct.pack(">h", 8)
    write("quest.bin", out)


def w(v):
    return [v >> 8 & 255, v & 255]


def dialogs():
    # commands as in QuestList: see its class comment
    # 0 helped before: 16; 3 refused: 13 (the elder steps back, frozen); else dialog, pan, region,
    # cutscene, quest, flag, countdown and the elder walking 24 pixels east while the script waits;
    # helped before: the trial ends there, the full version's page (purchase 7) unless flag 37 is set
    talk = [[10, 0, 1, 16], [1, 0, 1, 0, 0, 0], [2, 0], [3, 0, 1, 13], [1, 1, 1, 0, -1, 1],
            [4] + w(480) + w(400), [5, 0, 1], [6, 3], [11, 0, 1], [9, 0, 1], [8, 120],
            [13, 1] + w(224) + w(260), [0], [1, 0, 1, 0, 0, 2], [13, 1] + w(200) + w(236) + [1], [0],
            [10, 37, 1, 18], [16, 7], [8, 0], [1, 0, 1, 0, 0, 4], [0]]
    lines0 = [("勇士，村子东边出现了怪物，大家都不敢出门了。它就在东边的空地上，请帮帮我们吧！", [0, 2, 1, 4, 3, 0, 10, 1, 4, 24, 0, 0]),
              ("太好了！我带你看看那只怪物在哪里。", []), ("那真遗憾……", []),
              ("很久以前，这片大陆被魔物占据，勇士们拿起武器守护家园。", []),
              ("打败那只怪物，再去北边的山洞看看吧。", [])]
    map0 = (lines0, [talk, [[7, 1] + w(80) + w(96) + [0, 0]]], [(14, 1, 2, 1, 1)])
    map1 = ([("这里是山洞深处。", [])], [[[7, 0] + w(240) + w(64) + [0, 0]]], [(4, 48, 2, 1, 0)])
    out = struct.pack(">h", 2)
    for lines, blocks, areas in (map0, map1):
        body = struct.pack(">h", len(lines))
        for text, signs in lines:
            body += utf(text) + struct.pack(">h", len(signs)) + shorts(signs)
        body += struct.pack(">h", len(blocks))
        for block in blocks:
            body += struct.pack(">h", len(block))
            for c in block:
                body += struct.pack(">h", len(c)) + struct.pack(">%db" % len(c), *[v if v < 128 else v - 256 for v in c])
        body += struct.pack(">h", len(areas)) + b"".join(struct.pack(">5b", *a) for a in areas)
        out += struct.pack(">i", len(body)) + body
    write("dialog.bin", out)


def main():
    os.makedirs(IMG, exist_ok=True)
    images, anims = animations()
    write("animation.bin", bank(images, anims))
    # the UI cursor: a line over and under the row it marks
    png("uicursor", 128, 2, [(255, 60, 60)])
    bar = [(0, 0, 0, 128, 2, -64, -11, 0), (0, 0, 0, 128, 2, -64, 9, 0)]
    tab = [(0, 0, 0, 36, 2, -18, -11, 0), (0, 0, 0, 36, 2, -18, 9, 0)]  # action 1: a tab or option
    write("uires.bin", bank(["uicursor"], [([bar, tab], [[(0, 4, 0)], [(1, 4, 0)]] + [[(0, 4, 0)]] * 6)]))
    maps()
    objects()
    script()
    quests()
    dialogs()


if __name__ == "__main__":
    main()
