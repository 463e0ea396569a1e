/*
 * Runs the in-game menu as a static state machine keyed by small integer state ids. pushState
 * records an id on stateStack (cutting the stack back if the id is already on it) and runs that
 * screen's setup through enterState; refreshMenu then updates currentState each frame, and
 * paintMenu paints the state on top of the stack, followed by any MenuScreen page. The screens are
 * the main tab menu, attribute points, equipment slots, item use and sale, weapon forging, skills,
 * quests, settings, the system menu and the shop, and they all read and change the shared player
 * object and its vars array. The public field state is kept apart from currentState: dialogs set
 * it to 9 or 12 so that handleTouch, which turns taps into cursor moves or synthetic key presses
 * through hitRegions, tests the dialog's regions.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so any instance shares one menu state; the constructor only sets the
 * player up through state 0.
 */
public final class GameMenu {

    /**
     * Player whose equipments, items, skills and vars every screen reads; initPlayer assigns it
     * from GameCanvas.player when state 0 is entered.
     */
    public static MessageBox player;

    /**
     * The one animation player used for every icon drawn by the menu; placeIcon creates it on
     * first use and then only moves it and changes its frame.
     */
    public static AnimationPlayer iconAnim;

    /**
     * Shop tab captions, indexed by shopTab (0 lists equipment, 1 lists items).
     */
    public static String[] tabNames = {"装备", "道具"};

    /**
     * Selects the hitRegions row that handleTouch tests; pushState sets it, and the item and shop
     * dialogs overwrite it with 9 or 12 while they are open, then put back 3 or 11.
     */
    public static int state;

    /**
     * State that refreshMenu updates; after pushState it equals stateStack[stackTop].
     */
    private static int currentState;

    /**
     * Path of open states, deepest last; pushing an id that is already present cuts the stack back
     * to it, so an id appears at most once.
     */
    private static int[] stateStack = new int[15];

    /**
     * Index of the top entry, -1 while empty; paintMenu reads stateStack[stackTop], so pushState
     * must run before the first paint.
     */
    private static int stackTop = -1;

    /**
     * Set by the first confirm on the settings row that returns to the main menu; a second confirm
     * acts on it, and back clears it.
     */
    public static boolean quitConfirm = false;

    /**
     * Six entries of the system menu (state 10), indexed by menuIndex 0..5.
     */
    private static String[] menuNames = {"轩辕宝库", "转世重生", "充值中心", "等级上限", "快速升级", "双倍经验"};

    /**
     * Shop rows shown at once; it is also the page size passed to the shop gauge.
     */
    private static int visibleRows = 5;

    /**
     * Shop mode set through setMode: 0 buys with in-game money, and any other value is passed to
     * Equipment to pick the shop list and the price multiplier.
     */
    private static byte mode = 0;

    /**
     * Quest cursor inside the visible window of four rows; the quest shown is selectedRow +
     * scrollOffset.
     */
    public static int selectedRow;

    /**
     * Rows of the item screen's current tab, taken from itemRows or allEquipRows by loadItemRows;
     * column 3 is the count, 4 the price, 5 the icon id and 6 the key.
     */
    private static String[][] listRows;

    /**
     * Index of the first quest row shown.
     */
    public static int scrollOffset;

    /**
     * Absolute index into skillList of the highlighted skill.
     */
    private static int skillCursor = 0;

    /**
     * First skill shown in the three-row window.
     */
    private static int skillTop = 0;

    /**
     * Absolute shop row under the cursor; it also indexes buyItems when buying.
     */
    private static int warningCursor = 0;

    /**
     * Number of shop rows, set from buyItems.length by loadBuyRows.
     */
    private static int warningRows = 0;

    /**
     * First shop row shown in the window of visibleRows.
     */
    private static int warningScroll = 0;

    /**
     * Length of listRows, refreshed by loadItemRows.
     */
    private static int listCount = 0;

    /**
     * Equipment ids of the three slots shown, copied from vars 20, 21 and 24; a negative id marks
     * an empty slot.
     */
    private static int[] slotEquipIds = new int[3];

    /**
     * Slot captions indexed by slot position; the painting loop stops at slotEquipIds.length, so
     * it reads only the first three.
     */
    private static final String[] slotLabels = {"武器", "护甲", "饰品", "戒指", "饰品"};

    /**
     * One row of 7 columns per slot: icon id, name, desc, note, kind, id, price; for an empty slot
     * columns 0 and 4 to 6 stay null.
     */
    private static String[][] slotRows = new String[3][];

    /**
     * Shop tab: 0 buys through addEquipment, 1 through addItem.
     */
    private static int shopTab = 0;

    /**
     * Set by refreshWeaponInfo when the weapon's level info[4] equals its cap info[5]; confirming
     * then only shows maxLevelMsg.
     */
    public static boolean isMaxLevel;

    /**
     * Description under the equipment lists, rebuilt by updateDescText from the current cursor.
     */
    public static String descText = " ";

    /**
     * Skill names with the learned or not-learned suffix, built by buildSkillNames.
     */
    public static String[] skillNames;

    private static String learnConfirmText = "花费1000金币学技能";

    private static String learnFailText = "需要1000金币，金币不足！";

    private static String learnSuccessText = "技能已习得";

    /**
     * Open while the player decides whether to pay 1000 money for the highlighted skill.
     */
    private static boolean learnConfirm;

    /**
     * Row of the item popup: 0 uses the item, 1 opens the sale quantity dialog.
     */
    private static int subCursor = 0;

    /**
     * Shop price percentage from Equipment.getPriceMultiplier; totalPrice = price * quantity *
     * priceMultiplier / 100.
     */
    private static int priceMultiplier = 100;

    private static boolean learnSuccess;

    private static boolean learnFail;

    /**
     * Every equipment row kept by loadLists, of every kind; item tab 1 lists it.
     */
    private static String[][] allEquipRows;

    /**
     * Equipment rows split by kind; kinds 2 and 4 both go to index 2, and nothing fills index 4,
     * so categoryRows[4] is always empty.
     */
    private static String[][][] categoryRows = new String[5][][];

    /**
     * Item rows split by item kind 0..4.
     */
    private static String[][][] itemRows = new String[5][][];

    /**
     * Shown when wear refuses an equipment; the equipment screen then only waits for confirm.
     */
    public static boolean levelWarnShown;

    /**
     * Equipment cursor; in the slot view it picks a slot, and in the sub menu 0 is the back row
     * while k > 0 is categoryRows[subTab][k - 1].
     */
    private static int slotCursor = 0;

    /**
     * First row shown in the three-row equipment window.
     */
    private static int slotScroll = 0;

    /**
     * Slot opened in the sub menu; it indexes both categoryRows and slotRows.
     */
    private static int subTab = 0;

    private static Equipment[] skillList;

    /**
     * Id of the piece worn in the opened slot, -1 if it is empty; it is the baseline that
     * getStatDelta compares against.
     */
    public static int wornEquipId = -1;

    /**
     * True while choosing a piece for one slot, false in the three-slot view.
     */
    private static boolean equipSubMenu = false;

    /**
     * Rows in the current equipment list: 3 in the slot view, or the category size plus the back
     * row in the sub menu.
     */
    private static int slotCount = slotEquipIds.length;

    /**
     * Canvas that handleTouch sends synthetic key presses to; pushState sets it from
     * CMIDlet.canvas.
     */
    public static GameCanvas canvas;

    /**
     * Id of the piece under the sub menu cursor, -1 on the back row; wear receives it on confirm.
     */
    public static int selectedEquipId = -1;

    /**
     * One row per active quest: [0] the name with its status suffix, [1] the description.
     */
    public static String[][] questRows;

    // touch regions per state: left, top, right, bottom, returned value
    private static final short[][][] hitRegions = {
    	{{32,216,57,236,100},{57,216,82,236,101},{82,216,107,236,102},{107,216,132,236,103},{132,216,157,236,104}},
        {},
        {{50,140,182,160,0},{50,160,182,180,1},{50,180,182,200,2}},
        {{54, 72, 79, 96,100},{88, 72, 114, 96,101},{124, 72, 150, 96,102},{160, 72, 185, 96,103},
        {49,116,180,135,0},{49,134,180,154,1},{49,154,180,173,2},{49,173,180,190,3}
        },
        {{82,70,107,91,0},{133,70,153,91,0},},
        {{48,70,179,153,0},{48,153,179,173,1},{48,173,179,193,2}},
        {{48,82,179,102,0},{48,102,179,122,1},{48,122,179,142,2},{48,142,179,162,3}},
        {{72,138,168,158,0},{72,178,168,198,1}},
        {},
        {{102,122,140,141,0},{102,140,140,158,1}},{{73,78,166,96,100},{73,101,166,118,101},{73,124,166,142,102},{73,147,166,165,103},{73,170,166,187,104},{73,193,166,211,105}},
        {{45, 73, 83, 90,100},{83, 73,122, 90,101},{50, 96,180,116,0},{50,116,180,136,1},{50,136,180,156,2},{50,156,180,176,3},{50,176,180,196,4}},
        {{87,156,106,170,0},{133,156,152,170,0},{67,191,94,204,0},{148,191,175,204,0}},
        {},{}, {}, {}, {{73,150,168,171,0}},
        {{11,94,42,210,0},{196,94,230,210,0}},
        {{34,245,65,261,0},{174,245,208,261,0}}
    };

    /**
     * Cursor shared by the main menu (0..4, wraps) and the system menu (0..5, clamped); the touch
     * values 100+ of both states map onto it.
     */
    public static int menuIndex = 0;

    public static Image plusSignImage = null;

    /**
     * -1 until the attribute screen first updates or paints, then 0..3.
     */
    private static int attributeCursor = -1;

    /**
     * Main menu captions; the index maps to states 6, 2, 3, 4 and 7 in updateMainMenu.
     */
    private static String[] tabTitles = {"任务列表", "装备切换", "道具使用", "武器打造", "系统设置"};

    /**
     * Settings row: 0 toggles music, 1 returns to the main menu after a second confirm.
     */
    public static int settingCursor;

    /**
     * Weapons the forge screen cycles through, from player.getWeapons(); null leaves the screen
     * with only its static layout.
     */
    public static Equipment[] weapons;

    public static int weaponIndex;

    public static String weaponTitle;

    public static String weaponDesc;

    public static String weaponStat;

    /**
     * Vertical offset of the forge description text; paintForge lowers it each frame while the
     * text is taller than its box, and resets it once the text has scrolled away.
     */
    private static int descScroll = 15;

