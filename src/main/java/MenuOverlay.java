/*
 * Builds and runs a vertical pop-up menu on a 128-pixel-wide screen, made of TextBox rows with an
 * optional header and a trailing BACK row. It can also switch into a locked text mode that shows a
 * scrollable page of wrapped lines. Every method reads and writes the shared short array layout:
 * layout[17] counts rows, layout[20] is 1 when row 0 is a header, layout[21] is the selected row,
 * layout[23] marks text mode, and layout[24] asks paint to recompute scrolling. paint(null)
 * performs that layout pass without drawing, and paint(g) then draws the backdrop, rows and gauge.
 */
import javax.microedition.lcdui.Graphics;

public class MenuOverlay {

	/**
	 * Row boxes indexed by absolute row. When layout[20] is 1, index 0 is the header and entries
	 * start at 1; in text mode this holds only the header, if there is one.
	 */
	private TextBox[] items;
	/**
	 * In text mode, the wrapped lines to draw; otherwise, the shared pool that addOptions appends
	 * each option list to.
	 */
	private String[] labels;
	/**
	 * Indexed by absolute row; each non-null group lists the positions in labels of that row's
	 * choices.
	 */
	private int[][] optionGroups;
	/**
	 * Current choice per absolute row; in text mode, it instead holds the per-line array returned
	 * by GameFont.wrapMarkup, and lines with a nonzero value are drawn centered.
	 */
	private int[] choiceIndexes;
	
	public int style;
	/**
	 * Box position and size in screen pixels; the code centers the box across 128 pixels and
	 * around vertical position layout[38].
	 */
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	
	// packed layout settings and menu state (fonts, frame styles, margins, selection, scrolling)
	private short[] layout;
	
	/**
	 * One flag per non-header row, indexed without the header offset; outside text mode, only rows
	 * whose flag is true can be selected.
	 */
	private boolean[] checked;
	
	private TextBox backdrop = null;
	private TextBox cursorBox = null;
	
