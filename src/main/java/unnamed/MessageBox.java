package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;

/**
 * The player. vars: 0 hp, 1 max hp, 2 mp, 3 max mp, 4 attack, 5 defence, 6 attribute points,
 * 14 gold, 15 experience for the next level, 19 level, 20..24 keys of the pieces worn (weapon,
 * armour, accessory, ring, accessory; -1 none), 35 experience, 41..44 points spent.
 * Actions: 0 stand, 1 walk, 2 attack, 3 hurt, 8 dead.
 */
public final class MessageBox extends GameObject
{
	public Hashtable items = new Hashtable();
	public Hashtable equipments = new Hashtable();
	public Equipment[] skills = new Equipment[0];
	/**
	 * A state to take on the next tick, or -1: 12 passes a paid gate, carrying the player 48
	 * pixels on in the facing direction; other values are actions to play.
	 */
	public int nextState = -1;
	public int stateFlags;
	/** The object that last hurt or charged the player. */
	public GameObject lastHit;
	private int attackTimer;
	private int action = -1;

	/** Spawning on a map keeps the stats; only place, flags and animation come from the table. */
	public final boolean spawn(int shell, int tableIndex, boolean force)
	{
		// super.spawn writes the type's stats into vars. A scratch array takes them, and the
		// player's own stats are put back afterwards.
		short[] keep = vars;
		vars = new short[46];
		boolean spawned = super.spawn(shell, tableIndex, force);
		vars = keep;
		action = -1;
		attackTimer = 0;
		// The call is forced so the stand action starts over on the fresh animator.
		setAction(0, -1, true);
		return spawned;
	}

	public final void initNewGame()
	{
		vars = new short[46];
		vars[0] = vars[1] = 100;
		vars[2] = vars[3] = 30;
		vars[4] = 10;
		vars[5] = 5;
		vars[14] = 100;
		vars[15] = 100;
		vars[19] = 1;
		for (int i = 20; i <= 24; i++)
		{
			vars[i] = -1;
		}
		items.clear();
		equipments.clear();
		skills = new Equipment[] { Equipment.create(2, 1), Equipment.create(2, 2), Equipment.create(2, 3) };
		Equipment weapon = Equipment.create(0, 1);
		addEquipment(weapon);
		// wear looks the piece up by id among the equipment held, so it has to be added first.
		wear(weapon.getId());
	}

	/** Reads what writeTo wrote. */
	public final void loadFrom(byte[] saved)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			posX = in.readInt();
			posY = in.readInt();
			// The order must match writeTo: x, y, facing, vars, items, equipments, skill states.
			setFacing(in.readByte());
			for (int i = 0; i < vars.length; i++)
			{
				vars[i] = in.readShort();
			}
			readTable(in, items);
			readTable(in, equipments);
			// Skills are rebuilt from their fixed ids; only info[4] is saved, and skillBonus
			// counts a skill when that is 1.
			skills = new Equipment[] { Equipment.create(2, 1), Equipment.create(2, 2), Equipment.create(2, 3) };
			for (int i = 0; i < skills.length; i++)
			{
				skills[i].info[4] = in.readShort();
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static void readTable(DataInputStream in, Hashtable table) throws IOException
	{
		table.clear();
		for (int n = in.readShort(); n > 0; n--)
		{
			Equipment e = Equipment.create(in.readShort(), in.readShort());
			e.info[2] = in.readShort();
			e.info[4] = in.readShort();
			System.arraycopy(readStats(in), 0, e.stats, 0, e.stats.length);
			// The key is the id as a string, the same key add and take use.
			table.put(String.valueOf(e.getId()), e);
		}
	}

	private static short[] readStats(DataInputStream in) throws IOException
	{
		short[] stats = new short[46];
		for (int i = 0; i < stats.length; i++)
		{
			stats[i] = in.readShort();
		}
		return stats;
	}

	public final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(posX);
		out.writeInt(posY);
		out.writeByte(dir);
		for (int i = 0; i < vars.length; i++)
		{
			out.writeShort(vars[i]);
		}
		writeTable(out, items);
		writeTable(out, equipments);
		for (int i = 0; i < skills.length; i++)
		{
			out.writeShort(skills[i].info[4]);
		}
	}