    public static String warnLevelMsg = "等级不够，无法装备";

    /**
     * Item list cursor, an absolute index into listRows.
     */
    private static int listCursor = 0;

    /**
     * First item row shown in the four-row window.
     */
    private static int listTop = 0;

    /**
     * Item tab; the left and right keys cycle 0..2, while the touch tabs (100..103) can also
     * select 3.
     */
    private static int tabIndex = 0;

    private static boolean subMenuOpen = false;

    /**
     * Sale quantity dialog; while it is open, state is 12.
     */
    private static boolean quantityOpen = false;

    /**
     * Units to sell, kept between 1 and the owned count by wrapping.
     */
    private static int quantity = 1;

    private static boolean buyOkShown = false;

    private static boolean noMoneyShown = false;

    private static String[] shopMsg = {"购买成功", "金钱不足"};

    /**
     * Shop rows built in step with buyItems, so row k describes buyItems[k].
     */
    private static String[][] buyRows;

    private static Equipment[] buyItems;

    private static boolean buyConfirm = false;

    /**
     * Units in the pending purchase; it starts at 1 and the right key raises it with no upper
     * bound.
     */
    private static int buyQuantity = 0;

    private static int totalPrice = 0;

    private static boolean sellFailShown;

    private static String sellFailMsg = "无法出售！";

    /**
     * Change each stat would undergo if the highlighted piece replaced the worn one; stat index k
     * pairs with vars[k] when painted.
     */
    public static short[] statDelta = new short[46];

    /**
     * Whether the opened slot had a piece when the sub menu opened; both branches that use it
     * compute selectedEquipId the same way.
     */
    private static boolean isEquipped = true;

    public static String forgeSuccessMsg = "恭喜，打造成功！";

    public static boolean forgeSuccessShown;

    public static String maxLevelMsg = "武器已达最高等级！";

    public static boolean maxLevelShown;

    public static String notEnoughGemsMsg = "宝石不够！";

    public static boolean notEnoughShown;

    public static String forgeFailMsg = "打造失败，武器降回1级。";

