#!/usr/bin/env python3
"""Writes uiform.bin, l1.bin, help_about.bin, switch.bin and s.bin beside this script, and the
placeholder images of ../img/. Run: python3 make_ui.py   (python3 standard library only)

All numbers are big-endian as DataInputStream reads them; strings are writeUTF (u2 length +
modified UTF-8, the same as UTF-8 for this text).

uiform.bin (UiLayout): short text count, per text: short param count, params, UTF text;
  then short layout count, per layout: short element count, per element 16 shorts:
  [2] x (>= 0 draws animation [3] of uires.bin; -1 none), [3] y / animation id,
  [4] fill and [5] border colour (ColorTable.colors index, 0 none), [7] text id (-1 none),
  [8..11] x, y, w, h in layout coordinates (screen = layout + (32, 56)),
  [12] font id (GameCanvas.getAnchor), [13] type (0 wrap, 1 vertical scroll, 2 label),
  [14] extraA, [15] extraB (animation id used by drawAnimation or a tab highlight: uires.bin action
  0 the row cursor, 1 the short one for tabs and options); [0] [1] [6] 0.
s.bin (MusicPlayer): per track an int byte length and a standard MIDI file; 4 tracks.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
IMG = os.path.join(HERE, "..", "img")


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def ints(values):
    return struct.pack(">i", len(values)) + b"".join(struct.pack(">i", v) for v in values)


def utfs(values):
    return struct.pack(">i", len(values)) + b"".join(utf(v) for v in values)


# ---- uiform.bin -------------------------------------------------------------------------------
PANEL, GOLD, INNER, PAPER, TRACK, CELL = 1, 2, 3, 4, 5, 6
texts = []


def el(x, y, w, h, fill=0, border=0, text=-1, kind=2, ea=-1, eb=-1, font=0):
    """An element placed in screen coordinates; x, y = -1: no animation unless GameMenu sets
    them (a tab's highlight from extraA, extraB)."""
    return [0, 0, -1, -1, fill, border, 0, text,
            x - 32, y - 56, w, h, font, kind, ea, eb]


def txt(x, y, s):
    """A static text at screen (x, y). UiLayout.drawStyledText wraps once a glyph passes the
    rect's right edge; the rect is 40 px wider than the text's estimated width."""
    texts.append(s)
    width = sum(10 if ord(c) > 127 else 6 for c in s)
    return el(x, y, width + 40, 14, text=len(texts) - 1)


def cursor(x, y, w, h):
    """A row that drawAnimation marks with animation 0 of uires.bin (the cursor)."""
    return el(x, y, w, h, eb=0)


BLANK = el(0, 0, 0, 0)


def layout(elements):
    """elements: {index: element}; indices not given are blank."""
    return [elements.get(i, BLANK) for i in range(max(elements) + 1)]


def panel():
    return el(16, 48, 208, 222, PANEL, GOLD)


def softkeys():
    # where GameMenu.hitRegions[19] takes the soft-key taps
    return txt(38, 247, "确定"), txt(180, 247, "返回")


L = [None] * 13
# 0 in-game menu: five tabs in the touch cells of hitRegions[0], text wrapped in the cell
e = {0: el(24, 176, 142, 72, PANEL, GOLD), 1: txt(60, 184, "游戏菜单")}
for i in range(5):
    e[2 + i] = el(32 + 25 * i, 211, 25, 30, CELL, GOLD, kind=0)
L[0] = layout(e)

# 1 attribute points: labels beside the values GameMenu draws; rows 10..13 the cursor
e = {0: panel(), 1: txt(90, 62, "属性加点"), 2: txt(60, 93, "等级"), 3: txt(60, 110, "经验")}
for i, s in enumerate(["生命", "法力", "攻击", "防御", "金钱", "属性点"]):
    e[4 + i] = txt(40, 133 + 16 * i, s)
for i in range(4):
    e[10 + i] = cursor(36, 131 + 16 * i, 168, 16)
e[14], e[15] = softkeys()
L[1] = layout(e)

# 2 equipment: stats 18..21 with markers 38..41, rows 24..26 (slot label 27+3i, icon 28+3i,
# name 29+3i), description 23, gauge 36
e = {0: panel(), 1: txt(96, 52, "装备切换"), 2: el(24, 72, 192, 50, INNER, GOLD),
     3: txt(28, 78, "生命"), 4: txt(124, 78, "法力"), 5: txt(28, 100, "攻击"), 6: txt(124, 100, "防御"),
     7: el(46, 136, 142, 68, 0, GOLD),
     18: el(156, 100, 40, 16), 19: el(60, 100, 40, 16), 20: el(156, 78, 40, 16), 21: el(60, 78, 40, 16),
     23: el(24, 208, 192, 34, PAPER, GOLD, kind=1),
     36: el(184, 140, 4, 60, TRACK),
     38: el(198, 100, 16, 16), 39: el(102, 100, 16, 16), 40: el(198, 78, 16, 16), 41: el(102, 78, 16, 16)}
e[8], e[9] = softkeys()
for i in range(3):
    y = 140 + 20 * i
    e[24 + i] = cursor(50, y, 132, 20)
    e[27 + 3 * i] = el(50, y, 32, 20)
    e[28 + 3 * i] = el(84, y, 16, 20)
    e[29 + 3 * i] = el(100, y, 80, 20)
L[2] = layout(e)

# 3 selling: tabs 4..7 (highlight by extraA/extraB), rows 22..25 (icon 26+3i, name 27+3i,
# count 28+3i), description 18, gauge 39
e = {0: panel(), 1: txt(96, 52, "道具使用"), 2: el(46, 114, 140, 78, 0, GOLD),
     18: el(24, 196, 192, 46, PAPER, GOLD, kind=1), 39: el(184, 116, 4, 76, TRACK)}
for i, (x, w, s) in enumerate([(54, 25, "道具"), (88, 26, "装备"), (124, 26, "材料"), (160, 25, "其他")]):
    e[4 + i] = el(x, 72, w, 24, CELL, GOLD, ea=0, eb=1)
    e[8 + i] = txt(x + w // 2 - 10, 77, s)
e[12], e[13] = softkeys()
for i in range(4):
    y = 116 + 19 * i
    e[22 + i] = cursor(49, y, 131, 19)
    e[26 + 3 * i] = el(50, y, 18, 19)
    e[27 + 3 * i] = el(68, y, 80, 19)
    e[28 + 3 * i] = el(148, y, 32, 19)
L[3] = layout(e)

# 4 forge: < icon > in the touch cells of hitRegions[4], title 12, icon 15, stat 16,
# description 20 (GameMenu scrolls it)
e = {0: panel(), 1: txt(96, 52, "武器打造"), 2: txt(91, 74, "<"), 3: txt(140, 74, ">"),
     4: el(108, 70, 24, 22, 0, GOLD), 12: el(24, 98, 192, 16), 15: el(108, 70, 24, 22),
     16: el(24, 116, 192, 16), 20: el(24, 136, 192, 104, INNER, GOLD)}
e[5], e[6] = softkeys()
L[4] = layout(e)

# 5 skills: MP 14, HP 15, description 17, rows 20..22 (cursor), names 23..25
e = {0: panel(), 1: txt(110, 52, "技能"), 2: txt(40, 80, "法力"), 3: txt(40, 98, "生命"),
     4: el(46, 131, 136, 64, 0, GOLD), 14: el(80, 80, 100, 16), 15: el(80, 98, 100, 16),
     17: el(24, 198, 192, 44, INNER, GOLD, kind=1)}
e[5], e[6] = softkeys()
for i in range(3):
    e[20 + i] = cursor(48, 133 + 20 * i, 131, 20)
    e[23 + i] = el(52, 135 + 20 * i, 124, 16)
L[5] = layout(e)

# 6 quests: description 12, rows 17..20 (cursor), names 21..24; element 10 is never drawn
e = {0: panel(), 1: txt(96, 58, "任务列表"), 2: el(44, 80, 140, 84, 0, GOLD),
     12: el(24, 168, 192, 74, INNER, GOLD, kind=1)}
e[3], e[4] = softkeys()
for i in range(4):
    e[17 + i] = cursor(48, 82 + 20 * i, 131, 20)
    e[21 + i] = el(52, 84 + 20 * i, 124, 16)
L[6] = layout(e)

# 7 settings: labels 4, 5 and cursor rows 6, 7 in the touch rows of hitRegions[7]
e = {0: el(48, 100, 144, 170, PANEL, GOLD), 1: txt(96, 108, "系统设置"),
     4: el(72, 141, 96, 16), 5: el(72, 181, 96, 16),
     6: cursor(72, 138, 96, 20), 7: cursor(72, 178, 96, 20)}
e[2], e[3] = softkeys()
L[7] = layout(e)

# 8 purchase message: text 2
L[8] = layout({0: el(50, 130, 140, 56, PANEL, GOLD), 2: el(54, 150, 132, 16)})

# 9 use / sell choice: options 2, 3 (highlight by extraA/extraB) in hitRegions[9], values 5..7
e = {0: el(60, 96, 120, 136, PANEL, GOLD), 1: txt(100, 102, "选择"),
     2: el(102, 122, 38, 19, CELL, GOLD, ea=0, eb=1), 3: el(102, 141, 38, 18, CELL, GOLD, ea=0, eb=1),
     5: el(110, 170, 66, 14), 6: el(110, 186, 66, 14), 7: el(110, 202, 66, 14),
     8: txt(111, 124, "使用"), 9: txt(111, 143, "出售"),
     10: txt(66, 170, "生命"), 11: txt(66, 186, "法力"), 12: txt(66, 202, "经验")}
L[9] = layout(e)

# 10 store menu: rows 1..6 in MenuScreen's touch rows (hitAreas[1])
e = {0: el(40, 52, 160, 218, PANEL, GOLD), 7: txt(110, 58, "商城")}
for i in range(6):
    e[1 + i] = el(73, 78 + 23 * i, 93, 18, CELL)
e[8], e[9] = softkeys()
L[10] = layout(e)

# 11 buy shop: tabs 10, 11 (cursor; names 12, 13), money 28, description 19, rows 23..27
# (cursor), icons 30+2i, names 31+2i, prices 40..44, gauge 29
e = {0: panel(), 1: txt(110, 53, "商店"), 2: el(46, 94, 140, 104, 0, GOLD), 3: txt(128, 75, "金钱"),
     10: el(45, 73, 38, 17, CELL, GOLD, eb=1), 11: el(83, 73, 39, 17, CELL, GOLD, eb=1),
     12: txt(54, 75, "装备"), 13: txt(92, 75, "道具"),
     19: el(24, 200, 192, 42, PAPER, GOLD, kind=1), 28: el(150, 75, 60, 14),
     29: el(184, 96, 4, 100, TRACK)}
e[4], e[5] = softkeys()
for i in range(5):
    y = 96 + 20 * i
    e[23 + i] = cursor(50, y, 130, 20)
    e[30 + 2 * i] = el(50, y, 18, 20)
    e[31 + 2 * i] = el(68, y, 72, 20)
    e[40 + i] = el(140, y, 40, 20)
L[11] = layout(e)

# 12 quantity: < 4 > in hitRegions[12][0..1], total 5, name 6, buttons in [2] and [3]; the box
# covers the description box of layouts 3 and 11 under it
e = {0: el(56, 96, 128, 150, PAPER, GOLD), 2: txt(93, 157, "<"), 3: txt(139, 157, ">"),
     4: el(106, 157, 27, 14), 5: el(100, 176, 72, 14), 6: el(64, 106, 112, 14),
     7: txt(64, 157, "数量"), 8: txt(64, 176, "金额"), 9: txt(71, 191, "确定"), 10: txt(152, 191, "取消")}
L[12] = layout(e)

ui = struct.pack(">h", len(texts)) + b"".join(struct.pack(">h", 0) + utf(s) for s in texts)
ui += struct.pack(">h", len(L))
for lay in L:
    ui += struct.pack(">h", len(lay)) + b"".join(struct.pack(">16h", *x) for x in lay)

# ---- l1.bin (MenuScreen.loadResource, in its order) -------------------------------------------
# index: 0 shop pack, 1 money, 2 level cap, 3 quick level, 4 double exp, 5 double money,
# 6 rebirth, 7 full version, 8 forge restore, 9..11 more money
l1 = utfs(["sms://0000", "sms://0001"])          # placeholder numbers
l1 += utfs(["0000", "0000"])                      # placeholder passwords (xor with them: no change)
l1 += utfs(["PAY%02d" % i for i in range(12)])    # message contents
l1 += ints([1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4])  # messages per purchase
l1 += ints([2] * 12)                              # price per message (yuan)
l1 += ints([0, 5000, 0, 0, 0, 0, 0, 0, 0, 12000, 20000, 30000])  # game money given
l1 += ints([0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0])  # experience factor
l1 += ints([0, 0, 30, 5, 0, 0, 0, 0, 0, 0, 0, 0])  # [2] level cap, [3] levels gained at once
l1 += utfs(["超值商店", "充值中心", "等级上限", "快速升级", "多倍经验", "多倍金钱",
            "转世重生", "完整版本", "打造保护", "充值中心", "充值中心", "充值中心"])
l1 += utfs(["商城说明：本版本不连接短信计费，购买不会成功。"])
l1 += utfs([])                                    # recommend links
l1 += utfs(["示例游戏一", "示例游戏二", "示例游戏三"])  # more games
l1 += struct.pack(">?", False)                    # showLink

# ---- help_about.bin (GameCanvas.loadHelpText) -------------------------------------------------
HELP = "\n".join([
    "【操作】",
    "方向键或数字键2、8、4、6：移动角色，在菜单中选择。",
    "确定键或数字键5：攻击；靠近人物时与其对话；在菜单中确认。",
    "左软键：打开属性加点，分配升级得到的属性点。",
    "右软键：打开游戏菜单，内有任务列表、装备切换、道具使用、武器打造和系统设置。",
    "#键：游戏中打开暂停菜单；在游戏菜单中打开商城；在属性加点中打开技能；在装备、道具和打造界面中打开商店。",
    "【游戏】",
    "打败敌人可以得到经验和金币，经验足够时等级提升，并得到属性点。",
    "碰到地上的金币即可拾取。",
    "在道具界面可以使用或出售物品，回城卷轴会把你送回城中。",
    "在打造界面用矿石提升武器等级，打造有失败的可能。",
    "学习技能需要花费1000金币。",
    "生命降到零时游戏结束。",
    "进入新的地图时游戏自动存档，在主菜单选择继续游戏即可读取。",
    "【触屏】",
    "点击菜单项选中，再点一次确认；点击屏幕下方左右两角的文字相当于左右软键。",
])
ABOUT = "关于&&版本 1.0&&本版本的图片、音乐和部分数据都是占位资源。&&按右软键返回。"
help_about = utfs([HELP]) + utfs([ABOUT])


# ---- s.bin: four short MIDI tunes ---------------------------------------------------------------
def midi(program, notes):
    ev = b"\x00\xff\x51\x03\x07\xa1\x20" + bytes([0, 0xC0, program])  # tempo 500000, program
    for n in notes:
        ev += bytes([0, 0x90, n, 80, 0x60, 0x80, n, 0])                 # a quarter note (96 ticks)
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


TUNES = [(0, [60, 64, 67, 72, 67, 64, 60, 55]),   # 0 main menu
         (48, [62, 65, 69, 65, 62, 57, 62, 65]),  # 1 map
         (24, [57, 60, 64, 60, 57, 52, 57, 60]),  # 2 map 1
         (73, [64, 62, 60, 62, 64, 64, 64, 60])]  # 3 map 7
s_bin = b""
for prog, notes in TUNES:
    m = midi(prog, notes)
    s_bin += struct.pack(">i", len(m)) + m

for name, data in [("uiform.bin", ui), ("l1.bin", l1), ("help_about.bin", help_about),
                   ("switch.bin", b"\x00"), ("s.bin", s_bin)]:
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)


# ---- placeholder images: one colour each (MainMenuChar: one colour per menu entry) -------------
def png(path, w, h, rows):
    raw = b"".join(b"\x00" + bytes(rows(y)) * w for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


IMAGES = {  # name: (width, height, colour)
    "logo_1": (160, 80, 0x3060C0), "logo_2": (160, 80, 0xC06030),
    "MainMenuBKG": (240, 320, 0x2A4A6A), "Cloud": (240, 40, 0xD8E0E8),
    "Cursor": (12, 12, 0xFFD040), "swordimg": (107, 30, 0xB0B8C0), "Load": (240, 320, 0x202830),
    "dead": (64, 64, 0x800000), "menicon": (30, 15, 0x4080C0), "proicon": (30, 15, 0x40A060),
    "plussign": (16, 16, 0xF0C020), "face": (50, 40, 0xE0B090), "money": (16, 16, 0xF0D000),
    "hp": (16, 16, 0xE03030), "border": (16, 16, 0xC8A050), "num1": (70, 10, 0xFFFFFF),
    "num2": (70, 10, 0xFFE060),
}
os.makedirs(IMG, exist_ok=True)
for name, (w, h, c) in IMAGES.items():
    png(os.path.join(IMG, name + ".png"), w, h, lambda y, c=c: (c >> 16, c >> 8 & 255, c & 255))
# 64 x 112: 16 px per main menu entry, as drawMainMenu's drawRegion reads it; a colour an entry
HUES = [0xC04040, 0xC09030, 0x60A040, 0x30A0A0, 0x4060C0, 0x9050C0, 0x909090]
png(os.path.join(IMG, "MainMenuChar.png"), 64, 112,
    lambda y: (HUES[y // 16] >> 16, HUES[y // 16] >> 8 & 255, HUES[y // 16] & 255))
