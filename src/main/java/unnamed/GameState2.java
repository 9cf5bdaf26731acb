package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

public final class GameState2 {
	public static boolean initialized;
	public static boolean running;
	public static boolean paused;
	private static boolean active;
	public static boolean unsupportedLocale = false;
	public static byte fontHeight;
	public static byte fontSpacing;
	public static byte stage;
	public boolean pressed;
	public boolean dragging;
	public static SpriteDraw renderer;
	public static short screenWidth;
	public static short screenHeight;
	public static FrameTimer timer;
	public static RichText painter;
	public static TextStyle renderState;
	public static ScrollList cursorLayer;
	public static ListStyle cursor;
	public static String[] strings;
	public static String[] altStrings;
	public static Rect viewport;
	public static int counter;
	public int progress;
	/**
	 * The last level the level select offers; finishing it opens the next one.
	 */
	public static byte unlockedLevel = 0;
	public static int selection;
	public static int focusIndex;
	public GameState player;
	public SpriteManager grid;
	public static int scrollX;
	public static int scrollY;
	public Point offset;
	public TextIds layout;
	public Scene scene;
	public Stats stats;
	public Effects effects;
	public static final int[] filterModes = { 10241, 10242 };
	public static final int[][] filterTable = {
			{ 11266, 11265, 17410 },
			{ 11266, 11265 },
			{ 11266, 11265 },
			{ 11266 },
			{ 11266 },
			{ 11266 },
			{ 11266 },
			{ 11266 },
			{ 11266 },
			{ 11266 }
	};
	public SpriteSet sprites;
	public static int levelState;
	public static int score;
	public static boolean gameOver = false;
	public static Chunk titleImage;
	public static Chunk sfxPlayer;
	public static byte tick = 0;
	public static boolean transitioning = false;
	public static long elapsedMs = 0L;
	public Rect bounds;
	public static boolean won;
	public static boolean lost;
	public Rect exitArea;
	public static boolean finished;
	public static boolean restart;
	public static int maxItems;
	public static int minWidth;
	public int percent;
	public static int frameTime;
	public static int dialog = -1;
	public static int dialogKeys;

	/**
	 * Places the tile leftMargin px from the left and (screenHeight - bottomMargin) px from the
	 * top, never scrolling below 0. Example: tileY 20, tileHeight 16, screenHeight 320,
	 * bottomMargin 40 gives 320 - 280 = 40.
	 */
	public static void updateScrollOffset(short tileX, short tileY) {
		scrollX = tileX * TileMap.tileWidth - Network.leftMargin <= 0 ? 0 : tileX * TileMap.tileWidth - Network.leftMargin;
		scrollY = tileY * TileMap.tileHeight - (screenHeight - Network.bottomMargin) <= 0 ? 0
				: tileY * TileMap.tileHeight - (screenHeight - Network.bottomMargin);

		// This runs after the zero clamp, so on a map shorter than the screen scrollY would end
		// negative; it is held at 0 there, where TileMap draws the map.
		if (scrollY + screenHeight > TileMap.mapPixelHeight)
			scrollY = TileMap.mapPixelHeight - screenHeight;
		if (scrollY < 0)
			scrollY = 0;
	}

