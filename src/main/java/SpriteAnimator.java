/*
 * Plays frame animations: each action is a row of frame numbers and per-frame durations in a
 * FrameSet, indexed by animId and frameIndex. setAnimType picks one of the frame sets and image
 * arrays held in BattleState, and setAction restarts an action at its first frame. Each draw
 * method paints the current frame through FrameSet.paint and then counts a tick, moving to the
 * next frame once the ticks exceed that frame's duration and wrapping to 0 at the end of the row.
 * Counting stops while paused or BattleState.gamePaused is set, but painting goes on. The static
 * group value is shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

	/**
	 * Frame numbers and durations, indexed [animId][frameIndex]; setAnimType assigns it, and since
	 * the field is public a caller can also set it directly.
	 */
	public FrameSet frameSet;
	/**
	 * Image arrays that FrameSet.paint draws from; only setAnimType assigns them, so drawFrameAt
	 * and drawFrameFlipped need that call first.
	 */
	private Image[] images;
	public short animId;
	public short frameIndex;
	/**
	 * Ticks spent on the current frame; a frame of duration d is painted d + 1 times, e.g. d = 2
	 * advances on the third draw when the count reaches 3.
	 */
	private short frameTicks;
	/**
	 * Holds the result of the latest advance, so it is true only for the draw on which the action
	 * wrapped to frame 0; a paused draw leaves it unchanged.
	 */
	public boolean finished;
	public boolean active = true;
	public byte drawMode = 0;
	public byte layer = 0;
	public byte speed = 0;
	private byte animType = -1;
	private int lastFrame = 0;
	/**
	 * Mutable static codes shared by every instance; several share a value, e.g. stateIdle,
	 * stateHurt and stateGuard are all 0, so a value alone can't tell them apart.
	 */
	public static byte stateStand = 5;
	public static byte stateWalk = 6;
	public static byte stateRun = 7;
	public static byte stateIdle = 0;
	public static byte stateHurt = 0;
	public static byte stateAttack = 1;
	public static byte stateGuard = 0;
	public static byte stateJump = 1;
	public static byte stateFall = 3;
	public static byte stateCast = 4;
	public static byte stateDie = 6;
	public static byte stateSpecial = 5;
	public static byte dirDown = 2;
	public static byte dirLeft = 0;
	public static byte dirRight = 1;
	public static byte dirUp = 2;
	public static byte faceDown = 1;
	public static byte faceSide = 2;
	public static byte faceUp = 3;
	public static byte faceNone = 4;
	public static byte phaseStart = 0;
	public static byte phaseMiddle = 1;
	public static byte phaseEnd = 2;
	public static byte phaseLoop = 3;
	public static byte tierLow = 0;
	public static byte tierMid = 1;
	public static byte tierHigh = 2;
	public static byte tierTop = 3;
	public static byte tierMax = 4;
	public static byte tierBoss = 5;
	public static byte tierFinal = 6;
	/**
	 * One value for all instances and both mapping methods; an index that matches none of a
	 * mapping's cases returns whatever was stored last.
	 */
	private static byte group = 0;
	/**
	 * Stops only the tick counting for this instance; the current frame is still painted.
	 */
	boolean paused = false;
	// Actions of the battle animation sets (BattleState.animNFrames, each with actions 0 to 7).
	// Set 1, the charge: 0 to 4 the charge levels, then:
	public static final short ACTION_CHARGE = 5;
	public static final short ACTION_RELEASE = 6;
	public static final short ACTION_POWER_RELEASE = 7;
	// Set 3: 0 the 12-frame timing gauge, then:
	public static final short ACTION_OPEN = 1;
	// Set 8: 0 the small blast, then:
	public static final short ACTION_BLAST_MEDIUM = 1;
	public static final short ACTION_BLAST_LARGE = 2;
	public static final short ACTION_BURST = 3;
	public static final short ACTION_BURST_SMALL = 4;
	public static final short ACTION_BURST_LARGE = 5;
	public static final short ACTION_FINALE = 6;
	// Set 10
	public static final short ACTION_FLY = 1;
	public static final short ACTION_LAND = 2;
	// Set 13
	public static final short ACTION_RISE = 1;
	public static final short ACTION_DIVE = 2;
	public static final short ACTION_IMPACT = 3;
	// Set 16
	public static final short ACTION_WAVE = 1;
	public static final short ACTION_WAVE_LARGE = 2;
	public static final short ACTION_STRIKE = 3;
	public static final short ACTION_SPARK = 4;
	// Set 17
	public static final short ACTION_GATHER = 1;
	public static final short ACTION_SPIN = 2;
	public static final short ACTION_DROP = 3;
	public static final short ACTION_CRASH = 4;
	public static final short ACTION_SWOOP = 5;
	public static final short ACTION_HIT = 6;

	/**
	 * Besides selecting the row, this rewinds the frame and tick counters and re-enables drawing;
	 * actionId must be a row of the current frameSet.
	 */
	public final void setAction(short actionId) {
		this.animId = actionId;
		this.frameIndex = 0;
		this.frameTicks = 0;
		this.finished = false;
		this.active = true;
	}

	private int currentFrame() {
		return this.frameSet.frameNumbers[this.animId][this.frameIndex];
	}

	/**
	 * Returns the position within the action, not the image frame number that currentFrame looks
	 * up; the value is also kept in lastFrame.
	 */
	public final int getFrameIndex() {
		this.lastFrame = this.frameIndex;
		return this.lastFrame;
	}

	/**
	 * Across a 12-step sequence the group rises and falls: 0 to 2 give 0, 3 to 4 give 1, 5 to 7
	 * give 2, 8 to 9 give 1, 10 to 11 give 0; e.g. frame 6 gives 2.
	 */
	public static int mapFrameToGroup(int frameIdx) {
		switch (frameIdx) {
			case 0 :
			case 1 :
			case 2 :
				group = 0;
				break;
			case 3 :
			case 4 :
				group = 1;
				break;
			case 5 :
			case 6 :
			case 7 :
				group = 2;
				break;
			case 8 :
			case 9 :
				group = 1;
				break;
			case 10 :
			case 11 :
				group = 0;
				break;
		}

		return group;
	}

	/**
	 * Same shared group as mapFrameToGroup. Indices outside 0 to 11 return the previous value
	 * unchanged.
	 */
	public static int mapFrameToSplashGroup(int frameIdx) {
		// Its cases set only 0 or 1, so 3 through 8 all give 1.
		switch (frameIdx) {
			case 0 :
			case 1 :
			case 2 :
				group = 0;
				break;
			case 3 :
			case 4 :
				group = 1;
				break;
			case 5 :
			case 6 :
				group = 1;
				break;
			case 7 :
			case 8 :
				group = 1;
				break;
			case 9 :
			case 10 :
			case 11 :
				group = 0;
				break;
		}

		return group;
	}

	/**
	 * Lets a caller choose the value that both mappings return for indices outside their cases.
	 */
	public static void setGroup(byte g) {
		group = g;
	}

	public static int getGroup() {
		return group;
	}

	// Returns true when the animation wraps back to its first frame
	private boolean advanceFrame() {
		// With duration 1 on a 2-frame row: ticks 1 stays, ticks 2 moves to frame 1, then two more
		// draws wrap to frame 0 and return true.
		++this.frameTicks;
		if (this.frameTicks > this.frameSet.frameDurations[this.animId][this.frameIndex]) {
			++this.frameIndex;
			this.frameTicks = 0;
			if (this.frameIndex >= this.frameSet.frameNumbers[this.animId].length) {
				this.frameIndex = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks up through FrameSet.tileAt with the current action and frame position.
	 */
	public final int getFrameTile(int frameIdx) {
	    return FrameSet.tileAt(this.frameSet, this.animId, this.frameIndex, 0);
	}

	/**
	 * The frame number and durations come from this.frameSet and animId; fSet and imgSet only
	 * supply what is painted for that number.
	 */
	public final void drawFrame(Graphics g, Image[] imgSet, FrameSet fSet, int x, int y) {
		if (this.active) {
			FrameSet.paint(g, imgSet, fSet, this.currentFrame(), x, y, false, false);
			// Skipping the advance freezes the animation on its current frame.
			if (!this.paused && !BattleState.gamePaused) {
				this.finished = this.advanceFrame();
			}
		}

	}

	/**
	 * Same as drawFrame but with the instance's own images and frameSet.
	 */
	public final void drawFrameAt(Graphics g, int x, int y) {
		if (this.active) {
			FrameSet.paint(g, this.images, this.frameSet, this.currentFrame(), x, y, false, false);
			if (!this.paused && !BattleState.gamePaused) {
				this.finished = this.advanceFrame();
			}
		}

	}

	/**
	 * Same as drawFrameAt with horizontal and vertical flipping passed to FrameSet.paint.
	 */
	public final void drawFrameFlipped(Graphics g, int x, int y, boolean hFlip, boolean vFlip) {
		if (this.active) {
			FrameSet.paint(g, this.images, this.frameSet, this.currentFrame(), x, y, hFlip, vFlip);
			if (!this.paused && !BattleState.gamePaused) {
				this.finished = this.advanceFrame();
			}
		}

	}

	/**
	 * Types 18 and 19 share set 18; any other value stores animType but keeps the previous
	 * frameSet and images. The action and frame position are kept, so callers follow with
	 * setAction.
	 */
	public final void setAnimType(byte type) {
		this.animType = type;
		switch (this.animType) {
			case 0 :
				this.frameSet = BattleState.anim0Frames;
				this.images = BattleState.anim0Images;
				return;
			case 1 :
				this.frameSet = BattleState.anim1Frames;
				this.images = BattleState.anim1Images;
				return;
			case 2 :
				this.frameSet = BattleState.anim2Frames;
				this.images = BattleState.anim2Images;
				return;
			case 3 :
				this.frameSet = BattleState.anim3Frames;
				this.images = BattleState.anim3Images;
				return;
			case 4 :
				this.frameSet = BattleState.anim4Frames;
				this.images = BattleState.anim4Images;
				return;
			case 5 :
				this.frameSet = BattleState.anim5Frames;
				this.images = BattleState.anim5Images;
				return;
			case 6 :
				this.frameSet = BattleState.anim6Frames;
				this.images = BattleState.anim6Images;
				return;
			case 7 :
				this.frameSet = BattleState.anim7Frames;
				this.images = BattleState.anim7Images;
				return;
			case 8 :
				this.frameSet = BattleState.anim8Frames;
				this.images = BattleState.anim8Images;
				return;
			case 9 :
				this.frameSet = BattleState.anim9Frames;
				this.images = BattleState.anim9Images;
				return;
			case 10 :
				this.frameSet = BattleState.anim10Frames;
				this.images = BattleState.anim10Images;
				return;
			case 11 :
				this.frameSet = BattleState.anim11Frames;
				this.images = BattleState.anim11Images;
				return;
			case 12 :
				this.frameSet = BattleState.anim12Frames;
				this.images = BattleState.anim12Images;
				return;
			case 13 :
				this.frameSet = BattleState.anim13Frames;
				this.images = BattleState.anim13Images;
				return;
			case 14 :
				this.frameSet = BattleState.anim14Frames;
				this.images = BattleState.anim14Images;
				return;
			case 15 :
				this.frameSet = BattleState.anim15Frames;
				this.images = BattleState.anim15Images;
				return;
			case 16 :
				this.frameSet = BattleState.anim16Frames;
				this.images = BattleState.anim16Images;
				return;
			case 17 :
				this.frameSet = BattleState.anim17Frames;
				this.images = BattleState.anim17Images;
				return;
			case 18 :
			case 19 :
				this.frameSet = BattleState.anim18Frames;
				this.images = BattleState.anim18Images;
				return;
			default :
				return;
		}
	}

	/**
	 * Plays row anim of fSet instead of animId, but shares frameIndex and frameTicks with the
	 * instance; active and paused are not checked and finished is not set.
	 */
	public final void drawAnimation(Graphics g, int anim, int x, int y, FrameSet fSet, Image[] imgSet,
			boolean hFlip, boolean vFlip, boolean unused) {
		try {
			// If paint or the lookup throws, e.g. frameIndex left over from a longer row, the tick
			// is skipped and the exception is printed rather than passed on.
			FrameSet.paint(g, imgSet, fSet, fSet.frameNumbers[anim][this.frameIndex], x, y, hFlip, vFlip);
			++this.frameTicks;
			if (this.frameTicks > fSet.frameDurations[anim][this.frameIndex]) {
				++this.frameIndex;
				this.frameTicks = 0;
				if (this.frameIndex >= fSet.frameNumbers[anim].length) {
					this.frameIndex = 0;
				}
			}
		} catch (RuntimeException exception) {
			exception.printStackTrace();
		}

	}
}