    public static boolean forgeFailShown;

/**
 * Enters state 0 directly, without pushing, so the player is loaded but the stack stays empty.
 */
public GameMenu()
{
    this.enterState(0);
}

/**
 * Draws a scroll thumb in layout rect (id, index): a list of total rows showing gap at once gets a
 * thumb of height gap*gh/total placed by pos out of total-1. Example: gh 60, total 10, gap 3 gives
 * a height of 18, and at pos 9 a y of gy + 9*42/9 = gy + 42, so the thumb ends at the bottom. When
 * total <= gap the thumb fills the rect, and this branch also keeps total - 1 from being zero.
 */
public static final void drawGauge(Graphics g, int id, int index, int total, int gap, int pos, int color)
{
	short[] rect = UiLayout.getRect(id, index);
    int gx =rect[0] - UiLayout.offsetX;
    int gy =rect[1] - UiLayout.offsetY;
    short gw = rect[2];
    short gh = rect[3];
    int displayH;
    int displayY;
    if (total <= gap)
    {
        displayH = gh;
        displayY = gy;
    }
    else
    {
        displayH = (gap * gh) / total;
        displayY = gy + (pos * (gh - displayH)) / (total - 1);
    }
    g.setColor(color);
    g.fillRect(gx, displayY, gw, displayH);
}

/**
 * Returns new stats minus old stats for two equipment ids looked up by string key in
 * player.equipments. A negative compareId yields 46 zeros; a negative equipId compares against
 * zeros. Example: stats[4] of 30 against 20 gives +10.
 */
public static final short[] getStatDelta(int equipId, int compareId)
{
    if (compareId < 0)
    {
        return new short[46];
    }

    short[] newStats;
    newStats = ((Equipment)player.equipments.get(String.valueOf(compareId))).getStats();

    short[] oldStats;
    if (equipId < 0)
    {
        oldStats = new short[newStats.length];
    }
    else
    {
        oldStats = ((Equipment)player.equipments.get(String.valueOf(equipId))).getStats();
    }

    short[] deltas = new short[newStats.length];

    for (int i = 0; i < newStats.length; i++)
    {
        deltas[i] = (short)(newStats[i] - oldStats[i]);
    }

    return deltas;
}

/**
 * Moves the shared iconAnim to the centre of layout rect (layoutId, elementId), screen-adjusted by
 * UiLayout offsets, and sets its frame; the callers draw it right after. An iconId of -1 returns
 * without touching the animation.
 */
public static final void placeIcon(int layoutId, int elementId, int iconId)
{
    if (iconId == -1)
    {
        return;
    }

    short[] rect = UiLayout.getRect(layoutId, elementId);
    int cx = rect[0] + rect[2] / 2 - UiLayout.offsetX;
    int cy = rect[1] + rect[3] / 2 - UiLayout.offsetY;

    short animId = ObjectTable.itemIconAnim;

    // First use builds the player from the item icon animation data, then flushes the animation
    // image slots of ImageCache.
    if (iconAnim == null)
    {
        iconAnim = new AnimationPlayer(ObjectTable.animData[animId], cx, cy, iconId);
        ImageCache.flush(ObjectTable.animSlots);
    }

    iconAnim.x = cx;
    iconAnim.y = cy;
    iconAnim.play(iconId);
}

/**
 * Rebuilds every equipment and item row set from the player's tables. Each row has 11 string
 * columns: name, desc, note, count, price, icon id, key, required level, kind, stat 2, and the raw
 * count info[2]. Equipment worn in vars 20..24 shows one fewer unit and is dropped when none are
 * left over, so owning 2 of a worn sword lists 1 and owning 1 lists nothing. Items are not
 * filtered. It ends with updateDescText, which reads the equipment cursor fields.
 */
private static final void loadLists()
{
    Vector weaponRows = new Vector();
    Vector armorRows = new Vector();
    Vector accessoryRows = new Vector();
    Vector ringRows = new Vector();
    Vector otherRows = new Vector();
    Vector allEquips = new Vector();

    for (Enumeration e = player.equipments.keys(); e.hasMoreElements();)
    {
        String equipKey = (String)e.nextElement();
        Equipment equipment = (Equipment)player.equipments.get(equipKey);
        int equipCount = equipment.info[2];

        // an equipped piece counts one less; skip it when nothing else is left
        if ((Integer.parseInt(equipKey) == player.vars[20] || Integer.parseInt(equipKey) == player.vars[21] || Integer.parseInt(equipKey) == player.vars[22] || Integer.parseInt(equipKey) == player.vars[23] || Integer.parseInt(equipKey) == player.vars[24]) && --equipCount == 0)
        {
            continue;
        }
        // Column 3 carries the count after subtracting the worn unit, while column 10 below keeps
        // the stored count.
        Vector equipRow = new Vector();
        equipRow.addElement(equipment.getName());
        equipRow.addElement(equipment.getDesc());
        equipRow.addElement(equipment.getNote());
        equipRow.addElement(String.valueOf(equipCount));
        equipRow.addElement(String.valueOf(equipment.getPrice()));
        equipRow.addElement(String.valueOf(equipment.getIconId()));
        equipRow.addElement(equipKey);
        equipRow.addElement(String.valueOf(equipment.getRequiredLevel()));
        equipRow.addElement(String.valueOf(equipment.getKind()));
        equipRow.addElement(String.valueOf(equipment.getStat(2)));
        equipRow.addElement(String.valueOf(equipment.info[2]));

        // Kinds 2 and 4 share the accessory list; other kinds appear only in allEquipRows.
        switch (equipment.getKind())
        {
        case 0:
            weaponRows.addElement(equipRow);
            break;
        case 1:
            armorRows.addElement(equipRow);
            break;
        case 2:
            accessoryRows.addElement(equipRow);
            break;
        case 3:
            ringRows.addElement(equipRow);
            break;
        case 4:
            accessoryRows.addElement(equipRow);
            break;
        default:
            break;
        }
        allEquips.addElement(equipRow);
    }

    categoryRows[0] = toStringMatrix(weaponRows);
    categoryRows[1] = toStringMatrix(armorRows);
    categoryRows[2] = toStringMatrix(accessoryRows);
    categoryRows[3] = toStringMatrix(ringRows);
    categoryRows[4] = toStringMatrix(otherRows);
    allEquipRows = toStringMatrix(allEquips);

    Vector itemKind0 = new Vector();
    Vector itemKind1 = new Vector();
    Vector itemKind2 = new Vector();
    Vector itemKind3 = new Vector();
    Vector itemKind4 = new Vector();

    for (Enumeration o = player.items.keys(); o.hasMoreElements();)
    {
        String itemKey = (String)o.nextElement();
        Equipment itemObj = (Equipment)player.items.get(itemKey);
        Vector itemRow = new Vector();
        itemRow.addElement(itemObj.getName());
        itemRow.addElement(itemObj.getDesc());
        itemRow.addElement(itemObj.getNote());
        itemRow.addElement(String.valueOf(itemObj.info[2]));
        itemRow.addElement(String.valueOf(itemObj.getPrice()));
        itemRow.addElement(String.valueOf(itemObj.getIconId()));
        itemRow.addElement(itemKey);
        itemRow.addElement(String.valueOf(itemObj.getRequiredLevel()));
        itemRow.addElement(String.valueOf(itemObj.getKind()));
        itemRow.addElement(String.valueOf(itemObj.getStat(2)));
        itemRow.addElement(String.valueOf(itemObj.info[2]));

        switch (itemObj.getKind())
        {
        case 0:
            itemKind0.addElement(itemRow);
            break;
        case 1:
            itemKind1.addElement(itemRow);
            break;
        case 2:
            itemKind2.addElement(itemRow);
            break;
        case 3:
            itemKind3.addElement(itemRow);
            break;
        case 4:
            itemKind4.addElement(itemRow);
            break;
        default:
            break;
        }
    }

    itemRows[0] = toStringMatrix(itemKind0);
    itemRows[1] = toStringMatrix(itemKind1);
    itemRows[2] = toStringMatrix(itemKind2);
    itemRows[3] = toStringMatrix(itemKind3);
    itemRows[4] = toStringMatrix(itemKind4);
    updateDescText();
}

/**
 * Copies a Vector of Strings into an array in order; an element that is not a String throws
 * ClassCastException.
 */
public static final String[] toStringArray(Vector vector)
{
    String[] result = new String[vector.size()];

    for (int i = 0; i < result.length; i++)
    {
        result[i] = (String)vector.elementAt(i);
    }

    return result;
}

/**
 * Turns a Vector of row Vectors into a String matrix, then empties the input Vector, so it cannot
 * be read again afterwards.
 */
public static final String[][] toStringMatrix(Vector vector)
{
    String[][] result = new String[vector.size()][];

    for (int i = 0; i < result.length; i++)
    {
        result[i] = toStringArray((Vector)vector.elementAt(i));
    }

    vector.removeAllElements();
    return result;
}

/**
 * Per-frame input step for the menu; it dispatches on currentState.
 */
public static final void refreshMenu()
{
    // an open store page takes the keys itself (MenuScreen.update from GameCanvas.keyPressed)
    if (!MenuScreen.active)
        updateState(currentState);
}

/**
 * Clears the screen, paints the top state with the small font, then paints MenuScreen's page last
 * so it appears on top.
 */
public static final void paintMenu(Graphics g)
{
    GameCanvas.fillScreen(g,0);
    g.setFont(ColorTable.smallFont);
    paintState(g, stateStack[stackTop]);
    MenuScreen.paintPage(g);
}

/**
 * Draws every element of layout id in order.
 */
public static final void paintRows(Graphics g, int id)
{
    for (int i = 0; i < UiLayout.layoutData[id].length; i++)
    {
        UiLayout.drawElement(g, id, i);
    }
}

/**
 * Example: stack [0, 2] and push 6 gives [0, 2, 6]; pushing 2 then sets stackTop to 1, leaving [0,
 * 2] and dropping 6. Either way enterState runs, so a screen returned to is set up again from
 * scratch.
 */
public static final void pushState(int newState)
{
    canvas = CMIDlet.canvas;
    state = newState;
    boolean isVisited = false;
    for (int i = 0; i <= stackTop; i++)
    {
        if (stateStack[i] == newState)
        {
            isVisited = true;
            stackTop = i;
            currentState = stateStack[stackTop];
            break;
        }
    }
    if (!isVisited)
    {
        currentState = newState;
        stateStack[++stackTop] = currentState;
    }
    enterState(currentState);
}

/**
 * Setup for each screen; states 1 and 7 need none, and 10 and 11 both reset the shop.
 */
private static void enterState(int state)
{
    switch (state)
    {
    case 0:
        initPlayer();
        break;
    case 1:

        break;
    case 2:
        loadEquipSlots();
        break;
    case 3:
        resetItemMenu();
        break;
    case 4:
        loadWeapons();
        break;
    case 5:
        openSkills();
        break;
    case 6:
        loadQuestList();
        break;
    case 7:

        break;
    case 10:
    case 11:
        resetBuy();
        break;
    }
}

/**
 * Key handling for each screen; an id without a case does nothing.
 */
private static void updateState(int state)
{
    switch (state)
    {
    case 0:
        updateMainMenu();
        break;
    case 1:
        updateAttributeMenu();
        break;
    case 2:
        updateEquipMenu();
        break;
    case 3:
        updateItemMenu();
        break;
    case 4:
        updateForge();
        break;
    case 5:
        updateSkillMenu();
        break;
    case 6:
        updateQuestList();
        break;
    case 7:
        updateSettings();
        break;
    case 10:
        updateSystemMenu();
        break;
    case 11:
        updateBuy();
        break;
    }
}

/**
 * Painting for each screen; state 0 also draws the two soft-key labels at the bottom corners of
 * the 240x320 screen.
 */
private static void paintState(Graphics g, int state)
{
    switch (state)
    {
    case 0:
        paintMainMenu(g);
        Collision.drawText(g, "确定", 1, 319, 36, 16764023, -1);

        Collision.drawText(g, "返回", 239, 319, 40, 16764023, -1);

        break;
    case 1:
        paintAttributeMenu(g);
        break;
    case 2:
        paintEquipMenu(g);
        break;
    case 3:
        paintItemMenu(g);
        break;
    case 4:
        paintForge(g);
        break;
    case 5:
        paintSkillMenu(g);
        break;
    case 6:
        paintQuestList(g);
        break;
    case 7:
        paintSettings(g);
        break;
    case 10:
        paintSystemMenu(g);
        break;
    case 11:
        paintBuy(g);
        break;
    }
}

private static void initPlayer()
{
    player = GameCanvas.player;
}

/**
 * Up and down wrap menuIndex over 0..4. Confirm opens index 0 as quests (6), 4 as settings (7) and
 * 1..3 as states 2..4; back sets scene 4, and code 2048 opens MenuScreen page 0.
 */
private static void updateMainMenu()
{
    if (KeyInput.isPressed(1))
    {
        if (menuIndex > 0)
        {
            menuIndex--;
        }
        else
        {
            menuIndex = 4;
        }
    }

    if (KeyInput.isPressed(2))
    {
        if (menuIndex < 4)
        {
            menuIndex++;
        }
        else
        {
            menuIndex = 0;
        }
    }

    if (KeyInput.isPressed(20480))
    {
        if (menuIndex + 1 == 5)
        {
            pushState(7);
        }
        else if (menuIndex + 1 == 1)
        {
            pushState(6);
        }
        else
        {
            pushState(menuIndex + 1);
        }
    }
    if(KeyInput.isPressed(8192))
        GameCanvas.setScene(4);

    if(KeyInput.isPressed(2048))
        MenuScreen.open(0, 0, false);
}

private static void paintMainMenu(Graphics g)
{
	paintRows(g, 0);
    for(int i=0; i < 5;i++)
        UiLayout.drawLayoutText(g, tabTitles[i], 0, 2+i, 17, 16777215, -1, 0);

    UiLayout.drawLayoutText(g, tabTitles[menuIndex], 0, 2 + menuIndex, 17, 16711680, -1, 0);
}

/**
 * Spends one point from vars[6] on the highlighted attribute and counts the spend in vars 41..44.
 * Example: cursor 0 adds 5 to vars[0] and vars[1] and 1 to vars[41]. With no points left, confirm
 * leaves to scene 4; the two confirm checks are exclusive because of the vars[6] test.
 */
private static void updateAttributeMenu()
{

    if (attributeCursor == -1)
    {
        attributeCursor = 0;
    }

    if (KeyInput.isPressed(1) && attributeCursor > 0)
    {
        attributeCursor--;
    }

    if (KeyInput.isPressed(2) && attributeCursor < 3)
    {
        attributeCursor++;
    }
    if(KeyInput.isPressed(8192))
        GameCanvas.setScene(4);
    if(KeyInput.isPressed(2048))
        pushState(5);

    if (KeyInput.isPressed(20480) && GameCanvas.player.vars[6] <= 0)
    {
        GameCanvas.setScene(4);
    }

    if (KeyInput.isPressed(20480) && GameCanvas.player.vars[6] > 0)
    {
        GameCanvas.player.vars[6]--;
        switch (attributeCursor)
        {
        case 0:
            GameCanvas.player.vars[0] += 5;
            GameCanvas.player.vars[1] += 5;
            GameCanvas.player.vars[41]++;
            break;
        case 1:
            GameCanvas.player.vars[2] += 5;
            GameCanvas.player.vars[3] += 5;
            GameCanvas.player.vars[42]++;
            break;
        case 2:
            GameCanvas.player.vars[4]++;
            GameCanvas.player.vars[43]++;
            break;
        case 3:
            GameCanvas.player.vars[5]++;
            GameCanvas.player.vars[44]++;
            break;
        }
    }
}

/**
 * Paints the attribute layout with the cursor animation and the raw values of vars 19, 35, 0..6
 * and 14 at fixed screen positions.
 */
private static void paintAttributeMenu(Graphics g)
{
    if (attributeCursor == -1)
    {
        attributeCursor = 0;
    }

	paintRows(g, 1);
    UiLayout.drawAnimation(g, 1, attributeCursor + 10, new short[]
                           {
                               0, 0
                           });
    g.setColor(16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[19] + "", 140, 93, 0, 16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[35] + "", 140, 110, 0, 16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[0] + "/" + GameCanvas.player.vars[1], 113, 133, 0, 16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[2] + "/" + GameCanvas.player.vars[3], 113, 149, 0, 16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[4] + "", 113, 165, 0, 16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[5] + "", 113, 181, 0, 16777215);
    TextDrawer.draw(g, GameCanvas.player.vars[14] + "", 113, 197, 0, 16711680);
    TextDrawer.draw(g, GameCanvas.player.vars[6] + "", 113, 213, 0, 16711680);
}

/**
 * Builds questRows from QuestList.DATA, which holds two strings per quest id: the name at 2*id and
 * the description at 2*id + 1. A quest state of 99 gets the first suffix and any other state the
 * second. It then resets the cursor and the scroll and tells UiLayout row 0 is selected.
 */
private static void loadQuestList()
{
    int[] questIds = QuestList.getActiveIds();
    questRows = new String[questIds.length][2];
    for (int i = 0; i < questIds.length; i++)
    {
        questRows[i][0] = QuestList.DATA[2 * questIds[i]];
        if (QuestList.questState[questIds[i]] == 99)
        {
            questRows[i][0] = (questRows[i][0] + "(未提交)");
        }
        else
        {
            questRows[i][0] = (questRows[i][0] + "(未完成)");
        }
        questRows[i][1] = QuestList.DATA[2 * questIds[i] + 1];
    }

    scrollOffset = 0;
    selectedRow = 0;
    UiLayout.scrollKey = -1;
    UiLayout.setMode(0);
}

/**
 * Back returns to state 0. Up and down move inside a four-row window and scroll at its edges.
 * Example: 6 quests, selectedRow 3 and down scroll while scrollOffset < 2. setMode receives the
 * absolute row.
 */
private static void updateQuestList()
{
    if (KeyInput.isPressed(8192))
    {
        pushState(0);
        return;
    }

    if (KeyInput.isPressed(1))
    {
        if (selectedRow > 0)
        {
            selectedRow--;
        }
        else if (scrollOffset > 0)
        {
            scrollOffset--;
        }
        UiLayout.setMode(selectedRow + scrollOffset);
    }
    else if (KeyInput.isPressed(2))
    {
        int visibleCount = Math.min(4, questRows.length);
        if (selectedRow < visibleCount - 1)
        {
            selectedRow++;
        }
        else if (scrollOffset < questRows.length - 4)
        {
            scrollOffset++;
        }
        UiLayout.setMode(selectedRow + scrollOffset);
    }
}

/**
 * Element 10 of layout 6 is skipped. The highlight is drawn only if quests exist, and at most four
 * names are drawn from scrollOffset.
 */
private static void paintQuestList(Graphics g)
{
    for (int i = 0; i < UiLayout.layoutData[6].length; i++)
    {
        if (i == 10)
        {
            continue;
        }
        UiLayout.drawElement(g, 6, i);
    }
    if (questRows.length > 0)
    {
        UiLayout.drawAnimation(g, 6, 17 + selectedRow, null);
    }
    int visibleCount = Math.min(4, questRows.length);
    for (int i = 0; i < visibleCount; i++)
    {
        short[] rect = UiLayout.getRect(6, 21 + i);
        Rect clip = new Rect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
        UiLayout.drawScrollText(g, questRows[scrollOffset + i][0], clip, 16777215, -1, i + scrollOffset);
    }
    // Also guards the empty list, where selectedRow + scrollOffset is 0 and there is no row to
    // describe.
    if (selectedRow + scrollOffset < questRows.length)
    {
        UiLayout.drawLayoutText(g, questRows[selectedRow + scrollOffset][1], 6, 12, UiLayout.getAnchor(6, 12), 16777215, -1, selectedRow + scrollOffset);
    }
}

/**
 * Returns the equipment screen to the three-slot view. loadLists runs first so that categoryRows
 * match what the player now owns, and each slot row then gets its defaults before being filled
 * from the worn piece.
 */
private static void loadEquipSlots()
{
    slotCount = slotEquipIds.length;
    isEquipped = true;
    equipSubMenu = false;
    slotScroll = 0;
    slotCursor = 0;
    loadLists();
    slotEquipIds[0] = GameCanvas.player.vars[20];
    slotEquipIds[1] = GameCanvas.player.vars[21];
    slotEquipIds[2] = GameCanvas.player.vars[24];

    for (int i = 0; i < slotEquipIds.length; i++)
    {
        slotRows[i] = new String[7];
        slotRows[i][1] = "未装备";
        String[] row = slotRows[i];
        slotRows[i][3] = "";
        row[2] = "";
        if (slotEquipIds[i] >= 0)
        {
            Equipment equipment = GameCanvas.player.getEquipment(slotEquipIds[i]);
            slotRows[i][0] = String.valueOf(equipment.getIconId());
            slotRows[i][1] = equipment.getName();
            slotRows[i][2] = equipment.getDesc();
            slotRows[i][3] = equipment.getNote();
            slotRows[i][4] = String.valueOf(equipment.getKind());
            slotRows[i][5] = String.valueOf(equipment.getId());
            slotRows[i][6] = String.valueOf(equipment.getPrice());
        }
    }
}

/**
 * Input order: the level warning blocks everything, code 2048 opens the money shop, up and down
 * move the cursor, and then either the sub menu or the slot view handles back and confirm. The sub
 * menu branch returns, so the slot-view keys below never act while it is open.
 */
private static void updateEquipMenu() {
    if (levelWarnShown) {
        if (KeyInput.isPressed(20480)) {
            levelWarnShown = false;
        }
        return;
    }

    if (KeyInput.isPressed(2048))
    {
        setMode((byte) 0);
        pushState(11);
        return;
    }

    if (KeyInput.isPressed(1))
    {
        if (slotCursor > 0)
        {
            slotCursor--;
            // Keeps the cursor inside the three-row window: leaving the top scrolls up, reaching
            // row 3 of the window scrolls down.
            if (slotCursor < slotScroll)
            {
                slotScroll--;
            }
            updateDescText();
        }
    }
    if (KeyInput.isPressed(2))
    {
        if (slotCursor < slotCount - 1)
        {
            slotCursor++;
            if (slotCursor - slotScroll == 3)
            {
                slotScroll++;
            }
            updateDescText();
        }
    }

    if (equipSubMenu)
    {
        if (isEquipped) {
            if (slotCursor > 0)
            {
                // Column 6 of a category row is the equipment key, so cursor k selects row k - 1;
                // cursor 0 is the back row.
                selectedEquipId = Integer.parseInt(categoryRows[subTab][slotCursor - 1][6]);
            }
            else
            {
                selectedEquipId = -1;
            }
            
            // Recomputed every frame so the painted stat preview follows the cursor.
            statDelta = getStatDelta(wornEquipId, selectedEquipId);
        } else {
            if (slotCount <= 0 || slotCursor <= 0) {
                selectedEquipId = -1;
            } else {
                selectedEquipId = Integer.parseInt(categoryRows[subTab][slotCursor - 1][6]);
            }

            statDelta = getStatDelta(wornEquipId, selectedEquipId);
        }

        // Back drops the preview and reloads the slots, which also closes the sub menu.
        if (KeyInput.isPressed(8192)) {
            statDelta = new short[46];
            loadEquipSlots();
        }

        if (KeyInput.isPressed(20480))
        {
            if (slotCursor == 0)
            {
                statDelta = new short[46];
                loadEquipSlots();
            }
            else
            {
                // wear returns false when the piece cannot be worn; the warning opens and the sub
                // menu stays open on the same row.
                if (!player.wear(selectedEquipId))
                {
                    levelWarnShown = true;
                    return;
                }
                
                wornEquipId = selectedEquipId;
            }
            equipSubMenu = false;
            // Lists are rebuilt after a change because the worn piece counts one less in
            // loadLists.
            loadLists();
            statDelta = new short[46];
            loadEquipSlots();
        }

        return;
    }

    // Back from the slot view returns to scene 16 when the menu was opened from scene 15, 16 or
    // 18, and to the main menu otherwise.
    if (KeyInput.isPressed(8192))
    {
        if (GameCanvas.sceneId == 15 || GameCanvas.sceneId == 16 || GameCanvas.sceneId == 18)
        {
            GameCanvas.setScene(16);
        }
        else
        {
            pushState(0);
        }
    }

    // Opens the sub menu for the highlighted slot. The list is that slot's category plus a back
    // row, so 2 armours give slotCount 3, and wornEquipId is read from the slot row's id column,
    // or -1 when the slot is empty.
    if (KeyInput.isPressed(20480))
    {
        equipSubMenu = true;
        subTab = slotCursor;
        if (slotEquipIds[slotCursor] < 0)
        {
            isEquipped = false;
            slotCount = categoryRows[slotCursor].length + 1;
            wornEquipId = -1;
        }
        else
        {
            isEquipped = true;
            slotCount = categoryRows[slotCursor].length + 1;
            wornEquipId = Integer.parseInt(slotRows[subTab][5]);
        }

        slotScroll = 0;
        slotCursor = 0;
    }
}

/**
 * Draws vars 5, 4, 3 and 1 with statDelta added, green when the delta is positive, red when
 * negative and white otherwise. Example: vars[4] of 50 and a delta of +10 shows 60 in green.
 */
private static void paintEquipMenu(Graphics g) {
    paintRows(g, 2);
    int color;

    if (statDelta[5] > 0)
    	color = 65280;
    else if (statDelta[5] < 0)
    	color = 16711680;
    else
    	color = 16777215;
    UiLayout.drawLayoutText(g, GameCanvas.player.vars[5] + statDelta[5] + "", 2, 18, 0, color, -1, 18);

    if (statDelta[4] > 0)
    	color = 65280;
    else if (statDelta[4] < 0)
    	color = 16711680;
    else
    	color = 16777215;
    UiLayout.drawLayoutText(g, GameCanvas.player.vars[4] + statDelta[4] + "", 2, 19, 0, color, -1, 19);

    if (statDelta[3] > 0)
    	color = 65280;
    else if (statDelta[3] < 0)
    	color = 16711680;
    else
    	color = 16777215;
    UiLayout.drawLayoutText(g, GameCanvas.player.vars[3] + statDelta[3] + "", 2, 20, 0, color, -1, 20);

    if (statDelta[1] > 0)
    	color = 65280;
    else if (statDelta[1] < 0)
    	color = 16711680;
    else
    	color = 16777215;
    UiLayout.drawLayoutText(g, GameCanvas.player.vars[1] + statDelta[1] + "", 2, 21, 0, color, -1, 21);

    // In the sub menu each of those four stats also gets a rise or fall marker.
    if (equipSubMenu) {
        if (statDelta[5] > 0) {
            UiLayout.drawLayoutText(g, "升", 2, 38, 0, 65280, -1, 38);
        }
        if (statDelta[5] < 0) {
        	UiLayout.drawLayoutText(g, "降", 2, 38, 0, 16711680, -1, 38);
        }
        if (statDelta[4] > 0) {
        	UiLayout.drawLayoutText(g, "升", 2, 39, 0, 65280, -1, 39);
        }

        if (statDelta[4] < 0) {
            UiLayout.drawLayoutText(g, "降", 2, 39, 0, 16711680, -1, 39);
        }

        if (statDelta[3] > 0) {
            UiLayout.drawLayoutText(g, "升", 2, 40, 0, 65280, -1, 40);
        }

        if (statDelta[3] < 0) {
            UiLayout.drawLayoutText(g, "降", 2, 40, 0, 16711680, -1, 40);
        }

        if (statDelta[1] > 0) {
            UiLayout.drawLayoutText(g, "升", 2, 41, 0, 65280, -1, 41);
        }

        if (statDelta[1] < 0) {
            UiLayout.drawLayoutText(g, "降", 2, 41, 0, 16711680, -1, 41);
        }


        // An empty category shows only the back row.
        if (categoryRows[subTab].length == 0) {
            UiLayout.drawAnimation(g, 2, 24, new short[]{0, 0});
            UiLayout.drawLayoutText(g, "返回", 2, 24, 0, 16777215, -1, 24);
            return;
        }
        // Window row i shows list row i + slotScroll; list row 0 is back, and list row r > 0 is
        // category row r - 1. The loop stops once past the last category row.
        for (int i = 0; i < 3; i++) {
            if (i + slotScroll == slotCursor) {
                UiLayout.drawAnimation(g, 2, 24 + i, new short[]{0, 0});
            }
            if (i + slotScroll > categoryRows[subTab].length) {
                break;
            }
            if (isEquipped) {
                if (i + slotScroll == 0) {
                    UiLayout.drawLayoutText(g, "返回", 2, 24 + i, 0, 16777215, -1, 24);
                } else {
                    UiLayout.drawLayoutText(g, "装备" + categoryRows[subTab][i + slotScroll - 1][0], 2, 24 + i, 0, 16777215, -1, 24);
                }
            } else if (i + slotScroll == 0) {
                UiLayout.drawLayoutText(g, "返回", 2, 24 + i, 0, 16777215, -1, 24);
            } else {
                UiLayout.drawLayoutText(g, "装备" + categoryRows[subTab][i + slotScroll - 1][0], 2, 24 + i, 0, 16777215, -1, 24);
            }
        }
        drawGauge(g, 2, 36, slotCount, 3, slotCursor, 3944224);
        UiLayout.drawLayoutText(g, descText,2, 23, 17, 0, -1, 24 + slotCursor);

        if (levelWarnShown) {
            Collision.drawMessage(g, warnLevelMsg, "确定", null, 16777215, 0);
        }

    } else {
        // Slot view: each of the up to three slots shows its label, its name and, when filled, its
        // icon.
        for (int i = 0; i < 3 && slotEquipIds.length > i + slotScroll; i++) {
            if (i + slotScroll == slotCursor) {
                UiLayout.drawAnimation(g, 2, 24 + i, new short[]{0, 0});
            }
            UiLayout.drawLayoutText(g, slotRows[i + slotScroll][1], 2, 29 + i * 3, 0, 16777215, -1, 29);
            UiLayout.drawLayoutText(g, slotLabels[i + slotScroll], 2, 27 + i * 3, 0, 16777215, -1, 27);
            if (slotEquipIds[i + slotScroll] >= 0) {
                // The one shared iconAnim is moved to each icon and drawn right away, so the
                // draw must follow each placement.
                placeIcon(2, 28 + i * 3, Integer.parseInt(slotRows[i + slotScroll][0]));
               GameCanvas.drawFrame(g, iconAnim);
            }
        }

        UiLayout.drawLayoutText(g, descText, 2, 23, 17, 0, -1, 24 + slotCursor);
        drawGauge(g,2, 36, slotCount, 3, slotCursor, 3944224);
    }
}

/**
 * In the sub menu the text comes from the category row under the cursor, with nothing for the back
 * row; in the slot view it comes from the piece worn in that slot. A piece that is missing leaves
 * a single space.
 */
private static void updateDescText() {
    String desc = " ";

    if (equipSubMenu) {
        if (slotCursor > 0) {

            Equipment equipment = (Equipment)GameCanvas.player.equipments.get(categoryRows[subTab][slotCursor - 1][6] + "");
            if (equipment != null) {
                desc = equipment.getDesc();
            }
        }
    } else {
        // Slot 2 reads stats[24], matching slotEquipIds[2] in loadEquipSlots, so cursor 2 maps
        // to offset 4.
        int equipIndex = slotCursor == 2 ? 4 : slotCursor;
        Equipment equipment = (Equipment)GameCanvas.player.equipments.get(GameCanvas.player.vars[20 + equipIndex] + "");
        if (equipment != null) {
            desc = equipment.getDesc();
        }
    }
    descText = desc;
}

/**
 * Starts the forge on the first weapon. A null list returns early and leaves the previous index
 * and flags as they were.
 */
private static void loadWeapons() {
    weapons = GameCanvas.player.getWeapons();
    if (weapons == null) {

        return;
    }

    weaponIndex = 0;
    cannotAfford = false;
    isMaxLevel = false;
    refreshWeaponInfo();
}

/**
 * Each result message blocks input until dismissed, checked in a fixed order; only the failure
 * prompt needs a specific key. Then code 2048 opens the money shop, back leaves, confirm attempts
 * a forge, and left and right cycle the weapons with wrap-around.
 */
private static void updateForge() {
    if (forgeSuccessShown) {
        if (KeyInput.isPressed()) {
            refreshWeaponInfo();
            forgeSuccessShown = false;
        }
        return;
    }
    if (notEnoughShown) {
        if (KeyInput.isPressed()) {
            notEnoughShown = false;
        }
        return;
    }
    if (maxLevelShown) {
        if (KeyInput.isPressed()) {
            maxLevelShown = false;
        }
        return;
    }
    if (forgeFailShown) {
        if (KeyInput.isPressed(20480))
        {
            // Confirming the failure prompt opens MenuScreen page 3/8 and keeps the prompt open.
            MenuScreen.open(3, 8, false);
            return;
        }
        // Cancelling the failure prompt adds resetToLevelOne back to the player's stats, but only
        // when this weapon is the one held in stats[20].
        if (KeyInput.isPressed(8192))
        {
            short[] bonus = weapons[weaponIndex].resetToLevelOne();
            if (weapons[weaponIndex].getId() == GameCanvas.player.vars[20]) {
                for (int i = 0; i < bonus.length; ++i) {
                    GameCanvas.player.vars[i] += bonus[i];
                }
            }
            forgeFailShown = false;
            refreshWeaponInfo();
        }
        return;
    }
    if (KeyInput.isPressed(2048)) {
        setMode((byte)0);
        pushState(11);
        return;
    }
    if (KeyInput.isPressed(8192)) {

        if (GameCanvas.sceneId == 15 || GameCanvas.sceneId == 16 || GameCanvas.sceneId == 18)
            GameCanvas.setScene(16);
        else
            pushState(0);
    }

    if (weapons == null) {
        return;
    }

    if (KeyInput.isPressed(20480)) {
        if (isMaxLevel) {
            maxLevelShown = true;
            return;
        }
        if (cannotAfford) {
            notEnoughShown = true;
            return;
        }
        // The roll is 1..1000 against getSuccessRate of the next level, which refreshWeaponInfo
        // shows divided by 10 as a percent. Example: a rate of 750 is shown as 75% and succeeds on
        // rolls 1..750.
        int roll = Collision.randomRange(1, 1000);
        int nextLevel = weapons[weaponIndex].info[4] + 1;

        if (roll <= Equipment.getSuccessRate(nextLevel)) {
            // upgrade returns the stat gains; they reach the player's vars only when this weapon
            // is the one held in vars[20].
            short[] gain = weapons[weaponIndex].upgrade();
            if (weapons[weaponIndex].getId() == GameCanvas.player.vars[20]) {
                for (int i = 0; i < gain.length; ++i) {
                    GameCanvas.player.vars[i] += gain[i];
                }
            }

            // Materials are taken on success and on failure alike, with the item key built as 4096
            // | material id.
            GameCanvas.player.takeItems(4096 | weapons[weaponIndex].getMaterialId(), weapons[weaponIndex].getCost(nextLevel));
            forgeSuccessShown = true;
            return;
        }

            // Failure costs the same materials and opens the prompt, whose cancel key applies
            // resetToLevelOne.
            GameCanvas.player.takeItems(4096 | weapons[weaponIndex].getMaterialId(), weapons[weaponIndex].getCost(nextLevel));
            forgeFailShown = true;
        return;
    }

    // With a single weapon, left and right do nothing.
    if (weapons.length < 2) {
        return;
    }

    if (KeyInput.isPressed(4)) {
        --weaponIndex;
        if (weaponIndex < 0) {
            weaponIndex = weapons.length - 1;
        }
        refreshWeaponInfo();
        return;
    }

    if (KeyInput.isPressed(8)) {
        ++weaponIndex;
        if (weaponIndex >= weapons.length) {
            weaponIndex = 0;
        }
        refreshWeaponInfo();
    }
}

/**
 * Draws the selected weapon's icon, title, cost and success text, and its stat gain, then any open
 * result message on top.
 */
private static void paintForge(Graphics g) {
    paintRows(g, 4);

    if (weapons == null) {
        return;
    }
    // Image slots are flushed before every placement of the icon.
    ImageCache.flush(ObjectTable.animSlots);
    placeIcon(4, 15, weapons[weaponIndex].getIconId());
    GameCanvas.drawFrame(g, iconAnim);
    UiLayout.drawLayoutText(g, weaponTitle, 4, 12, 17, 16777215, -1, 12);
    short[] rect = UiLayout.getRect(4, 20);
    int textHeight;
    // scroll the description upward while it is taller than its box
    if ((textHeight = TextLayouter.drawScrolling(g, weaponDesc, descScroll, rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3], 17, 16777215, -1)) > rect[3]) {
        descScroll--;
    }
    // Once the text has scrolled fully above the box, it restarts from the box's bottom. Example:
    // box height 40 and text height 80 scroll from 15 down to -81, then reset to 40.
    if (-descScroll > textHeight) {
        descScroll = rect[3];
    }
    UiLayout.drawLayoutText(g, weaponStat, 4, 16, 17, 16777215, -1, 16);
    if (forgeSuccessShown) {
        Collision.drawMessage(g, forgeSuccessMsg, null, null, 16777215, 0);
    }
    if (notEnoughShown) {
        Collision.drawMessage(g, notEnoughGemsMsg, null, null, 16777215, 0);
    }
    if (maxLevelShown) {
        Collision.drawMessage(g, maxLevelMsg, null, null, 16777215, 0);
    }
    if (forgeFailShown) {
        Collision.drawMessage(g, forgeFailMsg, "确定", "取消", 16777215, 0);
    }
}

