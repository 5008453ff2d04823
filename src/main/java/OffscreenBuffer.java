import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The field's floor, kept in an image that wraps around both ways: world pixel (x, y) is at
 * buffer pixel (x mod width, y mod height). setOffset paints only what a move uncovers, through
 * GameMap.paintRegion; the screen shows the buffer cut at (splitX, splitY) in four pieces.
 */
public final class OffscreenBuffer {

	public static OffscreenBuffer instance;

	public Image buffer;
	public Graphics bufferGraphics;
	public GameMap owner;
	public short width;
	public short height;
	// Buffer pixel of the world pixel at the top left of the view
	public int splitX;
	public int splitY;
	// The next setOffset repaints the whole buffer
	public boolean dirty;
	// World pixel at the top left of the view
	private int worldX;
	private int worldY;

	/** Moves the view's top left to world pixel (x, y), painting the floor it uncovers. */
	public void setOffset(int x, int y) {
		int dx = x - this.worldX;
		int dy = y - this.worldY;
		if (this.dirty || Math.abs(dx) >= this.width || Math.abs(dy) >= this.height) {
			this.dirty = false;
			this.fill(x, y, this.width, this.height);
		} else {
			if (dx > 0) {
				this.fill(this.worldX + this.width, y, dx, this.height);
			} else if (dx < 0) {
				this.fill(x, y, -dx, this.height);
			}
			if (dy > 0) {
				this.fill(x, this.worldY + this.height, this.width, dy);
			} else if (dy < 0) {
				this.fill(x, y, this.width, -dy);
			}
		}
		this.worldX = x;
		this.worldY = y;
		this.splitX = wrap(x, this.width);
		this.splitY = wrap(y, this.height);
	}

	// Paints the world rectangle into the buffer, in up to four pieces where it wraps
	private void fill(int x, int y, int w, int h) {
		int bufX = wrap(x, this.width);
		int bufY = wrap(y, this.height);
		int w1 = Math.min(w, this.width - bufX);
		int h1 = Math.min(h, this.height - bufY);
		this.fillPiece(x, y, w1, h1, bufX, bufY);
		this.fillPiece(x + w1, y, w - w1, h1, 0, bufY);
		this.fillPiece(x, y + h1, w1, h - h1, bufX, 0);
		this.fillPiece(x + w1, y + h1, w - w1, h - h1, 0, 0);
	}

	private void fillPiece(int x, int y, int w, int h, int bufX, int bufY) {
		if (w > 0 && h > 0) {
			this.owner.paintRegion(this.bufferGraphics, x, y, w, h, bufX, bufY);
		}
	}

	private static int wrap(int value, int size) {
		value %= size;
		return value < 0 ? value + size : value;
	}

	/** Copies the buffer's rectangle (srcX, srcY, w, h) to (destX, destY); empty pieces draw nothing. */
	public void paintRegion(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
		if (w > 0 && h > 0) {
			RandomUtil.drawRegion(g, this.buffer, srcX, srcY, w, h, destX, destY, Sprite.TRANS_NONE);
		}
	}
}
