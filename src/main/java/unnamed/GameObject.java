package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor spawned from an ObjectTable entry into one of GameCanvas's 80 shells. Positions are
 * 8.8 fixed point. Flags start as the entry's flags (0x02 not to be spawned again, 0x04 always
 * on, 0x40 spawned again once out of view) with 0x80000001 added: 0x01 thinking, the top bit in
 * the world. hasFlag is true when any of the given bits is set.
 */
public class GameObject
{
	public static short[] tmpBox = new short[4];
	/** Steps the player has walked on this map. */
	public static int stepCount;

	public int actorId = -1;
	public int slot = -1;
	public int flags;
	public int pending;
	public short[] vars = new short[46];
	public int posX;
	public int posY;
	/** 0 down, 1 up, 2 left, 3 right. */
	public int dir;
	public int layer;
	public int drawOrder = -1;
	public AnimationPlayer animator;
	public int regionSlot = -1;
	public int regionStep;
	public boolean blocksDialog;
	public boolean blocksMenu;
	public int[] counts = new int[4];
	public int typeId;
	public int[] params = new int[10];
	public int phase;
	public int subPhase;
	public int statusFlags;
	public int anchorX;
	public int anchorY;
	public int direction;
	public short[] tmpRect = new short[4];
	public short[] tmpRect2 = new short[4];
	/** The fields saved on a map change: flags, x, y, layer, direction. */
	public byte[] dataBlock = { 2, 8, 9, 7, 3 };
	public int hitTimer;
	public int animStep;
	public int animDelay;
	public int animIndex;
	public boolean needsReset;
	public MessageBox controller;
	/** Where a scripted walk goes, in pixels; -1 for none. */
	public int targetX = -1;
	public int targetY = -1;
	protected int vx;
	protected int vy;
	protected boolean animEnabled = true;

	public boolean spawn(int shell, int tableIndex, boolean force)
	{
		if (tableIndex < 0)
		{
			return false;
		}
		int b = ObjectTable.actorIndex[tableIndex];
		short[] d = ObjectTable.actorData;
		// Flag 0x02 is what setActive(false) writes back into the record; force spawns such an
		// entry anyway.
		if ((d[b + 2] & 2) != 0 && !force)
		{
			return false;
		}
		slot = shell;
		actorId = tableIndex;
		typeId = d[b];
		// Bit 0 (thinking) and the top bit (in the world) are added on top of the table's own
		// flags.
		flags = d[b + 2] | 0x80000001;
		dir = d[b + 3];
		direction = dir;
		layer = d[b + 7];
		// Table positions are whole pixels; shifting by 8 gives 8.8 fixed point, so 40 becomes
		// 0x2800.
		posX = d[b + 8] << 8;
		posY = d[b + 9] << 8;
		short[] t = ObjectTable.typeInfo[typeId];
		vars[0] = vars[1] = t[1];
		vars[4] = t[2];
		vars[5] = t[3];
		vars[35] = t[4];
		vars[14] = t[5];
		if (ObjectTable.animData[t[0]] != null)
		{
			animator = new AnimationPlayer(ObjectTable.animData[t[0]], 0, 0, d[b + 4]);
		}
		// reset sets the same value; isPending and clearPending ignore the 0x40000000 mark bit.
		pending = 0x40080000;
		phase = 0;
		subPhase = d[b + 4];
		regionSlot = -1;
		targetX = -1;
		animEnabled = true;
		controller = GameCanvas.player;
		// The layer counts first, then the feet y: layer 1 at y 40 gives 1040. Keys stay ordered
		// only while y stays below 1000.
		drawOrder = layer * 1000 + (posY >> 8);
		return true;
	}

	public boolean despawn()
	{
		return true;
	}

	public void activate()
	{
		flags |= 0x80000001;
	}

