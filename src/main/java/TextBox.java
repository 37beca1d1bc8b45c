import javax.microedition.lcdui.Graphics;

public class TextBox {
	private String[] lines = null;

	private int fontId;

	private int frameStyle;

	private int alignment;

	private int iconIndex = -1;

	private int padding = 6;

	private int textX, textY;

	public boolean visible = true;

	public int x, y, width, height;

	public int lineOffset = 0;

	public String text;

	public TextBox(String strText) {
		init(strText, 0, 0, Graphics.TOP | Graphics.HCENTER, -1, -1, -1, -1, true);
	}

	/**
	 * Creates a new Text Box Object from the specifications given.
	 */
	public TextBox(String strText, int fontId, int frameStyle, int alignment,
			int x, int y, int width, int height, boolean borderToFit) {
		init(strText, fontId, frameStyle, alignment, x, y, width, height,
				borderToFit);
	}

	/**
	 * Creates a new Text Box Object from the specifications given.
	 */
	public TextBox(String strText, int fontId, int frameStyle, int alignment,
			int x, int y, int width, int height, boolean borderToFit,
			int padding) {

		// Padding must be set before init, which uses it for wrapping and sizing.
		this.padding = padding;
		
		init(strText, fontId, frameStyle, alignment, x, y, width, height,
				borderToFit);
	}

	private void init(String strText, int fontId, int frameStyle,
			int alignment, int x, int y, int width, int height,
			boolean borderToFit) {
		int longestLine;
		this.fontId = fontId;
		this.frameStyle = frameStyle;
		this.alignment = alignment;

		text = strText;

		// Null text gives a 10 by 10 centred box with no lines, which paint skips.
		if (strText == null) {
			setBounds(-1, -1, 10, 10);
			return;
		}

		try {

			setBounds(x, y, width, height);

			longestLine = GameFont.measureWidth(fontId, strText);

			if (longestLine + padding * 2 > this.width) {

				lines = GameFont.wrapText(fontId, strText, this.width
						- padding * 2);

				longestLine = 0;

				for (int i = 0; i < lines.length; i++) {

					if (GameFont.measureWidth(fontId, lines[i]) > longestLine) {

						longestLine = GameFont.measureWidth(fontId, lines[i]);
					}
				}
			} else {

				lines = new String[] { strText };

			}

			if (borderToFit) {

				// Passing -1 re-centres the resized box. Each line takes its height plus a 1-pixel
				// gap, minus the trailing gap, plus padding. Three 8-pixel lines with padding 6
				// give 3*9-1+12 = 38.
				setBounds(-1, -1, longestLine + padding * 2, lines.length
						* (GameFont.getLineHeight(fontId) + 1) - 1 + padding
						* 2);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Sets a position for the Text Box object.
	 */
	public void setBounds(int x, int y, int width, int height) {

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		// Assign Defaults When Needed
		if (width < 0 || width > 128) {

			this.width = 128;
		}
		if (height < 0) {

			this.height = 150;
		}
		if (x < 0) {

			this.x = (128 - this.width) / 2;
		}
		if (y < 0) {

			// Centres vertically in 160 pixels with 10 kept aside. A 50-pixel box gets y =
			// (160-60)/2 = 50.
			this.y = (160 - (10 + this.height)) / 2;
		}

		// Refresh TextX, TextY Position
		textX = padding;
		textY = padding;

		// Align Text
		if ((alignment & Graphics.HCENTER) != 0) {

			textX = this.width / 2;

			// iconIndex must already be set here, which is why setIcon assigns it before calling
			// setBounds.
			if (iconIndex >= 0) {

				textX += 5;
			}
		} else if ((alignment & Graphics.RIGHT) != 0) {

			textX = this.width - padding;

		} else if (iconIndex >= 0) {

			textX += 10;
		}
		if ((alignment & Graphics.VCENTER) != 0) {

			textY = this.height / 2;
		} else if ((alignment & Graphics.BOTTOM) != 0) {

			textY = this.height - padding;
		}
	}

	/**
	 * Attaches an icon to the left of the text.
	 */
	public void setIcon(int iconIndex) {

		this.iconIndex = iconIndex;

		// Grows by 10 while moving left by 5, so the centre stays put; each call widens it again.
		// A box shorter than 8 grows by 8 around its centre to fit the 8-pixel icon.
		x -= 5;
		width += 10;

		if (height < 8) {
			y -= 4;
			height += 8;
		}

		setBounds(x, y, width, height);

	}

	/**
	 * Takes current line length and wraps the text to its current border
	 * length.
	 */
	public void wrapText() {

		int i, longestLine, maxWidth, oldLines = -1;
		String strLines = "";
		// Needs lines to be set; a box built from null text has none.
		int numberOfLines = lines.length;

		for (i = 0; i < numberOfLines; i++) {

			strLines += lines[i];

			if (i < (numberOfLines - 1)) {

				strLines += " ";
			}
		}

		longestLine = GameFont.measureWidth(fontId, strLines) + padding * 2;

		// Check for an Icon on the Border
		if (iconIndex >= 0) {

			maxWidth = width - 8;

		} else {

			maxWidth = width;
		}

		if (longestLine > maxWidth) {

			lines = GameFont.wrapText(fontId, strLines, maxWidth - padding
					* 2);
		} else {

			lines = new String[] { strLines };
		}

		// Height changes only when the line count does.
		if (numberOfLines != lines.length) {

			// Auto Update Height Adjustment
			setBounds(x, y, width, lines.length * (GameFont.getLineHeight(fontId)
					+ 1) - 1 + padding * 2);
		}
	}

	/**
	 * Set the textbox text.
	 * 
	 * @param text
	 *            the text string.
	 */
	public void setText(String text) {

		// Neither rewraps nor updates text, so the line can run past the frame until wrapText is
		// called.
		this.lines = new String[] { text };

	}

	/**
	 * Set the frame style.
	 * 
	 * @param frameStyle
	 *            the frame style.
	 */
	public void setFrameStyle(int frameStyle) {

		this.frameStyle = frameStyle;

	}

	/**
	 * Set the font.
	 * 
	 * @param fontId
	 *            the font ID.
	 */
	public void setFontId(int fontId) {

		this.fontId = fontId;

	}

	public void setVisible(boolean visible) {

		this.visible = visible;

	}

	/**
	 * Renders the Text Box on the Graphics Object given.
	 */
	public void paint(Graphics g) {

		try {

			if (!visible) {

				return;
			}

			// Draw Border
			GameFont.drawFrame(frameStyle, g, x, y, width, height);

			// Check for Icon
			if (iconIndex >= 0) {

				GameFont.drawIcon(iconIndex, g, x + padding, y
						+ (height - 8) / 2);
			}

			// Render Text Lines
			if (lines != null) {

				// A single line ignores lineOffset; only multi-line text scrolls by it.
				if (lines.length == 1) {
					GameFont.drawText(fontId, lines[0], g, x + textX, y
							+ textY, alignment);
				} else {

					for (int i = 0; i < lines.length; i++) {
						GameFont.drawText(fontId, lines[i], g, x + textX, y
								+ textY + i
								* (GameFont.getLineHeight(fontId) + 1)
								+ lineOffset, alignment);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
