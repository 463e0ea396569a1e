/*
 * Runs one map object whose handler is chosen from ObjectTable.actorTypes by typeId each time
 * dispatchState runs. The handlers share the params array. When the pending bit 0x40080000 is set,
 * a handler reads params from getData keys and clears the bit, and later calls reuse those values.
 * tickCounter times the phases of updateTimedState, and it is zeroed at each phase change it
 * triggers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map object whose behaviour is picked each tick by ObjectTable.actorTypes[typeId]; the same class serves
 * collisions, coin pickups, purchase triggers and timed hazards.
 */
public final class CoinItem extends GameObject
{
	/**
	 * A byte, so it wraps to -128 after 127, and a limit in params above 127 is never exceeded.
	 */
	private byte tickCounter = 0;
	private byte frameCounter = 0;

	public final void tick() {
        // The reset and the 0x1000001 bits are applied before the base tick, so the base tick sees
        // the reset state in the same tick.
        if (hasFlag(0x08)) { reset(); flags |= 0x1000001;  }
        // Call base class tick
        super.tick();
	}

    public final boolean dispatchState() {
        // When the base dispatch fails, no type handler runs. Any actor type not listed falls
        // through the switch and still returns true.
        if (!super.dispatchState()) return false;
        switch (ObjectTable.actorTypes[typeId]) {
               case 3:
                handleCollision();
                break;
            case 5:
                updateMoveState();
                break;
            case 58:
                updateTimedState();
                break;
            case 19:
                collectCoin();
                break;
            case 99:
                updateSpecial();
                break;
        }
        return true;
    }
	
	public final void handleCollision()
	{
		// Slots 0 to 9 take data keys 0x400F to 0x4018 in order.
		if (isPending(0x40080000))
		{
			params[0] = getData(0x400F);
			params[1] = getData(0x4010);
			params[2] = getData(0x4011);
			params[3] = getData(0x4012);
			params[4] = getData(0x4013);
			params[5] = getData(0x4014);
			params[6] = getData(0x4015);
			params[7] = getData(0x4016);
			params[8] = getData(0x4017);
			params[9] = getData(0x4018);
			clearPending(0x40080000);
		}

		// Up to four linked ids in params[6..9] are checked, and negative ids are skipped. A
		// missing object counts as off. When none has counts[0] > 0, the shared GameState.active
		// is cleared, this object is deactivated and the axis values are zeroed.
		if (params[5] != 0) {
			boolean allBOff = true;
			for (int i = 0; i < 4; i++)
				if (params[6+i] >= 0) {
					GameObject sw = findObject(params[6+i], false);
					if (sw != null && sw.counts[0] > 0) { allBOff = false; break; }
				}
			if (allBOff) { GameState.active = false; setActive(false); statusFlags = 0; params[0] = 0; params[1] = 0; return; }
		}

		if (params[4] != 0) {
			// Only the first overlap while GameState.active is false snapshots the rect. Index 0
			// is lowered by 240 and index 2 is raised by 240, so 100 and 50 become -140 and 290.
			boolean customCheck = Collision.overlaps(GameState.rect, computeRect(direction, tmpRect));
			if (customCheck) {
				if (!GameState.active) {
					System.arraycopy(tmpRect, 0, GameState.savedRect, 0, 4);
					GameState.savedRect[0] -= 240;
					GameState.savedRect[2] += 240;
				}
				GameState.active = true;
				return;
			}
		} else {
			// With no player overlap, statusFlags is cleared only when params[5] is zero and
			// params[0] or params[1] is set. Otherwise it is kept.
			computeRect(direction, tmpRect);
			GameCanvas.player.loadRect(1, tmpRect2);
			if (!Collision.overlaps(tmpRect, tmpRect2)) {
				if (params[5] != 0 || (params[0] == 0 && params[1] == 0)) return;
				statusFlags = 0; return;
			}
			// When both axis params are zero, the low nibbles of params[2] and params[3] go into
			// bits 8-11 and 0-3, so 5 and 3 give 0x503. Otherwise the set axes take their anchor
			// from the position shifted right by 8.
			if (params[0] == 0 && params[1] == 0) {
				statusFlags |= (params[2] & 0xF) << 8;
				statusFlags |= (params[3] & 0xF);
			} else if (params[0] != 0 && params[1] != 0) {
				anchorX = posX >> 8; anchorY = posY >> 8; statusFlags |= 0x08000000;
			} else if (params[0] != 0) {
				statusFlags |= 0x02000000; anchorX = posX >> 8;
			} else if (params[1] != 0) {
				statusFlags |= 0x04000000; anchorY = posY >> 8;
			}
		}
		// This is reached after a player overlap, or when the custom rect misses. It only ORs bits
		// in, so it never clears earlier bits.
		statusFlags |= (subPhase << 24);
	}