	private static void writeTable(DataOutputStream out, Hashtable table) throws IOException
	{
		out.writeShort(table.size());
		for (Enumeration e = table.elements(); e.hasMoreElements();)
		{
			Equipment item = (Equipment)e.nextElement();
			// The id splits into its high part and its low 12 bits, the two arguments
			// Equipment.create takes back: id 4101 is written as 1 and 5.
			out.writeShort(item.getId() >> 12);
			out.writeShort(item.getId() & 0xFFF);
			out.writeShort(item.info[2]);
			out.writeShort(item.info[4]);
			for (int i = 0; i < item.stats.length; i++)
			{
				out.writeShort(item.stats[i]);
			}
		}
	}

	public final void placeAt(int x, int y)
	{
		posX = x << 8;
		posY = y << 8;
	}

	/** Map change directions are the facings themselves: 0 down, 1 up, 2 left, 3 right. */
	public final int toFacing(int d)
	{
		return d & 3;
	}

	public final void setFacing(int f)
	{
		setDir(f);
	}

	/** arg is a facing to take, -1 to keep; force restarts an action already playing. */
	public final void setAction(int action, int arg, boolean force)
	{
		if (arg >= 0)
		{
			setFacing(arg);
		}
		// For the same action without force, only the facing changes and the animation runs on.
		if (action == this.action && !force)
		{
			return;
		}
		this.action = action;
		// Each new action stops the player; tick keeps the walk velocity across setAction(1).
		vx = 0;
		vy = 0;
		if (animator != null)
		{
			if (force)
			{
				// Playing -1 first makes the next play start the action over even when it is
				// already playing.
				animator.play(-1);
			}
			animator.play(action);
		}
	}

	/** 0x00800000 hurt: a short knock back and blink; 0x00400000 control given back. */
	public final void setStateFlags(int bits)
	{
		stateFlags = bits;
		if ((bits & 0x00800000) != 0)
		{
			hitTimer = 10;
			setAction(3, -1, true);
		}
		if ((bits & 0x00400000) != 0)
		{
			hitTimer = 0;
		}
	}

	public final void endRegionView()
	{
		GameState.focus = null;
		GameState.refresh(true);
	}

	public final void tick()
	{
		if (hitTimer > 0)
		{
			hitTimer--;
		}
		if (nextState == 12)
		{
			// The gate carries the player 48 pixels in the facing direction; dir 3 adds 48 << 8 to
			// posX.
			posX += (dir == 2 ? -48 : dir == 3 ? 48 : 0) << 8;
			posY += (dir == 1 ? -48 : dir == 0 ? 48 : 0) << 8;
			setAction(0, -1, true);
		}
		else if (nextState >= 0)
		{
			setAction(nextState, -1, true);
		}
		nextState = -1;
		// nextState still applies above, but outside scene 4, or with no hp, the player stands
		// still and ignores keys.
		if (GameCanvas.sceneId != 4 || vars[0] <= 0)
		{
			vx = 0;
			vy = 0;
			return;
		}
		if (attackTimer > 0)
		{
			// attackTimer starts at 6. The hit lands as it reaches 3, and keys are ignored until
			// it runs out.
			if (--attackTimer == 3)
			{
				strike();
			}
			return;
		}
		if (KeyInput.isPressed(KeyInput.FIRE))
		{
			// Fire beside an actor that can talk starts its script instead of attacking.
			if (!talk())
			{
				attackTimer = 6;
				setAction(2, -1, true);
			}
			return;
		}
		// Walking follows the keys held down, or tapped since the last frame.
		int held = KeyInput.keys;
		vx = 0;
		vy = 0;
		// Up wins over down and left over right. A vertical and a horizontal key together move
		// diagonally, and the facing ends on the horizontal one.
		if ((held & KeyInput.UP) != 0 || KeyInput.isPressed(KeyInput.UP))
		{
			vy = -3;
			setFacing(1);
		}
		else if ((held & KeyInput.DOWN) != 0 || KeyInput.isPressed(KeyInput.DOWN))
		{
			vy = 3;
			setFacing(0);
		}
		if ((held & KeyInput.LEFT) != 0 || KeyInput.isPressed(KeyInput.LEFT))
		{
			vx = -3;
			setFacing(2);
		}
		else if ((held & KeyInput.RIGHT) != 0 || KeyInput.isPressed(KeyInput.RIGHT))
		{
			vx = 3;
			setFacing(3);
		}
		if (vx != 0 || vy != 0)
		{
			stepCount++;
			// setAction zeroes vx and vy, so they are saved and put back around it.
			int sx = vx;
			int sy = vy;
			// Not forced, so a held walk keeps its animation running instead of restarting it
			// every frame.
			setAction(1, -1, false);
			vx = sx;
			vy = sy;
		}
		else if (hitTimer == 0)
		{
			setAction(0, -1, false);
		}
	}