public static boolean cannotAfford;
/**
 * Fills the forge title, text and stat line for weapons[weaponIndex] and sets isMaxLevel and
 * cannotAfford, which updateForge checks before rolling.
 */
public static final void refreshWeaponInfo() {
    if (weapons == null) {
        return;
    }

    UiLayout.scrollKey = -1;
    Equipment weapon = weapons[weaponIndex];
    weaponTitle = weapon.getName() + " " + weapon.info[4] + "级";
    // info[4] is the current level and info[5] the cap; at the cap no cost or gain is computed.
    if (weapon.info[4] == weapon.info[5]) {
        weaponDesc = "武器已达最高等级！";
        weaponStat = " ";
        isMaxLevel = true;
        return;
    }

    int nextLevel = weapon.info[4] + 1;

    short crystalType = weapon.info[1];

    // The material caption is picked from info[1]: 0, 1, or any other value.
    String crystalName = crystalType == 0 ? "铁矿石" : (crystalType == 1 ? "秘银石" : "圣光石");

    int needCount = weapon.getCost(nextLevel);

    int haveCount = GameCanvas.player.getMaterialCount(weapon.info[1]);

    if (needCount > haveCount) {
        cannotAfford = true;
    } else {
        cannotAfford = false;
    }

    weaponDesc = crystalName + needCount + "个（现有" + haveCount + "个）&" + "成功率：" + Equipment.getSuccessRate(nextLevel) / 10 + "%";
    // The gain is previewed on a copy: the weapon's stats and info are copied into a new
    // Equipment, which is upgraded, so the real weapon stays unchanged. The line reports the rise
    // in stats[4].
    Equipment preview = new Equipment();
    System.arraycopy(weapon.stats, 0, preview.stats, 0, weapon.stats.length);
    System.arraycopy(weapon.info, 0, preview.info, 0, weapon.info.length);
    preview.upgrade();
    int statGain = preview.stats[4] - weapon.stats[4];

    weaponStat = "攻击 + " + statGain;

    isMaxLevel = false;
}

