package unnamed;

/**
 * A follower (behaviour 7 or 9): walks after the player at its type's speed and stops 24 pixels
 * away.
 */
public final class FollowerActor extends GameObject
{
	public final boolean dispatchState()
	{
		if (!super.dispatchState())
		{
			return false;
		}
		MessageBox p = GameCanvas.player;
		// The shift drops the 8.8 fraction, so an offset of 0x1800 becomes 24 pixels.
		int dx = (p.posX - posX) >> 8;
		int dy = (p.posY - posY) >> 8;
		vx = 0;
		vy = 0;
		int speed = ObjectTable.typeInfo[typeId][6];
		// Within 24 pixels both velocities stay zero, so the follower stops and action 0 plays.
		if (Collision.distance(Math.abs(dx), Math.abs(dy)) > 24)
		{
			vx = dx > 1 ? speed : (dx < -1 ? -speed : 0);
			vy = dy > 1 ? speed : (dy < -1 ? -speed : 0);
			setDir(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0));
		}
		if (animator != null)
		{
			animator.play(vx != 0 || vy != 0 ? 1 : 0);
		}
		return true;
	}
}
