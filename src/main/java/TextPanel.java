/*
 * Lays out text in a rectangular panel and pages through it. setText breaks a string into lines
 * that fit the inner width and hands them to setLines, which works out how many rows fit and can
 * shrink the panel to fit the text. paint draws rows from topLine, plus an optional frame with a
 * bobbing arrow and a scrollbar; handleInput moves topLine from keys latched in GameCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
	private int style;
	public boolean showScrollbar;
	public int posX;
	public int posY;
	public int width;
	public int height;
	private String[] lines;
	public int visibleLines;
	public int topLine;
	public static int padding = 4;
	public static int lineSpacing = 3;
	public static int scrollbarWidth = 5;
	private int arrowPhase = 0;
	public int bgColor = 0xFF000000;
	public int textColor = 0xFFFFFF;
	public int highlightColor = 0xFFFFFF;
	public int shadowColor = 0xFF666666;
	public int scrollColor = 0xFFAAAAAA;
	public Image arrow;
	private int align;

	public TextPanel(int style, int x, int y, int w, int h, int textColor, int highlightColor, int bg, int align,
			boolean scrollbar) {
		this.style = style;
		this.posX = x;
		this.posY = y;
		this.width = w;
		this.height = h;
		this.textColor = textColor;
		this.highlightColor = highlightColor;
		this.bgColor = bg;
		this.align = align;
		this.showScrollbar = scrollbar;
	}

	// Splits text into lines at '|' and wherever a line would exceed the panel width
	public final void setText(String text) {
		this.lines = null;
		int numLines = 0;
		Vector items = new Vector();
		int i = 0;
		StringBuffer lineBuf = new StringBuffer();
		// The inner width leaves padding on both sides and room for the scrollbar: a 176-wide
		// panel with the bar gives 176-8-5 = 163.
		int maxWidth = this.width - padding * 2;
		if (this.showScrollbar) {
			maxWidth -= scrollbarWidth;
		}

		int lastBreak = 0;

		while (i < text.length()) {
			char ch = text.charAt(i);
			if (ch == '|') {
				items.addElement(lineBuf.toString());
				lineBuf = new StringBuffer();
				++i;
				++numLines;
			} else {
				lineBuf.append(text.charAt(i));
				int lineWidth = GfxUtil.stringWidth(lineBuf.toString());
				++i;
				// The character that overflowed is removed and i stepped back, so it starts the
				// next line.
				if (lineWidth > maxWidth) {
					lineBuf.setLength(lineBuf.length() - 1);
					--i;
					items.addElement(lineBuf.toString());
					lineBuf = new StringBuffer();
					++numLines;
				}

				// Flushes the last line at the end of the text; a trailing '|' adds no empty line,
				// and empty text gives no lines.
				if (i == text.length() && lineBuf.length() > 0) {
					items.addElement(lineBuf.toString());
					++numLines;
				}
			}
		}

		this.lines = new String[numLines];

		for (int idx = 0; idx < numLines; ++idx) {
			this.lines[idx] = (String) items.elementAt(idx);
		}

		this.setLines(this.lines);
	}

	public final void setLines(String[] sourceLines) {
		int lineCount = sourceLines.length;
		this.lines = sourceLines;
		// One extra lineSpacing is added because the last row needs no gap below it: height 100
		// with font height 12 gives (100-8+3)/15 = 6 rows.
		this.visibleLines = (this.height - padding * 2 + lineSpacing) / (GfxUtil.fontHeight + lineSpacing);
		if (this.visibleLines > lineCount) {
			this.visibleLines = lineCount;
		}

		if ((this.align & 0x0F) == 1) {
			int maxWidth = 0;

			for (int i = 0; i < lineCount; ++i) {
				int lineW = GfxUtil.stringWidth(this.lines[i]);
				if (lineW > maxWidth) {
					maxWidth = lineW;
				}
			}

			// Low nibble 1 fits the width to the widest line plus padding, with no room for a
			// scrollbar.
			this.width = padding * 2 + maxWidth;
		}

		if ((this.align & 0xF0) == 0x10) {
			// High nibble 0x10 fits the height to the visible rows: 6 rows of 15 give 8+90 = 98.
			this.height = padding * 2 + (GfxUtil.fontHeight + lineSpacing) * this.visibleLines;
		}

	}

	public final void paint(int mode) {
		GfxUtil.fillRect(this.posX, this.posY, this.width, this.height, this.bgColor);
		int rowHeight = GfxUtil.fontHeight + lineSpacing;
		// Mode 2 draws left-aligned rows and mode 1 centred rows; any other mode draws no text.
		if ((mode & 0xFF) == 2) {
			for (int i = this.topLine; i < this.topLine + this.visibleLines && i < this.lines.length; ++i) {
				GfxUtil.drawString(this.lines[i], this.posX + padding,
						this.posY + padding + rowHeight * (i - this.topLine), this.textColor, this.highlightColor,
						16);
			}
		} else if ((mode & 0xFF) == 1) {
			for (int i = this.topLine; i < this.topLine + this.visibleLines && i < this.lines.length; ++i) {
				GfxUtil.drawAligned(this.lines[i], this.textColor, this.highlightColor, this.posX,
						this.posY + padding + rowHeight * (i - this.topLine), this.width,
						208, 16, Graphics.TOP | Graphics.HCENTER);
			}
		}

		if (this.style == 1) {
			GfxUtil.drawFrame(this.posX + 1, this.posY + 1, this.width - 2, this.height - 2, 2, 0xFF666666);
			// Style 1 needs arrow set; the arrow moves down 0, 1 and 2 pixels on successive
			// paints, then repeats.
			GfxUtil.drawImageClipped(this.arrow, 0, 0, this.arrow.getWidth(), this.arrow.getHeight(),
					0,
					this.posX + (this.width - this.arrow.getWidth() >> 1),
					this.posY + this.height - this.arrow.getHeight() - 2 - padding + this.arrowPhase);
			++this.arrowPhase;
			if (this.arrowPhase > 2) {
				this.arrowPhase = 0;
			}
		}

		if (this.showScrollbar) {
			int barX = this.posX + this.width - padding - scrollbarWidth;
			int barY = this.posY;
			int barH = this.height;
			GfxUtil.drawFrame(barX, barY, scrollbarWidth, barH, 1, this.shadowColor);
			// The track has one position per possible topLine: 10 lines with 6 visible give 5, so
			// a 100-high bar with topLine 2 puts the knob from 40 to 60 below barY.
			int scrollTrack = this.lines.length - this.visibleLines + 1;
			int knobTop = barY + barH * this.topLine / scrollTrack;
			int knobBot = barY + barH * (this.topLine + 1) / scrollTrack;
			int knobH = knobBot - knobTop;
			int knobW = scrollbarWidth - 2;
			if (knobW < 1) {
				knobW = 1;
			}

			GfxUtil.fillRect(barX + 1, knobTop, knobW, knobH, this.scrollColor);
		}

	}

	// Returns true when there is nothing to show or the end of the text was reached
	public final boolean handleInput() {
		if (this.lines != null && this.lines.length != 0) {
			switch (this.style) {
				case 0:
					// 4100 combines the flags of codes -1/1 and KEY_NUM2; 8448 below combines
					// codes -2/6 and KEY_NUM8.
					if (GameCanvas.isKeyPressed(4100)) {
						--this.topLine;
						if (this.topLine < 0) {
							this.topLine = 0;
						}
					} else if (GameCanvas.isKeyPressed(8448)) {
						++this.topLine;
						// Returns true only when scrolling down is tried past the last full page,
						// with topLine clamped to that page.
						if (this.topLine + this.visibleLines > this.lines.length) {
							this.topLine = this.lines.length - this.visibleLines;
							return true;
						}
					}
					break;
				case 1:
					// 327712 combines the flags of codes -5/20, -6/21 and KEY_NUM5; each press
					// turns a page, and at the end it steps back and returns true.
					if (GameCanvas.isKeyPressed(327712)) {
						this.topLine += this.visibleLines;
						if (this.topLine >= this.lines.length) {
							this.topLine -= this.visibleLines;
							return true;
						}
					}
				default:
			}
			return false;
		} else {
			return true;
		}
	}
}
