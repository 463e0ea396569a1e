package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an ImageCache at x, y: each update counts down the current step's
 * duration and moves to the next step, looping at the end of the action.
 */
public final class AnimationPlayer
{
	public ImageCache data;
	public int x;
	public int y;
	public int action;
	/** Index of the step shown. */
	public int currentFrame;
	/** -1 draws the frame mirrored left to right. */
	public int mirror;
	private int timer;
	private int event;
	/** Set when the action has run through its last step at least once. */
	public boolean finished;
	private int delay;
	private int waiting;
	private int frameRate;
	private int rateCount;

	public AnimationPlayer(ImageCache data, int x, int y, int action)
	{
		this.data = data;
		this.x = x;
		this.y = y;
		// -1 matches no action, so the play below always starts the first action.
		this.action = -1;
		play(action);
	}

	/** Starts an action; asking for the action already playing keeps it running. */
	public final void play(int action)
	{
		if (action == this.action)
		{
			return;
		}
		this.action = action;
		currentFrame = 0;
		finished = false;
		// The start delay is taken at each new action, so setDelay affects only actions started
		// later.
		waiting = delay;
		enterStep();
	}

	private short[] steps()
	{
		if (data == null || data.actions == null || action < 0 || action >= data.actions.length)
		{
			return null;
		}
		return data.actions[action];
	}

	private void enterStep()
	{
		short[] steps = steps();
		if (steps == null || steps.length == 0)
		{
			return;
		}
		// Each step is three shorts: frame index, duration in updates and event id. For example,
		// step 2 reads steps[6] to steps[8].
		timer = steps[currentFrame * 3 + 1];
		event = steps[currentFrame * 3 + 2];
	}

	public final void update()
	{
		// An event set on entering a step is seen by hasEvent only until the next update.
		event = 0;
		short[] steps = steps();
		if (steps == null || steps.length == 0)
		{
			return;
		}
		if (waiting > 0)
		{
			waiting--;
			return;
		}
		// A frame rate in frames per second slows the 12.5 updates per second down to that rate.
		if (frameRate > 0)
		{
			// At 10 fps each update adds 800, so 4 updates in 5 count down the timer: 10 of 12.5
			// per second.
			rateCount += frameRate * 80;
			if (rateCount < 1000)
			{
				return;
			}
			rateCount -= 1000;
		}
		if (--timer > 0)
		{
			return;
		}
		currentFrame++;
		// Past the last step the action wraps to step 0 and keeps playing; finished only records
		// that it wrapped.
		if (currentFrame * 3 >= steps.length)
		{
			currentFrame = 0;
			finished = true;
		}
		enterStep();
	}

	public final boolean hasEvent(int id)
	{
		return event == id;
	}

	public final void draw(Graphics g)
	{
		short[] steps = steps();
		if (steps == null || steps.length == 0)
		{
			return;
		}
		int f = steps[currentFrame * 3];
		short[] parts = data.frames[f];
		// Each frame part is seven shorts: slot, source x, source y, width, height, offset x and
		// offset y.
		for (int p = 0; p < parts.length; p += 7)
		{
			Animator slot = data.slots[parts[p]];
			if (slot == null || slot.image == null)
			{
				continue;
			}
			int w = parts[p + 3];
			int h = parts[p + 4];
			int transform = data.transforms[f][p / 7];
			int dx = parts[p + 5];
			if (mirror == -1)
			{
				// Mirroring flips the part's offset around x and adds a horizontal flip to its turn.
				dx = -dx - (transform == 1 || transform == 3 || transform >= 6 ? h : w);
				// Parts with transform 1, 3, 6 or 7 are h wide on screen. For example, offset 4 on
				// an unturned part 10 wide becomes -14.
				transform = MIRROR[transform];
			}
			drawPart(g, slot, parts[p + 1], parts[p + 2], w, h, x + dx, y + parts[p + 6], transform);
		}
	}

	/** RotatedDrawer transform index after a horizontal flip. */
	private static final int[] MIRROR = { 4, 7, 5, 6, 0, 2, 3, 1 };

	private static void drawPart(Graphics g, Animator slot, int sx, int sy, int w, int h, int dx, int dy, int transform)
	{
		// The drawer may change the clip. It is restored so that later parts and the caller keep
		// theirs.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		GameCanvas.rotatedDrawer.drawRotated(g, slot.image, sx, sy, w, h, dx, dy, Graphics.TOP | Graphics.LEFT, transform);
		g.setClip(cx, cy, cw, ch);
	}

	public final void setDelay(int frames)
	{
		delay = frames;
	}

	public final void setFrameRate(int fps)
	{
		frameRate = fps;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void release()
	{
		data = null;
	}
}