/**
 * Closes both dialogs, returns to tab 0 at the top and rebuilds the rows.
 */
private static void resetItemMenu() {
    quantityOpen = false;
    subMenuOpen = false;
    listCursor = 0;
    listTop = 0;
    tabIndex = 0;
    loadLists();
    loadItemRows(tabIndex);
}

/**
 * Input order: the sale-failure message, code 2048 to the money shop, the cursor clamp, the
 * quantity dialog, the use/sell popup, then list movement, tabs, confirm and back.
 */
private static void updateItemMenu()
{
    if(sellFailShown)
    {
        if(KeyInput.isPressed())
        {
            sellFailShown = false;
        }
        return;
    }
    if(KeyInput.isPressed(2048))
    {
        setMode((byte) 0);
        pushState(11);
        return;
    }
    // Keeps the cursor inside the list after it shrinks; with an empty list it becomes -1, and the
    // confirm below requires listCount > 0.
    if(listCursor > listCount - 1)
        listCursor = listCount - 1;
    if(quantityOpen)
    {
        // Left below 1 wraps to the owned count in column 3, and right past that count wraps to 1.
        // Example: owning 5, left at 1 gives 5.
        if(KeyInput.isPressed(4))
        {
            if(quantity > 1)
                quantity--;
            else
                quantity = Integer.parseInt(listRows[listCursor][3]);
        }
        if(KeyInput.isPressed(8))
        {
            if(quantity < Integer.parseInt(listRows[listCursor][3]))
                quantity++;
            else
                quantity = 1;
        }
        if(KeyInput.isPressed(0x5000))
        {
            switch(tabIndex)
            {
            // Tab 1 lists equipment, which uses takeEquipment. The item tabs go through takeItems.
            case 1:
                player.takeEquipment(Integer.parseInt(listRows[listCursor][6]), quantity);
                break;

            default:
                player.takeItems(Integer.parseInt(listRows[listCursor][6]), quantity);
                break;
            }
            // The cursor is saved before the reload and restored and clamped after it, because a
            // sold-out row disappears.
            int i = listCursor;
            // Sales pay half the unit price per unit with integer division. Example: 3 units at 25
            // pay 3*25/2 = 37.
            player.vars[14]+= (quantity*Integer.parseInt(listRows[listCursor][4])/2);
            loadLists();
            loadItemRows(tabIndex);
            quantityOpen = false;
            listCursor = i;
            if(listCursor > listCount - 1)
                listCursor = listCount - 1;
            // Returning state to 3 sends taps back to the list regions.
            state = 3;
        }
        if(KeyInput.isPressed(0x2000))
        {
            quantityOpen = false;
            state = 3;
        }
        return;
    }
    if(subMenuOpen)
    {
        if(KeyInput.isPressed(1) || KeyInput.isPressed(2))
            subCursor = subCursor == 0 ? 1 : 0;
        if(KeyInput.isPressed(0x5000))
        {
            switch(subCursor)
            {
            case 0:
                int i = listCursor;
                int j = Integer.parseInt(listRows[listCursor][6]);
                Equipment equipment = (Equipment)GameCanvas.player.items.get(String.valueOf(j));
                // The item is resolved by its key in player.items. When useItem succeeds and it is
                // the item with that particular name, the menu returns to state 0 and map 1 starts
                // at (80, 704).
                boolean usedReturnScroll = player.useItem(equipment) && equipment.getName().equals("\u56DE\u57CE\u5377\u8F74");
                loadLists();
                loadItemRows(tabIndex);
                subMenuOpen = false;
                listCursor = i;
                if(listCursor > listCount - 1)
                    listCursor = listCount - 1;
                if(usedReturnScroll)
                {
                    pushState(0);
                    GameCanvas.startMap(1, 80, 704, 1, false);
                }
                state = 3;
                break;

            case 1:
                subMenuOpen = false;
                quantityOpen = true;
                // Switching to the sale dialog sets state 12 so taps go to its regions.
                state = 12;
                quantity = 1;
                break;

            default:
                break;
            }
        }
        if(KeyInput.isPressed(0x2000))
        {
            subMenuOpen = false;
            state = 3;
        }
        return;
    }
    if(KeyInput.isPressed(1) && listCursor > 0)
    {
        listCursor--;
        if(listCursor < listTop)
            listTop--;
    }
    if(KeyInput.isPressed(2) && listCursor < listCount - 1)
    {
        listCursor++;
        if(listCursor - listTop == 4)
            listTop++;
    }
    if(KeyInput.isPressed(4))
    {
        if(tabIndex > 0)
            tabIndex--;
        else
            tabIndex = 2;
        loadItemRows(tabIndex);
        listTop = 0;
        listCursor = 0;
    }
    if(KeyInput.isPressed(8))
    {
        if(tabIndex < 2)
            tabIndex++;
        else
            tabIndex = 0;
        loadItemRows(tabIndex);
        listTop = 0;
        listCursor = 0;
    }
    // Tab 0 opens the use/sell popup. Equipment on tab 1 and items on tabs 2 and 3 go straight to
    // the sale dialog when their price is above 0, and show the failure message otherwise.
    if(KeyInput.isPressed(0x5000) && listCount > 0)
    {
        Equipment equipment = null;
        switch(tabIndex)
        {
        case 0:
            subMenuOpen = true;
            state = 9;
            subCursor = 0;
            break;

        case 1:
            equipment = (Equipment)GameCanvas.player.equipments.get(listRows[listCursor][6]);
            if(equipment.getPrice() > 0)
            {
                quantityOpen = true;
                state = 12;
                quantity = 1;
                break;
            }
            sellFailShown = true;
            return;

        case 2:
        case 3:
            equipment = (Equipment)GameCanvas.player.items.get(listRows[listCursor][6]);
            if(equipment.getPrice() > 0)
            {
                quantityOpen = true;
                state = 12;
                quantity = 1;
                break;
            }
            sellFailShown = true;
            return;

        default:
            break;
        }
    }
    
    // Back is reached only when no dialog was open in this frame.
    if(KeyInput.isPressed(0x2000))
        pushState(0);
}

