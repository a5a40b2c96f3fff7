/*
 * Paints a 13-by-13 size grip of three diagonal groups, at offsets 0, 4 and 8. Each group is one
 * white line and then two gray lines, shifted one and two pixels toward the lower-right corner.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The resize grip of a status bar corner: angled lines, as Windows draws them.
 */
public class AngledLinesWindowsCornerIcon implements Icon {
	private static final Color WHITE_LINE_COLOR = new Color(255, 255, 255);
	private static final Color GRAY_LINE_COLOR = new Color(172, 168, 153);
	private static final int WIDTH = 13;
	private static final int HEIGHT = 13;

	public int getIconHeight() {
		return HEIGHT;
	}

	public int getIconWidth() {
		return WIDTH;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		for (int offset = 0; offset < 12; offset += 4) {
			g.setColor(WHITE_LINE_COLOR);
			// Offset 0 draws the longest line, from (x, y+12) to (x+12, y). Offset 8 draws the
			// shortest, from (x+8, y+12) to (x+12, y+8).
			g.drawLine(x + offset, y + 12, x + 12, y + offset);
			g.setColor(GRAY_LINE_COLOR);
			g.drawLine(x + offset + 1, y + 12, x + 12, y + offset + 1);
			g.drawLine(x + offset + 2, y + 12, x + 12, y + offset + 2);
		}
	}
}