	public MenuOverlay(String header, String[] entries, int[] icons, int style, boolean showBack) {
		
		this.style = style;
		
		// Indexes 5-7 are fonts (see setFontId), 11-13 are frame styles, 14 is the screen margin,
		// 16 holds the alignment bits, 37 is the maximum height and 38 the center row; the other
		// state slots are filled in below.
		layout = new short[41];
		layout[0] = 1;
		layout[1] = 1;
		layout[2] = 3;
		layout[3] = 3;
		layout[4] = 3;
		layout[5] = 0;
		layout[6] = 0;
		layout[7] = 0;
		layout[8] = 3;
		layout[9] = 3;
		layout[10] = 6;
		layout[11] = 3;
		layout[12] = 2;
		layout[13] = 2;
		layout[14] = 3;
		layout[15] = 4;
		layout[16] = 17;
		layout[25] = 1;
		layout[32] = 3;
		layout[29] = 3;
		layout[22] = 1;
		layout[33] = -1;
		layout[34] = 0;
		layout[35] = 0;
		layout[36] = 0;
		layout[37] = 150;
		layout[38] = 75;
		
		switch(this.style) {
			case 1:
				layout[6] = 0;
				break;
		}
		
		if (layout[15] != -1)
			backdrop = new TextBox("", layout[6], layout[15], Graphics.TOP | Graphics.LEFT, -1, -1, -1, -1, false);
		
		// With a null entry list, items stays null, so paint draws nothing.
		if (entries == null) return;
		
		try {
			if(header != null) {
				layout[20] = 1;
				// The row count is entries plus header (plus BACK), so 3 entries with a header and
				// BACK give layout[17] = 5.
				layout[17] = (short) (entries.length+1);
				
				if(showBack) {
					layout[17]++;
					layout[39] = 1; 
				}
				
				this.items = new TextBox[layout[17]];
				items[0] = new TextBox(header, layout[0], layout[1], layout[4], -1, -1, -1, -1, true, layout[2]);
			} else {
				layout[20] = 0;
				
				layout[17] = (short) entries.length;
				
				if(showBack) {
					layout[17]++;
					layout[39] = 1;
				}
				
				this.items = new TextBox[layout[17]];
			}
			
			// checked and layout[19] (visible rows) exclude the header; layout[18], the first
			// visible row, starts at the first entry.
			checked = new boolean[layout[17] - layout[20]];
			
			layout[19] = (short) (layout[17] - layout[20]); 
			layout[18] = layout[20];
			
			int maxHeight = 0;
			width = 0;
			height = 0;
			
			for(int i=0; i<entries.length; i++) {
				
				items[i+layout[20]] = new TextBox(entries[i], layout[6], layout[12], layout[10], -1, -1, -1, -1, true, layout[8]);
				checked[i] = true;
				
				if(icons != null && i < icons.length  && icons[i] >= 0) {
					items[i+layout[20]].setIcon(icons[i]);
				}
				
				if(this.width < items[i+layout[20]].width) this.width = items[i+layout[20]].width;
				// maxHeight becomes the tallest entry seen plus the row gap layout[9], i.e. the
				// row pitch.
				if(maxHeight < items[i+layout[20]].height) {
					maxHeight = items[i+layout[20]].height+layout[9];
				}
			}
			
			if(showBack) {
				items[layout[17]-1] = new TextBox("BACK", layout[6], layout[12], layout[10], -1, -1, -1, -1, true, layout[8]);
				items[layout[17]-1].setIcon(11);
			}
			
			if(layout[33] >= 0) {
				this.width += 2*(layout[34]+layout[36]);
			}
			
			if(layout[20] > 0) {
				if(this.width < items[0].width) this.width = items[0].width;
			}
			
			// Clamps the width so the box plus margin layout[14] on each side fits 128 pixels;
			// with margin 3 the cap is 122.
			if(this.width > 128-2*layout[14]) this.width = 128-2*layout[14];
			
			// Rows times pitch, minus the trailing gap: 3 rows of height 12 with gap 3 give 3×15−3
			// = 42, so offsetY = 75−21 = 54. The BACK row is counted here but was not measured for
			// maxHeight.
			this.height = (layout[17]-layout[20])*maxHeight-layout[9];
			
			if(layout[20] > 0) {
				this.height += items[0].height+layout[3];
			}
			
			this.offsetX = (128-width)/2;
			this.offsetY = layout[38]-(this.height/2);
			
			// Rows must be positioned before selectItem restyles them, and the enable step below
			// relies on the layout[21] value that selectItem sets.
			layoutItems();
			
			selectItem(0);
			
			if (layout[22] != 0 && layout[21] >= 0)
				setEnabled(true);
			
			// Makes the BACK slot (the last non-header index) selectable.
			if(showBack) {
				this.setItemChecked(layout[17]-layout[20]-1, true);
			}
			
			// With a null Graphics, paint only runs its layout pass (selectItem set layout[24]),
			// which trims the height and adds the gauge when the rows exceed the maximum height.
			paint(null);
			
		} catch (Exception e) { }
	}
	
	/**
	 * Moves every row, header included, by the difference from the current offset, so passing the
	 * current value changes nothing.
	 */
	public void setOffsetX(int offsetX) {
		
		try {
			int shift = offsetX - this.offsetX;
			for(int i=0; i< layout[17]; i++) {
				items[i].setBounds(items[i].x+shift, items[i].y, items[i].width, items[i].height);
			}
			this.offsetX = offsetX;
		} catch (Exception e) { }
		
	}
	
	/**
	 * Vertical counterpart of setOffsetX; paint uses it to re-center the box after resizing.
	 */
	public void setOffsetY(int offsetY) {
		
		try {
			int shift = offsetY - this.offsetY;
			for(int i=0; i< layout[17]; i++) {
				items[i].setBounds(items[i].x, items[i].y+shift, items[i].width, items[i].height);
			}
			this.offsetY = offsetY;
		} catch (Exception e) { }
		
	}
	
