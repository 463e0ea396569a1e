/*
 * Runs an in-game store that charges by text message. A bundled resource file supplies destination
 * numbers, message bodies, per-item message counts, prices, rewards and texts, and a record store
 * keeps which items are unlocked, how many messages each has had and which number to use next.
 * open or the store's root list picks a page, and update turns key presses into page changes. On
 * the purchase page a background thread sends the message and sets the paused, pendingKey and
 * confirming flags that update and paintPage read. Once an item's sent count reaches its required
 * count, confirming unlocks it and applyReward changes the player. Everything is static, so the
 * constructor must run once to fill the arrays before any page is used.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MenuScreen
{
  public static GameCanvas canvas;//游戏视图
  public static String[] aboutStrings;//关于
  public static String[] gameListUrls;//其他游戏列表
  /**
   * Record store holding one record, id 1: 12 unlocked flags, then 12 progress bytes, then
   * passwordIndex, in that order.
   */
  private static String saveStoreName = "eHunterCharge001";
  /**
   * Resource read by loadResource; its sections must appear in exactly the order read there.
   */
  private static String dataPath = "/bin/l1.bin";
  /**
   * True while a page other than the root list owns input; paintPage draws nothing when it is
   * false.
   */
  public static boolean active;
  private static String[] menuTitles;
  private static String[] itemLabels;
  /**
   * Store page: 0 root list, 1 buy list driven by GameMenu, 2 money amounts, 3 one purchase
   * awaiting a message.
   */
  public static int state;
  public static boolean rootMenu;
  public static int menuIndex;
  public static int selectedIndex;
  /**
   * Per-item flags over 12 slots indexed like counts and prices; set when an item's progress
   * reaches its count and saved with it.
   */
  public static boolean[] unlocked;
  private static String[] numbers;
  /**
   * Built in loadResource from numbers and passwords paired by position; passwordIndex picks the
   * one each message goes to.
   */
  private static String[] decodedNumbers;
  private static String[] passwords;
  private static String[] contents;
  /**
   * Messages each item needs before it unlocks, indexed like unlocked.
   */
  public static int[] counts;
  public static int[] prices;
  public static int[] money;
  public static int[] exps;
  public static int[] levels;
  private static String[] texts;
  public static String[] recommendUrls;
  public static boolean showLink;
  /**
   * Advances after every successful send, wrapping to 0 past the last entry of decodedNumbers, and
   * is persisted.
   */
  private static int passwordIndex;
  /**
   * Element 1 is appended to the destination address when showLink is set.
   */
  public static String[] sendPrefixes;
  private static MessageConnection smsConnection;
  /**
   * Messages sent so far per item; reset to 0 when the item unlocks.
   */
  private static byte[] progress;
  /**
   * Set while a send is in flight; update ignores input and paintPage shows the sending text.
   */
  private static boolean paused;
  /**
   * Set after a successful send; the next confirming press applies the purchase.
   */
  private static boolean confirming;
  /**
   * Set after a failed send; update swallows input until key code 4096 or 8192 arrives.
   */
  private static boolean pendingKey;
  /**
   * Set when an already unlocked root entry is chosen; the next press only clears it.
   */
  private static boolean blockedA;
  /**
   * Set when the level purchase is refused at level 99; the next press only clears it.
   */
  private static boolean blockedB;
  /**
   * Item chosen in the buy list, type above bit 12 and id in the low 12 bits; e.g. 0x1004 gives
   * type 1, id 4.
   */
  public static int packedSelection;
  /**
   * Cursor on page 2, kept in 0..3 by wraparound over itemLabels.
   */
  public static int subIndex;
  /**
   * Touch rectangles in three groups of five-value rows: softkeys and root buttons, the seven root
   * entries, the four money amounts.
   */
  private static final short[][][] hitAreas;
  
  static
  {
    String[] codes = new String[12];
    codes[0] = "04 00";
    codes[1] = "06 01";
    codes[2] = "11 02";
    codes[3] = "15 03";
    codes[4] = "13 04";
    codes[5] = "14 05";
    codes[6] = "17 06";
    codes[7] = "01 07";
    codes[8] = "17 08";
    codes[9] = "06 09";
    codes[10] = "06 10";
    codes[11] = "06 11";
  
    menuTitles = new String[] {"超值商店", "充值中心", "等级上限", "快速升级", "多倍经验" ,"多倍金钱", "多倍掉宝" };
    itemLabels = new String[4];
    selectedIndex = 0;
    unlocked = new boolean[12];
    passwordIndex = 0;
    smsConnection = null;
    progress = new byte[12];
    paused = false;
    confirming = false;
    pendingKey = false;
    
    
    final short[][][] arrayHitAreas = new short[3][][];
		// Rows 0 and 1 are the corner softkeys used off the root page; rows 2 and 3 take their
		// place on the root page.
		arrayHitAreas[0] = new short[][] { { 0, 295, 40, 320, 0 }, { 200, 295, 240, 320, 0 }, { 32, 245, 67, 263, 0 }, { 174, 246, 206, 263, 0 } };
		arrayHitAreas[1] = new short[][] { { 73, 78, 166, 96, 0 }, { 73, 101, 166, 118, 1 }, { 73, 124, 166, 142, 2 }, { 73, 147, 166, 165, 3 }, { 73, 170, 166, 187, 4 } ,{ 73, 193, 166, 211, 5 } ,{ 73, 216, 166, 234, 6 }};
		// paintPage reuses each row's second value as the text y of that money label.
		arrayHitAreas[2] = new short[][] { { 85, 80, 146, 96, 0 }, { 91, 102, 144, 117, 1 }, { 91, 122, 150, 135, 2 }, { 89, 139, 151, 156, 3 } };
		hitAreas = arrayHitAreas;
	}
  
  public MenuScreen()
  {
    init();
  }
  
  private void init()
  {
    loadResource();
    loadProgress();
  }
  
  /**
   * Entering page 2 rebuilds the four labels from money and counts of items 1, 9, 10 and 11, the
   * same items page 2 sells, so both arrays need at least 12 entries.
   */
  public static final void setMode(int state)
  {
    MenuScreen.state = state;
    if (state == 2)
    {
      itemLabels[0] = new StringBuffer().append(money[1]).append(" ").append(counts[1]).append("条").toString();
      itemLabels[1] = new StringBuffer().append(money[9]).append(" ").append(counts[9]).append("条").toString();
      itemLabels[2] = new StringBuffer().append(money[10]).append(" ").append(counts[10]).append("条").toString();
      itemLabels[3] = new StringBuffer().append(money[11]).append(" ").append(counts[11]).append("条").toString();
    }
  }
  
  /**
   * With checkUnlocked an already unlocked item returns false and changes nothing; a negative
   * index skips that check.
   */
  public static final boolean open(int state, int index, boolean checkUnlocked)
  {
    canvas = CMIDlet.canvas;
    if (checkUnlocked && index >= 0 && unlocked[index]) {
      return false;
    }
    paused = false;
    confirming = false;
    pendingKey = false;
    setMode(state);
    selectedIndex = index;
    // The root is GameMenu's store menu (state 10), which takes its own keys and taps; the store
    // takes them only on its pages.
    active = state != 0;
    if (state == 0)
    {
      rootMenu = true;
      GameMenu.pushState(10);
    }
    else
    {
      rootMenu = false;
    }
    if (state == 1) {
      GameMenu.pushState(11);
    }
    return true;
  }
  //读取资源文件
  private void loadResource()
  {
	int i;
	int numberCount;
	int passwordCount;
	int contentCount;
	int countCount;
	int priceCount;
	int moneyCount;
	// Each section is an int count followed by that many UTF strings or ints: numbers, passwords,
	// contents, counts, prices, money, exps, levels, texts, about, recommend, game list, then one
	// boolean. Any exception stops reading, leaves later arrays null and is only printed.
	DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataPath));
	try
	{
		numberCount = in.readInt();
		System.out.println(new StringBuffer().append("number len =").append(numberCount).toString());
	    numbers = new String[numberCount];//手机号
	    for (i = 0; i < numberCount; i++)
	    {
	      numbers[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("number=").append(numbers[i]).toString());
	    }
	    passwordCount = in.readInt();
	    System.out.println(new StringBuffer().append("PASSWORD len =").append(passwordCount).toString());
	    passwords = new String[passwordCount];//密码
	    // Each password pairs with the number at the same position, so numbers must have at least
	    // as many entries as passwords.
	    decodedNumbers = new String[passwordCount];
	    for (i = 0; i < passwordCount; i++)
	    {
	      passwords[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("PASSWORD[").append(i).append("] loaded").toString());
	      decodedNumbers[i] = xorCombine(numbers[i], passwords[i]);
	      System.out.println(new StringBuffer().append("number[").append(i).append("]=").append(decodedNumbers[i]).toString());
	    }
	    contentCount = in.readInt();//内容
	    contents = new String[contentCount];
	    System.out.println(new StringBuffer().append("contents len =").append(contentCount).toString());
	    for (i = 0; i < contentCount; i++)
	    {
	      contents[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("contents[").append(i).append("]=").append(contents[i]).toString());
	    }
	    countCount = in.readInt();//数量
	    counts = new int[countCount];
	    System.out.println(new StringBuffer().append("count len =").append(countCount).toString());
	    for (i = 0; i < countCount; i++)
	    {
	      counts[i] = in.readInt();
	      System.out.println(new StringBuffer().append("count[").append(i).append("]=").append(counts[i]).toString());
	    }
	    priceCount = in.readInt();
	    prices = new int[priceCount];
	    System.out.println(new StringBuffer().append("Price len =").append(priceCount).toString());
	    for (i = 0; i < priceCount; i++)
	    {
	      prices[i] = in.readInt();
	      System.out.println(new StringBuffer().append("Price[").append(i).append("]=").append(prices[i]).toString());
	    }
	    moneyCount = in.readInt();
	    money = new int[moneyCount];
	    System.out.println(new StringBuffer().append("Money len =").append(moneyCount).toString());
	    for (i = 0; i < moneyCount; i++)
	    {
	      money[i] = in.readInt();
	      System.out.println(new StringBuffer().append("Money[").append(i).append("]=").append(money[i]).toString());
	    }
	    int expCount;
	    expCount = in.readInt();
	    exps = new int[expCount];
	    System.out.println(new StringBuffer().append("Exp len =").append(expCount).toString());
	    for (i = 0; i < expCount; i++)
	    {
	      exps[i] = in.readInt();
	      System.out.println(new StringBuffer().append("Exp[").append(i).append("]=").append(exps[i]).toString());
	    }
	    int levelCount;
	    levelCount = in.readInt();
	    levels = new int[levelCount];
	    System.out.println(new StringBuffer().append("Level len =").append(levelCount).toString());
	    for (i = 0; i < levelCount; i++)
	    {
	      levels[i] = in.readInt();
	      System.out.println(new StringBuffer().append("Level[").append(i).append("]=").append(levels[i]).toString());
	    }
	    int textCount;
	    textCount = in.readInt();
	    texts = new String[textCount];
	    System.out.println(new StringBuffer().append("texts len =").append(textCount).toString());
	    for (i = 0; i < textCount; i++)
	    {
	      texts[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("texts[").append(i).append("]=").append(texts[i]).toString());
	    }
	    int aboutCount;
	    aboutCount = in.readInt();
	    aboutStrings = new String[aboutCount];
	    System.out.println(new StringBuffer().append("strAbout len =").append(aboutCount).toString());
	    for (i = 0; i < aboutCount; i++)
	    {
	      aboutStrings[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(aboutStrings[i]).toString());
	    }
	    int recommendCount;
	    recommendCount = in.readInt();
	    recommendUrls = new String[recommendCount];
	    System.out.println(new StringBuffer().append("strRecommand len =").append(recommendCount).toString());
	    for (i = 0; i < recommendCount; i++)
	    {
	      recommendUrls[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("strRecommand[").append(i).append("]=").append(recommendUrls[i]).toString());
	    }
	    if (recommendCount > 0)
	    {
	      String[] links = new String[GameCanvas.menuItems.length + 1];
	      for (int k3 = 0; k3 < GameCanvas.menuItems.length; k3++) {
	        links[k3] = GameCanvas.menuItems[k3];
	      }
	      links[GameCanvas.menuItems.length] = recommendUrls[0];
	    }
	    else
	    {
	      System.out.println("游戏中没有更多游戏链接");
	    }
	    int gameListCount;
	    gameListCount = in.readInt();
	    gameListUrls = new String[gameListCount];
	    System.out.println(new StringBuffer().append("strGamelist len =").append(gameListCount).toString());
	    for (i = 0; i < gameListCount; i++)
	    {
	      gameListUrls[i] = in.readUTF();
	      System.out.println(new StringBuffer().append("strGamelist[").append(i).append("]=").append(gameListUrls[i]).toString());
	    }
	    if (gameListCount <= 0) {
	      System.out.println("游戏中没有推荐链接");
	    }
	    // showLink changes both the send address in sendSms and how checkPassword picks the
	    // message body.
	    showLink = in.readBoolean();
	    System.out.println(new StringBuffer().append("flag=").append(showLink).toString());
	    in.close();
	    return;
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
  }
  
  /**
   * Each value byte is XORed with every key byte in turn, which equals one XOR with all key bytes
   * combined; e.g. key bytes 0x61 and 0x62 combine to 0x03, turning value byte 0x31 into 0x32.
   * Both conversions use the platform default encoding.
   */
  private static final String xorCombine(String value, String key)
  {
    byte[] valueBytes = value.getBytes();
    byte[] keyBytes = key.getBytes();
    for (int i = 0; i < valueBytes.length; i++) {
      for (int j = 0; j < keyBytes.length; j++) {
        valueBytes[i] = ((byte)(keyBytes[j] ^ valueBytes[i]));
      }
    }
    return new String(valueBytes);
  }
  
  /**
   * Success is judged only by sendSms returning the number it was given; then passwordIndex moves
   * to the next number and the state is saved.
   */
  private static boolean checkPassword(int index)
  {
    int i = selectedIndex;
    // Without showLink an item past the last body reuses it: with 10 bodies, item 11 sends
    // contents[9].
    if ((!showLink) && (selectedIndex >= contents.length)) {
      i = contents.length - 1;
    }
    String str = sendSms(decodedNumbers[passwordIndex], contents[i]);
    if (str.equals(decodedNumbers[passwordIndex]))
    {
      passwordIndex += 1;
      if (passwordIndex > decodedNumbers.length - 1) {
        passwordIndex = 0;
      }
      saveProgress();
      return true;
    }
    return false;
  }
  
  /**
   * Blocks while sending, so it runs on the thread started by update; any exception yields the
   * string "false", which never equals a number and so reads as failure.
   */
  private static String sendSms(String number, String text)
  {
    if (showLink) {
      System.out.println(new StringBuffer().append("发送号码：  ").append(number).append(sendPrefixes[1]).toString());
    } else {
      System.out.println(new StringBuffer().append("发送号码：  ").append(number).toString());
    }
    System.out.println(new StringBuffer().append("发送信息：  ").append(text).toString());
    try
    {
      if (showLink) {
        smsConnection = ((MessageConnection)Connector.open(new StringBuffer().append(number).append(sendPrefixes[1]).toString()));
      } else {
        smsConnection = ((MessageConnection)Connector.open(number));
      }
      TextMessage message = (TextMessage)smsConnection.newMessage("text");
      message.setPayloadText(text);
      smsConnection.send(message);
      smsConnection.close();
      smsConnection = null;
      System.gc();
      return number;
    }
    catch (Exception e) {}
    return "false";
  }
  
  /**
   * Creating the store adds a one-byte placeholder so record 1 exists for setRecord; the written
   * record is 12 + 12 + 4 = 28 bytes and must match loadProgress.
   */
  public static final void saveProgress()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(saveStoreName, false);
    }
    catch (Exception e) {}
    if (store == null) {
      try
      {
        store = RecordStore.openRecordStore(saveStoreName, true);
        store.addRecord(new byte[1], 0, 1);
      }
      catch (RecordStoreFullException e) {}catch (RecordStoreNotFoundException e) {}catch (RecordStoreException e) {}
    }
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);
      try
      {
        for (int i = 0; i < 12; i++) {
          out.writeBoolean(unlocked[i]);
        }
        for (int j = 0; j < 12; j++) {
          out.writeByte(progress[j]);
        }
        out.writeInt(passwordIndex);
      }
      catch (IOException e) {}
      out.close();
      byte[] data = byteStream.toByteArray();
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
      byteStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * With no store yet the defaults from the static block stay in place; any read error is ignored
   * after partial loading.
   */
  private void loadProgress()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(saveStoreName, false);
    }
    catch (RecordStoreFullException e) {}catch (RecordStoreNotFoundException e) {}catch (RecordStoreException e) {}
    if (store == null) {
      return;
    }
    try
    {
      byte[] data = store.getRecord(1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      for (int i = 0; i < 12; i++) {
        unlocked[i] = in.readBoolean();
      }
      for (int j = 0; j < 12; j++) {
        progress[j] = in.readByte();
      }
      passwordIndex = in.readInt();
      in.close();
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * The guards run in order and each returns before page handling, so only the first one set sees
   * the key, and KeyInput.clear at the end is skipped.
   */
  public static final void update(int key)
  {
    if (blockedA)
    {
      if (KeyInput.isPressed()) {
        blockedA = false;
      }
      return;
    }
    if (blockedB)
    {
      if (KeyInput.isPressed()) {
        blockedB = false;
      }
      return;
    }
    if (paused) {
      return;
    }
    if (confirming)
    {
      // Example with a count of 2: the first send makes progress 1 and this press only saves; the
      // second makes 2, so this press unlocks, resets and rewards.
      if (KeyInput.isPressed(20480))
      {
        confirming = false;
        if (progress[selectedIndex] >= counts[selectedIndex])
        {
          unlocked[selectedIndex] = true;
          progress[selectedIndex] = 0;
          saveProgress();
          applyReward();
        }
        saveProgress();
        Analytics.record("EVIL_HUNTER2_GAME", 1);
      }
      return;
    }
    if (pendingKey)
    {
      if ((key == 4096) || (key == 8192)) {
        pendingKey = false;
      }
      return;
    }
    switch (state)
    {
    case 0: 
      if (KeyInput.isPressed(1))
      {
        menuIndex -= 1;
        if (menuIndex < 0) {
          menuIndex = (menuTitles.length - 1);
        }
      }
      else if (KeyInput.isPressed(2))
      {
        menuIndex += 1;
        if (menuIndex >= menuTitles.length) {
          menuIndex = 0;
        }
      }
      else if (KeyInput.isPressed(20480))
      {
        // Entry 0 opens GameMenu's buy list and entry 1 the money page; entry 2 falls to default.
        switch (menuIndex)
        {
        case 0: 
          setMode(1);
          selectedIndex = 0;
          GameMenu.setMode((byte)1);
          GameMenu.pushState(11);
          break;
        case 1: 
          setMode(2);
          break;
        case 3: 
          // The level purchase is refused at vars[19] 99; once vars[19] reaches levels[2] with
          // item 2 still locked, item 2 is sold in its place.
          if (GameCanvas.player.vars[19] >= 99)
          {
            blockedB = true;
            return;
          }
          setMode(3);
          if ((GameCanvas.player.vars[19] >= levels[2]) && (!unlocked[2])) {
            selectedIndex = 2;
          } else {
            selectedIndex = menuIndex;
          }
          break;
        default: 
          if (!unlocked[menuIndex])
          {
            setMode(3);
            selectedIndex = menuIndex;
          }
          else
          {
            blockedA = true;
            return;
          }
          break;
        }
      }
      else if (KeyInput.isPressed(8192))
      {
        closeMenu();
      }
      break;
    case 1: 
      GameMenu.updateBuy();
      break;
    case 2: 
      if (KeyInput.isPressed(1))
      {
        subIndex -= 1;
        if (subIndex < 0) {
          subIndex = itemLabels.length - 1;
        }
      }
      else if (KeyInput.isPressed(2))
      {
        subIndex += 1;
        if (subIndex >= itemLabels.length) {
          subIndex = 0;
        }
      }
      else if (KeyInput.isPressed(20480))
      {
        // subIndex 0 sells item 1 and 1..3 sell items 9..11; e.g. subIndex 2 gives 9 + 2 - 1 = 10.
        if (subIndex == 0) {
          selectedIndex = 1;
        } else {
          selectedIndex = (9 + subIndex - 1);
        }
        setMode(3);
      }
      else if (KeyInput.isPressed(8192))
      {
        if (rootMenu)
        {
          setMode(0);
        }
        else
        {
          GameCanvas.setScene(4);
          closeMenu();
        }
      }
      break;
    case 3: 
      // The send runs off the input thread; setBusy holds input until it ends, then either records
      // one more sent message and waits for confirmation, or waits for a key after failure.
      if ((key == 16384) || (key == 4096)) {
        new Thread()
        {
          public final void run()
          {
            setBusy(true);
            if (isPasswordOk(selectedIndex))
            {
              setBusy(false);
              setKeyWait(false);
              setConfirming(true);
              MenuScreen.getProgress()[selectedIndex] += 1;
              MenuScreen.saveProgress();
            }
            else
            {
              setBusy(false);
              setConfirming(false);
              setKeyWait(true);
            }
          }
        }.start();
      } else if (KeyInput.isPressed(8192)) {
        onBack();
      }
      break;
    }
    // Clearing stops one press being read again on the next frame.
    KeyInput.clear();
  }
  
  /**
   * Draws the store's open page over the menu under it: 2 the money amounts (cursor subIndex), 3
   * one purchase with its price and how its message went.
   */
  public static final void paintPage(Graphics g)
  {
    if (!active || state < 2) {
      return;
    }
    drawFrame(g, 240, 320);
    // Page 2 has no item of its own and shows item 1's title.
    int index = state == 2 ? 1 : selectedIndex;
    // a pack of the listing is named by the pack chosen there
    Collision.drawText(g, state == 3 && index == 0 ? Equipment.create(packedSelection >> 12, packedSelection & 0xFFF).getName() : texts[index], 120, 40, 17, 0, -1);
    if (state == 2)
    {
      for (int i = 0; i < itemLabels.length; i++) {
        Collision.drawText(g, itemLabels[i], 120, hitAreas[2][i][1], 17, i == subIndex ? 0xFF0000 : 0, -1);
      }
    }
    else
    {
      // Flags are checked sending first, then failure, then sent, then the plain prompt.
      String status = paused ? "正在发送短信……" : pendingKey ? "短信没有发出，未购买。" : confirming ? "短信已发出，按确定键。" : "按确定键发送短信购买。";
      // Total cost is price times message count: price 2 with 3 messages shows 6元（3条短信）.
      Collision.drawMessage(g, "资费" + prices[index] * counts[index] + "元（" + counts[index] + "条短信）&" + aboutStrings[0] + "&" + status, null, null, 0xFFFFFF, -1);
    }
    GameCanvas.drawDialogButtons(g, ColorTable.softkeyLabels[0], ColorTable.softkeyLabels[1], 0, -1);
  }

  public static final void drawFrame(Graphics g, int width, int height)
  {
    // Insets the frame 7 pixels on each side; on 240 by 320 that is 7, 7, 226, 306.
    drawFrameRect(g, 7, 7, width - 14, height - 14);
  }
  
  private static void drawFrameRect(Graphics g, int x, int y, int width, int height)
  {
	// The whole 240 by 320 screen is filled regardless of the rectangle given.
	g.setColor(0xcf, 0xbe, 0xac);
	g.fillRect(0, 0, 240, 320);
    int i = GameCanvas.borderImages[0].getWidth() >> 1;
    int j = GameCanvas.borderImages[0].getHeight() >> 1;
    // Each corner image is centred on a point 2 pixels inside its corner by subtracting half its
    // size; anchor 20 is top-left.
    g.drawImage(GameCanvas.borderImages[0], x - i + 2, y - j + 2, 20);
    g.drawImage(GameCanvas.borderImages[1], x - i + 2, y + height - j - 2, 20);
    g.drawImage(GameCanvas.borderImages[2], x + width - i - 2, y - j + 2, 20);
    g.drawImage(GameCanvas.borderImages[3], x + width - i - 2, y + height - j - 2, 20);
    Renderer.drawBorder(g, x, y, width, height);
  }
  
  /**
   * Gives the reward for selectedIndex and leaves the page, except money items, which return to
   * page 2.
   */
  public static final void applyReward()
  {
    switch (selectedIndex)
    {
    case 0: 
      
      short type = (short)(packedSelection >> 12);
      Equipment item = Equipment.create(type, (short)(packedSelection & 0xFFF));
      if (type == 0)
      {
        GameCanvas.player.addEquipment(item);
      }
      else if (type == 1)
      {
        // Named packs become a single item added 99 times; any other type 1 item is itself added
        // 99 times.
        if (item.getName().equals("金创药包")) {
          item = Equipment.create((short)1, (short)4);
        } else if (item.getName().equals("百味酒包")) {
          item = Equipment.create((short)1, (short)6);
        } else if (item.getName().equals("铁矿石包")) {
          item = Equipment.create((short)1, (short)0);
        } else if (item.getName().equals("玄铁石包")) {
          item = Equipment.create((short)1, (short)2);
        } else if (item.getName().equals("龙泉石包")) {
          item = Equipment.create((short)1, (short)1);
        } else if (item.getName().equals("回城卷包")) {
          item = Equipment.create((short)1, (short)19); 
        }
        for (int n = 0; n < 99; n++) {
          GameCanvas.player.addItem(item);
        }
      }
      
      break;
    case 1: 
    case 9: 
    case 10: 
    case 11: 
      GameCanvas.player.addMoney(money[selectedIndex]);
      setMode(2);
      return;
    case 2: 
      Equipment bonusItem = Equipment.create((short)1, (short)3);
      for (int i = 0; i < 5; i++) {
        GameCanvas.player.addItem(bonusItem);
      }
      Equipment ironOre = Equipment.create((short)1, (short)0);
      for (int j = 0; j < 10; j++) {
        GameCanvas.player.addItem(ironOre);
      }
      Equipment springStone = Equipment.create((short)1, (short)1);
      for (int k = 0; k < 10; k++) {
        GameCanvas.player.addItem(springStone);
      }
      break;
    case 3: 
      
      // Gain is levels[3], capped at levels[2] while item 2 is locked and at 99: level 40, gain
      // 10, cap 45 gives levelUp for 41 to 45.
      int level = GameCanvas.player.vars[19];
      int gain = levels[3];
      if ((level + gain > levels[2]) && (!unlocked[2])) {
        gain = levels[2] - level;
      }
      if (level >= 99) {
        break;
      }
      if (level + gain > 99) {
        gain = 99 - level;
      }
      for (int nextLevel = level + 1; nextLevel <= level + gain; nextLevel++) {
        GameCanvas.player.levelUp(nextLevel);
      }
      break;
    case 4: 
      break;
    case 5: 
    	break;
    case 6: 
        // Returns the points held in vars 41 to 44 to vars[6], undoing 5 per point on vars[1] and
        // vars[3] and 1 per point on vars[4] and vars[5].
        GameCanvas.player.vars[1] -= GameCanvas.player.vars[41] * 5;
        // vars[0] and vars[2] are set equal to the reduced vars[1] and vars[3].
        GameCanvas.player.vars[0] = GameCanvas.player.vars[1];
        GameCanvas.player.vars[3] -= GameCanvas.player.vars[42] * 5;
        GameCanvas.player.vars[2] = GameCanvas.player.vars[3];
        GameCanvas.player.vars[4] -= GameCanvas.player.vars[43];
        GameCanvas.player.vars[5] -= GameCanvas.player.vars[44];
        GameCanvas.player.vars[6] += GameCanvas.player.vars[41] + GameCanvas.player.vars[42] + GameCanvas.player.vars[43] + GameCanvas.player.vars[44];
        GameCanvas.player.vars[41] = 0;
        GameCanvas.player.vars[42] = 0;
        GameCanvas.player.vars[43] = 0;
        GameCanvas.player.vars[44] = 0;
	     Analytics.record("EVIL_HUNTER2_GAME", 1);
      break;
    case 7: 
      QuestList.flags[37] = 1;
      break;
    case 8: 
      GameMenu.forgeFailShown = false;
      GameMenu.refreshWeaponInfo();
    }
    if (rootMenu)
    {
      setMode(0);
    }
    else
    {
      closeMenu();
    }
  }
  
  /**
   * Money items return to page 2, item 7 closes the store and switches the scene, and the rest go
   * back to the root list or close.
   */
  public static final void onBack()
  {
    switch (selectedIndex)
    {
    case 1: 
    case 9: 
    case 10: 
    case 11: 
      setMode(2);
      return;
    case 7: 
      closeMenu();
      GameCanvas.pausedByHide = true;
      GameCanvas.setScene(2);
      break;
    default: 
      if (rootMenu)
      {
        setMode(0);
      }
      else
      {
        closeMenu();
      }
    break;
    }
  }
  
  public static final void closeMenu()
  {
    active = false;
    KeyInput.clear();
    // Hands the screen back to the game canvas after input is cleared.
    ScreenManager.setScreen(CMIDlet.canvas);
  }
  
  /**
   * Softkey taps become key codes 6 and 7; on a list, the first tap on a row moves the cursor and
   * a second tap on it presses key code 5.
   */
  public static final void handleTouch(int x, int y)
  {
    if (state == 0)
    {
      if (GameCanvas.hitRect(x, y, hitAreas[0][2])) {
        canvas.keyPressed(6);
      } else if (GameCanvas.hitRect(x, y, hitAreas[0][3])) {
        canvas.keyPressed(7);
      }
    }
    else if (GameCanvas.hitRect(x, y, hitAreas[0][0])) {
      canvas.keyPressed(6);
    } else if (GameCanvas.hitRect(x, y, hitAreas[0][1])) {
      canvas.keyPressed(7);
    }
    if (state == 1)
    {
      GameMenu.handleTouch(x, y);
      return;
    }
    if (state == 2)
    {
      int hit = GameMenu.findHitRegion(x, y, hitAreas[2]);
      if (hit >= 0) {
        if (subIndex == hit) {
          canvas.keyPressed(5);
        } else {
          subIndex = hit;
        }
      }
      return;
    }
    int hit;
    if (state == 0)
    {
      hit = GameMenu.findHitRegion(x, y, hitAreas[1]);
      if (hit >= 0)
      {
        if (menuIndex == hit)
        {
          canvas.keyPressed(5);
          return;
        }
        menuIndex = hit;
      }
    }
  }
  
  /**
   * Returns its argument so the send thread can use it as a value.
   */
  public static final boolean setBusy(boolean value)
  {
    paused = value;
    return value;
  }
  
  public static final boolean isPasswordOk(int index)
  {
    return checkPassword(index);
  }
  
  public static final boolean setKeyWait(boolean value)
  {
    pendingKey = value;
    return value;
  }
  
  public static final boolean setConfirming(boolean value)
  {
    confirming = value;
    return value;
  }
  
  /**
   * Returns the live array, so the send thread's increment changes saved progress directly.
   */
  public static final byte[] getProgress()
  {
    return progress;
  }
}
