package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Title border that paints an icon just before the title text. The title width used for layout
 * includes the icon, so the gap cut into the border fits both.
 */
public class TitledIconBorder extends TitledBorder {
	/**
	 * Overwritten on every paint and holds no state between calls. Its x keeps the previous value
	 * if the justification resolves to none of LEFT, RIGHT or CENTER.
	 */
	private Point textLoc = new Point();
	protected Icon mIcon;

	/**
	 * Creates a TitledIconBorder.
	 * 
	 * @param title The title of the border
	 * @param icon  The icon painted in front of the title
	 */
	public TitledIconBorder(String title, Icon icon) {
		super(null, title, LEADING, TOP, null, null);
		this.mIcon = icon;
	}

	/**
	 * Paints the border for the specified component with the specified
	 * position and size.
	 * 
	 * @param c      the component for which this border is being painted
	 * @param g      the paint graphics
	 * @param x      the x position of the painted border
	 * @param y      the y position of the painted border
	 * @param width  the width of the painted border
	 * @param height the height of the painted border
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Border border = getBorder();

		// With no title, only the plain border is painted and no icon is drawn.
		if ((getTitle() == null) || getTitle().equals("")) {
			if (border != null) {
				border.paintBorder(c, g, x, y, width, height);
			}
			return;
		}

		Rectangle borderRect = new Rectangle(x + EDGE_SPACING, y + EDGE_SPACING, width - (EDGE_SPACING * 2),
				height - (EDGE_SPACING * 2));

		// The icon must be non-null whenever the title is non-empty.
		int iconWidth = mIcon.getIconWidth();
		int iconHeight = mIcon.getIconHeight();

		Font font = g.getFont();
		Color color = g.getColor();

		// Metrics must come from the title font. The caller's font and color are restored after
		// the text is drawn.
		g.setFont(getFont(c));
		FontMetrics fm = g.getFontMetrics();
		int fontHeight = fm.getHeight();
		int descent = fm.getDescent();
		int ascent = fm.getAscent();
		int strwid = fm.stringWidth(getTitle());

		// From here on, strwid is the icon plus the text. Every gap and justification below uses
		// this combined width.
		strwid += iconWidth;

		Insets insets;
		if (border != null) {
			insets = border.getBorderInsets(c);
		} else {
			insets = new Insets(0, 0, 0, 0);
		}

		int position = getTitlePosition();
		switch (position) {
		case ABOVE_TOP:
			borderRect.y += (ascent + descent + (Math.max(EDGE_SPACING, TEXT_SPACING * 2) - EDGE_SPACING));
			borderRect.height -= (ascent + descent + (Math.max(EDGE_SPACING, TEXT_SPACING * 2) - EDGE_SPACING));
			textLoc.y = borderRect.y - (descent + TEXT_SPACING);
			break;
		case DEFAULT_POSITION:
		case TOP:
			// Evaluates to ascent / 2. For example, an ascent of 12 moves the border line down 6
			// pixels so it runs through the title.
			int diff = Math.max(0, (ascent / 2) + EDGE_SPACING - EDGE_SPACING);
			borderRect.y += diff;
			borderRect.height -= diff;
			// Centers the baseline within the border's top inset.
			textLoc.y = borderRect.y - descent + (insets.top + ascent + descent) / 2;
			break;
		case BELOW_TOP:
			textLoc.y = borderRect.y + insets.top + ascent + TEXT_SPACING;
			break;
		case ABOVE_BOTTOM:
			textLoc.y = (borderRect.y + borderRect.height) - (insets.bottom + descent + TEXT_SPACING);
			break;
		case BOTTOM:
			borderRect.height -= (fontHeight / 2);
			textLoc.y = (borderRect.y + borderRect.height) - descent + (ascent + descent - insets.bottom) / 2;
			break;
		case BELOW_BOTTOM:
			borderRect.height -= fontHeight;
			textLoc.y = borderRect.y + borderRect.height + ascent + TEXT_SPACING;
			break;
		}

		// Turns LEADING, TRAILING and DEFAULT into absolute sides, which depend on the component's
		// orientation.
		int justification = getTitleJustification();
		if (isLeftToRight(c)) {
			if (justification == LEADING || justification == DEFAULT_JUSTIFICATION) {
				justification = LEFT;
			} else if (justification == TRAILING) {
				justification = RIGHT;
			}
		} else {
			if (justification == LEADING || justification == DEFAULT_JUSTIFICATION) {
				justification = RIGHT;
			} else if (justification == TRAILING) {
				justification = LEFT;
			}
		}
		switch (justification) {
		case LEFT:
			textLoc.x = borderRect.x + TEXT_INSET_H + insets.left;
			break;
		case RIGHT:
			textLoc.x = (borderRect.x + borderRect.width) - (strwid + TEXT_INSET_H + insets.right);
			break;
		case CENTER:
			textLoc.x = borderRect.x + ((borderRect.width - strwid) / 2);
			break;
		}

		if (border != null) {
			// The border is painted whole unless the title overlaps its line. Otherwise it is
			// painted in clipped pieces around the title.
			if (((position != TOP && position != DEFAULT_POSITION) || (borderRect.y <= (textLoc.y - ascent)))
					&& ((position != BOTTOM) || (borderRect.y + borderRect.height >= (textLoc.y + descent)))) {
				border.paintBorder(c, g, borderRect.x, borderRect.y, borderRect.width, borderRect.height);
			} else {
				Rectangle clipRect = new Rectangle();
				Rectangle saveClip = g.getClipBounds();

				// save left side of border
				clipRect.setBounds(saveClip);
				// Stops one pixel before the icon, so the icon's left edge stays clear.
				if (computeIntersection(clipRect, x, y, (textLoc.x - 1) - x, height)) {
					g.setClip(clipRect);
					border.paintBorder(c, g, borderRect.x, borderRect.y, borderRect.width, borderRect.height);
				}

				// save right side of border
				clipRect.setBounds(saveClip);
				if (computeIntersection(clipRect, textLoc.x + strwid + 1, y, (x + width) - (textLoc.x + strwid + 1),
						height)) {
					g.setClip(clipRect);
					border.paintBorder(c, g, borderRect.x, borderRect.y, borderRect.width, borderRect.height);
				}

				if ((position == TOP) || (position == DEFAULT_POSITION)) {
					// save bottom side of border
					clipRect.setBounds(saveClip);
					if (computeIntersection(clipRect, textLoc.x - 1, textLoc.y + descent, strwid + 2,
							(y + height) - textLoc.y - descent)) {
						g.setClip(clipRect);
						border.paintBorder(c, g, borderRect.x, borderRect.y, borderRect.width, borderRect.height);
					}
				} else {
					// save top side of border
					clipRect.setBounds(saveClip);
					if (computeIntersection(clipRect, textLoc.x - 1, y, strwid + 2, textLoc.y - ascent - y)) {
						g.setClip(clipRect);
						border.paintBorder(c, g, borderRect.x, borderRect.y, borderRect.width, borderRect.height);
					}
				}
				// Restores the caller's clip so later painting is not confined to the last piece.
				g.setClip(saveClip);
			}
		}

		g.setColor(getTitleColor());
		// The text starts after the icon, which takes the first iconWidth pixels.
		g.drawString(getTitle(), textLoc.x + iconWidth, textLoc.y);
		g.setFont(font);
		g.setColor(color);

		// Rendering icon
		int iconX = textLoc.x;
		// Centers the icon on the text baseline, not on the text box. For example, baseline 20
		// with a 16-pixel icon gives an icon spanning 12 to 28.
		int iconY = textLoc.y - iconHeight / 2;
		mIcon.paintIcon(c, g, iconX, iconY);
	}

	/**
	 * Reinitialize the insets parameter with this Border's current Insets.
	 * 
	 * @param c      the component for which this border insets value applies
	 * @param insets the object to be reinitialized
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		Border border = getBorder();
		// Used only when no font metrics are available.
		int fontHeight = 16;
		int descent = 0;
		int ascent = 16;

		if (border != null) {
			// An AbstractBorder fills the passed insets in place. Other borders return a new
			// Insets, which is copied.
			if (border instanceof AbstractBorder) {
				((AbstractBorder) border).getBorderInsets(c, insets);
			} else {
				Insets i = border.getBorderInsets(c);
				insets.top = i.top;
				insets.right = i.right;
				insets.bottom = i.bottom;
				insets.left = i.left;
			}
		} else {
			insets.left = insets.top = insets.right = insets.bottom = 0;
		}
		insets.left += EDGE_SPACING + TEXT_SPACING;
		insets.right += EDGE_SPACING + TEXT_SPACING;
		insets.top += EDGE_SPACING + TEXT_SPACING;
		insets.bottom += EDGE_SPACING + TEXT_SPACING;

		// Without a component or title, only the edge and text spacing are added.
		if (c == null || getTitle() == null || getTitle().equals("")) {
			return insets;
		}

		FontMetrics fm = c.getFontMetrics(getFont(c));
		if (fm != null) {
			descent = fm.getDescent();
			ascent = fm.getAscent();
			fontHeight = fm.getHeight();
		}

		int position = getTitlePosition();
		switch (position) {
		case ABOVE_TOP:
			insets.top += ascent + descent + (Math.max(EDGE_SPACING, TEXT_SPACING * 2) - EDGE_SPACING);
			break;
		case DEFAULT_POSITION:
		case TOP:
			insets.top += ascent + descent;
			// Only the TOP and default positions reserve room for the icon's height. The result is
			// the larger of the total top inset and that height.
			if (insets.top < mIcon.getIconHeight())
				insets.top = mIcon.getIconHeight();
			break;
		case BELOW_TOP:
			insets.top += ascent + descent + TEXT_SPACING;
			break;
		case ABOVE_BOTTOM:
			insets.bottom += ascent + descent + TEXT_SPACING;
			break;
		case BOTTOM:
			insets.bottom += ascent + descent;
			break;
		case BELOW_BOTTOM:
			insets.bottom += fontHeight;
			break;
		}
		return insets;
	}

	public Icon getIcon() {
		return mIcon;
	}

	public void setIcon(Icon mIcon) {
		this.mIcon = mIcon;
	}

	// Utility method which computes the intersection of the two
	// specified rectanges. The resulting intersection
	// is placed into the first rectangle. Returns a boolean indicating
	// whether the result is a valid rectangle with width and height > 0.
	private static boolean computeIntersection(Rectangle dest, int rx, int ry, int rw, int rh) {
		// Clamps the area to dest and writes the result back into dest. When false is returned,
		// dest may hold a negative size and must not be used.
		int x1 = Math.max(rx, dest.x);
		int x2 = Math.min(rx + rw, dest.x + dest.width);
		int y1 = Math.max(ry, dest.y);
		int y2 = Math.min(ry + rh, dest.y + dest.height);
		dest.x = x1;
		dest.y = y1;
		dest.width = x2 - x1;
		dest.height = y2 - y1;
		if (dest.width <= 0 || dest.height <= 0) {
			return false;
		}
		return true;
	}

	static boolean isLeftToRight(Component c) {
		return c.getComponentOrientation().isLeftToRight();
	}
}