/**
 * The current tab's element is moved to its stored alternate coordinates for this paint, then set
 * back to -1, so only the selected tab is drawn shifted.
 */
private static void paintItemMenu(Graphics g) {
	short highlightX = UiLayout.getExtraA(3, 4+tabIndex);
	short highlightY = UiLayout.getExtraB(3, 4+tabIndex);
	UiLayout.setX(3, 4+tabIndex, highlightX);
	UiLayout.setY(3, 4+tabIndex, highlightY);
	paintRows(g, 3);
	UiLayout.setX(3, 4+tabIndex, (short)-1);
	UiLayout.setY(3, 4+tabIndex, (short)-1);
	
    // At most four rows from listTop, each with its name, count and icon; the shared iconAnim is
    // drawn after each placement.
    for(int i = 0; i < 4 && listCount > i + listTop; i++)
    {
        if(i + listTop == listCursor)
            UiLayout.drawAnimation(g, 3, i+22, new short[]{
                               0, 0
                           });
        UiLayout.drawLayoutText(g, listRows[i + listTop][0], 3 , 27+3*i,0, 16777215, -1, 27);

        UiLayout.drawLayoutText(g, listRows[i + listTop][3], 3, 28+3*i,0, 16777215, -1, 28);
        placeIcon(3, 26+3*i, Integer.parseInt(listRows[i + listTop][5]));
        GameCanvas.drawFrame(g, iconAnim);
    }

    if(listCount > 0)
    {
        UiLayout.drawLayoutText(g, listRows[listCursor][1], 3, 18, 17, 0, -1, listCursor);
        drawGauge(g, 3, 39, listCount, 4, listCursor, 3944224);
    }

    // The popup also shows vars 0/1, 2/3 and 35/15 as pairs.
    if(subMenuOpen)
    {
    	int subId = 9;
    	short rowHighlightX = UiLayout.getExtraA(subId, 2 + subCursor);
    	short rowHighlightY = UiLayout.getExtraB(subId, 2 + subCursor);
    	UiLayout.setX(subId, 2 + subCursor, rowHighlightX);
    	UiLayout.setY(subId, 2 + subCursor, rowHighlightY);
    	paintRows(g, subId);
    	UiLayout.setX(subId, 2 + subCursor, (short)-1);
    	UiLayout.setY(subId, 2 + subCursor, (short)-1);
        UiLayout.drawLayoutText(g, player.vars[0] + "/" + player.vars[1], subId, 5, 17, 16777215, -1, 5);
        UiLayout.drawLayoutText(g, player.vars[2] + "/" + player.vars[3], subId, 6, 17, 16777215, -1, 6);
        UiLayout.drawLayoutText(g, player.vars[35] + "/" + player.vars[15], subId, 7, 17, 16777215, -1, 7);
    }
    if(quantityOpen)
    {
        paintRows(g, 12);
        UiLayout.drawLayoutText(g, "出售", 12, 6, 17, 0, -1, 6);
        UiLayout.drawLayoutText(g, quantity + "", 12, 4, 17, 0, -1, 4);
        // The dialog shows the same half-price total that updateItemMenu pays out.
        UiLayout.drawLayoutText(g, quantity * Integer.parseInt(listRows[listCursor][4]) / 2 + "", 12, 5, 17, 0, -1, 5);
    }

    if(sellFailShown)
        Collision.drawMessage(g, sellFailMsg, null, null, 16777215, 0);
}

/**
 * Tab 0 shows item kind 0, tab 1 all equipment, tab 2 item kind 4 and tab 3 item kind 1; any other
 * value keeps the current rows. The cursor resets here, but listTop must be reset by the caller.
 */
private static void loadItemRows(int tabIndex)
{
    switch(tabIndex)
    {
    case 0:
        listRows = itemRows[0];
        break;

    case 1:
        listRows = allEquipRows;
        break;

    case 2:
        listRows = itemRows[4];
        break;

    case 3:
        listRows = itemRows[1]; break;
    }
    listCount = listRows.length;
    listCursor = 0;
}

/**
 * Takes the player's skill array as it stands and builds the names for it.
 */
private static void openSkills()
{
    skillCursor = 0;
    skillTop = 0;
    skillList = GameCanvas.player.skills;
    buildSkillNames();
}

/**
 * The success and failure messages block input until any key. In the confirm dialog, confirm marks
 * the skill learned (info[4] = 1), pays 1000 and rebuilds the names. Otherwise up and down move in
 * a three-row window, back leaves as the equipment screen does, and confirm on an unlearned skill
 * opens the dialog when vars[14] is at least 1000 and the failure message when it is below.
 */