	public final void collectCoin()
	{
		// The first call after the event resets the phase and caches the amount, and skips the
		// pickup check for that tick.
		if (isPending(0x40080000))
		{
			clearPending(0x40080000);
			setPhase(0);
			params[0] = getData(0x400F);
			return;
		}

		params[0] = getData(0x400F);
		MessageBox en = GameCanvas.player;

		syncTimers();
		// syncTimers decides needsReset, so it must run before this check.
		if (needsReset) {
			hitTimer = 0; animStep = 0; animDelay = 0; animIndex = 0;
		}

		// For an amount of 10, the text shown ends with "+10" and 10 is added to money. The object
		// then deactivates, so it is collected once.
		if ((checkRange(en))) {
			GameCanvas.player.showText(params[0], "金币+" + (params[0] * 1), (byte)0);
			GameCanvas.player.addMoney(params[0] * 1);
			setActive(false);
			addFlags(0x80000080);
		}
	}
	
	private void updateSpecial()
	{
		if (isPending(0x40080000))
		{
			clearPending(0x40080000);
			setPhase(0);
			return;
		}

		// Phase 0 advances at once, and phase 1 waits for item 4. Phase 2 calls tryPurchase with
		// data 0x4010 on every near tick, and moves to phase 3 when item 4 is held, which can be
		// the very next tick. Phase 3 has no case.
		params[0] = getData(0x4010);
		switch (phase)
		{
			case 0:  setSubPhase(1); setPhase(1); return;
			case 1:  if (controller.hasItem(4)) { setSubPhase(2); setPhase(2); } break;
			case 2:
				if (checkNear(GameCanvas.player)) { GameCanvas.player.tryPurchase(params[0]); spawnEffect(); GameCanvas.player.setStateFlags(0x40800000); GameCanvas.player.setLastHit(this); }
				if (controller.hasItem(4)) { setSubPhase(3); setPhase(3); } break;
		}
	}
	
	private void updateMoveState()
	{
		if (isPending(0x40080000))
		{
			clearPending(0x40080000);
			return;
		}

		// This event sends subPhase 1 or 2 straight to 3, skipping the purchase wait.
		if (isPending(0x40100000))
		{
			if (subPhase == 2 || subPhase == 1) setSubPhase(3);
			clearPending(0x40100000);
		}

		MessageBox en = GameCanvas.player;
		switch (subPhase)
		{
			case 0: return;
			case 1:  if (controller.hasItem(4)) { setSubPhase(2); } break;
			case 2:
				boolean near = checkRange(en);
				// This runs every tick while in range. Only a tryPurchase that returns true sets
				// the player's nextState.
				if (near && (en.tryPurchase(getData(0x4010)))) { en.nextState = 12; }
				return;
			// Cycles subPhase 1→2→3→0 on item 4 and the event above; subPhase 0 stays idle.
			case 3: if (controller.hasItem(4)) { setSubPhase(0); } break;
		}
	}
	
	private void updateTimedState()
	{
		if (isPending(0x40080000))
		{
			clearPending(0x40080000);
			params[0] = getData(0x400F); params[1] = getData(0x4011);
			params[2] = getData(0x4010); params[3] = getData(0x4012);
			// Phase 4 is the initial delay of params[0] ticks. Phase 1 stays active for params[1]
			// ticks, and phase 3 waits for pending bit 0x4. Phase 0 idles for params[2] ticks,
			// then re-enters phase 1.
			setPhase(4);
			return;
		}

		frameCounter++;
		switch (phase)
		{
			case 0:
				tickCounter++;
				if (tickCounter > params[2]) { setPhase(1); setSubPhase(1); controller.playSound(8);
					tickCounter = 0; return; }
				break;
			case 1:
				tickCounter++;
				// With params[1] = 30, the 31st call in phase 1 gives tickCounter = 31, which
				// switches to phase 3.
				if (tickCounter > params[1]) { setPhase(3); controller.playSound(8); setSubPhase(2);
					tickCounter = 0; return; }
				// On each near tick while active, tryPurchase gets params[3] and the player is
				// flagged and hit.
				if (checkNear(GameCanvas.player)) { GameCanvas.player.tryPurchase(params[3]); spawnEffect(); GameCanvas.player.setStateFlags(0x40800000);
					// The hit that leaves the player no hp ends in the death scene.
					GameCanvas.player.setLastHit(this); if (!GameCanvas.player.takeHit(this)) { GameCanvas.player.die(); } }
				break;
			case 3: if (isPending(0x00000004)) { setPhase(0); controller.stopSound(8); setSubPhase(0); } break;
			case 4: tickCounter++;
				if (tickCounter > params[0]) { setPhase(1); setSubPhase(1); controller.playSound(8); tickCounter = 0; return; } break;
		}
	}
	
	public final void render(javax.microedition.lcdui.Graphics g)
	{
		super.render(g);
	}

	/**
	 * The second block is always empty.
	 */
	public final byte[][] getDataBlocks() { return new byte[][] { dataBlock, new byte[0] }; }
}