	/**
     * Runs the initialization step that belongs to the current value of `stage`
     * (flags, engine objects, fonts, localized strings, layout values).
     */
	public final void initStage() {
		// Only the step for the current stage runs; stages outside 5 to 9 do nothing.
		if (stage == 5) {
			initialized = true;
			running = true;
			paused = true;
			active = true;
		}
		// screenWidth and screenHeight must already be set. viewport is built before the RichText
		// and ScrollList that take it.
		if (stage == 6) {
			offset = new Point();
			bounds = new Rect();
			exitArea = new Rect();
			timer = new FrameTimer();
			viewport = new Rect();
			viewport.setSize(screenWidth, screenHeight);
			ItemSlots.getInstance();
			painter = new RichText(viewport);
			renderState = new TextStyle();

			cursorLayer = new ScrollList(viewport);
			cursor = new ListStyle();

			renderer = new SpriteDraw(screenWidth, screenHeight);
		}
		// Both slots must be filled here before stage 9 reads their heights.
		if (stage == 7) {
			Font font;
			(font = new Font()).load(4099);
			ItemSlots.setSlot(0, font);

			(font = new Font()).load(4100);
			ItemSlots.setSlot(1, font);
		}
		if (stage == 8) {
			// Matching is exact but for the case of "pt-BR": a null locale means English, and tags
			// such as "en-US" fall to the unsupported branch.
			if (TemplateMIDlet.locale == null || TemplateMIDlet.locale.equals("en") || TemplateMIDlet.locale.equals("en-GB")) {
				unsupportedLocale = false;
				strings = new String[countStrings(StringResources.english)];
				loadStrings(StringResources.english, strings);
			} else if (TemplateMIDlet.locale.equals("fr") || TemplateMIDlet.locale.equals("fr-FR")) {
				unsupportedLocale = false;
				strings = new String[countStrings(37888)];
				loadStrings(37888, strings);
			} else if (TemplateMIDlet.locale.equals("it") || TemplateMIDlet.locale.equals("it-IT")) {
				unsupportedLocale = false;
				strings = new String[countStrings(39936)];
				loadStrings(39936, strings);
			} else if (TemplateMIDlet.locale.equals("de") || TemplateMIDlet.locale.equals("de-DE")) {
				unsupportedLocale = false;
				strings = new String[countStrings(38912)];
				loadStrings(38912, strings);
			} else if (TemplateMIDlet.locale.equals("es") || TemplateMIDlet.locale.equals("es-ES")) {
				unsupportedLocale = false;
				strings = new String[countStrings(41984)];
				loadStrings(41984, strings);
			} else if (TemplateMIDlet.locale.equals("ptbr") || TemplateMIDlet.locale.equalsIgnoreCase("pt-Br")) {
				unsupportedLocale = false;
				strings = new String[countStrings(40960)];
				loadStrings(40960, strings);
			} else {
				unsupportedLocale = true;
			}

			if (unsupportedLocale) {
				strings = new String[countStrings(StringResources.english)];
				loadStrings(StringResources.english, strings);
			}
			if (unsupportedLocale) {
				altStrings = new String[countStrings(35840)];
				loadStrings(35840, altStrings);
			}
			progress = 25;
		}
		if (stage == 9) {
			ItemSlots.getInstance();
			// Heights are cast to byte, so values above 127 wrap negative. Without stage 7,
			// getSlot returns null here.
			fontHeight = (byte) ItemSlots.getSlotValue((byte) 0);

			ItemSlots.getInstance();
			fontSpacing = (byte) ItemSlots.getSlotValue((byte) 1);
			// Screens at least 280 px tall get 10 items and width 220; smaller ones get 3 and 100.
			if (screenHeight >= 280) {
				maxItems = 10;
				minWidth = 220;
			} else {
				maxItems = 3;
				minWidth = 100;
			}
		}
	}

	/**
     * Sets the text color of the given RichText to -1, leaving its other
     * style attributes unchanged.
     *
     * @param text The RichText instance to be updated.
     */
	public static void flushState(RichText text) {
		if (text != null) {
			text.copyStyleTo(renderState);
			renderState.color = -1;
			text.setStyle(renderState);
		}
	}

	/**
     * Calculates the total height of the given number of lines, using the
     * height of the font in slot 1 plus the line spacing of renderState,
     * which is applied (n - 1) times.
     *
     * @param charCount Number of lines to measure.
     * @return Total pixel height of the block.
     */
	public static int computeSpacing(int charCount) {
		// Example: height 12, lineGap 2, 3 lines gives 36 + 4 = 40. Zero lines gives
		// -lineGap.
		return ItemSlots.getSlotValue((byte) 1) * charCount + (charCount - 1) * renderState.lineGap;
	}

	/**
     * Renders the loading screen onto the given graphics context: a black
     * background and a progress bar filled in proportion to the current stage
     * (stage * 100 / 25, clamped to 100). Once the stage reaches 25, string 13
     * is drawn above the bar.
     *
     * @param g The Graphics context used for rendering.
     */
	public final void paint(Graphics g) {
		renderer.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216, true);
		// Stage 10 gives 40%; stage 25 and above stays at 100%.
		percent = stage * 100 / 25;