private static void updateSkillMenu()
{
    if(learnFail)
    {
        if(KeyInput.isPressed())
        {
            learnFail = false;
        }
        return;
    }
    if(learnSuccess)
    {
        if(KeyInput.isPressed())
        {
            learnSuccess = false;
        }
        return;
    }
    if(learnConfirm)
    {
        if(KeyInput.isPressed(0x5000))
        {
            skillList[skillCursor].info[4] = 1;
            learnConfirm = false;
            learnSuccess = true;
            GameCanvas.player.addMoney(-1000);
            buildSkillNames();
        } else
        if(KeyInput.isPressed(0x2000))
        {
            learnConfirm = false;
        }
        return;
    }
    if(KeyInput.isPressed(1) && skillCursor > 0)
    {
        skillCursor--;
        if(skillCursor < skillTop)
            skillTop--;
        UiLayout.setMode(skillCursor);
    }
    if(KeyInput.isPressed(2) && skillCursor < skillList.length - 1)
    {
        skillCursor++;
        if(skillCursor - skillTop == 3)
            skillTop++;
        UiLayout.setMode(skillCursor);
    }
    if(KeyInput.isPressed(0x2000))
    {
        
        if(GameCanvas.sceneId == 15 ||  GameCanvas.sceneId == 16 || GameCanvas.sceneId == 18)
            GameCanvas.setScene(16);
        else
            pushState(0);
    }
    if(KeyInput.isPressed(0x5000) && skillList[skillCursor].info[4] == 0)
        if(GameCanvas.player.vars[14] < 1000)
            learnFail = true;
        else
            learnConfirm = true;
}

private static void paintSkillMenu(Graphics g)
{
    paintRows(g, 5);
    UiLayout.drawLayoutText(g, player.vars[2] + "/" + player.vars[3], 5, 14, 17, 16777215, -1, 14);
    UiLayout.drawLayoutText(g, player.vars[0] + "/" + player.vars[1], 5, 15, 17, 16777215, -1, 15);
    for(int i = 0; i < 3 && i + skillTop < skillList.length; i++)
    {
        if(i + skillTop == skillCursor)
            UiLayout.drawAnimation(g, 5, 20 + i, new short[]{
                               0, 0
                           });
        short[] rect = UiLayout.getRect(5, 23 + i);
        Rect rect1 = new Rect(rect[0] - UiLayout.offsetX, rect[1] - UiLayout.offsetY, rect[2], rect[3]);
        UiLayout.drawScrollText(g, skillNames[i + skillTop], rect1, 16777215, -1, i + skillTop);
    }

    UiLayout.drawLayoutText(g, skillList[skillCursor].getDesc(), 5, 17, 17, 16777215, -1, skillCursor);
    // Resets the clip to the whole 240x320 screen so the dialogs below are not cut by the clip
    // left by the earlier drawing.
    g.setClip(0, 0, 240, 320);
    if(learnConfirm)
    {
        Collision.drawMessage(g, learnConfirmText, "确定", "取消", 16777215, 0);
    }
    if(learnFail)
    {
        Collision.drawMessage(g, learnFailText, null, null, 16777215, 0);
    }
    if(learnSuccess)
    {
        Collision.drawMessage(g, learnSuccessText, null, null, 16777215, 0);
    }
}

/**
 * The suffix follows info[4]: nonzero gets the first suffix, 0 the second.
 */
private static void buildSkillNames()
{
    skillNames = new String[skillList.length];
    for(int i = 0; i < skillList.length; i++)
    {
        skillNames[i] = (new StringBuffer()).append(skillList[i].getName()).append(skillList[i].info[4] != 0 ? "(\u5DF2\u4E60\u5F97)" : "(\u672A\u4E60\u5F97)").toString();
    }

}

/**
 * Two rows that wrap. Confirm clears pending keys, then toggles music (track 0, the -1 argument
 * passed to play) or arms and then performs the return to scene 2. Back disarms and leaves to
 * scene 4.
 */
private static void updateSettings()
{
    if(KeyInput.isPressed(1))
    {
        settingCursor--;
        if(settingCursor < 0)
        {
            settingCursor = 1;
            return;
        }
    } else
    if(KeyInput.isPressed(2))
    {
        settingCursor++;
        if(settingCursor > 1)
        {
            settingCursor = 0;
            return;
        }
    } else
    if(KeyInput.isPressed(20480))
    {
        KeyInput.clear();
        if(settingCursor == 0)
        {
            if(GameCanvas.musicOn)
            {
                MusicPlayer.stop();
                GameCanvas.musicOn = false;
                return;
            } else
            {
                MusicPlayer.play(0, -1);
                GameCanvas.musicOn = true;
                return;
            }
        }
        if(settingCursor == 1)
        {
            if(quitConfirm)
            {
                quitConfirm = false;
                GameCanvas.setScene(2);
                return;
            } else
            {
                quitConfirm = true;
                return;
            }
        }
    } else
    if(KeyInput.isPressed(0x2000))
    {
        quitConfirm = false;
        GameCanvas.setScene(4);
    }
}

private static void paintSettings(Graphics g)
{
    if(quitConfirm)
    {
        Collision.drawText(g, "\u786E\u5B9A\u8FD4\u56DE\u4E3B\u83DC\u5355\uFF1F", 120, 160, 65, 16764023, -1);
        Collision.drawText(g, "\u662F", 1, 319, 36, 16764023, -1);
        Collision.drawText(g, "\u5426", 239, 319, 40, 16764023, -1);
        return;
    } else
    {
        paintRows(g, 7);
        UiLayout.drawAnimation(g, 7, 6+settingCursor, null);
        UiLayout.drawLayoutText(g, GameCanvas.musicOn ? "\u97F3\u4E50\u5F00" : "\u97F3\u4E50\u5173", 7, 4, 17, 16777215, -1, 0);
        UiLayout.drawLayoutText(g, "\u56DE\u4E3B\u83DC\u5355", 7, 5, 17, 16777215, -1, 0);
        return;
    }
}

/**
 * The cursor clamps to 0..5. Entry 0 opens the shop in mode 1; entries 1 to 5 open MenuScreen
 * pages. Entries 3 and 5 do nothing once unlocked[2] or unlocked[4] is set, and entry 4 does
 * nothing while unlocked[2] is false and level vars[19] has reached levels[2].
 */
private static void updateSystemMenu()
{
    if(KeyInput.isPressed(8192))
    {
        GameCanvas.setScene(4);
    }
    if(KeyInput.isPressed(1))
    {
        menuIndex--;
        if(menuIndex < 0)
            menuIndex = 0;
    }
    if(KeyInput.isPressed(2))
    {
        menuIndex++;
        if(menuIndex > 5)
            menuIndex = 5;
    }
    if(KeyInput.isPressed(20480))
    {
        switch(menuIndex)
        {
        case 0:
            setMode((byte) 1);
            pushState(11);
            return;
        case 1:
            MenuScreen.open(3, 6, false);
            return;
        case 2:
            MenuScreen.open(2, 1, false);
            return;
        case 3:
            if(MenuScreen.unlocked[2])
                return;
            MenuScreen.open(3, 2, false);
            return;
        case 4:
            if(!MenuScreen.unlocked[2] && GameCanvas.player.vars[19] >= MenuScreen.levels[2])
                return;
            MenuScreen.open(3, 3, false);
            return;
        case 5:
            if(MenuScreen.unlocked[4])
                return;
            MenuScreen.open(3, 4, false);
            break;
        default:
            break;
        }
    }
}

private static void paintSystemMenu(Graphics g)
{
    paintRows(g, 10);
    for(int i = 0; i < 6; i++)
    {
        // a bought one-time entry under the cursor is drawn separately below
        if(i != 3 && i != 5 || !MenuScreen.unlocked[i - 1] || menuIndex != i)
            UiLayout.drawLayoutText(g, menuNames[i], 10, 1 + i, 17, 16777215, -1, 0);
    }
    if(menuIndex != 3 && menuIndex != 5)
    {
        UiLayout.drawLayoutText(g, menuNames[menuIndex], 10, 1 + menuIndex, 17, 16711680, -1, 0);
        return;
    }
    // Entries 3 and 5 check unlocked[2] and unlocked[4], the same flags updateSystemMenu tests.
    UiLayout.drawLayoutText(g, MenuScreen.unlocked[menuIndex - 1] ? "已购买" : menuNames[menuIndex], 10, 1 + menuIndex, 17, 16711680, -1, 0);
}

/**
 * Must be called before pushState(11), because resetBuy reads mode through loadBuyRows.
 */
public static final void setMode(byte menuId)
{
    mode = menuId;
}

/**
 * Closes every shop dialog, returns to tab 0 at the top and reloads the rows for the current mode.
 */
public static final void resetBuy()
{
    noMoneyShown = false;
    buyOkShown = false;
    totalPrice = 0;
    buyQuantity = 0;
    buyConfirm = false;
    shopTab = 0;
    warningCursor = 0;
    warningScroll = 0;
    loadBuyRows();
}

/**
 * Messages block input first. In the purchase dialog the total is recomputed every frame; example:
 * price 200, 3 units and a multiplier of 100 give 600, and a multiplier of 50 gives 300. A total
 * above vars[14] shows the no-money message; otherwise the money is taken and one unit per loop
 * iteration is added.
 */