	/** Fire beside an actor with a script block (record field 1) runs that block. */
	private boolean talk()
	{
		for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.actorNext[i])
		{
			GameObject a = GameCanvas.actors[i];
			if (a == this || a.actorId < 0 || (a.flags & 1) == 0)
			{
				continue;
			}
			// Record offset 1 is the script block; a negative value means the actor has nothing to
			// say.
			int block = ObjectTable.actorData[ObjectTable.actorIndex[a.actorId] + 1];
			// Talking reaches 32 pixels, wider than checkNear's 24.
			if (block >= 0 && Collision.distance(Math.abs((a.posX - posX) >> 8), Math.abs((a.posY - posY) >> 8)) < 32)
			{
				// The actor turns to face the player: a player facing down (0) makes it face up
				// (1).
				a.setFace(dir == 0 ? 1 : dir == 1 ? 0 : dir == 2 ? 3 : 2);
				QuestList.start(block);
				return true;
			}
		}
		return false;
	}

	/** Hits every enemy in the attack box in front of the player. */
	private void strike()
	{
		loadRect(0, tmpRect);
		for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.actorNext[i])
		{
			GameObject a = GameCanvas.actors[i];
			if (a instanceof EnemyActor && (a.flags & 1) != 0)
			{
				((EnemyActor)a).loadBody(tmpRect2);
				if (Collision.overlaps(tmpRect, tmpRect2))
				{
					((EnemyActor)a).hit(this);
				}
			}
		}
	}

	public final void move()
	{
		super.move();
		if (GameCanvas.sceneId == 4 && (vx != 0 || vy != 0))
		{
			QuestList.enterArea(posX >> 8, posY >> 8);
		}
		if (hitTimer > 0 && lastHit != null)
		{
			// Knocked back away from what hit the player.
			step(posX > lastHit.posX ? 2 : -2, posY > lastHit.posY ? 2 : -2);
		}
	}

	public final void render(javax.microedition.lcdui.Graphics g)
	{
		// Blinks every other frame while hurt.
		if (hitTimer % 2 == 0)
		{
			super.render(g);
		}
	}

	/** kind 1 the body, kind 0 the attack box in front; {left, top, right, bottom}. */
	public final void loadRect(int kind, short[] rect)
	{
		int x = posX >> 8;
		int y = posY >> 8;
		if (kind == 1)
		{
			set(rect, x - 8, y - 16, x + 8, y);
			return;
		}
		switch (dir)
		{
			case 0: set(rect, x - 12, y - 4, x + 12, y + 24); break;
			case 1: set(rect, x - 12, y - 40, x + 12, y - 12); break;
			case 2: set(rect, x - 32, y - 20, x - 4, y + 4); break;
			default: set(rect, x + 4, y - 20, x + 32, y + 4); break;
		}
	}

	static void set(short[] r, int left, int top, int right, int bottom)
	{
		r[0] = (short)left;
		r[1] = (short)top;
		r[2] = (short)right;
		r[3] = (short)bottom;
	}

	/** style 0 gold text, others red. */
	public final void showText(int value, String text, byte style)
	{
		Renderer.addText(text, posX >> 8, (posY >> 8) - 30, style == 0 ? 0xFFE000 : 0xFF4040);
	}

	/** Pays price in gold if the player has it. */
	public final boolean tryPurchase(int price)
	{
		if (vars[14] < price)
		{
			return false;
		}
		addMoney(-price);
		return true;
	}

	public final void setLastHit(GameObject source)
	{
		lastHit = source;
	}

	/** Takes the source's attack as damage; false when the player has no hp left. */
	public final boolean takeHit(GameObject source)
	{
		hurt(source.vars[4]);
		return vars[0] > 0;
	}

	public final void hurt(int damage)
	{
		if (vars[0] <= 0)
		{
			return;
		}
		// A hit always deals at least 1. Attack 10 against defence 5 with a skill bonus of 2 deals
		// 3; attack 3 deals 1.
		damage = Math.max(1, damage - vars[5] - skillBonus(5));
		// hp stops at 0, and hurt returns early at 0, so die runs once.
		vars[0] = (short)Math.max(0, vars[0] - damage);
		Renderer.addText("-" + damage, posX >> 8, (posY >> 8) - 30, 0xFF4040);
		if (vars[0] == 0)
		{
			die();
		}
	}

	/** The player is dead: the death scene, drawn where the player stands. */
	public final void die()
	{
		vars[0] = 0;
		// The death scene gets screen coordinates, not map pixels.
		GameCanvas.deathScreenX = (posX >> 8) - GameState.viewLeft;
		GameCanvas.deathScreenY = (posY >> 8) - GameState.viewTop;
		GameCanvas.showTimer = false;
		GameCanvas.setScene(23);
	}

	/**
	 * Taps in play: the two corner icons act as the soft keys, a tap on the player as fire and
	 * elsewhere as the arrow toward the tap.
	 */
	public final void onTouch(int x, int y)
	{
		GameCanvas c = GameCanvas.instance;
		// The corner icons are the bottom 25 rows, 40 pixels in from either side.
		if (y >= 295 && x < 40)
		{
			// These are touch codes 1..7, which KeyInput.translate maps to game keys and clear
			// later releases.
			c.keyPressed(6);
			return;
		}
		if (y >= 295 && x >= 200)
		{
			c.keyPressed(7);
			return;
		}
		int dx = x - ((posX >> 8) - GameState.viewLeft);
		// Measured from 8 pixels above the feet; a tap within 16 pixels of that point is fire.
		int dy = y - ((posY >> 8) - 8 - GameState.viewTop);
		// Outside scene 4 every tap is fire.
		if (GameCanvas.sceneId != 4 || Math.abs(dx) < 16 && Math.abs(dy) < 16)
		{
			c.keyPressed(5);
		}
		else if (Math.abs(dx) > Math.abs(dy))
		{
			c.keyPressed(dx < 0 ? 3 : 4);
		}
		else
		{
			c.keyPressed(dy < 0 ? 1 : 2);
		}
	}

	public final void addExp(int exp)
	{
		if (MenuScreen.unlocked[4])
		{
			exp *= MenuScreen.exps[4];
		}
		vars[35] += exp;
		// Leftover experience carries over. 250 at level 1 (needs 100) gives level 2 with 150
		// left, and level 2 needs 200, so it stops there. The cap is 99, or MenuScreen.levels[2]
		// while that unlock is off.
		while (vars[35] >= vars[15] && vars[19] < 99 && (MenuScreen.unlocked[2] || vars[19] < MenuScreen.levels[2]))
		{
			vars[35] -= vars[15];
			levelUp(vars[19] + 1);
		}
	}

	public final void levelUp(int level)
	{
		vars[19] = (short)level;
		vars[1] += 10;
		// A level up refills hp and mp to the new maximum.
		vars[0] = vars[1];
		vars[3] += 5;
		vars[2] = vars[3];
		vars[4] += 2;
		vars[5] += 1;
		vars[6] += 2;
		// The next level needs level times 100 experience.
		vars[15] = (short)(level * 100);
	}

	public final void addMoney(int n)
	{
		// Gold stays within 0..32767 so the short never wraps.
		vars[14] = (short)Math.max(0, Math.min(32767, vars[14] + n));
	}

	public final void addItem(Equipment e)
	{
		add(items, e);
	}

	public final void addEquipment(Equipment e)
	{
		add(equipments, e);
	}

	/** One more of e: its count rises, or a fresh copy with count 1 is kept. */
	private static void add(Hashtable table, Equipment e)
	{
		String key = String.valueOf(e.getId());
		Equipment held = (Equipment)table.get(key);
		if (held == null)
		{
			// A fresh copy is stored, never the caller's object; its count starts at 0 and becomes
			// 1 below.
			held = Equipment.create(e.getId() >> 12, e.getId() & 0xFFF);
			held.info[2] = 0;
			table.put(key, held);
		}
		held.info[2]++;
	}

	/** Sells or drops n equipment pieces of key. */
	public final void takeEquipment(int key, int n)
	{
		take(equipments, key, n);
	}

	/** Uses up n items of key. */
	public final void takeItems(int key, int n)
	{
		take(items, key, n);
	}

	private static void take(Hashtable table, int key, int n)
	{
		Equipment held = (Equipment)table.get(String.valueOf(key));
		if (held == null)
		{
			return;
		}
		held.info[2] -= n;
		// Taking as many as are held, or more, removes the entry.
		if (held.info[2] <= 0)
		{
			table.remove(String.valueOf(key));
		}
	}

	public final Equipment getEquipment(int key)
	{
		return (Equipment)equipments.get(String.valueOf(key));
	}

	/** The weapons held, or null when there are none. */
	public final Equipment[] getWeapons()
	{
		int n = 0;
		for (Enumeration e = equipments.elements(); e.hasMoreElements();)
		{
			if (((Equipment)e.nextElement()).getKind() == 0)
			{
				n++;
			}
		}
		if (n == 0)
		{
			return null;
		}
		Equipment[] list = new Equipment[n];
		for (Enumeration e = equipments.elements(); e.hasMoreElements();)
		{
			Equipment piece = (Equipment)e.nextElement();
			if (piece.getKind() == 0)
			{
				// The list is filled from the end, so it comes out in reverse enumeration order.
				list[--n] = piece;
			}
		}
		return list;
	}

	public final int getMaterialCount(int kind)
	{
		// Material n is kept under id 4096 | n, high part 1.
		Equipment held = (Equipment)items.get(String.valueOf(4096 | kind));
		return held == null ? 0 : held.info[2];
	}

	public final boolean hasItem(int id)
	{
		return getMaterialCount(id) > 0;
	}

	/** Sound effects are short tones; without an audio device nothing plays. */
	public final void playSound(int id)
	{
		try
		{
			// The arguments are note 60 + id, 200 ms, volume 80.
			Manager.playTone(60 + id, 200, 80);
		}
		catch (Exception e)
		{
		}
	}

	public final void stopSound(int id)
	{
	}

	/** vars index of the slot a kind of equipment is worn in. */
	private static int slotOf(int kind)
	{
		// Kinds 2 and 4 share slot 24, so wearing one takes off the other.
		return kind == 2 || kind == 4 ? 24 : 20 + kind;
	}

	/**
	 * Wears the piece of key in its slot, taking off what was there; false, and nothing worn, when
	 * the player's level is below the piece's (getRequiredLevel).
	 */
	public final boolean wear(int key)
	{
		Equipment piece = getEquipment(key);
		if (piece == null || vars[19] < piece.getRequiredLevel())
		{
			return false;
		}
		int slot = slotOf(piece.getKind());
		Equipment old = vars[slot] >= 0 ? getEquipment(vars[slot]) : null;
		for (int i = 0; i < 20; i++)
		{
			// Stats 0..19 change by the difference between the new piece and the old: a 12-attack
			// piece replacing a 10-attack one raises attack by 2. Wearing the same piece again
			// changes nothing.
			vars[i] += piece.stats[i] - (old == null ? 0 : old.stats[i]);
		}
		vars[slot] = (short)key;
		return true;
	}

	/**
	 * Uses one of the item e: a usable item (kind 0) adds its stats, hp and mp up to their
	 * maximum, and is used up. False when the player holds none.
	 */
	public final boolean useItem(Equipment e)
	{
		if (e == null || e.getKind() != 0 || !items.containsKey(String.valueOf(e.getId())))
		{
			return false;
		}
		for (int i = 0; i < 20; i++)
		{
			vars[i] += e.stats[i];
		}
		// hp and mp are capped only after the stats are added, so a potion cannot overfill them.
		vars[0] = (short)Math.min(vars[1], vars[0]);
		vars[2] = (short)Math.min(vars[3], vars[2]);
		takeItems(e.getId(), 1);
		return true;
	}

	/** What the learned skills add to stat i. */
	public final int skillBonus(int i)
	{
		int n = 0;
		for (int k = 0; k < skills.length; k++)
		{
			if (skills[k].info[4] == 1)
			{
				n += skills[k].stats[i];
			}
		}
		return n;
	}
}