		if (percent >= 100)
			percent = 100;

		setTextLayout(painter, 0, -1);

		// Bar width is the screen width rounded down to whole hundreds, plus 4. With screenWidth
		// 240, barWidth is 204 and the full fill is 100 * 2 = 200 px, leaving a 2 px edge on each
		// side.
		int barWidth = (screenWidth / 100) * 100 + 4;
		int barHeight = (screenHeight / 100) + 5;
		int x = (screenWidth - barWidth) >> 1;
		int y = screenHeight - (barHeight << 1) - 10;

		renderer.fillRect(g, x, y, barWidth, barHeight, -7175078, true);
		renderer.fillRect(g, x + 1, y + 1, barWidth - 2, barHeight - 2, -16764160, true);
		renderer.fillRect(g, x + 2, y + 2, percent * (barWidth / 100), barHeight - 4, -3407872, true);

		// strings is filled at stage 8, so every string resource needs an entry 13.
		if (stage >= 25) {
			painter.drawText(g, 0, y - 2 * fontHeight, strings[13].getBytes(), 32);
		}
	}

	/**
     * Updates only the alignment of the given text style without modifying other attributes.
     * The style is first retrieved from the text component to preserve existing settings,
     * then updated with the new alignment value before being reapplied.
     *
     * @param text       The RichText instance whose alignment will be changed.
     * @param textAlign  The numeric alignment value.
     */
	public static void setAlignment(RichText text, int textAlign) {
		if (text != null) {
			text.copyStyleTo(renderState);
			renderState.fontId = textAlign;
			text.setStyle(renderState);
		}
	}

	/**
     * Updates the alignment and text color of the current style without altering other attributes.
     * The existing style is first retrieved from the RichText object to preserve prior settings,
     * then modified with the provided alignment and color before being reapplied.
     *
     * @param text The RichText instance whose style will be updated.
     * @param textAlign The desired text alignment.
     * @param textColor The desired text color in ARGB format.
     */

	public static void setTextLayout(RichText text, int textAlign, int textColor) {
		if (text != null) {
			text.copyStyleTo(renderState);
			renderState.fontId = textAlign;
			renderState.color = textColor;
			text.setStyle(renderState);
		}
	}

	/**
	 * An index of -1 skips that key. Widths are cast to byte, so labels wider than 127 px wrap.
	 */
	public static void drawSoftKeys(int keyIndexA, int keyIndexB, Graphics g) {
		setTextLayout(painter, 1, -1);
		byte textWidth;

		if (keyIndexA != -1 && strings[keyIndexA] != null) {
			textWidth = (byte) painter.measureText(strings[keyIndexA].getBytes(), 1);
			renderer.fillRect(g, 0, screenHeight - fontHeight + 2, textWidth + 4, fontHeight, -16777216, true);
			painter.drawText(g, 2, 0, strings[keyIndexA].getBytes(), 12);
		}

		if (keyIndexB != -1 && strings[keyIndexB] != null) {
			textWidth = (byte) painter.measureText(strings[keyIndexB].getBytes(), 1);
			renderer.fillRect(g, screenWidth - textWidth - 4, screenHeight - fontHeight + 2, textWidth + 4, fontHeight, -16777216, true);
			painter.drawText(g, -2, 0, strings[keyIndexB].getBytes(), 20);
		}
	}

	/**
	 * Reads one string per line, where a line ends at '\n' or '\r', and a '~' becomes a line break
	 * inside the string. A following '\r' or '\n' is skipped, so "\r\n" counts as one break and
	 * blank lines are dropped. Reading stops only at a '#' that starts a line, so the resource
	 * must have one; past the end read() gives -1, which as a char matches no terminator. strArray
	 * needs one slot per line.
	 */
	public static void loadStrings(int resID, String[] strArray) {
		char c;
		int i = 0;
		byte[] buffer = Resources.load(resID);
		ByteArrayInputStream istream = new ByteArrayInputStream(buffer);

		c = (char) istream.read();
		while (c != '#') {
			strArray[i] = "";
			while (c != '\n' && c != '\r') {
				// '~' stands for a line break inside a string
				if (c == '~') {
					strArray[i] = new StringBuffer(String.valueOf(strArray[i])).append('\n').toString();
					c = (char) istream.read();
					continue;
				}

				strArray[i] = new StringBuffer(String.valueOf(strArray[i])).append(c).toString();
				c = (char) istream.read();
			}
			c = (char) istream.read();
			if (c == '\n' || c == '\r')
				c = (char) istream.read();
			i++;
		}
	}

	/**
	 * Counts '\n' bytes up to the first '#', wherever it appears. Example: "Yes\nNo\n#" gives 2.
	 * Every line, the last included, must end in '\n', and no string may contain '#', or this
	 * count and loadStrings disagree.
	 */
	public static int countStrings(int resID) {
		byte[] buffer = Resources.load(resID);
		char c;
		ByteArrayInputStream istream = new ByteArrayInputStream(buffer);
		int count = 0;

		do {
			c = (char) istream.read();
			if (c == '\n')
				count++;
		} while (c != '#');
		return count;
	}

	/**
	 * renderState is one shared scratch object; loading the text's style first keeps every field
	 * except the clip.
	 */
	public static void setClipRect(RichText text, Rect clipRect) {
		if (text != null) {
			text.copyStyleTo(renderState);
			renderState.area.set(clipRect);
			text.setStyle(renderState);
		}
	}

	/**
	 * Rounds the height down to whole rows of slot-1 height plus lineGap. Example: 54, font
	 * 12, spacing 2 gives (54 + 2) / 14 = 4 rows, height 56. A zero row height divides by zero.
	 */
	public static Rect createAlignedRect(int x, int y, int widthBase, int heightChars) {
		Rect rect = new Rect();
		int charHeightWithSpacing = heightChars + renderState.lineGap;
		ItemSlots.getInstance();
		int charFullSpacing = ItemSlots.getSlotValue((byte) 1) + renderState.lineGap;

		int units = charHeightWithSpacing / charFullSpacing;
		ItemSlots.getInstance();
		int alignedHeight = units * charFullSpacing;

		rect.x = x;
		rect.y = y;
		rect.width = widthBase;
		rect.height = alignedHeight;

		return rect;
	}

	/**
	 * Skipped while renderState is null, which holds before stage 6. The clip goes back to the
	 * full viewport.
	 */
	public static void resetRenderState(RichText text) {
		if (text != null && renderState != null) {
			text.copyStyleTo(renderState);
			renderState.letterSpacing = 1;
			renderState.lineGap = 2;
			renderState.flags = 0;
			renderState.color = -16777216;
			renderState.fontId = 0;
			renderState.area.set(viewport);
			text.setStyle(renderState);
		}
	}

	/**
	 * Does nothing until stage 6 creates cursor. The text style is reset before the list style is
	 * read. itemHeight equals one text row, so highlight rows line up with the text.
	 */
	public static void configureCursor(ScrollList cursorLayer) {
		if (cursorLayer == null || cursor == null) {
			return;
		}

		resetRenderState(cursorLayer.text);
		cursorLayer.reset();
		cursorLayer.getStyle(cursor);

		cursor.arrowUp = -77;
		cursor.arrowDown = -76;
		cursor.arrowLeft = -79;
		cursor.arrowRight = -78;

		cursor.looping = false;
		cursor.showArrows = false;
		cursor.highlightColor = -65536;
		cursor.textColor = -1;
		cursor.padding = 4;
		cursor.itemHeight = ItemSlots.getSlotValue((byte) 1) + renderState.lineGap;
		cursor.scrollSpeed = 8;

		cursorLayer.setStyle(cursor);
	}

	/**
	 * Returns a bit mask of how rectA meets rectB, or 0 when they do not touch. 2: A's bottom edge
	 * lies within B, A's top is above B's, and A's horizontal centre is over B, edges included.
	 * 16: the same without the lower bound on A's bottom, with the centre strictly inside B. 32:
	 * A's vertical centre is at or above B's top. 4: A's top edge lies within B and its bottom is
	 * below B's. 1 and 8: A crosses B's left or right edge, with strict vertical overlap.
	 */
	public static int getCollisionFlags(Rect rectA, Rect rectB) {
		int mask = 0;

		// Basic overlap, edges included
		if (rectA.x + rectA.width >= rectB.x && rectA.x <= rectB.x + rectB.width &&
		        rectA.y + rectA.height >= rectB.y && rectA.y <= rectB.y + rectB.height) {

		        if (rectA.y + rectA.height >= rectB.y && rectA.y + rectA.height <= rectB.y + rectB.height &&
		                rectA.y < rectB.y &&
		                rectA.x + rectA.width / 2 >= rectB.x && rectA.x + rectA.width / 2 <= rectB.x + rectB.width) {
		                mask |= 2;
		        }

		        if (rectA.y + rectA.height / 2 <= rectB.y) {
		                mask |= 32;
		        }

		        if (rectA.y + rectA.height >= rectB.y &&
		                rectA.y < rectB.y &&
		                rectA.x + rectA.width / 2 > rectB.x &&
		                rectA.x + rectA.width / 2 < rectB.x + rectB.width) {
		                mask |= 16;
		        }

		        if (rectA.y <= rectB.y + rectB.height &&
		                rectA.y >= rectB.y &&
		                rectA.y + rectA.height > rectB.y + rectB.height) {
		                mask |= 4;
		        }

		        if (rectA.x + rectA.width >= rectB.x &&
		                rectA.x < rectB.x &&
		                rectA.y + rectA.height > rectB.y &&
		                rectA.y < rectB.y + rectB.height) {
		                mask |= 1;
		        }

		        if (rectA.x <= rectB.x + rectB.width &&
		                rectA.x + rectA.width >= rectB.x + rectB.width &&
		                rectA.y + rectA.height > rectB.y &&
		                rectA.y < rectB.y + rectB.height) {
		                mask |= 8;
		        }
		}

		return mask;
	}

	/**
	 * The horizontal test is strict, but A's bottom edge touching B's top still counts, so a rect
	 * resting on another intersects it.
	 */
	public static boolean intersects(Rect rectA, Rect rectB) {
		if (rectA.x + rectA.width > rectB.x &&
		        rectA.x < rectB.x + rectB.width &&
		        rectA.y + rectA.height >= rectB.y &&
		        rectA.y < rectB.y + rectB.height) {
		        return true;
		}
		return false;
	}

	/**
	 * Restarts the player on animation state at frame 0, moves it by delta and sizes it to that
	 * frame. state must fit a byte and name an existing sequence.
	 */
	public final void applyPlayerTransition(int state, Point delta) {
		player.playerState.state = (byte) state;
		player.playerState.frame = 0;

		player.playerState.position.x += delta.x;
		player.playerState.position.y += delta.y;

		Sequence seq = player.animations.sequences[player.playerState.state];
		player.playerState.position.width = seq.frames[player.playerState.frame].width;
		player.playerState.position.height = seq.frames[player.playerState.frame].height;
	}

	/**
	 * Same for grid unit unitIndex, using the sequences of layer layerIndex.
	 */
	public final void applyEnemyTransition(int state, Point delta, int layerIndex, int unitIndex) {
		grid.units[unitIndex].anim = (byte) state;
		grid.units[unitIndex].frame = 0;

		grid.units[unitIndex].bounds.x += delta.x;
		grid.units[unitIndex].bounds.y += delta.y;

		Sequence seq = grid.layers[layerIndex].sequences[state];
		grid.units[unitIndex].bounds.width = seq.frames[0].width;
		grid.units[unitIndex].bounds.height = seq.frames[0].height;
	}

	/**
	 * Returns 1 when rect overlaps the screen-sized window at (|viewX|, |viewY|), edges included,
	 * otherwise 0. The sign of each offset is ignored.
	 */
	public static byte isOnScreen(Rect rect, int viewX, int viewY) {
		if ((Math.abs(viewX) <= rect.x && Math.abs(viewX) + screenWidth >= rect.x)
		        || (Math.abs(viewX) <= rect.x + rect.width && Math.abs(viewX) + screenWidth >= rect.x + rect.width)
		        || (rect.x <= Math.abs(viewX) && rect.x + rect.width >= Math.abs(viewX))) {
		        if ((Math.abs(viewY) <= rect.y && Math.abs(viewY) + screenHeight >= rect.y)
		                || (Math.abs(viewY) <= rect.y + rect.height && Math.abs(viewY) + screenHeight >= rect.y + rect.height)
		                || (rect.y <= Math.abs(viewY) && rect.y + rect.height >= Math.abs(viewY))) {
		                return 1;
		        }
		}
		return 0;
	}

	/**
	 * One tick per 133 ms of accumulated frame time, so 1000 ms gives tick 7. The byte cast wraps
	 * after 127 ticks, about 17 s, and tick turns negative.
	 */
	public static void updateTimer() {
		tick = (byte) ((elapsedMs += timer.delta) / 133L);
	}

	/**
	 * Ticks 0 to 6 grow the box upward by one unit per tick, where a unit is a sixth of rect's
	 * bottom y. Ticks 7 to 14 keep it at full height and switch colour every two ticks.
	 */
	public static void drawProgressBar(Graphics g, Rect rect) {
		int color = 1342242560;
		int unit = (rect.y + rect.height) / 6;
		Rect localRect = new Rect();
		localRect.x = rect.x;
		localRect.y = rect.y + rect.height - unit;
		localRect.width = rect.width;
		localRect.height = unit;

		switch (tick) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			localRect.y -= tick * unit;
			localRect.height += tick * unit;
			break;
		case 7:
		case 8:
			color = 1357905408;
			localRect.y -= unit * 6;
			localRect.height += unit * 6;
			break;
		case 9:
		case 10:
			color = 1342242560;
			localRect.y -= unit * 6;
			localRect.height += unit * 6;
			break;

		case 11:
		case 12:
			color = 1357905408;
			localRect.y -= unit * 6;
			localRect.height += unit * 6;
			break;
		case 13:
		case 14:
			color = 1342242560;
			localRect.y -= unit * 6;
			localRect.height += unit * 6;
			break;
		// Any other tick, negative ones after wrap included, ends the transition and plays sound
		// 5. When finished is set, it also sets level 9 and shows the finished message.
		default:
			transitioning = false;
			AudioManager.getInstance().play((byte) 5);
			if (finished) {
				if (selection == 0)
					restart = true;
				levelState = 9;
				Network.setMode((byte) 1);
				setAlignment(Network.panel.text, 1);
				Network.setMessage(strings[TextIds.finishedMessage].getBytes());
			}
		}

		if (transitioning && active) {
			// Draws three rects, each inset a further 6 px per side, shifted by the scroll offset.
			for (int i = 0; i < 3; i++) {
				localRect.x = rect.x - scrollX;
				localRect.width = rect.width;
				localRect.x += i * 6;
				localRect.width -= (i * 6) << 1;
				renderer.fillRect(g, localRect.x, localRect.y - scrollY, localRect.width, localRect.height, color, true);
			}
		}
	}

	/**
	 * Values 0 to 5 each load one string resource; any other value leaves strings unchanged.
	 */
	public static void loadLocalizedStrings(int language) {
		switch (language) {
		case 0:
			strings = new String[countStrings(StringResources.english)];
			loadStrings(StringResources.english, strings);
			break;

		case 1:
			strings = new String[countStrings(39936)];
			loadStrings(39936, strings);
			break;

		case 2:
			strings = new String[countStrings(41984)];
			loadStrings(41984, strings);
			break;

		case 3:
			strings = new String[countStrings(38912)];
			loadStrings(38912, strings);
			break;

		case 4:
			strings = new String[countStrings(37888)];
			loadStrings(37888, strings);
			break;

		case 5:
			strings = new String[countStrings(40960)];
			loadStrings(40960, strings);
		}
	}

	/**
	 * Opens message box id, with a soft key to close it when keys is above 0, until the game
	 * closes it by setting dialog back to -1; the level screen draws the box while levelState is 9.
	 */
	public static void openDialog(int id, int keys) {
		dialog = id;
		dialogKeys = keys;
	}
}