	/**
	 * Stores the outer width, then fits each entry to the inner width (outer width minus side
	 * padding when layout[33] >= 0). Rows are stretched when layout[25] is set and otherwise only
	 * shrunk if too wide; either way they are rewrapped. The header keeps its size.
	 */
	public void setWidth(int width) {
		
		try {
			this.width = width;
			if(layout[33] >= 0) {
				width -= 2*(layout[34]+layout[36]);
			}
			
			for(int i=layout[20]; i< layout[17]; i++) {
				if(layout[25] != 0 || items[i].width > width)
					items[i].setBounds(items[i].x, items[i].y, width, items[i].height);
				
				items[i].wrapText();
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Stacks rows top-down from offsetY, giving every entry the pitch of the first entry; the
	 * header is clamped to y >= 0 and followed by layout[3] instead of the usual gap.
	 */
	public void layoutItems() {
		
		try {
			int y = this.offsetY;
			int width = this.width-2*(layout[34]+layout[36]);
			int height = items[0].height+layout[9];
			
			if(layout[20] > 0 && y < 0) y = 0; 
			
			if(layout[20] > 0) height = items[layout[20]].height+layout[9];
			
			for(int i=0; i<layout[17]; i++) {
				
				if(i == 0 && layout[20] > 0) {
					if(layout[25] != 0) {
						items[i].setBounds(-1, y, width, items[0].height);
					} else {
						items[i].setBounds(-1, y, items[0].width, items[0].height);
					}
					// Together with the common step below, this advances y by the header height
					// plus layout[3]: a height of 10 with layout[3] = 3 moves y by 13.
					y += layout[3]-layout[9];
				} else {
					
					int itemWidth = width;
					
					if(layout[25] == 0 && items[i].width <= width) {
						itemWidth = items[i].width;
					}
					
					int itemX;
					
					// Bit 1 of layout[16] passes x = -1 to the box, bit 8 right-aligns the row
					// within the padded width, and otherwise the row starts after the left
					// padding.
					if((layout[16] & 1) != 0) {
						itemX = -1;
					} else if((layout[16] & 8) != 0) {
						itemX = offsetX + width - (itemWidth+layout[34]+layout[36]);
					} else {
						itemX = offsetX + layout[34]+layout[36];
					}
					
					items[i].setBounds(itemX, y, itemWidth, height-layout[9]);
					
					items[i].wrapText();
				}
				y += items[i].height+layout[9];
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Switches the menu into text mode: options are wrapped into lines and shown as a scrollable
	 * page, after which most row and choice methods return early because layout[23] is 1.
	 */
	public void setOptions(String header, String[] options) {
		
		if (options == null) return;
		
		try {
			
			// Takes the largest box allowed: with margin 3 and maximum height 150, this is 122×144
			// placed at (3, 3).
			width = 128-2*layout[14];
			
			height = layout[37]-2*layout[14];
			
			offsetX = (128-width)/2;
			offsetY = layout[38]-(height/2);
			
			Object[] wrappedOptions = GameFont.wrapMarkup(layout[6], options, width-2*layout[8]);
			
			labels = (String[]) wrappedOptions[0];
			choiceIndexes = (int[])wrappedOptions[1];
			
			layout[17] = (short) labels.length;
			
			items = null;
			optionGroups = null;
			
			layout[22] = 0;
			layout[23] = 1;
			
			if(header != null) {
				items = new TextBox[1];
				items[0] = new TextBox(header, layout[0], layout[1], Graphics.TOP | Graphics.HCENTER, -1, -1, -1, -1, true, layout[2]);
				items[0].setBounds(-1, offsetY, 128, items[0].height);
				// The header takes its own height plus layout[3] off the top of the text area.
				offsetY = offsetY+items[0].height+layout[3];
				height = height-(items[0].height+layout[3]);
			}
			
			int textHeight = layout[17]*(GameFont.getLineHeight(layout[6])+layout[9]);
			
			// When the lines do not fit the padded height, the text is narrowed by the gauge width
			// layout[29] plus gap layout[32] on both sides (3+6 = 9 px by default), rewrapped, and
			// the gauge is placed just right of it.
			if(height-2*layout[8] < textHeight) {
				width -= layout[29]+2*layout[32];
				
				wrappedOptions = GameFont.wrapMarkup(layout[6], options, width-2*layout[8]);
				
				labels = (String[]) wrappedOptions[0];
				choiceIndexes = (int[])wrappedOptions[1];
				
				layout[17] = (short) labels.length;
				layout[27] = (short) (offsetX+width+layout[32]);
				layout[28] = (short) offsetY;
				layout[30] = (short) height;
				layout[31] = 0;
				layout[26] = 1;
				
				layout[22] = 1;
			}
			
			if(layout[12] != -1)
				cursorBox = new TextBox("", layout[6], layout[12], layout[10],
						offsetX, offsetY, width, height, false);
			
			// From here on, layout[21] means the first visible line.
			layout[21] = 0;
			layout[20] = 0;
			
		} catch (Exception e) { }
	}
	
	/**
	 * Takes an index without the header offset. Out-of-range indexes are ignored, as are unchecked
	 * rows outside text mode; in text mode the call only sets the top line.
	 */
	public void selectItem(int index) {
		
		try {
			
			if(index < 0 || index >= layout[17]-layout[20]) return;
			if(layout[23] == 0 && !checked[index]) return;
			
			layout[21] = (short) (index+layout[20]);
			
			if(layout[23] != 0) return;
			
			// The selected row gets frame style 11 and font 5, unchecked rows get 13 and 7, and
			// the rest get 12 and 6.
			for(int i=0; i<layout[17]-layout[20]; i++) {
				if(i == index) {
					items[i+layout[20]].setFrameStyle(layout[11]);
					items[i+layout[20]].setFontId(layout[5]);
				} else if(!checked[i]) {
					items[i+layout[20]].setFrameStyle(layout[13]);
					items[i+layout[20]].setFontId(layout[7]);
				} else {
					items[i+layout[20]].setFrameStyle(layout[12]);
					items[i+layout[20]].setFontId(layout[6]);
				}
			}
			
			// Scrolls the window so the selection stays visible: with no header, first row 0 and 4
			// rows visible, selecting row 4 sets the first row to 4−4+1 = 1.
			if(layout[26] != 0) {
				if(layout[21] < layout[18]) {
					layout[18] = layout[21];
				} else if(layout[21] >= layout[18]+layout[19]-layout[20]) {
					layout[18] = (short) (layout[21]-layout[19]+1);
				}
			}
			
			layout[24] = 1;
			
		} catch (Exception e) { }
	}
	
	/**
	 * Counted from the first entry; in text mode this is the top line.
	 */
	public int getSelectedIndex() {
		return layout[21] - layout[20];
	}
	
	/**
	 * Does nothing while disabled. Outside text mode, it steps by direction with wrap-around,
	 * skips unchecked rows, and gives up after one full lap.
	 */
	public void moveSelection(int direction) {
		
		try {
			if(layout[22] == 0) return;
			if(layout[23] != 0) {
				// Text mode limits scrolling: 20 lines in a 144-px area with padding 3 and pitch
				// 15 give (144−6)/15 = 9 lines per page, so the top line stops at 11.
				if(direction > 0 && layout[21] >= layout[17]-((height-2*layout[8])/(GameFont.getLineHeight(layout[6])+layout[9]))) return;
				if(direction < 0 && layout[21] <= 0) return;
			}
			
			if(layout[23] == 0) {
				for(int i=0; i<layout[17]-layout[20]; i++) {
					layout[21] += direction;
					// Wrap example: with 4 entries and no header, moving +1 from row 3 gives 4,
					// which resets to 4−4+0 = 0.
					if(direction > 0 && layout[21] > layout[17]-1) {
						layout[21] = (short) (layout[21]-layout[17]+layout[20]);
					}
					if(direction < 0 && layout[21] < layout[20]) {
						layout[21] = (short) (layout[21]+layout[17]-layout[20]);
					}
					if(checked[layout[21]-layout[20]]) {
						selectItem(layout[21]-layout[20]);
						break;
					}
				}
			} else {
				layout[21] += direction;
			}
			
			layout[24] = 1;
			
		} catch (Exception e) { }
		
	}
	
	/**
	 * Sets the choice of an entry (index without header offset) that has an option group, and
	 * shows that choice's label; invalid rows or choices are ignored.
	 */
	public void setChoice(int itemIndex, int index) {
		try {
			if(layout[23] != 0) return;
			itemIndex += layout[20];
			if(itemIndex < layout[20] || itemIndex >= layout[17]
					|| optionGroups == null || optionGroups[itemIndex] == null) return;
			if(index < 0 || index >= optionGroups[itemIndex].length) return;
			choiceIndexes[itemIndex] = index;
			items[itemIndex].setText(labels[optionGroups[itemIndex][choiceIndexes[itemIndex]]]);
		} catch (Exception e) { }
	}
	
	/**
	 * Returns 0 in text mode and for rows without an option group, so a 0 result can also mean the
	 * first choice.
	 */
	public int getChoice(int itemIndex) {
		if(layout[23] != 0) return 0;
		itemIndex += layout[20];
		if(optionGroups == null || itemIndex < 0 || itemIndex >= optionGroups.length ||
				optionGroups[itemIndex] == null)
			return 0;
		return choiceIndexes[itemIndex];
	}
	
	/**
	 * Steps the selected row's choice by direction, wrapping at both ends, and updates its text;
	 * layout[21] is already absolute, so it indexes optionGroups directly.
	 */
	public void cycleChoice(int direction) {
		try {
			if(optionGroups == null || optionGroups[layout[21]] == null) return;
			if(layout[22] == 0) return;
			if(layout[23] != 0) return;
			choiceIndexes[layout[21]] = choiceIndexes[layout[21]]+direction;
			if(direction > 0 && choiceIndexes[layout[21]]
					> optionGroups[layout[21]].length-1) {
				choiceIndexes[layout[21]] = choiceIndexes[layout[21]]
						-optionGroups[layout[21]].length;
			}
			if(direction < 0 && choiceIndexes[layout[21]] < 0) {
				choiceIndexes[layout[21]] = choiceIndexes[layout[21]]
						+optionGroups[layout[21]].length;
			}
			items[layout[21]].setText(labels[optionGroups[layout[21]]
					[choiceIndexes[layout[21]]]]);
		} catch (Exception e) { }
	}
	
	/**
	 * Gives an entry a list of choices by appending the list to the labels pool and recording its
	 * pool positions: a first 3-option list yields {0,1,2}, and a later 2-option list yields
	 * {3,4}. An out-of-range activeIndex falls back to 0.
	 */
	public void addOptions(int itemIndex, String[] list, int activeIndex) {
		try {
			if(layout[23] != 0) return;
			itemIndex += layout[20];
			if(itemIndex < layout[20]
					|| itemIndex > layout[17]-1 || list == null) return;
			if(activeIndex < 0 || activeIndex >= list.length)
				activeIndex = 0;
			int index = 0;
			// The per-row arrays are created on first use, sized to all rows, header included.
			if(choiceIndexes == null) {
				choiceIndexes = new int[layout[17]];
				optionGroups = new int[layout[17]][];
				labels = new String[list.length];
			} else {
				String[] temp = labels;
				index = temp.length;
				labels = new String[index+list.length];
				System.arraycopy(temp, 0, labels, 0, index);
			}
			System.arraycopy(list, 0, labels, index, list.length);
			optionGroups[itemIndex] = new int[list.length];
			for(int i=0; i<list.length; i++) {
				optionGroups[itemIndex][i] = index++;
			}
			choiceIndexes[itemIndex] = activeIndex;
			items[itemIndex].setText(labels[optionGroups
					[itemIndex][choiceIndexes[itemIndex]]]);
		} catch (Exception e) { }
	}
	
	/**
	 * Ignored in text mode. Styles the current row as selected or plain and sets every checked
	 * flag to the enabled value, so disabling leaves all entries unselectable until they are
	 * checked again; fonts are left unchanged.
	 */
	public void setEnabled(boolean enabled) {
		
		if(layout[23] != 0) return;
		
		layout[22] = (short) (enabled ? 1 : 0);
		
		if(layout[22] != 0) {
			items[layout[21]].setFrameStyle(layout[11]);
		} else {
			items[layout[21]].setFrameStyle(layout[12]);
		}
		
		for(int i=0; i<layout[17]-layout[20]; i++) {
			checked[i] = enabled;
		}
	}
	
	/**
	 * Restyles the row as selectable (12/6) or not (13/7). Unchecking the current selection moves
	 * it forward, wrapping, to the first checked row; if no row is checked, the selection stays
	 * where it is.
	 */
	public void setItemChecked(int index, boolean flag) {
		
		if(layout[23] != 0) return;
		
		if(index < 0 || index >= layout[17]-layout[20]) return;
		
		checked[index] = flag;
		
		layout[24] = 1;
		
		if (flag) {
			items[index+layout[20]].setFrameStyle(layout[12]);
			items[index+layout[20]].setFontId(layout[6]);
		} else {
			items[index+layout[20]].setFrameStyle(layout[13]);
			items[index+layout[20]].setFontId(layout[7]);
			if(index == layout[21]-layout[20]) {
				for(int i=0; i<layout[17]; i++) {
					// With 4 entries and row 2 unchecked, this tries rows 2, 3, 0 and 1 in turn.
					if(checked[(index+i)%(layout[17] - layout[20])]) {
						selectItem((index+i)%(layout[17]-layout[20]));
						return;
					}
				}
			}
		}
		
	}
	
	public boolean isLocked() {
		return layout[23] != 0;
	}
	
	/**
	 * Text mode draws straight from labels. Otherwise, when layout[24] is set and the box scrolls
	 * or is taller than layout[37] including margins, a layout pass runs first; drawing is skipped
	 * when g is null.
	 */
	public void paint(Graphics g) {

		try {
			
			if(layout[23] != 0) {
				if(g == null) return;
				if(backdrop != null)
					backdrop.paint(g);
				if(items != null)
					items[0].paint(g);
				if(cursorBox != null)
					cursorBox.paint(g);
				// Lines are drawn from the top line at a pitch of line height plus gap, stopping
				// at the bottom of the box or at the last line.
				int yShift = layout[21];
				int lineHeight = GameFont.getLineHeight(layout[6]);
				int cursorHeight = lineHeight+layout[9];
				
				g.setColor(16777215);
				g.setClip(offsetX, offsetY, width, height);
				
				for(int y=offsetY+layout[8]; y<=offsetY+height-cursorHeight;
						y+=cursorHeight) {
					if(choiceIndexes == null || choiceIndexes[yShift] == 0) {
						GameFont.drawText(layout[6], labels[yShift++], g, offsetX
								+layout[8], y, Graphics.TOP | Graphics.LEFT);
					} else {
						GameFont.drawText(layout[6], labels[yShift++],
								g, offsetX+width/2, y,
								Graphics.TOP | Graphics.HCENTER);
					}
					if(yShift >= layout[17]) {
						break;
					}
				}
				
				if(layout[26] != 0) {
					
					int pageSize = (height-2*layout[8])/cursorHeight;
					
					layout[31] = (short) (layout[21]*100/(layout[17]-pageSize));
				
					GameFont.drawGauge(g, 0, layout[27], layout[28], layout[29],
							layout[30], layout[31]);
				}
				
				return;
				
			}
			
			if(items == null) return;
			
			int cursorHeight = items[0].height+layout[9];
			int y = this.offsetY;
			int pageSize = 0;
			int totalEntries = 0;
			
			if(y < 0) y = layout[14];
			
			if(layout[26] != 0 || this.height+2*layout[14] > layout[37]) {
				if (layout[24] != 0) {
					layout[24] = 0;
					
					// Available entry area is the maximum height minus both margins and the header
					// block: 150−6 = 144 px at pitch 15 fits 9 entries, so 12 entries turn
					// scrolling on.
					int mH = layout[37]-2*layout[14];
					
					if(layout[20] > 0) {
						cursorHeight = items[1].height+layout[9];
						mH -= items[0].height+layout[3];
					}
					
					int visibleEntries = mH/cursorHeight;
					
					if(visibleEntries < layout[17]-layout[20]) {
						layout[26] = 1;
					} else {
						layout[26] = 0;
					}
					
					layout[19] = (short) visibleEntries;
					
					if(layout[19] > layout[17]) layout[19] = layout[17];
					if(layout[26] != 0) {
						
						// layout[30] stays 0 until the gauge is placed, so the first scrolling
						// pass narrows the rows to leave a gauge column and re-centers the box
						// horizontally.
						if (layout[30] == 0) {
							int w = this.width+2*(layout[32]+layout[29]);
							if(w+2*layout[14] > 128) {
								w = 128-2*layout[14];
							}
							setWidth(w-(2*(layout[32]+layout[14])+layout[29]));
							setOffsetX((128-(width+
									layout[29]+2*layout[32]))/2);
						}
					}
					
					totalEntries = 0;
					this.offsetY = y;
					
					if(layout[20] > 0) { 
						items[0].setBounds(items[0].x, y, items[0].width, items[0].height);
						y += items[0].height+layout[3];
						totalEntries = totalEntries+items[0].height+layout[3];
					}
					
					mH = width-2*(layout[34]+layout[36]);
					
					// Only rows in the window from layout[18] to layout[18]+layout[19] are shown
					// and stacked, and the rest are hidden; here bit 1 of layout[16] centers each
					// row within the padded width.
					for(int i=layout[20]; i<layout[17]; i++) {
						if(i >= layout[18] && i < layout[18]+layout[19]) {
							int itemW = mH;
							if (layout[25] == 0) {
								itemW = items[i].width;
							}
							int itemX = 0 ; 
							if((layout[16] & 1) != 0) {
								itemX = offsetX+layout[34]+layout[36]+(mH-itemW)/2;
							} else if((layout[16] & 8) != 0) {
								itemX = offsetX+width-(itemW+layout[34]+layout[36]);
							} else {
								itemX = offsetX+layout[34]+layout[36];
							}
							items[i].setVisible(true);
							items[i].setBounds(itemX, y, itemW, items[i].height);
							y += cursorHeight;
							totalEntries = totalEntries+cursorHeight;
						} else {
							items[i].setVisible(false);
						}
					}
					
					// Height becomes the total of the shown rows minus the last gap, and then
					// every row is shifted so the box is centered on layout[38].
					this.height = totalEntries-layout[9]; 
					
					setOffsetY(layout[38]-this.height/2);
					
					if(layout[26] != 0) {
						if(layout[30] == 0) {
							int top = items[0].y;
							if(layout[20] > 0) {
								top = items[1].y;
							}
							int h = layout[19]*cursorHeight-layout[9];
							layout[27] = (short) (offsetX+width+layout[32]);
							layout[28] = (short) top;
							layout[30] = (short) h;
						}
						// Percent position of the selection among the entries: selecting entry 6
						// of 12 gives 6×100/11 = 54.
						layout[31] = (short)((layout[21]-layout[20])*
								100/(layout[17]-(layout[20]+1)));
					}
				}
			}
			
			if(g != null) {
				if(layout[26] != 0) {
					// The backdrop covers the box plus its margin, widened by the gauge and its
					// gaps while scrolling.
					if(backdrop != null) {
						backdrop.setBounds(offsetX-layout[14], offsetY-layout[14], 
								width+layout[29]+2*(layout[14]+layout[32]), height+2*layout[14]);
						backdrop.paint(g);
					}
					GameFont.drawGauge(g, 1, layout[27], layout[28], layout[29],
							layout[30], layout[31]);
				} else {
					if(backdrop != null) {
						backdrop.setBounds(offsetX-layout[14], offsetY-layout[14], 
								width+2*layout[14], height+2*layout[14]);
						backdrop.paint(g);
					}
				}
				
				for(int i=0; i<layout[17]; i++) {
					items[i].paint(g);
				}
			}
			
		} catch (Exception e) { }
	}
}