	/**
	 * Leaving the view: an object whose state is kept (getDataBlocks) files it in
	 * GameCanvas.savedStates, in the order GameCanvas.saveActorData uses.
	 */
	public void stop()
	{
		byte[][] blocks = getDataBlocks();
		if (blocks != null && actorId >= 0)
		{
			// The getVar fields come first, then the vars entries, in block order;
			// GameCanvas.saveActorData reads them in that order.
			short[] data = new short[blocks[0].length + blocks[1].length];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = i < blocks[0].length ? getVar(blocks[0][i]) : vars[blocks[1][i - blocks[0].length]];
			}
			GameCanvas.putSavedState(0, GameCanvas.mapId, actorId, data);
		}
		if (animator != null)
		{
			animator.release();
			animator = null;
		}
	}

	public final void think()
	{
		if ((flags & 1) != 0)
		{
			tick();
		}
	}

	public void tick()
	{
		dispatchState();
	}

	/** False once the object no longer thinks. */
	public boolean dispatchState()
	{
		return (flags & 1) != 0;
	}

	public void animate()
	{
		if (animator == null || !animEnabled)
		{
			return;
		}
		animator.update();
		// The end of an action is reported as pending bit 0x04.
		if (animator.finished)
		{
			pending |= 4;
			animator.finished = false;
		}
	}

	public void move()
	{
		// An object that no longer thinks neither moves nor keeps a draw order; setActive(false)
		// sets the same -1.
		if ((flags & 1) == 0)
		{
			drawOrder = -1;
			return;
		}
		step(vx, vy);
		drawOrder = layer * 1000 + (posY >> 8);
	}

	/** Moves by dx, dy pixels on each axis that the map does not block. */
	protected final void step(int dx, int dy)
	{
		MapLoader m = GameCanvas.tileMap.mapData;
		int x = posX >> 8;
		int y = posY >> 8;
		// The probe sits 6 pixels past the centre on the leading side, at the feet and 6 above
		// them. Either point blocked cancels the x step.
		if (dx != 0 && !m.isBlocked(x + dx + (dx > 0 ? 6 : -6), y) && !m.isBlocked(x + dx + (dx > 0 ? 6 : -6), y - 6))
		{
			posX += dx << 8;
		}
		// x is read again, so the y probe uses the position after the x step. Each axis moves on
		// its own, so a diagonal walk into a wall still slides along it.
		x = posX >> 8;
		// The y probe looks 5 pixels to either side, 1 below the feet going down or 8 above going
		// up.
		if (dy != 0 && !m.isBlocked(x - 5, y + dy + (dy > 0 ? 1 : -8)) && !m.isBlocked(x + 5, y + dy + (dy > 0 ? 1 : -8)))
		{
			posY += dy << 8;
		}
	}

	public void render(Graphics g)
	{
		if (animator == null)
		{
			return;
		}
		animator.setPosition((posX >> 8) - GameState.viewLeft, (posY >> 8) - GameState.viewTop);
		animator.mirror = dir == 2 ? -1 : 0;
		animator.draw(g);
	}

	/** A scripted walk while the script waits on this actor (QuestList.pauseA). */
	public void dialogUpdate()
	{
		blocksDialog = walkToTarget();
	}

	/** The same for QuestList.pauseB. */
	public void menuUpdate()
	{
		blocksMenu = walkToTarget();
	}

	/** One step toward targetX/targetY; false once there. */
	private boolean walkToTarget()
	{
		if (targetX < 0)
		{
			return false;
		}
		// Each call moves at most 3 pixels per axis, so 10 pixels takes four calls: 3, 3, 3, 1.
		int dx = targetX - (posX >> 8);
		int dy = targetY - (posY >> 8);
		if (dx == 0 && dy == 0)
		{
			// Clearing the target makes every later call return false at once.
			targetX = -1;
			return false;
		}
		posX += clampStep(dx) << 8;
		posY += clampStep(dy) << 8;
		setFace(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0));
		animate();
		drawOrder = layer * 1000 + (posY >> 8);
		return true;
	}

	private static int clampStep(int d)
	{
		return d > 3 ? 3 : (d < -3 ? -3 : d);
	}

	/**
	 * Region sequence moves: groups of four bytes (action, dx, dy, frames), played one after
	 * another; regionStep counts the frames since the sequence started.
	 */
	public void updateRegion()
	{
		byte[] moves = ObjectTable.regionData[GameCanvas.activeRegion][regionSlot];
		// t is reduced by each group's frame count until it falls inside one. With groups of 4 and
		// 6 frames, t = 5 lands in the second group. Past the last group nothing moves.
		int t = regionStep++;
		for (int i = 0; i + 3 < moves.length; i += 4)
		{
			if (t < moves[i + 3])
			{
				if (animator != null)
				{
					animator.play(moves[i]);
				}
				posX += moves[i + 1] << 8;
				posY += moves[i + 2] << 8;
				if (moves[i + 1] != 0 || moves[i + 2] != 0)
				{
					setDir(moves[i + 1] < 0 ? 2 : moves[i + 1] > 0 ? 3 : moves[i + 2] < 0 ? 1 : 0);
				}
				drawOrder = layer * 1000 + (posY >> 8);
				return;
			}
			t -= moves[i + 3];
		}
	}

	/** Fields 2, 3, 7, 8, 9 are flags, direction, layer and position; 0x4000 and up read the record. */
	public short getVar(int id)
	{
		// These ids are the record offsets spawn reads (flags 2, direction 3, layer 7, x 8, y 9),
		// so the live values are returned instead of the table's.
		switch (id)
		{
			case 2: return (short)flags;
			case 3: return (short)dir;
			case 7: return (short)layer;
			case 8: return (short)(posX >> 8);
			case 9: return (short)(posY >> 8);
		}
		if (id >= 0x4000)
		{
			return getData(id);
		}
		return vars[id];
	}

	/** Record field key - 0x4000 of this actor's table entry, 0 past its end. */
	public short getData(int key)
	{
		// Key 0x4001 reads offset 1 of this actor's entry. actorIndex[actorId + 1] is where the
		// next entry starts, so a key past this entry reads 0.
		int i = ObjectTable.actorIndex[actorId] + (key - 0x4000);
		return i < ObjectTable.actorIndex[actorId + 1] ? ObjectTable.actorData[i] : 0;
	}

	public final boolean hasFlag(int bits)
	{
		return (flags & bits) != 0;
	}

	public final void addFlags(int bits)
	{
		flags |= bits;
	}

	/** The top bits 0x40000000 only mark a pending mask. */
	public final boolean isPending(int bits)
	{
		return (pending & bits & 0x3FFFFFFF) != 0;
	}

	public final void clearPending(int bits)
	{
		// The top two bits are masked out of bits, so clearPending never removes the mark bit.
		pending &= ~(bits & 0x3FFFFFFF);
	}

	/** Back to the table's position and the first phase; the parameters are read again. */
	public void reset()
	{
		flags &= ~0x08;
		int b = ObjectTable.actorIndex[actorId];
		posX = ObjectTable.actorData[b + 8] << 8;
		posY = ObjectTable.actorData[b + 9] << 8;
		phase = 0;
		subPhase = 0;
		pending |= 0x40080000;
	}

	/**
	 * Switching off is for good: the table entry gets flag 0x02, so the entry is not spawned
	 * again (until out of view when it also has 0x40).
	 */
	public void setActive(boolean on)
	{
		if (on)
		{
			flags |= 0x80000001;
			return;
		}
		// This clears thinking and sets 0x02 on the live flags; the top bit is kept.
		flags = (flags & ~1) | 2;
		drawOrder = -1;
		if (actorId >= 0)
		{
			// Offset 2 is the record's flags, so spawn refuses this entry from now on unless
			// forced.
			setProp(actorId, (short)2, ObjectTable.actorData[ObjectTable.actorIndex[actorId] + 2] | 2);
		}
	}

	public final void setAnimEnabled(boolean on)
	{
		animEnabled = on;
	}

	/** f is a direction, 0 down, 1 up, 2 left, 3 right. */
	public void setFace(int f)
	{
		setDir(f);
	}

	public final void setLayer(int layer)
	{
		this.layer = layer;
		drawOrder = layer * 1000 + (posY >> 8);
	}

	public final void setDir(int d)
	{
		// The mask keeps d within 0..3: 4 becomes 0 and -1 becomes 3.
		dir = d & 3;
		direction = dir;
	}

	public final void resetView()
	{
		GameState.setPosition(posX >> 8, posY >> 8);
	}

	/** {fields read by getVar, vars indices}; null for an object whose state is not kept. */
	public byte[][] getDataBlocks()
	{
		return null;
	}

	public static final GameObject findObject(int tableIndex, boolean spawn)
	{
		// actorSlot holds the shell of a spawned entry and is negative otherwise.
		if (GameCanvas.actorSlot[tableIndex] >= 0)
		{
			return GameCanvas.actors[GameCanvas.actorSlot[tableIndex]];
		}
		return spawn ? GameCanvas.getActor(tableIndex) : null;
	}

	/**
	 * The entry's rect moved along with the object, mirrored around it when facing left (2);
	 * rect is {left, top, right, bottom}.
	 */
	public final short[] computeRect(int d, short[] rect)
	{
		int b = ObjectTable.actorIndex[actorId];
		short[] t = ObjectTable.actorData;
		int x = posX >> 8;
		int y = posY >> 8;
		// The record stores the rect in map pixels. Subtracting the record's position (offsets 8
		// and 9) turns it into offsets that follow the object.
		int left = t[b + 10] - t[b + 8];
		int right = t[b + 12] - t[b + 8];
		if (d == 2)
		{
			// Mirroring swaps and negates the sides: left -4, right 10 becomes left -10, right 4.
			int l = left;
			left = -right;
			right = -l;
		}
		rect[0] = (short)(x + left);
		rect[1] = (short)(y + t[b + 11] - t[b + 9]);
		rect[2] = (short)(x + right);
		rect[3] = (short)(y + t[b + 13] - t[b + 9]);
		return rect;
	}

	/** The player's body touches this object's rect. */
	public final boolean checkRange(MessageBox player)
	{
		player.loadRect(1, tmpRect2);
		return Collision.overlaps(computeRect(direction, tmpRect), tmpRect2);
	}

	/** The player stands within 24 pixels. */
	public final boolean checkNear(MessageBox player)
	{
		// FollowerActor keeps walking while this distance is above 24, so a follower ends just
		// outside this range.
		return Collision.distance(Math.abs((player.posX - posX) >> 8), Math.abs((player.posY - posY) >> 8)) < 24;
	}

	public final void setPhase(int p)
	{
		phase = p;
	}

	/** The sub-phase is shown as the animation's action of that number. */
	public final void setSubPhase(int s)
	{
		subPhase = s;
		if (animator != null)
		{
			animator.play(s);
		}
	}

	/**
	 * Follows the animation: animIndex is the step shown, animStep counts frames, and needsReset
	 * is set while nothing plays.
	 */
	public final void syncTimers()
	{
		needsReset = animator == null;
		if (needsReset)
		{
			return;
		}
		animIndex = animator.currentFrame;
		animStep++;
		if (hitTimer > 0)
		{
			hitTimer--;
		}
	}

	public final void spawnEffect()
	{
		// The effect appears 12 pixels above the feet.
		Renderer.addEffect(posX >> 8, (posY >> 8) - 12);
	}

	public static final void setProp(int tableIndex, short field, int value)
	{
		// field is an offset into the entry's record; the value is cut to 16 bits.
		ObjectTable.actorData[ObjectTable.actorIndex[tableIndex] + field] = (short)value;
	}
}
