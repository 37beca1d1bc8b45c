/*
 * Measures, wraps and draws text for the game, and also draws simple framed boxes, gauges and
 * small icons. Font sizes 0 and 1 use fixed 5x8 cells cut from one shared bitmap image, while
 * every other size goes through the system Font returned by getFont. measureWidth, getCharWidth
 * and getLineHeight use the same split, so wrapped lines and the text that drawText later draws
 * agree on width. The bitmap lives in a static field that only the constructor fills, so a
 * GameFont must be constructed before bitmap text or icons can appear. The drawing routines set or
 * restore the clip to the full screen size read from SystemData.canvas.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏用字体.
 * <p>
 * <B>描述</B><br>
 * 0号和1号字体使用图片字库(/font_5x8.png)绘制,其他字号使用系统字体.
 * </p>
 */
public class GameFont {

	/** 字库画布 */
	private static Image fontImage;

	/**
	 * Loads the shared glyph image only on the first construction, because later instances see the
	 * field is already set. If loading fails, the exception is swallowed and the field stays null,
	 * and the bitmap draws in drawText and drawIcon then fail inside their own catch blocks.
	 */
	public GameFont() {
		if (fontImage == null) {
			try {
				fontImage = Image.createImage("/font_5x8.png");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 for null text. Bitmap sizes count 5 pixels per char, so "abc" gives 15 whatever
	 * the letters are.
	 */
	public static final int measureWidth(int fontSize, String text) {

		if (text == null) {
			return 0;
		}
		switch (fontSize) {
		case 0:
			return text.length() * 5;
		case 1:
			return text.length() * 5;
		default:
			return getFont(fontSize).stringWidth(text);
		}
	}

	/**
	 * 换行. 该方法得到一个数组.
	 * <p>
	 * 
	 * @param fontSize
	 *            int
	 * @param text
	 *            String
	 * @param width
	 *            int
	 * @return String[]
	 */
	public static final String[] wrapText(int fontSize, String text, int width) {

		try {
			if (text == null)
				return null;

			// A line is emitted only once it holds at least one char, so there can be at most
			// text.length() lines and this capacity is enough.
			final String[] result = new String[(text.length() + 1)];
			String str = new String();
			char chr;
			int line = 0;
			int breakPos = 0;
			for (int i = 0; i < text.length(); i++) {
				chr = text.charAt(i);

				// Spaces and tabs are not measured here. They only record a possible break point,
				// so a line can end on trailing whitespace without forcing a wrap.
				if (chr != ' ' && chr != '\t') {
					str = str + chr;
					// Example with size 0 and width 10 for "ab cd": "ab" is 10 wide and fits, the
					// space sets breakPos to 2, and "ab c" is 20 wide, so "ab" is emitted and "c"
					// carries over. "cd" then fits and is flushed at the end.
					if (measureWidth(fontSize, str) > width) {
						// When the line has no space, the break goes just before the char that
						// overflowed. For "abc" at width 10 this emits "ab" and keeps "c".
						if (breakPos == 0) {
							breakPos = str.length() - 1;
						}

						result[line++] = str.substring(0, breakPos);
						// The space at the break is dropped so the next line does not start with
						// it. A forced break keeps every char.
						if (str.charAt(breakPos) == ' ') {
							str = str.substring(breakPos + 1);
						} else {
							str = str.substring(breakPos);
						}

						breakPos = 0;
					}
				}

				else {
					// Tabs are stored as a single space, so they wrap like spaces.
					breakPos = str.length();
					str = str + ' ';
				}
			}

			if (str != null && str.length() > 0) {
				result[line++] = str;
			}

			// Copies the result into an array sized to the real line count.
			final String[] res = new String[line];
			for (int i = 0; i < line; i++) {
				res[i] = result[i];
			}
			return res;
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * 换行.<seealso>wrapText()</seealso><br>
	 * 该方法把一个字符串数组进行换行,换行终止符为"<BR>".
	 * 每行至少10个字符后,超出指定宽度时,从该字符或该字符前面的空格进行换行.
	 * "<C>"标记当前行,"<V>"插入版本号.
	 * <p>
	 * 
	 * @param fontSize
	 *            int
	 * @param text
	 *            String[]
	 * @param width
	 *            int
	 * @return Object[] 行数组和每行的标记数组
	 */
	public static final Object[] wrapMarkup(int fontSize, String[] text,
			int width) {
		try {
			// Output is capped at 2048 lines. Going past that throws, and the catch below turns it
			// into a null return, as it does for a null text array.
			final String[] result = new String[2048];
			final int[] colors = new int[2048];
			char chr;
			int line = 0;
			int charPos = 0;
			int breakPos = 0;
			String str = new String();
			for (int j = 0; j < text.length; j++) {
				// The index advances by hand because markup tags skip 3 or 4 chars. str is not
				// cleared between array elements, so consecutive elements join onto the same line
				// unless a <BR> separates them.
				for (int i = 0, len = text[j].length(); i < len;) {
					chr = text[j].charAt(i);
					String s = null;
					if (chr == '<') {
						// 检查是否是标记
						try {
							// Near the end of the element the substring throws and s stays null,
							// so a lone '<' falls through and is kept as an ordinary char.
							s = text[j].substring(i, i + 4);
						} catch (final Exception ex) {
						}
						// <BR> ends the line even when it is empty, and it resets the break
						// tracking. The new line does not inherit the previous line's mark.
						if ("<BR>".equals(s)) {
							result[line++] = str;
							str = new String();
							charPos = 0;
							breakPos = 0;
							i += 4;
							continue;
						} else {
							try {
								s = text[j].substring(i, i + 3);
							} catch (final Exception ex) {
							}
							if ("<C>".equals(s)) {
								// Marks the line being built. When that line later wraps, the mark
								// is copied onto each following line.
								colors[line] = 1;
								i += 3;
								continue;
							} else if ("<V>".equals(s)) {
								str = str + MsPacman.version;
								// The inserted version text counts toward the 10-char minimum
								// before a wrap is allowed.
								charPos = str.length();
								i += 3;
								continue;
							}
						}
					}
					// The break point is recorded before the space is appended, so it indexes the
					// space itself.
					if (chr == ' ') {
						breakPos = charPos;
					} else if (charPos >= 10
							&& measureWidth(fontSize, (str + chr)) >= width) {

						// Falls back to breaking before the last char when no space was seen, or
						// when the overflow happens at the first char of an element.
						if (i == 0 || breakPos == 0) {
							breakPos = str.length() - 1;
						}

						result[line++] = str.substring(0, breakPos);
						// Wrapped continuation lines keep the mark of the line they came from.
						colors[line] = colors[line - 1];

						if (str.charAt(breakPos) == ' ') {
							str = str.substring(breakPos + 1);
						} else {
							str = str.substring(breakPos);
						}

						breakPos = 0;
						charPos = str.length();
					}
					// The char that triggered a wrap is appended only after the split, so it
					// starts or continues the new line.
					str = str + chr;
					charPos++;
					i++;
				}

			}

			if (str != null && str.length() > 0) {
				result[line++] = str;
			}

			final String[] words = new String[line];
			final int[] cMap = new int[line];
			for (int i = 0; i < line; i++) {
				words[i] = result[i];
				cMap[i] = colors[i];
			}
			// Element 0 is the String[] of lines and element 1 is the int[] of marks, both the
			// same length, with 1 meaning marked and 0 plain.
			return new Object[] { words, cMap };

		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * 获取字体对象.
	 * <p>
	 * 
	 * @param fontSize
	 *            int
	 * @return Font
	 */
	public static final Font getFont(int fontSize) {
		// Size -2 gets the large system font and every other size gets the small one, including 0
		// and 1 when a system font is asked for.
		switch (fontSize) {
		case -2:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
		default:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		}
	}

	public static final int getCharWidth(int fontSize) {

		switch (fontSize) {
		case 0:
			return 5;
		case 1:
			return 5;
		default:
			// System fonts are proportional, so the width of 'w' serves as one per-char figure.
			return getFont(fontSize).charWidth('w');
		}

	}

	/**
	 * 获取文本的高度.
	 * <p>
	 * 
	 * @param fontSize
	 *            int
	 * @return int
	 */
	public static final int getLineHeight(int fontSize) {
		switch (fontSize) {
		case 0:
			return 8;
		case 1:
			return 8;
		default:
			// Bitmap sizes use the 8-pixel cell height.
			return getFont(fontSize).getHeight();
		}
	}

	/**
	 * 字库图片中各字符的左上角坐标(x, y).
	 */
	private static int[][] glyphOffsets = new int[][] { { 0, 0 }, { 5, 0 },
			{ 10, 0 }, { 15, 0 }, { 20, 0 }, { 25, 0 }, { 30, 0 }, { 35, 0 },
			{ 40, 0 }, { 45, 0 }, { 0, 8 }, { 5, 8 }, { 10, 8 }, { 15, 8 },
			{ 20, 8 }, { 25, 8 }, { 30, 8 }, { 35, 8 }, { 40, 8 }, { 45, 8 },
			{ 0, 16 }, { 5, 16 }, { 10, 16 }, { 15, 16 }, { 20, 16 },
			{ 25, 16 }, { 30, 16 }, { 35, 16 }, { 40, 16 }, { 45, 16 },
			{ 0, 24 }, { 5, 24 }, { 10, 24 }, { 15, 24 }, { 20, 24 },
			{ 25, 24 }, { 30, 24 }, { 35, 24 }, { 40, 24 }, { 45, 24 },
			{ 0, 32 }, { 5, 32 }, { 10, 32 }, { 15, 32 }, { 20, 32 },
			{ 25, 32 }, { 30, 32 }, { 35, 32 }, { 40, 32 }, { 45, 32 },
			{ 0, 40 }, { 5, 40 }, { 10, 40 }, { 15, 40 }, { 20, 40 },
			{ 25, 40 }, { 30, 40 }, { 35, 40 }, { 40, 40 }, { 45, 40 },
			{ 0, 48 }, { 5, 48 }, { 10, 48 }, { 15, 48 }, { 20, 48 },
			{ 25, 48 }, { 30, 48 }, { 35, 48 }, { 40, 48 }, { 45, 48 },
			{ 50, 0 }, { 58, 0 }, { 66, 0 }, { 74, 0 }, { 82, 0 }, { 90, 0 },
			{ 50, 8 }, { 58, 8 }, { 66, 8 }, { 74, 8 }, { 82, 8 }, { 90, 8 },
			{ 50, 16 }, { 58, 16 }, { 66, 16 }, { 74, 16 }, { 82, 16 },
			{ 90, 16 }, { 50, 24 }, { 58, 24 }, { 66, 24 }, { 74, 24 },
			{ 82, 24 }, { 90, 24 }, { 50, 32 }, { 58, 32 }, { 66, 32 },
			{ 74, 32 }, { 82, 32 }, { 90, 32 }, { 50, 40 }, { 58, 40 },
			{ 66, 40 }, { 74, 40 }, { 82, 40 }, { 90, 40 }, { 0, 8 }, { 5, 8 },
			{ 10, 8 }, { 15, 8 }, { 20, 8 }, { 25, 8 }, { 30, 8 }, { 35, 8 },
			{ 40, 8 }, { 45, 8 }, { 0, 16 }, { 5, 16 }, { 10, 16 },
			{ 15, 16 }, { 20, 16 }, { 25, 16 }, { 30, 16 }, { 35, 16 },
			{ 40, 16 }, { 45, 16 }, { 0, 24 }, { 5, 24 }, { 10, 24 },
			{ 15, 24 }, { 20, 24 }, { 25, 24 }, { 30, 24 }, { 35, 24 },
			{ 40, 24 }, { 45, 24 }, };

	/**
	 * 显示文本. 0号和1号字体从字库图片中逐字绘制,其他字号使用系统字体.
	 * <p>
	 * 
	 * @param fontSize
	 *            int 字号
	 * @param msg
	 *            String 要显示的字符串
	 * @param g
	 *            Graphics 图形上下文Graphics
	 * @param x
	 *            int 锚点x坐标
	 * @param y
	 *            int 锚点y坐标
	 * @param anchor
	 *            int 锚点
	 */
	public static final void drawText(int fontSize, String msg, Graphics g,
			int x, int y, int anchor) {

		if (fontSize == 0 || fontSize == 1) {

			final int charWidth = getCharWidth(fontSize);// tiny为5，small为5
			final int lineHeight = getLineHeight(fontSize);// 为8

			// Alignment uses the width of the whole msg, so a string holding newlines is aligned
			// as if it were one line.
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= measureWidth(fontSize, msg) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= measureWidth(fontSize, msg);
			}

			if ((anchor & Graphics.VCENTER) != 0) {
				y -= lineHeight / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lineHeight;
			}

			// Saves the aligned start x so each newline returns to it.
			final int fx = x;

			for (int i = 0; i < msg.length(); i++) {
				final char c = msg.charAt(i);
				int k = -1;
				switch (c) {
				// Newline moves down one cell plus a 1-pixel gap. Tab advances four cells, and
				// space advances one cell without drawing.
				case 10:
					x = fx;
					y += lineHeight + 1;
					break;
				case 9:
					x += 4 * charWidth;
					break;
				case 32:
					x += getCharWidth(fontSize);
					break;
				default:
					// 字符在字库中的序号:数字0-9,字母10-35,符号从36开始
					switch (c) {
					case 7:
						k++;
					case 6:
						k++;
					case 5:
						k++;
					case 4:
						k++;
					case 3:
						k++;
					case 33:
						k++;
					case 39:
						k++;
					case 36:
						k++;
					case 37:
						k++;
					case 43:
						k++;
					case 2:
						k++;
					case 35:
						k++;
					case 42:
						k++;
					case 41:
						k++;
					case 40:
						k++;
					case 93:
						k++;
					case 91:
						k++;
					case 62:
						k++;
					case 60:
						k++;
					case 61:
						k++;
					case 92:
						k++;
					case 47:
						k++;
					case 64:
						k++;
					case 1:
						k++;
					case 34:
						k++;
					case 94:
						k++;
					case 95:
						k++;
					case 59:
						k++;
					case 58:
						k++;
					case 63:
						k++;
					case 44:
						k++;
					case 46:
						k++;
					case 45:
						k++;
					case 38:
						k++;
					case 90:
					case 122:
						k++;
					case 89:
					case 121:
						k++;
					case 88:
					case 120:
						k++;
					case 87:
					case 119:
						k++;
					case 86:
					case 118:
						k++;
					case 85:
					case 117:
						k++;
					case 84:
					case 116:
						k++;
					case 83:
					case 115:
						k++;
					case 82:
					case 114:
						k++;
					case 81:
					case 113:
						k++;
					case 80:
					case 112:
						k++;
					case 79:
					case 111:
						k++;
					case 78:
					case 110:
						k++;
					case 77:
					case 109:
						k++;
					case 76:
					case 108:
						k++;
					case 75:
					case 107:
						k++;
					case 74:
					case 106:
						k++;
					case 73:
					case 105:
						k++;
					case 72:
					case 104:
						k++;
					case 71:
					case 103:
						k++;
					case 70:
					case 102:
						k++;
					case 69:
					case 101:
						k++;
					case 68:
					case 100:
						k++;
					case 67:
					case 99:
						k++;
					case 66:
					case 98:
						k++;
					case 65:
					case 97:
						k++;
					case 57:
						k++;
					case 56:
						k++;
					case 55:
						k++;
					case 54:
						k++;
					case 53:
						k++;
					case 52:
						k++;
					case 51:
						k++;
					case 50:
						k++;
					case 49:
						k++;
					case 48:
						k++;
						if (fontSize == 1) {
							// Size 1 reads its glyph coordinates from entry 96 onward in
							// glyphOffsets instead of from entry 0.
							k += 96;
						}
						try {
							// The clip exposes a single cell, and the whole image is drawn shifted
							// by the glyph's coordinates so only that glyph lands at (x, y).
							g.setClip(x, y, charWidth, lineHeight);
							g.drawImage(fontImage, x - (glyphOffsets[k][0]), y
									- (glyphOffsets[k][1]), Graphics.TOP
									| Graphics.LEFT);

						} catch (Exception ex) {
						}
						x += charWidth;
						break;
					default:
						// Characters with no glyph still take up one cell of space.
						x += charWidth;
						break;
					}

				}
			}
			final int screenWidth = SystemData.canvas.screenWidth;
			final int screenHeight = SystemData.canvas.screenHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			// System fonts let Graphics handle the anchor directly.
			g.setFont(getFont(fontSize));
			g.drawString(msg, x, y, anchor);
		}
	}

	/** 槽的样式. */
	private static final int K_GAUGE_LEFT = 0;
	private static final int K_GAUGE_MID = K_GAUGE_LEFT + 1;

	/**
	 * 画槽,进度条.<br>
	 * 样式0和1在槽中画珠,进度的值在0，100的范围.
	 * <p>
	 * 
	 * @param g
	 *            Graphics
	 * @param style
	 *            int
	 * @param x
	 *            int
	 * @param y
	 *            int
	 * @param gaugeW
	 *            int
	 * @param gaugeH
	 *            int
	 * @param percent
	 *            int
	 */
	public static final void drawGauge(Graphics g, int style, int x, int y,
			int gaugeW, int gaugeH, int percent) {
		int frameId = 0;
		int barId = 0;
		final int gapX = 1;
		final int gapY = 2;
		int barWidth = -1;// 条宽度
		int barHeight = -1;// 条高度

		// Clears any clip left by an earlier bitmap draw so the whole gauge is visible.
		g.setClip(0, 0, SystemData.canvas.getWidth(),
				SystemData.canvas.getHeight());
		switch (style)
		// 选择画轮廓，条被画.
		{
		// Style 0 uses frame type 8 and every other style uses type 7. Both give a black fill with
		// one border, and the bar is frame type 9, a white fill.
		case K_GAUGE_LEFT:
			frameId = 8;
			barId = 9;

			barWidth = gaugeW - 2 * gapX;// 宽度除去边宽度
			barHeight = 6;

			break;
		default:
			frameId = 7;
			barId = 9;

			barWidth = gaugeW - 2 * gapX;// 宽度除去边宽度
			barHeight = 6;

			break;
		}

		drawFrame(frameId, g, x, y, gaugeW, gaugeH);// 画出整个槽.

		g.setClip(0, 0, SystemData.canvas.getWidth(),
				SystemData.canvas.getHeight());

		final int beadX = x + (gaugeW - barWidth) / 2;// 珠在横向剧中位置
		// The bar moves down through the inner height in proportion to percent. For example, with
		// y=0, gaugeH=50 and percent=50 the result is 2 + (40*50)/100 = 22.
		final int beadY = y + gapY + ((gaugeH - 2 * gapY - barHeight) * percent)
				/ 100; // 得到珠在纵向的合适位置
		// Only styles 0 and 1 draw the bar. Any other style shows just the empty frame.
		switch (style) {
		case K_GAUGE_LEFT:
		case K_GAUGE_MID:
			drawFrame(barId, g, beadX, beadY, barWidth, barHeight);
			break;
		default:
			break;
		}

	}

	/**
	 * 根据指定的类型画框框.
	 * <p>
	 * 
	 * @param frameType
	 *            int
	 */
	public static final void drawFrame(int frameType, Graphics g, int x, int y,
			int width, int height) {

		try {
			// -1 marks a color as unused. Valid RGB values are never negative, which is why the
			// checks below test for >= 0.
			int m1 = -1;
			int m2 = -1;
			int m3 = -1;
			int m4 = -1;
			switch (frameType) {
			case 1:
				m3 = 0xFF1C9C;
				m1 = 0xFF1C9C;
				m2 = 0xBF1576;
				m4 = 0x800E4E;
				break;
			case 2:
				m3 = 0x00;
				m1 = 0xFF1C9C;
				m2 = 0xBF1576;
				m4 = 0x800E4E;
				break;
			case 3:
				m3 = 0x0059BF;
				m1 = 0xFF1C9C;
				m2 = 0xBF1576;
				m4 = 0x808000;
				break;
			case 4:
				m3 = 0xFFFF00;
				m1 = 0xFFFF00;
				m2 = 0x808000;
				m4 = 0x00;
				break;
			case 5:
				m3 = 0x595959;
				m1 = 0xFF1C9C;
				m2 = 0xBF1576;
				m4 = 0x808000;
				break;
			case 6:
				m3 = 0x00;
				break;
			case 7:
			case 8:
				m3 = 0x00;// 填充颜色
				m2 = 0xFF1C9C;// 外边框颜色
				m4 = 0xFF1C9C;
				break;
			case 9:
				m3 = 0xFFFFFF;
				break;
			case 10:
				m3 = 0xFFFF00;
				m2 = 0xFFFF00;
				m4 = 0xFFFF00;
				break;
			default:
				m3 = 0x0059BF;
				m1 = 0xFF1C9C;
				m2 = 0xBF1576;
				m4 = 0x800E4E;
				break;
			}
			int deep = 0;

			g.setClip(0, 0, SystemData.canvas.getWidth(),
					SystemData.canvas.getHeight());
			// The fill is inset one pixel for each border that will be drawn. Type 1 has both
			// borders, so its fill covers x+2, y+2, width-4 and height-4, while type 9 has none
			// and fills the full rectangle.
			if (m3 >= 0) {
				// 底色
				deep = 0;
				if (m1 >= 0)
					deep++;
				if (m2 >= 0)
					deep++;
				g.setColor(m3);
				g.fillRect(x + deep, y + deep, width - 2 * deep, height - 2
						* deep);
			}
			// The inner border is drawn 2 pixels in from the edges.
			if (m1 >= 0) {
				// 内边框
				g.setColor(m1);
				g
						.drawLine(x + 2, y + 2, (x - 1) + (width) - 2,
								y + 2);
				g.drawLine(x + 2, y + (height) - 2 - 1, x + (width) - 2
						- 2, y + (height) - 2 - 1);
				g.drawLine(x + 2, y + (2), x + 2, y + (height) - 2
						- 1);
				g.drawLine(x + (width) - 2 - 1, y + (2), x + (width)
						- 2 - 1, y + (height) - 2 - 1);
			}
			// The outer border is drawn 1 pixel in from the edges, so the outermost pixel row and
			// column are never painted.
			if (m2 >= 0) {
				// 外边框
				g.setColor(m2);
				g
						.drawLine(x + 1, y + 1, (x - 1) + (width) - 1,
								y + 1);
				g.drawLine(x + 1, y + (height) - 1 - 1, x + (width) - 1
						- 1, y + (height) - 1 - 1);
				g.drawLine(x + 1, y + (2 - 1), x + 1, y + (height) - 1 - 1);
				g.drawLine(x + (width) - 1 - 1, y + (2 - 1), x
						+ (width) - 1 - 1, y + (height) - 1 - 1);

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * 画图标.
	 * <p>
	 * 
	 * @param index
	 *            int <br>
	 * @param x
	 *            int <br>
	 * @param y
	 *            int <br>
	 */
	public static final void drawIcon(int index, Graphics g, int x, int y) {
		try {

			// Icons use 8x8 cells taken from glyphOffsets starting at entry 70, which is just past
			// the 70 bitmap-font glyphs.
			g.setClip(x, y, 8, 8);
			g.drawImage(fontImage, x - glyphOffsets[index + 70][0], y
					- glyphOffsets[70 + index][1], Graphics.TOP | Graphics.LEFT);
			final int screenWidth = SystemData.canvas.screenWidth;
			final int screenHeight = SystemData.canvas.screenHeight;
			g.setClip(0, 0, screenWidth, screenHeight);

		} catch (Exception ex) {
		}
	}

}
