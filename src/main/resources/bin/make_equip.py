#!/usr/bin/env python3
"""Writes equip.bin, the table read by unnamed.Equipment. Run: python3 make_equip.py

Format (big-endian, as DataInputStream reads it):
  short count, then per entry:
    byte type (0 equipment, 1 item, 2 skill), short id, byte kind, byte material kind,
    byte icon (-1 none), short price, short level needed, byte top level, byte cost step,
    byte shop flags (1 game-money shop, 2 SMS listing), byte stat count,
    per stat: byte index, short value at level 1, short gain per forge level,
    UTF name, UTF description.
"""
import os
import struct

# type, id, kind, material, icon, price, level, top, cost step, shop, stats, name, desc
# stats: (index into the player's vars, value, gain per level); 0 hp, 1 max hp, 2 mp,
# 3 max mp, 4 attack, 5 defence
ROWS = [
    (0, 1, 0, 0, 0, 100, 1, 5, 2, 1, [(4, 10, 4)], "青铜剑", "初入江湖时的佩剑，用铁矿石打造。"),
    (0, 2, 0, 1, 1, 800, 5, 8, 3, 1, [(4, 25, 6)], "秘银剑", "秘银锻成的长剑，用秘银石打造。"),
    (0, 3, 0, 2, 2, 3000, 10, 10, 4, 2, [(4, 50, 10)], "圣光剑", "蕴含圣光之力的神兵，用圣光石打造。"),
    (0, 4, 1, 0, 3, 300, 1, 0, 0, 1, [(1, 20, 0), (5, 5, 0)], "皮甲", "兽皮缝制的护甲。"),
    (0, 5, 4, 0, 4, 500, 3, 0, 0, 1, [(3, 20, 0), (5, 2, 0)], "护身符", "保佑平安的护身符。"),
    (0, 6, 3, 0, 5, 600, 3, 0, 0, 1, [(4, 5, 0)], "力量戒指", "增强力量的戒指。"),
    (1, 0, 4, 0, 6, 20, 1, 0, 0, 1, [], "铁矿石", "打造青铜剑所需的材料。"),
    (1, 1, 4, 1, 7, 60, 1, 0, 0, 0, [], "秘银石", "打造秘银剑所需的材料。"),
    (1, 2, 4, 2, 8, 150, 1, 0, 0, 0, [], "圣光石", "打造圣光剑所需的材料。"),
    (1, 3, 0, 0, 9, 300, 1, 0, 0, 0, [(0, 500, 0), (2, 200, 0)], "大还丹", "恢复500点生命和200点法力。"),
    (1, 4, 0, 0, 10, 50, 1, 0, 0, 1, [(0, 100, 0)], "金创药", "恢复100点生命。"),
    (1, 6, 0, 0, 11, 80, 1, 0, 0, 1, [(2, 50, 0)], "百味酒", "恢复50点法力。"),
    (1, 19, 0, 0, 12, 100, 1, 0, 0, 1, [], "回城卷轴", "使用后回到城中。"),
    # packs: only in the SMS listing; MenuScreen turns each into 99 of its item
    (1, 20, 5, 0, 10, 0, 1, 0, 0, 2, [], "金创药包", "内含金创药99个。"),
    (1, 21, 5, 0, 11, 0, 1, 0, 0, 2, [], "百味酒包", "内含百味酒99个。"),
    (1, 22, 5, 0, 6, 0, 1, 0, 0, 2, [], "铁矿石包", "内含铁矿石99个。"),
    (1, 23, 5, 0, 7, 0, 1, 0, 0, 2, [], "龙泉石包", "内含秘银石99个。"),
    (1, 24, 5, 0, 8, 0, 1, 0, 0, 2, [], "玄铁石包", "内含圣光石99个。"),
    (1, 25, 5, 0, 12, 0, 1, 0, 0, 2, [], "回城卷包", "内含回城卷轴99个。"),
    # skills: learned for 1000 gold in the in-game menu; stats count while learned
    (2, 1, 0, 0, -1, 0, 1, 0, 0, 0, [(4, 10, 0)], "破空斩", "习得后攻击+10。"),
    (2, 2, 0, 0, -1, 0, 1, 0, 0, 0, [(5, 8, 0)], "金刚罩", "习得后防御+8。"),
    (2, 3, 0, 0, -1, 0, 1, 0, 0, 0, [(4, 20, 0)], "烈焰斩", "习得后攻击+20。"),
]


def utf(s):
    b = s.encode("utf-8")  # no NUL and no supplementary characters: same as Java's modified UTF-8
    return struct.pack(">H", len(b)) + b


def main():
    out = bytearray(struct.pack(">h", len(ROWS)))
    for (t, i, kind, mat, icon, price, level, top, step, shop, stats, name, desc) in ROWS:
        out += struct.pack(">bhbbbhhbbbb", t, i, kind, mat, icon, price, level, top, step, shop, len(stats))
        for (index, value, gain) in stats:
            out += struct.pack(">bhh", index, value, gain)
        out += utf(name) + utf(desc)
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "equip.bin")
    with open(path, "wb") as f:
        f.write(out)
    print("%s: %d entries, %d bytes" % (path, len(ROWS), len(out)))


if __name__ == "__main__":
    main()