public static final void updateBuy()
{
    if(buyOkShown)
    {
        if(KeyInput.isPressed())
        {
            buyOkShown = false;
        }
        return;
    }
    if(noMoneyShown)
    {
        if(KeyInput.isPressed(0x2000))
        {
            noMoneyShown = false;
        }
        return;
    }
    if(buyConfirm)
    {
        if(KeyInput.isPressed(4) && buyQuantity > 1)
            buyQuantity--;
        if(KeyInput.isPressed(8))
            buyQuantity++;
        totalPrice = Integer.parseInt(buyRows[warningCursor][4]) * buyQuantity * priceMultiplier / 100;
        if(KeyInput.isPressed(0x5000))
        {
            buyConfirm = false;
            if(totalPrice > player.vars[14])
            {
                noMoneyShown = true;
            } else
            {
                buyOkShown = true;
                player.vars[14]-= totalPrice;
                switch(shopTab)
                {
                case 0:
                    for(int i = 0; i < buyQuantity; i++)
                    {
                        player.addEquipment(buyItems[warningCursor]);
                    }

                    break;

                case 1:
                    for(int j = 0; j < buyQuantity; j++)
                    {
                        player.addItem(buyItems[warningCursor]);
                    }

                    break;

                default:
                    break;
                }
            }
            // Returning state to 11 sends taps back to the shop list.
            state = 11;
        }
        if(KeyInput.isPressed(0x2000))
        {
            buyConfirm = false;
            state = 11;
            buyQuantity = 0;
            totalPrice = 0;
        }
        return;
    }
    // Left or right flips between the two tabs and reloads the rows from the top.
    if(KeyInput.isPressed(4) || KeyInput.isPressed(8))
    {
        shopTab = shopTab == 0 ? 1 : 0;
        loadBuyRows();
        warningScroll = 0;
        warningCursor = 0;
    }
    if(KeyInput.isPressed(1) && warningCursor > 0)
    {
        warningCursor--;
        if(warningCursor < warningScroll)
            --warningScroll;
    }
    if(KeyInput.isPressed(2) && warningCursor < warningRows - 1)
    {
        warningCursor++;
        if(warningCursor - warningScroll == visibleRows)
            warningScroll++;
    }
    // Mode 0 buys with in-game money. Any other mode opens the chosen pack's SMS purchase in
    // MenuScreen, and back returns to state 10.
    if(mode == 0)
    {
        if(KeyInput.isPressed(0x2000))
        {
            pushState(0);
        }
        if(KeyInput.isPressed(0x5000))
        {
            buyQuantity = 1;
            buyConfirm = true;
            state = 12;
            return;
        }
    } else
    {
        if(KeyInput.isPressed(0x5000))
        {
            MenuScreen.packedSelection = Integer.parseInt(buyRows[warningCursor][6]);
            MenuScreen.open(3, 0, false);
        }

        if(KeyInput.isPressed(0x2000))
        {
            pushState(10);
        }
    }
}

/**
 * Draws the tab, the money in vars[14] and up to visibleRows rows with icon and price. In mode 1
 * every row shows the same figure, MenuScreen.prices[0] * counts[0], instead of the row's price.
 */
public static final void paintBuy(Graphics g) {
    GameCanvas.fillScreen(g,0);
    paintRows(g, 11);
    UiLayout.drawAnimation(g, 11, shopTab + 10, null);
    UiLayout.drawLayoutText(g, tabNames[shopTab], 11, 10 + shopTab, 17, 16777215, -1, 0);
    UiLayout.drawLayoutText(g, player.vars[14] + "", 11, 28, 17, 16777215, -1, 28);

    for(int i = 0; i < visibleRows && warningRows > i + warningScroll; i++)
    {
        if(i + warningScroll == warningCursor)
            UiLayout.drawAnimation(g, 11, 23 + i, new short[]{
                               0, 0
                           });
        UiLayout.drawLayoutText(g, buyRows[i + warningScroll][0], 11, 31 + i*2, 0, 16777215, -1, 37);
        placeIcon(11, 30 + i*2, Integer.parseInt(buyRows[i + warningScroll][5]));
        GameCanvas.drawFrame(g, iconAnim);
        if(mode == 1)
            UiLayout.drawLayoutText(g, MenuScreen.prices[0]*MenuScreen.counts[0]+"元", 11, 40 + i ,0, 16777215, -1, 40);
        else
            UiLayout.drawLayoutText(g, buyRows[i + warningScroll][4], 11, 40+ i,0,16777215, -1, 40);
    }

    if(warningRows > 0)
    {
        UiLayout.drawLayoutText(g, buyRows[warningCursor][1], 11, 19, 17, 0, -1, warningCursor);
        drawGauge(g, 11, 29, warningRows, visibleRows, warningCursor, 3944224);
    }

    if(buyConfirm)
    {
        if(mode == 0)
        {
            paintRows(g, 12);
            UiLayout.drawLayoutText(g, buyRows[warningCursor][0], 12, 6, 17, 0, -1, 6);
            UiLayout.drawLayoutText(g, buyQuantity + "", 12, 4, 17, 0, -1, 4);
            UiLayout.drawLayoutText(g, totalPrice + "", 12, 5, 17, 0, -1, 5);
        } else
        {
            System.out.println("短代商店");
        }
    }
    if(buyOkShown)
    {
        paintRows(g, 8);
        UiLayout.drawLayoutText(g, shopMsg[0], 8, 2, 17, 16777215, -1, skillCursor);
    }
    if(noMoneyShown)
    {
        Collision.drawMessage(g, "金钱不足", null, "返回", 16777215, -1);
    }
}

/**
 * Fetches the shop list for mode and shopTab with its price multiplier, and builds rows in the
 * same 11-column layout loadLists uses; column 6 is the id that the mode-1 purchase sends to
 * MenuScreen.
 */
public static final void loadBuyRows()
{
    buyItems = Equipment.getShopItems(mode, (byte)shopTab);
    priceMultiplier = Equipment.getPriceMultiplier(mode);
    warningRows = buyItems.length;
    Vector rows = new Vector();
    
    for(int i = 0;i < buyItems.length;i++){
        Equipment equipment = buyItems[i];
        
    	Vector row = new Vector();
        row.addElement(equipment.getName());
        row.addElement(equipment.getDesc());
        row.addElement(equipment.getNote());
        row.addElement(String.valueOf(equipment.info[2]));
        row.addElement(String.valueOf(equipment.getPrice()));
        row.addElement(String.valueOf(equipment.getIconId()));
        row.addElement(String.valueOf(equipment.getId()));
        row.addElement(String.valueOf(equipment.getRequiredLevel()));
        row.addElement(String.valueOf(equipment.getKind()));
        row.addElement(String.valueOf(equipment.getStat(2)));
        row.addElement(String.valueOf(equipment.info[2]));
        rows.addElement(row);
    }
    
    buyRows = toStringMatrix(rows);
}

/**
 * Taps are resolved in priority order. An open message with no choice sends key 5; the two-choice
 * prompts map hitRegions[18] to keys 6 and 7 and stop; outside state 12 the soft-key regions in
 * hitRegions[19] send 6 and 7, and processing goes on. The tap is then looked up in
 * hitRegions[state].
 */
public static final void handleTouch(int x, int y)
{
	if(sellFailShown || maxLevelShown || forgeSuccessShown || buyOkShown || learnSuccess || learnFail || levelWarnShown || noMoneyShown || notEnoughShown) {
		canvas.keyPressed(5);
		return;
	}
	else if(forgeFailShown || learnConfirm) {
		if(GameCanvas.hitRect(x, y, hitRegions[18][0]))
			canvas.keyPressed(6);
		else if(GameCanvas.hitRect(x, y, hitRegions[18][1]))
			canvas.keyPressed(7);
		return;
	}
	else if(state != 12)
    {
        if(GameCanvas.hitRect(x, y, hitRegions[19][0]))
         	canvas.keyPressed(6);
         else if(GameCanvas.hitRect(x, y, hitRegions[19][1]))
         	canvas.keyPressed(7);
    }
	// A result of 100 or more names a tab or a menu entry as 100 + index; a smaller result is the
	// row within the visible window.
	int i = findHitRegion(x, y, hitRegions[state]);
	if(i<0)
		return;
	switch(state) {
	  case 0: case 10:
		// Example: in state 0 a tap at (60, 220) hits the region returning 101, which selects
		// entry 1; a second tap there sends key 5.
		if(i-100 == menuIndex)
			canvas.keyPressed(5);
		else
			menuIndex = i-100;
		return;
	  case 1:
		return;
	  case 2:
		// i is the row within the window. Tapping the row already selected confirms it, and
		// tapping another row of the list moves the cursor to scroll + i.
		if(i==slotCursor-slotScroll)
			canvas.keyPressed(5);
		else if(i+slotScroll < slotCount) {
			slotCursor = i+slotScroll;
			updateDescText();
		}
		return;
	  case 3:
		if(i>=100) {
			tabIndex = i-100;
			loadItemRows(tabIndex);
			listTop = 0;
			listCursor = 0;
			return;
		}
		if(i==listCursor-listTop)
			canvas.keyPressed(5);
		else {
			listCursor = listTop+i;
			updateDescText();
		}
		return;
	  // Both forge regions return 0, so they are told apart by testing each rect again: the first
	  // sends key 3, the second key 4.
	  case 4:
		if(GameCanvas.hitRect(x, y, hitRegions[4][0])) {
			canvas.keyPressed(3);
			return;
		}
		if(GameCanvas.hitRect(x, y, hitRegions[4][1])) {
			canvas.keyPressed(4);
			return;
		}
		break;
	  case 5:
		if(skillCursor==i+skillTop)
			canvas.keyPressed(5);
		else
			skillCursor = i+skillTop;
		UiLayout.setMode(skillCursor);
		return;
	  case 6:
		// Tapping a different quest row selects it; tapping the selected row changes nothing.
		if(selectedRow!=i) {
			 selectedRow = i;
			 UiLayout.setMode(selectedRow+scrollOffset);
			 return;
		}
		break;
	  case 7:
		if(settingCursor==i)
			canvas.keyPressed(5);
		else
			settingCursor = i;
		return;
	  case 9:
		if(subCursor==i)
			canvas.keyPressed(5);
		else
			subCursor = i;
		return;
	  case 11:
		if(i>=100) {
			shopTab = i-100;
			loadBuyRows();
			warningScroll = 0;
			warningCursor = 0;
			return;
		}
		if(i==warningCursor-warningScroll)
			canvas.keyPressed(5);
		else if(warningScroll+i < warningRows) {
			warningCursor = warningScroll+i;
			updateDescText();
		}
		return;
	  // The dialog's third and fourth regions send keys 6 and 7.
	  case 12:
		if(GameCanvas.hitRect(x, y, hitRegions[12][2])) {
			canvas.keyPressed(6);
			return;
		}
		if(GameCanvas.hitRect(x, y, hitRegions[12][3]))
			canvas.keyPressed(7);
		break;
	  default:
		break;
	}
}

 /**
  * Scans the regions in order and returns column 4 of the first one containing (x, y), or -1 when
  * rs is null or empty or no region contains the point. Example: in state 2, a tap at (100, 165)
  * falls in {50,160,182,180,1} and returns 1.
  */
 public static final int findHitRegion(int x, int y, short rs[][])
 {
     short r = -1;
     if(rs != null && rs.length > 0)
     {
         for(int i = 0; i < rs.length; i++)
             if(GameCanvas.hitRect(x, y, rs[i]))
             {
                 r = rs[i][4];
                 break;
             }

         return r;
     } else
     {
         return -1;
     }
 }
}
