/*
 * Shows fixed text pages that scroll over an image loaded for each page. The constructor wraps
 * every text into fixed-width lines of characters, rounds the view height down to whole lines and
 * starts loading page 0. startLoad resets the text position and scroll limit and fetches
 * "r<page>.png" on a new thread, marking loading until the image is read. drawPage draws each
 * character in its own cell from textY down; drawArrow paints small triangles, and launchAppLink
 * opens a URL held in an application property.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling text pages, each shown with an image loaded in the background
public final class StoryReader {

	/**
	 * Index into pages used by startLoad for the scroll limit.
	 */
	int currentPage;
	/**
	 * Set to 1 before the loader thread starts and back to 0 by that thread once loading ends,
	 * whether or not an image was read.
	 */
	int loading;
	/**
	 * Top of the first text row; startLoad puts it at 55.
	 */
	int textY;
	/**
	 * How far the text runs past the visible area, or 0 when it fits.
	 */
	int maxScrollY;
	Font font;
	/**
	 * Width of one fixed character, used as the cell width for every character in both wrapping
	 * and drawing.
	 */
	private final int charWidth;
	private final int lineHeight;
	/**
	 * Visible text height; the constructor rounds it down to a whole number of lines.
	 */
	int viewHeight;
	/**
	 * Indexed [page][line][character].
	 */
	char[][][] pages;
	Image pageImage;

	public StoryReader() {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.charWidth = this.font.charWidth('\u626f');
		this.lineHeight = this.font.getHeight() + 2;
		this.viewHeight = 160;
		this.pages = null;
		this.pageImage = null;

		// Must follow the charWidth assignment, since wrapping divides by it.
		this.splitPages();
		// Drops any partial line, e.g. with lineHeight 14: 160 / 14 = 11 lines, giving 154.
		this.viewHeight = this.viewHeight / this.lineHeight * this.lineHeight;
		this.currentPage = 0;
		this.startLoad(this.currentPage);
	}

	/**
	 * Anchor 17 is Graphics.TOP | HCENTER, so x is each character's centre. Nothing is clipped
	 * here; rows outside the view need the caller's clip.
	 */
	void drawPage(Graphics g, int pageIdx) {
		for (int row = 0; row < this.pages[pageIdx].length; ++row) {
			for (int col = 0; col < this.pages[pageIdx][row].length; ++col) {
				g.drawChar(this.pages[pageIdx][row][col], 15 + this.charWidth * col,
						this.textY + this.lineHeight * row, 17);
			}
		}
	}

	/**
	 * Draws an 11-pixel triangle in a fixed colour by stacking shrinking lines: 0 points up, 1
	 * down, 2 left, 3 right; any other value draws nothing but still sets the colour.
	 */
	static void drawArrow(Graphics g, int x, int y, int dir) {
		g.setColor(167, 120, 56);
		if (dir == 0) {
			g.drawLine(x, y + 5, x + 10, y + 5);
			g.drawLine(x + 1, y + 4, x + 9, y + 4);
			g.drawLine(x + 2, y + 3, x + 8, y + 3);
			g.drawLine(x + 3, y + 2, x + 7, y + 2);
			g.drawLine(x + 4, y + 1, x + 6, y + 1);
		} else if (dir == 1) {
			g.drawLine(x, y, x + 10, y);
			g.drawLine(x + 1, y + 1, x + 9, y + 1);
			g.drawLine(x + 2, y + 2, x + 8, y + 2);
			g.drawLine(x + 3, y + 3, x + 7, y + 3);
			g.drawLine(x + 4, y + 4, x + 6, y + 4);
		} else if (dir == 2) {
			g.drawLine(x + 4, y, x + 4, y + 10);
			g.drawLine(x + 3, y + 1, x + 3, y + 9);
			g.drawLine(x + 2, y + 2, x + 2, y + 8);
			g.drawLine(x + 1, y + 3, x + 1, y + 7);
			g.drawLine(x, y + 4, x, y + 6);
		} else if (dir == 3) {
			g.drawLine(x + 4, y + 4, x + 4, y + 6);
			g.drawLine(x + 3, y + 3, x + 3, y + 7);
			g.drawLine(x + 2, y + 2, x + 2, y + 8);
			g.drawLine(x + 1, y + 1, x + 1, y + 9);
			g.drawLine(x, y, x, y + 10);
		}
	}

	/**
	 * The scroll limit is taken from currentPage while the image comes from page, so callers set
	 * currentPage before calling. Example: 20 lines of 14 pixels in a 154-pixel view give 280 -
	 * 154 = 126.
	 */
	void startLoad(final int page) {
		this.textY = 55;
		this.maxScrollY = this.pages[this.currentPage].length * this.lineHeight - this.viewHeight > 0
				? this.pages[this.currentPage].length * this.lineHeight - this.viewHeight
				: 0;
		this.loading = 1;

		// Load the page image off the paint thread; loading drops to 0 when done
		new Thread() {
			public final void run() {
				// Cleared first so that the page shows no image while the new one loads.
				StoryReader.this.pageImage = null;
				// loadImage returns null on failure, so pageImage can still be null after loading
				// returns to 0.
				StoryReader.this.pageImage = StoryReader.loadImage("r" + page + ".png");
				StoryReader.this.loading = 0;
			}
		}.start();
	}

	private void splitPages() {
		// Each string becomes one page; no character is treated as a separator, so every character
		// is wrapped like text.
		String[] pageTexts = new String[]{
			"\u62e5\u6709\u72c2\u5251\u4e4b\u540d\u7684\u7ea2\u53d1\u5251\u58eb\u2014\u83b1\u62c9\uff0c\u8e0f\u4e0a\u5bfb\u8bbf\u90aa\u5251\u7684\u5f81\u9014\u3002\u7b49\u5f85\u5979\u7684\u5c06\u662f\u6b8b\u9177\u7684\u6218\u6597\uff0c\u65e0\u6cd5\u9884\u6599\u7684\u7ed3\u5c40\u3002\u300a\u4f20\u5947\u5251\u5723\u7eb5\u6a2a\u5929\u4e0b\u300b\u4e3b\u89d2\u62e5\u6709\u4e24\u628a\u5251\uff0c\u5404\u5177\u4e0d\u540c\u7279\u6027\uff0c\u5f3a\u5927\u7684\u72c2\u66b4\u5316\u72b6\u6001\uff0c\u7075\u6d3b\u642d\u914d\u6b66\u5668\u5207\u6362\uff0c\u723d\u5feb\u7684\u6218\u6597\u3002\u79ef\u7d2f\u7ecf\u9a8c\u7403\uff0c\u8d2d\u4e70\u65b0\u7684\u5927\u5251\u62db\u5f0f\uff0c\u53ef\u4ee5\u7075\u6d3b\u5c1d\u8bd5\u4e0d\u540c\u7684\u4e2a\u4eba\u7279\u8272\u7684\u6e38\u620f\u6253\u6cd5\u3002\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff01\uff09",
			"\u5bbf\u547d\u7b2c\u4e00\u7ae0\u300a\u5bbf\u547d\u4f20\u8bf4-\u5c01\u5370\u4e4b\u6212\u300b\u56f4\u7ed5\u5c11\u5e74\u8fea\u83ab\u63a2\u5bfb\u7236\u4eb2\u5931\u8e2a\u4e4b\u8c1c\u5c55\u5f00\uff0c\u7ee7\u800c\u5728\u5bbf\u547d\u7684\u6307\u5f15\u4e0b\u4e00\u6b65\u6b65\u8e0f\u4e0a\u8270\u9669\u7684\u5c01\u9b54\u4e4b\u8def\u3002\u65c5\u7a0b\u4e2d\uff0c\u8fea\u83ab\u7ed3\u8bc6\u4e86\u5b64\u5973\u5b89\u96c5\uff0c\u6084\u7136\u64ad\u4e0b\u7231\u7684\u79cd\u5b50\u3002\u4e24\u4eba\u643a\u624b\u7eb5\u6a2a\u56db\u5927\u6d77\u57df\uff0c\u641c\u5bfb\u7ebf\u7d22\uff0c\u4fee\u70bc\u8f6c\u804c\u2026\u2026\u5c01\u9b54\u8def\u8d8a\u8d70\u8d8a\u8fdc\uff0c\u79bb\u771f\u76f8\u5c31\u4e00\u5b9a\u8d8a\u6765\u8d8a\u8fd1\u5417\uff1f\u5982\u679c\u4f60\u8fd8\u6ca1\u6709\u4f53\u9a8c\u8fc7\u300a\u5bbf\u547d\u4f20\u8bf4-\u5c01\u5370\u4e4b\u6212\u300b\uff0c\u8fd8\u7b49\u4ec0\u4e48\uff0c\u9a6c\u4e0a\u514d\u8d39\u4e0b\u8f7d\uff0c\u9886\u6559RPG\u53f2\u4e0a\u6700\u60ca\u5fc3\u52a8\u9b44\u7684\u4eba\u9b54\u5927\u6218\u5427\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff01\uff09",
			"\u5c01\u9b54\u4e0d\u5f52\u8def\uff0c\u60b2\u559c\u4e00\u7ebf\u95f4\u3002\u65b0\u70ed\u529b\u5bbf\u547d\u7cfb\u5217RPG\u7eed\u4f5c\u964d\u4e34\uff0c\u7eed\u5199\u62ef\u6551\u631a\u7231\u7684\u534e\u7f8e\u7bc7\u7ae0\uff01\u627f\u88ad\u524d\u4f5c\u7cbe\u5f69\uff0c\u65b0\u7bc7\u54c1\u8d28\u66f4\u8d5e\uff01\u611f\u4eba\u81f3\u6df1\u7684\u8dcc\u5b95\u5267\u60c5\uff0c\u4e30\u5bcc\u6709\u8da3\u7684\u652f\u7ebf\u4efb\u52a1\uff0c\u66f4\u6709\u6781\u5177\u6311\u6218\u6027\u7684BOSS\u6218\u548c\u8d85\u4e30\u539a\u7684\u6e38\u620f\u5956\u52b1\uff0c\u5e26\u7ed9\u4f60\u524d\u6240\u672a\u6709\u7684\u723d\u5feb\u611f\uff01\u9a6c\u4e0a\u514d\u8d39\u4e0b\u8f7d\uff0c\u8ddf\u968f\u5973\u795e\u53ec\u5524\uff0c\u51b2\u7834\u5bbf\u547d\u67b7\u9501\uff0c\u7528\u7231\u5524\u9192\u6c89\u7761\u7684\u604b\u4eba\u5427\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff01\uff09",
			"\u6e38\u620f\u4ee5\u56fd\u5185\u6700\u53d7\u6b22\u8fce\u7684\u7535\u89c6\u7efc\u827a\u8282\u76ee\u300a\u5feb\u4e50\u5927\u672c\u8425\u300b\u4e3a\u539f\u578b\uff0c\u8282\u76ee\u4e3b\u6301\u4eba\u201c\u5feb\u4e50\u5bb6\u65cf\u201d\u534e\u4e3d\u53d8\u8eab\u6e38\u620f\u89d2\u8272\uff1a\u900d\u9065\u4f55\u5148\u751f\u3001\u4e10\u5e2e\u5e2e\u4e3b\u8c22\u5f53\u5a1c\u3001\u9e70\u4fa0\u7ef4\u5609\u3001RAP\u8bd7\u4eba\u6d77\u6d9b\u3001\u821e\u7f8e\u4eba\u5434\u6615\uff0c\u8054\u624b\u6f14\u7ece\u7206\u7b11\u6c5f\u6e56\u8f76\u4e8b\u3002\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff01\uff09|||||\u6e38\u620f\u4ee5\u56fd\u5185\u6700\u53d7\u6b22\u8fce\u7684\u7535\u89c6\u7efc\u827a\u8282\u76ee\u300a\u5feb\u4e50\u5927\u672c\u8425\u300b\u4e3a\u539f\u578b\uff0c\u8282\u76ee\u4e3b\u6301\u4eba\u201c\u5feb\u4e50\u5bb6\u65cf\u201d\u534e\u4e3d\u53d8\u8eab\u6e38\u620f\u89d2\u8272\uff1a\u900d\u9065\u4f55\u5148\u751f\u3001\u4e10\u5e2e\u5e2e\u4e3b\u8c22\u5f53\u5a1c\u3001\u9e70\u4fa0\u7ef4\u5609\u3001RAP\u8bd7\u4eba\u6d77\u6d9b\u3001\u821e\u7f8e\u4eba\u5434\u6615\uff0c\u8054\u624b\u6f14\u7ece\u7206\u7b11\u6c5f\u6e56\u8f76\u4e8b\u3002\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff01\uff09"
		};
		this.pages = new char[pageTexts.length][][];
		// Wrap each text into lines of a fixed number of characters
		int charsPerLine = (BattleState.screenWidth - 10) / this.charWidth;

		for (int pg = 0; pg < pageTexts.length; ++pg) {
			int textLen = pageTexts[pg].length();
			// Ceiling division: 30 characters at 13 per line give 2 full lines plus 1 for the
			// remainder, so 3.
			int numLines = textLen / charsPerLine + (textLen % charsPerLine == 0 ? 0 : 1);
			this.pages[pg] = new char[numLines][];
			int offset = 0;
			int line = 0;

			while (line < numLines) {
				// The end is clamped to textLen so the last line holds only the remaining
				// characters.
				this.pages[pg][line] = pageTexts[pg].substring(offset,
						offset + charsPerLine > textLen ? textLen : offset + charsPerLine).toCharArray();
				++line;
				offset += charsPerLine;
			}
		}

	}

	/**
	 * Returns false for a null or empty property name or value, or if the lookup or
	 * platformRequest throws; true means the request was handed to the platform.
	 */
	public static boolean launchAppLink(String propName) {
		if (propName != null && !"".equals(propName)) {
			try {
				String url = BattleState.midlet.getAppProperty(propName);
				if (url != null && !"".equals(url)) {
					BattleState.midlet.platformRequest(url);
					return true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * The leading "/" reads from the root of the application's resources; any failure is printed
	 * and gives null.
	 */
	static Image loadImage(String name) {
		Image img = null;

		try {
			img = Image.createImage("/" + name);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return img;
	}
}
