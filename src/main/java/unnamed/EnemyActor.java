package unnamed;

/**
 * An enemy (behaviour 2): walks toward the player when within 100 pixels, hurts the player on
 * touch, and on death pays its experience (vars[35]) and gold (vars[14]).
 */
public final class EnemyActor extends GameObject
{
	private int cooldown;

	public final boolean dispatchState()
	{
		if (!super.dispatchState())
		{
			return false;
		}
		MessageBox p = GameCanvas.player;
		// counts[0] is the hp left, which a region lock linked to this enemy waits on.
		counts[0] = vars[0];
		vx = 0;
		vy = 0;
		if (cooldown > 0)
		{
			cooldown--;
		}
		if (hitTimer > 0)
		{
			hitTimer--;
			return true;
		}
		// Positions carry 8 fraction bits, and >> 8 gives pixels: 25600 is 100 pixels.
		int dx = (p.posX - posX) >> 8;
		int dy = (p.posY - posY) >> 8;
		// A dead player, or one more than 100 pixels away, leaves the enemy idle.
		if (p.vars[0] <= 0 || Collision.distance(Math.abs(dx), Math.abs(dy)) > 100)
		{
			play(0);
			return true;
		}
		loadBody(tmpRect);
		p.loadRect(1, tmpRect2);
		if (Collision.overlaps(tmpRect, tmpRect2))
		{
			if (cooldown == 0)
			{
				// After a touch hurts the player, the next 15 updates do no harm.
				cooldown = 15;
				p.setLastHit(this);
				p.setStateFlags(0x00800000);
				p.hurt(vars[4]);
			}
			return true;
		}
		int speed = ObjectTable.typeInfo[typeId][6];
		// A dead zone of 2 pixels per axis stops the enemy from jittering once it is lined up.
		vx = dx > 2 ? speed : (dx < -2 ? -speed : 0);
		vy = dy > 2 ? speed : (dy < -2 ? -speed : 0);
		if (vx != 0)
		{
			setDir(vx < 0 ? 2 : 3);
		}
		play(1);
		return true;
	}

	private void play(int action)
	{
		if (animator != null)
		{
			animator.play(action);
		}
	}

	/** The body, 20 pixels wide and high, standing on the position. */
	public final void loadBody(short[] rect)
	{
		MessageBox.set(rect, (posX >> 8) - 10, (posY >> 8) - 20, (posX >> 8) + 10, posY >> 8);
	}

	/** Takes a hit from the player; at hp 0 the enemy dies and pays. */
	public final void hit(MessageBox p)
	{
		// Damage is at least 1, however high the defence in vars[5] is.
		int damage = Math.max(1, p.vars[4] + p.skillBonus(4) - vars[5]);
		vars[0] = (short)Math.max(0, vars[0] - damage);
		hitTimer = 4;
		Renderer.addText("-" + damage, posX >> 8, (posY >> 8) - 30, 0xFFFFFF);
		counts[0] = vars[0];
		if (vars[0] == 0)
		{
			p.addExp(vars[35]);
			p.addMoney(vars[14]);
			p.showText(vars[14], "金币+" + vars[14], (byte)0);
			spawnEffect();
			setActive(false);
		}
	}
}
