import java.util.Vector;

import javax.microedition.lcdui.Font;

// Breaks text into lines for drawing
public final class TextUtil {

	private TextUtil() {
	}

	/** The lines of text, each at most width pixels wide in the default font, from index start. */
	public static String[] wrap(String text, int width, int start) {
		Font font = Font.getDefaultFont();
		Vector lines = new Vector();
		int lineStart = start;
		int lineWidth = 0;
		for (int i = start; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(lineStart, i));
				lineStart = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (lineWidth + w > width && i > lineStart) {
				lines.addElement(text.substring(lineStart, i));
				lineStart = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		if (lineStart < text.length()) {
			lines.addElement(text.substring(lineStart));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
