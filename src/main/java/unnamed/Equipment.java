package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An equipment piece, an item or a skill, keyed by type << 12 | id. The table behind it is
 * /bin/equip.bin (written by make_equip.py), read once on first use.
 */
public final class Equipment
{
    // info[0] type (0 equipment, 1 item, 2 skill), [1] material kind, [2] count held, [3] id,
    // [4] forge level (weapons) or learned flag (skills), [5] top level
    public short[] info = new short[6];

    // added to the player's vars while worn (or, for a usable item, when used)
    public short[] stats = new short[46];

    private static final String PATH = "/bin/equip.bin";

    // the table, one row per entry, in file order
    private static Hashtable rowByKey;
    private static short[] keys;
    private static byte[] kinds;
    private static byte[] materials;
    private static byte[] icons;
    private static short[] prices;
    private static short[] levels;
    private static byte[] topLevels;
    private static byte[] costSteps;
    private static byte[] shopFlags;
    private static byte[][] statIndex;
    private static short[][] statBase;
    private static short[][] statGain;
    private static String[] names;
    private static String[] descs;

    private static final String[] STAT_NAMES = {"生命", "最大生命", "法力", "最大法力", "攻击", "防御"};

    public Equipment()
    {
    }

    private static void load()
    {
        // rowByKey is set last, so a failed read leaves it null and the next call reads the file
        // again.
        if (rowByKey != null)
        {
            return;
        }
        try
        {
            InputStream stream = Equipment.class.getResourceAsStream(PATH);
            if (stream == null)
            {
                // getResourceAsStream returns null rather than throwing for a missing file.
                throw new RuntimeException(PATH + " not found");
            }
            DataInputStream in = new DataInputStream(stream);
            int n = in.readShort();
            keys = new short[n];
            kinds = new byte[n];
            materials = new byte[n];
            icons = new byte[n];
            prices = new short[n];
            levels = new short[n];
            topLevels = new byte[n];
            costSteps = new byte[n];
            shopFlags = new byte[n];
            statIndex = new byte[n][];
            statBase = new short[n][];
            statGain = new short[n][];
            names = new String[n];
            descs = new String[n];
            Hashtable table = new Hashtable();
            for (int r = 0; r < n; r++)
            {
                // Row layout: type byte; id short; kind, material and icon bytes; price and level
                // shorts; top level, cost step and shop flag bytes; a stat count; then per stat an
                // index byte plus base and gain shorts; then name and description as UTF.
                int type = in.readByte();
                int id = in.readShort();
                // The id takes the low 12 bits (0..4095). For example, item 5 is 1 << 12 | 5 =
                // 4101.
                keys[r] = (short)(type << 12 | id);
                kinds[r] = in.readByte();
                materials[r] = in.readByte();
                icons[r] = in.readByte();
                prices[r] = in.readShort();
                levels[r] = in.readShort();
                topLevels[r] = in.readByte();
                costSteps[r] = in.readByte();
                shopFlags[r] = in.readByte();
                int count = in.readByte();
                statIndex[r] = new byte[count];
                statBase[r] = new short[count];
                statGain[r] = new short[count];
                for (int s = 0; s < count; s++)
                {
                    statIndex[r][s] = in.readByte();
                    statBase[r][s] = in.readShort();
                    statGain[r][s] = in.readShort();
                }
                names[r] = in.readUTF();
                descs[r] = in.readUTF();
                // A key that appears twice maps to its later row.
                table.put(new Integer(keys[r]), new Integer(r));
            }
            in.close();
            rowByKey = table;
        }
        catch (java.io.IOException e)
        {
            // Read errors become unchecked, so every caller of load can fail with a
            // RuntimeException.
            throw new RuntimeException(PATH + ": " + e.toString());
        }
    }

    /** The table row of a key, or -1. */
    private static int rowOf(int key)
    {
        load();
        Integer row = (Integer)rowByKey.get(new Integer(key));
        return row == null ? -1 : row.intValue();
    }

    private int row()
    {
        int r = rowOf(getId());
        if (r < 0)
        {
            // An entry whose key is not in the table fails here, in every getter that needs its
            // row.
            throw new RuntimeException("no equipment " + info[0] + "," + info[3]);
        }
        return r;
    }

    /** A fresh copy of table entry (type, id): count 1, weapons at level 1; null if none. */
    public static Equipment create(int type, int id)
    {
        int r = rowOf(type << 12 | id);
        if (r < 0)
        {
            return null;
        }
        Equipment e = new Equipment();
        e.info[0] = (short)type;
        e.info[1] = materials[r];
        e.info[2] = 1;
        e.info[3] = (short)id;
        e.info[5] = topLevels[r];
        // only forgeable pieces have levels; skills start unlearned
        e.info[4] = (short)(topLevels[r] > 0 ? 1 : 0);
        e.setStatsForLevel(r, e.info[4]);
        return e;
    }

    /** Sets stats to the table's values at a forge level; returns new minus old per stat. */
    private short[] setStatsForLevel(int r, int level)
    {
        // The change covers all 46 stats, so a stat the new level drops comes back as a negative
        // change.
        short[] change = new short[46];
        short[] next = new short[46];
        // Levels 0 and 1 give the base values, and each level above adds one gain. For example,
        // base 10, gain 4, level 3 gives 18.
        int steps = level > 1 ? level - 1 : 0;
        for (int s = 0; s < statIndex[r].length; s++)
        {
            // Stats not listed in the row stay 0.
            next[statIndex[r][s]] = (short)(statBase[r][s] + statGain[r][s] * steps);
        }
        for (int i = 0; i < 46; i++)
        {
            change[i] = (short)(next[i] - stats[i]);
            stats[i] = next[i];
        }
        return change;
    }

    public int getId()
    {
        return info[0] << 12 | info[3];
    }

    /** The id of the material item (1, kind) this weapon is forged with. */
    public int getMaterialId()
    {
        return info[1];
    }

    public String getName()
    {
        return names[row()];
    }

    public String getDesc()
    {
        return descs[row()];
    }

    /** The current stats in words, e.g. "攻击+14 防御+2". */
    public String getNote()
    {
        StringBuffer sb = new StringBuffer();
        // Only the first six stats have names, so other nonzero stats never appear in the note.
        for (int i = 0; i < STAT_NAMES.length; i++)
        {
            if (stats[i] != 0)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(STAT_NAMES[i]).append(stats[i] > 0 ? "+" : "").append(stats[i]);
            }
        }
        return sb.toString();
    }

    /** Buying price in gold; selling gives half. 0 means it cannot be sold. */
    public int getPrice()
    {
        return prices[row()];
    }

    /** The player's level (vars[19]) needed to wear or use it. */
    public int getRequiredLevel()
    {
        return levels[row()];
    }

    /**
     * Equipment: 0 weapon, 1 armour, 2 accessory, 3 ring, 4 accessory (the slot is vars[20 + kind]).
     * Items: 0 usable, 4 material, 5 pack (SMS listing only). Skills: 0.
     */
    public int getKind()
    {
        return kinds[row()];
    }

    /** Action of the item icon animation, -1 for none. */
    public int getIconId()
    {
        return icons[row()];
    }

    public int getStat(int i)
    {
        return stats[i];
    }

    public short[] getStats()
    {
        return stats;
    }

    /**
     * A failed forge: the weapon drops back to level 1. Returns the change per stat (zero or
     * negative), for the caller to add to the player's vars when this weapon is worn.
     */
    public short[] resetToLevelOne()
    {
        int r = row();
        // At level 1 or 0 nothing changes, and all changes are zero.
        if (info[4] <= 1)
        {
            return new short[46];
        }
        info[4] = 1;
        return setStatsForLevel(r, 1);
    }

    /** Raises the forge level by one; returns the gain per stat (all zero at the top level). */
    public short[] upgrade()
    {
        int r = row();
        // At the top level the level stays and nothing is gained.
        if (info[4] >= info[5])
        {
            return new short[46];
        }
        info[4]++;
        return setStatsForLevel(r, info[4]);
    }

    /** Materials used by one attempt to forge up to level. */
    public int getCost(int level)
    {
        // For example, cost step 3 to level 4 costs 9 materials. Level 1 costs nothing.
        return costSteps[row()] * (level - 1);
    }

    /** Chance in thousandths of forging up to level: 900 for level 2, 100 less per level, at least 100. */
    public static int getSuccessRate(int level)
    {
        // Level 5 gives 1000 - 400 = 600. From level 10 on it stays at 100, and levels 1 and below
        // give 1000.
        int rate = 1000 - 100 * (level - 1);
        return rate < 100 ? 100 : (rate > 1000 ? 1000 : rate);
    }

    /** Fresh copies of what a shop lists: mode 0 gold shop, 1 SMS listing; tab 0 equipment, 1 items. */
    public static Equipment[] getShopItems(int mode, int tab)
    {
        load();
        Vector list = new Vector();
        for (int r = 0; r < keys.length; r++)
        {
            // Bit 0 of shopFlags lists the entry in the gold shop, bit 1 in the SMS listing.
            if ((keys[r] >> 12) == tab && (shopFlags[r] & (1 << mode)) != 0)
            {
                // Each listed entry is a new Equipment, so changing a bought piece leaves the list
                // unchanged.
                list.addElement(create(tab, keys[r] & 0xFFF));
            }
        }
        Equipment[] result = new Equipment[list.size()];
        list.copyInto(result);
        return result;
    }

    /** Percent of getPrice paid in gold: all of it in the gold shop, none in the SMS listing. */
    public static int getPriceMultiplier(int mode)
    {
        return mode == 0 ? 100 : 0;
    }
}
