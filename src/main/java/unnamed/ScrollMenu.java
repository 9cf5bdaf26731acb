/*
 * Lays out and draws a scrolling menu for several elements, each holding up to ten text cells
 * shown through up to eleven visible slots. setItemCount allocates the items, cells and slot
 * arrays and must run before the layout, setItem, selection and draw methods, which read those
 * arrays. The usual order is: setItem fills cells with text ids and measured widths; layoutWindow
 * or layoutColumns sizes and centres windowRect; setVisibleItems places the cells and slot
 * positions; then selectNext/selectPrev (mode 0) or nextOption/prevOption (mode 1) move the
 * selection. draw renders the visible slots, title, bottom label and soft keys, switching to a
 * preview screen for one item index or type. The style bytes and scrollImage are static, so every
 * instance shares them.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Scrolling menu presentation.
public final class ScrollMenu
{

	/**
	 * Chooses both how setVisibleItems places cells and which selection methods act:
	 * selectNext/selectPrev change the selection only in mode 0, nextOption/prevOption only in
	 * mode 1.
	 */
	public int mode;				// layout mode: 0 vertical list, 1 horizontal options
	public int frameColor;
	/**
	 * draw uses focusColor for the slot whose cell index equals the element's selection, and
	 * normalColor for the other slots and the bottom label.
	 */
	public int focusColor;
	public int normalColor;
	public int backColor;

	/**
	 * resetState sets it from GameState2.viewport; the layout methods resize and vertically centre
	 * it, and setVisibleItems places cells relative to it.
	 */
	private Rect windowRect;					// main rect used for layout
	/**
	 * Recomputed by layoutTitle after every layout call; setItem derives the title's y position
	 * from its top edge.
	 */
	private Rect contentRect;					// rect around the window including borders

	private Chunk headerImage;					// preview header
	private Chunk rowSheet;						// preview thumbnails sheet
	public static Chunk scrollImage;			// menu values scroller
	public static Chunk arrowImage;
	public Chunk footerImage;					// image drawn above the bottom pane of the preview
	public  Chunk		 backgroundImage;		// background drawn behind the first menu

	private Point titlePos;						// position of the top title
	private Point hintPos;						// position of bottom hint (if any)

	public static byte borderStyle;				// font styles used for the layout
	public static byte paddingStyle;
	public static byte marginStyle;

	/**
	 * Fixed at ten by setItemCount; it bounds the count setVisibleItems accepts and the cell reset
	 * loops.
	 */
	private int cellCount;
	public int itemCount;
	/**
	 * Length of visibleIndices and slotPositions, and the cap on visible counts in setVisibleItems
	 * and layoutColumns.
	 */
	public int slotCount;
	/**
	 * Lower bound on the window height, applied after the screen-height clamp in both layout
	 * methods, so it wins when larger.
	 */
	public int minY;
	/**
	 * draw walks this many slots; setVisibleItems sets it (the visible count in mode 0, always 1
	 * in mode 1) and clearSlots sets it to zero. selectNext reads slot visibleRows-1 as the last
	 * row shown.
	 */
	private int visibleRows;					// actually visible rows

	public MenuCell[]	 cells;					// value cells
	public MenuItem[]	 items;					// choices/submenus

	/**
	 * loadImages indexes this by GameState2.selection to pick the resource for footerImage, so the
	 * selection must be 0 to 9.
	 */
	public int[]		 codeTable={0x3c00,0x3c00,0x3c00,0x3c01,0x3c01,0x3c01,0x3c02,0x3c02,0x3c03,0x3c03};
	/**
	 * Rows of six from parseLayout. drawDetail reads columns 0 to 3 as the source x, y, width and
	 * height in rowSheet and columns 4 and 5 as the destination; row 20 is the arrow and rows from
	 * 10 are thumbnails.
	 */
	private int[][]		 layoutTable;			// the layout configuration
	private Point[]		 slotPositions;			// positions of the visible values
	/**
	 * Slot t shows cell visibleIndices[t]; fillSlots maps slot t to cell t and the selection
	 * methods shift the window.
	 */
	private int[]		 visibleIndices;		// indexes of visible values; pad unused slots with -1
	
	/**
	 * drawTicker cycles it through 0 to 4; for ticks 2 and 3 (scrollTick/2==1) the arrow halves
	 * take their alternate offsets.
	 */
	private short		 scrollTick=0;			// scroller animation tick
	/**
	 * Alternates 0 and 1 in drawDetail; each time it wraps blinkSign flips, so the arrow's y
	 * offset -(blinkTick*blinkSign) runs 0, +1, 0, -1 pixels.
	 */
	private int			 blinkTick=0;			// preview animation tick
	private int			 blinkSign=-1;
	/**
	 * After each increment the blinking label is drawn at values 4, 5 and 6 and skipped at 1 to 3,
	 * with 6 resetting to 0, so it shows on three of every six calls. Both blinking text ids
	 * advance the same counter.
	 */
	private int			 frameCounter=0;		// blink tick for animated labels


	/**
	 * Leaves all arrays null, and resetState skips them while they are null; setItemCount must run
	 * before any other method. Writing the static style bytes here also changes them for every
	 * other instance.
	 */
	public ScrollMenu()
	{
		items=null;
		cells=null;
		titlePos=null;
		hintPos=null;
		windowRect=contentRect=null;
		visibleIndices=null;
		slotPositions=null;
		mode=0;

		borderStyle=0;
		paddingStyle=0;
		marginStyle=1;
		backColor=-1;
		frameColor=-16777216;
		focusColor=-65536;
		normalColor=-1;
		minY=0;
		slotCount=11;

		resetState();
	}

	/**
	 * These bytes are static and setItemCount resets them to 0, 0, 1, so call this after
	 * setItemCount.
	 */
	public static void setStyles(byte border,byte padding,byte margin)
	{
		borderStyle=border;
		paddingStyle=padding;
		marginStyle=margin;
	}

	/**
	 * The first argument becomes the selected slot's text colour and the second the colour of the
	 * other slots and the bottom label; backColor and frameColor return to their defaults.
	 */
	public final void setColors(int focus,int normal)
	{
		backColor=-1;
		frameColor=-16777216;
		focusColor=focus;
		normalColor=normal;
	}

	/**
	 * A zero count returns at once and keeps the previous arrays. Otherwise release drops the old
	 * arrays before new ones are allocated, and the style bytes and colours go back to their
	 * defaults.
	 */
	public final void setItemCount(int count)
	{
		if (count==0) return;

		release();
		borderStyle=0;
		paddingStyle=0;
		marginStyle=1;
		backColor=-1;
		frameColor=-16777216;
		
		windowRect=new Rect();
		contentRect=new Rect();

		titlePos=new Point();
		hintPos=new Point();

		slotCount=11;
		visibleIndices=new int[slotCount];
		slotPositions=new Point[slotCount];

		// initialize the positions of the visible values
		minY=0;
		// Each slot needs its own Point because clearSlots and setVisibleItems write its fields
		// directly.
		for (int t=slotCount-1;t>=0;t--)
			slotPositions[t]=new Point();

		cellCount=10;
		cells=new MenuCell[cellCount];

		for (int t=cellCount-1;t>=0;t--)
			cells[t]=new MenuCell();

		// initialize the cells that hold items of the element
		itemCount=count;
		items=new MenuItem[itemCount];

		for (int t=count-1;t>=0;t--)
			items[t]=new MenuItem();

		// Marks every slot -1 and zeroes visibleRows, so draw shows no values until
		// setVisibleItems refills the slots.
		resetState();
	}

	// parse a comma separated resource file (terminated by '$') into rows of six values
	public static int[][] parseLayout(int resourceId)
	{
		// Reads the resource twice: the first pass counts commas to size the array as commaCount/6
		// rows (twelve commas give two rows) and the second parses each comma-terminated value.
		// Text after the last comma before '$' is never parsed.
		int commaCount=0;
		int index0=0;
		int index1=0;
		// parse configuration file
		StringBuffer buffer=new StringBuffer();

		// first parse the file to get the number of positions
		char tchar;
		for (ByteArrayInputStream reader=new ByteArrayInputStream(Resources.load(resourceId));
			(tchar=(char)reader.read())!='$';)
		{
			if (tchar==',')
				commaCount++;
		}

		// allocate the rows
		int[][] result=new int[commaCount/6][6];
		// Characters between commas build up in buffer and are trimmed before ByteReader.parseInt.
		for (ByteArrayInputStream reader=new ByteArrayInputStream(Resources.load(resourceId));
			(tchar=(char)reader.read())!='$';)
		{
				// result item delimiter
				if (tchar==',')
				{
					// should not ever parse anything other than number
					result[index0][index1]=ByteReader.parseInt(buffer.toString().trim());
					// Clears the buffer so the next value starts empty.
					buffer.delete(0,buffer.length());
					// increase parameter index, then item index after six values
					if (++index1==6)
					{
						// After the sixth value of a row, moves on to column 0 of the next row.
						index1=0;
						index0++;
					}
				}
				else
					buffer.append(tchar);
		}

		return result;
	}

	/**
	 * Must run before drawDetail, which reads headerImage, rowSheet, footerImage and layoutTable.
	 * scrollImage is static and loaded only once for all instances, while the others are reloaded
	 * on each call. The footer resource is chosen through codeTable by GameState2.selection.
	 */
	public final void loadImages()
	{
		if (scrollImage==null)
		{
			scrollImage=new Chunk();
			scrollImage.load(2054);
		}
		
		// initialize the layout rectangles
		layoutTable=parseLayout(2056);

		headerImage=new Chunk();
		headerImage.load(2049);

		rowSheet=new Chunk();
		rowSheet.load(2050);

		footerImage=new Chunk();
		footerImage.load(codeTable[GameState2.selection]);
		
		Resources.releaseCache();
	}

	/**
	 * layoutTable and the static scrollImage stay, so only a later loadImages restores what
	 * drawDetail needs.
	 */
	public final void releaseImages()
	{
		headerImage=null;
		rowSheet=null;
		footerImage=null;
		Resources.releaseCache();
	}
	
	public final Rect copyWindowRect()
	{
		Rect result=new Rect();
		result.set(windowRect);
		return result;
	}

	// place the content rect around the window, including the border lines
	private final void layoutTitle()
	{
		contentRect.setOrigin(0,0);

		int topBorders=0;
		// Adjust the content height to fit any border lines
		topBorders+=ItemSlots.getSlotValue(borderStyle)<<1;
		contentRect.x=0;
		contentRect.width=GameState2.screenWidth;

		// The top edge moves up by twice the border style's slot value and the height grows by the
		// same amount, so the bottom stays level with the window's; e.g. window y 40, height 100
		// and value 8 give y 24, height 116.
		contentRect.y=windowRect.y-topBorders;
		contentRect.height=windowRect.height+topBorders;
	}
	
	/**
	 * Keeps x and width from bounds, limits the height to the screen minus three times the border
	 * slot value, raises it to minY, centres it vertically, then sets the cursor layer's text clip
	 * and recomputes contentRect.
	 */
	public final void layoutWindow(Rect bounds)
	{
		windowRect.setOrigin(0,0);
		windowRect.set(bounds);
		
		int footnoteHeight=0;
		// Adjust the content height to fit any border lines
		int borders=ItemSlots.getSlotValue(borderStyle);
		footnoteHeight+=borders<<1;
		footnoteHeight+=borders;
		
		// E.g. screen height 208 and border value 10 give a maximum of 178.
		if (windowRect.height>GameState2.screenHeight-footnoteHeight)
			windowRect.height=GameState2.screenHeight-footnoteHeight;
		
		if (windowRect.height<minY)
			windowRect.height=minY;
		
		// Centres vertically: with height 178 on a 208 screen, y is 15.
		windowRect.y=(GameState2.screenHeight-windowRect.height)>>1;

		Rect clip=new Rect();
		clip.set(windowRect);
		// The clip starts 5 pixels right of the window while its right edge stays put.
		clip.x+=5;
		clip.width-=5;
		GameState2.setClipRect(GameState2.cursorLayer.text,clip);
		layoutTitle();
	}

	// sizes and centers the window so that it holds <pitch> rows of values
	public final void layoutColumns(int pitch)
	{
		windowRect.setOrigin(0,0);
		int footnoteHeight=0;

		// More rows than slots cannot be shown, so pitch is capped at slotCount.
		if (pitch>slotCount)
			pitch=slotCount;

		// The padding slot value, rounded up to even, is the row height, and a quarter of it is
		// the gap between rows.
		int margins=ItemSlots.getSlotValue(paddingStyle);
		if (margins%2!=0)
			margins++;

		int rowGap=margins>>2;

		// The reserved height is twice the raw border value plus that value rounded down to even,
		// then made even.
		int borders=ItemSlots.getSlotValue(borderStyle);
		if (borders%2!=0)
			borders--;

		footnoteHeight+=ItemSlots.getSlotValue(borderStyle)<<1;
		footnoteHeight+=borders;

		if (footnoteHeight%2!=0)
			footnoteHeight--;

		windowRect.x=0;
		windowRect.width=GameState2.screenWidth;
		// E.g. padding 14 and pitch 3 give 14 + 3*14 + 2*3 = 62; with border 9 the reserve is 18 +
		// 8 = 26, so a 208 screen allows up to 182 and y becomes 73.
		windowRect.height=margins+pitch*margins+(pitch-1)*rowGap;

		if (windowRect.height>GameState2.screenHeight-footnoteHeight)
			windowRect.height=GameState2.screenHeight-footnoteHeight;

		if (windowRect.height<minY)
			windowRect.height=minY;

		// cannot have an odd height window
		if (windowRect.height%2!=0)
			windowRect.height--;

		windowRect.y=(GameState2.screenHeight-windowRect.height)>>1;
		Rect clip=new Rect();
		clip.set(windowRect);
		clip.x+=5;
		clip.width-=5;
		GameState2.setClipRect(GameState2.cursorLayer.text,clip);

		layoutTitle();
	}

	public final void setVisibleItems(int elementIndex,int[] indexList,int count)
	{
		// Slot t first shows cell t, so the placed cells line up with the slots.
		fillSlots();
		
		// Starts from the requested count and later subtracts the -1 entries found among the first
		// count indices.
		items[elementIndex].visibleCount=count;
		
		if (count>slotCount)
			count=slotCount;

		if (elementIndex<0 || elementIndex>=itemCount || count<=0 || count>cellCount)
		{
			return;
		}

		int margins=ItemSlots.getSlotValue(paddingStyle);
		int hidden=0;
		if (margins%2!=0)
			margins++;

		int rowGap=margins>>2;

		// Only the number of -1 entries matters; cells are still placed in the first visible
		// positions.
		if (indexList!=null)
		{
			for (int t=0;t<count;t++)
			{
				if (indexList[t]==-1)
					hidden++;
			}
		}

		int visible=count-hidden;
		items[elementIndex].visibleCount-=hidden;

		// use proper layout based on the layout mode for this element
		switch (mode)
		{
			case 0:
				visibleRows=visible;
				int cellX=windowRect.x;
				// Centres a block of visible rows of height (margins+rowGap)*visible-rowGap; with
				// margins 14, rowGap 3 and three rows the block is 48, so in a window at y 73 of
				// height 62 the rows start at 80, 97 and 114.
				int cellY=(windowRect.height>>1)+(-((margins+rowGap)*visible-rowGap)>>1)+windowRect.y;

				for (int t=0;t<visible;t++)
				{
					// Place cells accordingly (no bias necessary)
					cells[t].x=cellX;
					cells[t].y=cellY;
					slotPositions[t].x=cells[t].x;
					slotPositions[t].y=cells[t].y;

					// Advance y position for the next cell
					cellY+=margins+rowGap;
				}
				break;

			case 1:
				// Horizontal options show the selected value alone, centred between the ticker
				// arrows.
				visibleRows=1;
				int scroll0=GameState2.screenWidth>>2;
				cellX=windowRect.x+scroll0;
				// Every visible cell is first stacked at one point, a quarter of the screen width
				// in, on a single vertically centred row; the code below then places the selected
				// one.
				cellY=(windowRect.height>>1)+(-(margins+rowGap-rowGap)>>1)+windowRect.y;

				for (int t=0;t<visible;t++)
				{
					// Place cells accordingly (no bias necessary)
					cells[t].x=cellX;
					cells[t].y=cellY;
					slotPositions[t].x=cells[t].x;
					slotPositions[t].y=cells[t].y;
				}

				switch (mode)
				{
					case 0:
						break;

					case 1:
						int width=GameState2.screenWidth;
						int effectiveWidth=0;
						int gap=0;

						// sum the widths of the visible values starting at the selected one
						int spread=items[elementIndex].selected;
						for (int t=0;t<visibleRows;t++)
							effectiveWidth+=cells[spread+t].width;

						if (visibleRows>1)
							gap=width>>3;
						
						if (visibleRows>1)
							effectiveWidth=effectiveWidth+gap*(visibleRows-1);

						width=GameState2.screenWidth-effectiveWidth>>1;
						for (int t=0;t<visibleRows;t++)
						{
							cells[spread+t].x=width;
							// draw centres each value, so the slot holds the offset from there
							visibleIndices[t]=spread+t;
							slotPositions[t].x=width-(GameState2.screenWidth-cells[spread+t].width>>1);
							width=width+cells[spread+t].width+gap;
						}
					// fall-through
					default:
				}
			// fall-through
			default:
		}
	}
	
	// sets up the texts, values and soft keys of an element
	public final void setItem(int elementIndex,int[] textCodes,int[] optionalCodes,int mainText,int bottomText,int width,int code,int altCode,int keyL,int keyR)
	{
		if (elementIndex<0 || elementIndex>=itemCount)
		{
			return;
		}
		
		// Clearing the slots and cells here means setVisibleItems must run again before draw shows
		// the new values.
		clearSlots();
		for (int t=0;t<cellCount;t++)
			cells[t].reset();

		items[elementIndex].topText=mainText;
			
		// -1 and -2 are sentinels: draw skips a -1 title, and with -2 sets the title style but
		// draws no title; only real ids are measured, with borderStyle.
		if (mainText!=-1 && mainText!=-2)
		{
			byte[] sizeDetails=GameState2.strings[mainText].getBytes();
			items[elementIndex].topWidth=GameState2.painter.measureText(sizeDetails,borderStyle);
		}

		// draw shows nothing for -1, draws the cursor layer for -2, and draws the string for any
		// other id.
		items[elementIndex].bottomText=bottomText;

		items[elementIndex].leftKey=keyL;
		items[elementIndex].rightKey=keyR;

		// make sure we select a value
		if (items[elementIndex].selected<0 || items[elementIndex].selected>=width)
			items[elementIndex].selected=0;

		// center element label
		if (mainText!=-1 && mainText!=-2)
		{
			titlePos.reset();
			// A title wider than the screen widens the span to its own width, pinning x to 0; on a
			// 176 screen a width of 100 gives x 38 and a width of 200 gives 0.
			int overflow=items[elementIndex].topWidth-GameState2.screenWidth;
			int spanX=GameState2.screenWidth;
			if (overflow>0)
				spanX=GameState2.screenWidth+overflow;

			titlePos.x=spanX-items[elementIndex].topWidth>>1;
			// Puts the title half the border value, rounded up to even, below contentRect's top,
			// so a layout call should come first; e.g. value 9 gives 5.
			int borders=ItemSlots.getSlotValue(borderStyle);
			if (borders%2!=0)
				borders++;

			titlePos.y=contentRect.y+(borders>>1);
		}
		else
			titlePos.reset();

		int hidden=0;

		// Packs non -1 codes into consecutive cells while optionalCodes stays indexed by source
		// position; textCodes {5,-1,7} fill cells 0 and 1 with 5 and 7, take alt values from
		// entries 0 and 2, and give visibleCount 2.
		if (textCodes!=null)
		{
			for (int count=0,k=0;k<width;k++)
			{
				// skip labels hidden from current context
				if (textCodes[k]==-1)
				{
					hidden++;
					continue;
				}
				// keep track of element value count
				cells[count].textId=textCodes[k];

				byte[] textBytes=GameState2.strings[textCodes[k]].getBytes();
				cells[count].width=GameState2.painter.measureText(textBytes,paddingStyle);
				
				// set text alternative data
				if (optionalCodes!=null && k<optionalCodes.length) 
					cells[count].altValue=optionalCodes[k];

				// handle textCodes or cells overlap gracefully
				count++;
				// Extra codes keep overwriting the last cell rather than running past the array.
				if (count>=cells.length)
					count=cells.length-1;
			}
		}
		else // reset value labels
			for (int t=cellCount-1;t>=0;t--)
				cells[t].textId=-2;

		// set visible item count
		if (textCodes!=null)
			items[elementIndex].visibleCount=width-hidden;
		else
			items[elementIndex].visibleCount=0;

		// getValueCode falls back to code when the selected cell has no alt value, and getAltValue
		// returns altCode; -1 means none.
		items[elementIndex].code=code;
		items[elementIndex].altCode=altCode;
	}

	public final void selectNext(int elementIndex)
	{
		if (mode==0)
		{
			// E.g. with three rows, five values and slots showing 0, 1, 2, moving from 2 to 3
			// passes the last row, so the base becomes 1 and the slots show 1, 2, 3.
			if (items[elementIndex].selected<items[elementIndex].visibleCount-1)
			{
				items[elementIndex].selected++;
				if (items[elementIndex].selected>visibleIndices[visibleRows-1])
				{
					int base=items[elementIndex].selected-(visibleRows-1);
					// scroll the visible window so that the selection is the last row
					for (int t=0;t<slotCount;t++)
					{
						if (base+t<items[elementIndex].visibleCount)
							visibleIndices[t]=base+t;
						else
							visibleIndices[t]=-1;
					}
				}
			}
			else
			{
				// wrap around to the first value
				items[elementIndex].selected=0;
				if (items[elementIndex].visibleCount>0)
					fillSlots();
			}
		}

		// The cursor layer moves in every mode, even when the selection does not.
		GameState2.cursorLayer.moveCursor(2);
	}

	public final void selectPrev(int elementIndex)
	{
		if (mode==0)
		{
			if (items[elementIndex].selected>0)
			{
				items[elementIndex].selected--;
				if (items[elementIndex].selected<visibleIndices[0])
				{
					// Scrolls so the new selection is the first row; from slots 1, 2, 3 moving to
					// 0 they become 0, 1, 2 and so on up to visibleCount-1.
					int base=items[elementIndex].selected;
					// scroll the visible window so that the selection is the first row
					for (int t=0;t<slotCount;t++)
					{
						if (base+t<items[elementIndex].visibleCount)
							visibleIndices[t]=base+t;
						else
							visibleIndices[t]=-1;
					}
				}
			}
			else if (items[elementIndex].visibleCount>1)
			{
				// With more than one value, moving back from the first wraps to the last. When it
				// lies beyond the visible rows, the slot indices are rewritten counting down from
				// it, starting at the last visible row.
				items[elementIndex].selected=items[elementIndex].visibleCount-1;
				if (items[elementIndex].selected>visibleRows-1)
				{
					// wrap around: the last value ends the visible window
					int base=items[elementIndex].selected;
					for (int t=visibleRows-1;t>=0;t--)
						visibleIndices[t]=base--;
				}
			}
		}

		GameState2.cursorLayer.moveCursor(1);
	}

	public final void nextOption(int elementIndex)
	{
		// Cell x positions were worked out from the selection when setVisibleItems last ran, so
		// the new selection is placed only when it runs again.
		if (mode==1)
		{
			if (items[elementIndex].selected<items[elementIndex].visibleCount-1)
				items[elementIndex].selected++;
			else
				items[elementIndex].selected=0;
		}
	}

	public final void prevOption(int elementIndex)
	{
		if (mode==1)
		{
			if (items[elementIndex].selected>0)
				items[elementIndex].selected--;
			else if (items[elementIndex].visibleCount>1)
				items[elementIndex].selected=items[elementIndex].visibleCount-1;
		}
	}

	// some element may have no value in which case UI shall disable appropriate functionality
	public final boolean hasValue(int elementIndex)
	{
		// False only when getValueCode would return -1, that is when neither the selected cell nor
		// the element has a code.
		if (cells[items[elementIndex].selected].altValue==-1 && items[elementIndex].code==-1)
			return false;
		return true;
	}
	
	// certain elements also have secondary value and code
	public final boolean hasSecondaryValue(int elementIndex)
	{
		// Mirrors getAltValue: true exactly when it returns something other than -1.
		if (items[elementIndex].altCode==-1)
			return false;
		
		return true;
	}
	
	// returns the code of the currently selected value for element
	public final int getValueCode(int elementIndex)
	{
		// The selected cell's alt value takes priority over the element-wide code.
		if (cells[items[elementIndex].selected].altValue!=-1)
			return cells[items[elementIndex].selected].altValue;
		else if (items[elementIndex].code!=-1)
			return items[elementIndex].code;
		else
			return -1;
	}

	// returns the secondary code of an element
	public final int getAltValue(int elementIndex)
	{
		if (items[elementIndex].altCode!=-1)
			return items[elementIndex].altCode;
		else
			return -1;
	}

	private void resetState()
	{
		// The checks let the constructor call this before setItemCount has allocated anything.
		if (titlePos!=null)
			titlePos.reset();
		if (hintPos!=null)
			hintPos.reset();
		if (windowRect!=null)
			windowRect.set(GameState2.viewport);
		
		if (visibleIndices!=null)
			clearSlots();
		
		visibleRows=0;
		
		if (cells!=null)
			for (int t=cellCount-1;t>=0;t--)
				cells[t].reset();
		
		if (items!=null)
			for (int t=itemCount-1;t>=0;t--)
				items[t].reset();
	}

	// reset visibility array
	private void clearSlots()
	{
		for (int t=slotCount-1;t>=0;t--)
		{
			// A -1 index stops draw's slot loop at that slot.
			visibleIndices[t]=-1;
			slotPositions[t].x=-1;
			slotPositions[t].y=-1;
		}
		visibleRows=0;
	}

	// show the first values in the visible slots
	private void fillSlots()
	{
		// Only ten cells exist, so slot 10 keeps its earlier value, and visibleRows is unchanged.
		for (int t=0;t<slotCount && t<cellCount;t++)
			visibleIndices[t]=t;
	}

	private static void drawPart(Graphics targetGraphics,int x,int y,int offsetX,int transform)
	{
		// Draws one half of scrollImage, the left half for offsetX 0 and the right half for
		// width/2, with the given Sprite transform.
		Painter.drawRegion(targetGraphics,scrollImage,x,y,offsetX,0,scrollImage.width>>1,scrollImage.height,transform);
	}

	// draws animated arrows on both sides of the label
	private void drawTicker(Graphics targetGraphics,String label,int shiftY,boolean shiftX)
	{
		// check guard
		if (GameState2.screenWidth<=132) return;

		if (scrollImage==null)
		{
			scrollImage=new Chunk();
			scrollImage.load(2054);
			Resources.releaseCache();
		}

		int part0,part1;
		
		// With image width 10, ticks 2 and 3 give offsets 0 and 4 while the other ticks give 6 and
		// 2, so the two halves swap sides to animate.
		part0=(scrollTick/2)==1?0:(scrollImage.width>>1)+1;
		part1=(scrollTick/2)==1?(scrollImage.width>>1)-1:2;
		// draw left part

		int transform=!shiftX?Sprite.TRANS_NONE:Sprite.TRANS_MIRROR;

		// Arrows on the left end two image widths before the label, measured in style 1, and on
		// the right begin that far after it; y centres the image on the style 1 slot value.
		int locationX=(GameState2.screenWidth-GameState2.painter.measureText(label.getBytes(),1)>>1);
		locationX-=2*scrollImage.width;
		int locationY=shiftY+(ItemSlots.getSlotValue((byte)1)-scrollImage.height>>1);

		drawPart(targetGraphics,locationX-part0,locationY,0,transform);
		drawPart(targetGraphics,locationX-part1,locationY,(scrollImage.width>>1),transform);

		// draw right part
		locationX=(GameState2.screenWidth+GameState2.painter.measureText(label.getBytes(),1)>>1);
		locationX+=2*scrollImage.width;
		locationX-=(scrollImage.width>>1);

		// The two sides use opposite transforms, and shiftX decides which side is mirrored.
		transform=shiftX?Sprite.TRANS_NONE:Sprite.TRANS_MIRROR;
		drawPart(targetGraphics,locationX+part1,locationY,(scrollImage.width>>1),transform);
		drawPart(targetGraphics,locationX+part0,locationY,0,transform);

		if (scrollTick++==4)
			scrollTick=0;
	}

	private void drawDetail(Graphics targetGraphics,int itemIndex)
	{
		// Clears the screen, then draws the title bar GameState2.titleImage with the header text
		// centred in its height and headerImage under it. Its x positions subtract half of how
		// much headerImage is wider than the screen.
		GameState2.renderer.fillRect(targetGraphics,0,0,GameState2.screenWidth,GameState2.screenHeight,-16777216,true);

		// draw informative header
		GameState2.setTextLayout(GameState2.painter,0,-16777216);
		Painter.drawRegion(targetGraphics,GameState2.titleImage,(GameState2.screenWidth-GameState2.titleImage.width)>>1,0,0,0,GameState2.titleImage.width,GameState2.titleImage.height,0);
		GameState2.painter.drawText(targetGraphics,0,(GameState2.titleImage.height-GameState2.fontHeight)>>1,GameState2.strings[31].getBytes(),32);
		Painter.drawRegion(targetGraphics,headerImage,(GameState2.screenWidth-headerImage.width)>>1,GameState2.titleImage.height,0,0,headerImage.width,headerImage.height,0);

		// draw thumbnails of the entries that are not selected
		for (int t=0;t<=GameState2.unlockedLevel;t++)
		{
			if (t!=items[itemIndex].selected)
					Painter.drawRegion(targetGraphics,rowSheet
							,layoutTable[10+t][4]-(headerImage.width-GameState2.screenWidth>>1),layoutTable[10+t][5]+30
							,layoutTable[10+t][0],layoutTable[10+t][1]
							,layoutTable[10+t][2],layoutTable[10+t][3]
							,0);
		}

		// selected one on top
		Painter.drawRegion(targetGraphics,rowSheet
		,layoutTable[items[itemIndex].selected][4]-(headerImage.width-GameState2.screenWidth>>1),layoutTable[items[itemIndex].selected][5]+30
		,layoutTable[items[itemIndex].selected][0],layoutTable[items[itemIndex].selected][1]
		,layoutTable[items[itemIndex].selected][2],layoutTable[items[itemIndex].selected][3]
		,0);

		// blinking arrow above the selected entry
		Painter.drawRegion(targetGraphics, rowSheet
						,layoutTable[items[itemIndex].selected][4]+(layoutTable[items[itemIndex].selected][2]-layoutTable[20][2]>>1)-(headerImage.width-GameState2.screenWidth>>1)
				,layoutTable[items[itemIndex].selected][5]+(layoutTable[items[itemIndex].selected][3]>>1)-layoutTable[20][3]-(blinkTick*blinkSign)+30
				,layoutTable[20][0],layoutTable[20][1]
				,layoutTable[20][2],layoutTable[20][3]
				,0);

		// The footer image only fits on portrait screens taller than 176.
		if (GameState2.screenHeight>176 && GameState2.screenHeight>GameState2.screenWidth)
			Painter.drawRegion(targetGraphics, footerImage
				,(GameState2.screenWidth-footerImage.width)>>1,GameState2.screenHeight-footerImage.height-GameState2.fontSpacing-scrollImage.height-2
				,0,0
				,footerImage.width,footerImage.height
				,0);
		
		GameState2.renderer.fillRect(targetGraphics,0,GameState2.screenHeight-GameState2.fontSpacing-scrollImage.height
				,GameState2.screenWidth,GameState2.fontSpacing*2,-16777216,true);

		String label=GameState2.strings[cells[items[itemIndex].selected].textId];
		GameState2.setTextLayout(GameState2.painter,1,-1);

		// The selected cell's label gets ticker arrows only when GameState2.unlockedLevel is above 0.
		if (GameState2.unlockedLevel>0)
			drawTicker(targetGraphics,label,GameState2.screenHeight-GameState2.fontSpacing-scrollImage.height,false);

		GameState2.painter.drawText(targetGraphics,0,GameState2.screenHeight-GameState2.fontSpacing-scrollImage.height
				,label.getBytes()
				,32);

		// Advances the arrow bob once per call.
		if (blinkTick++==1)
		{
			blinkTick=0;
			blinkSign=-blinkSign;
		}
	}

	// Draw content in passed graphics context
	public final void draw(Graphics targetGraphics,int itemIndex,int itemType)
	{
		// exception to common rules
		if (itemIndex==6 || itemType==4)
		{
			if (GameState2.titleImage==null)
			{
				GameState2.titleImage=new Chunk();
				GameState2.titleImage.load(2051);
				Resources.releaseCache();
			}
			
			drawDetail(targetGraphics,itemIndex);
			GameState2.drawSoftKeys(items[itemIndex].leftKey,items[itemIndex].rightKey,targetGraphics);
			return;
		}

		if (itemIndex==0)
		{
			// Only element 0 draws backgroundImage, centred at the top over the renderer
			// background.
			if (backgroundImage!=null)
			{
				GameState2.renderer.drawBackground(targetGraphics,0);
				Painter.drawRegion(targetGraphics,backgroundImage,(GameState2.screenWidth-backgroundImage.width)>>1
						,0,0,0,backgroundImage.width,backgroundImage.height,0);

			}
			
			GameState2.setAlignment(GameState2.painter,paddingStyle);
			GameState2.setClipRect(GameState2.painter,GameState2.viewport);
			// Publishes the selection to GameState2.counter before drawing.
			GameState2.counter=items[itemIndex].selected;
			int slotCount=visibleRows;
			int lastSelected=0;
			int selectedRow=0;

			if (cells[0].textId==-2)
				slotCount=0;

			// Stops at visibleRows, at a -1 slot or at a cell whose text is -1, whichever comes
			// first.
			for (int t=0;t<slotCount && visibleIndices[t]!=-1 && cells[visibleIndices[t]].textId!=-1;t++)
			{
				int slot=visibleIndices[t];

				lastSelected=items[itemIndex].selected;

				if (items[itemIndex].selected==slot)
				{
					GameState2.setTextLayout(GameState2.painter,paddingStyle,focusColor);
					selectedRow=t;
				}
				else
					GameState2.setTextLayout(GameState2.painter,paddingStyle,normalColor);
		
				if (cells[slot].textId!=-1 && cells[slot].textId!=-2)
				{
					byte[] textBytes=GameState2.strings[cells[slot].textId].getBytes();
					
					// In GameState2.unlockedLevel 0, element 2 draws arrowImage beside string 20 at the
					// second slot's row, repeated for each drawn slot.
					if (GameState2.unlockedLevel==0 && itemIndex==2)
					{
						Painter.drawRegion(targetGraphics,arrowImage
						,(GameState2.screenWidth-GameState2.painter.measureText(GameState2.strings[20].getBytes(),0)>>1)-2*arrowImage.width,slotPositions[1].y+(GameState2.fontHeight-arrowImage.height>>1)
						,0,0
						,arrowImage.width,arrowImage.height
						,0);
					}
					
					if (cells[slot].textId!=131 && cells[slot].textId!=134)
						GameState2.painter.drawText(targetGraphics,slotPositions[t].x,slotPositions[t].y,textBytes,32);
					else
					{
						// blinking label
						byte[] animLabel=GameState2.strings[cells[slot].textId].getBytes();
						frameCounter++;
						
						if (frameCounter>3)
						{
							if (frameCounter>5) frameCounter=0;
							GameState2.painter.drawText(targetGraphics,slotPositions[t].x,slotPositions[t].y,animLabel,32);
						}
					}
				}
			}

			// Draws the ticker arrows around the selected cell's label, on the row that shows it.
			if (slotCount>0)
				drawTicker(targetGraphics,GameState2.strings[cells[lastSelected].textId],slotPositions[selectedRow].y,true);

			if (items[itemIndex].topText!=-1)
			{
				GameState2.setTextLayout(GameState2.painter,borderStyle,-16777216);
				byte[] labelText;
				// A -2 title only sets the title style; any other id draws titleImage centred at
				// the top with the title text.
				if (items[itemIndex].topText!=-2)
				{
					if (GameState2.titleImage==null)
					{
						GameState2.titleImage=new Chunk();
						GameState2.titleImage.load(2051);
						Resources.releaseCache();
					}
					
					labelText=GameState2.strings[items[itemIndex].topText].getBytes();
					Painter.drawRegion(targetGraphics,GameState2.titleImage,(GameState2.screenWidth-GameState2.titleImage.width)>>1,0,0,0,GameState2.titleImage.width,GameState2.titleImage.height,0);
					GameState2.painter.drawText(targetGraphics,0,(GameState2.titleImage.height-GameState2.fontHeight)>>1,labelText,32);
				}
			}

			if (items[itemIndex].bottomText!=-1)
			{
				// A -2 bottom text draws the cursor layer instead of a string.
				if (items[itemIndex].bottomText==-2)
					GameState2.cursorLayer.draw(targetGraphics);
				else
				{
					GameState2.setTextLayout(GameState2.painter,marginStyle,normalColor);
					byte[] labelText=GameState2.strings[items[itemIndex].bottomText].getBytes();
					GameState2.painter.drawText(targetGraphics,0,0,labelText,32|2);
				}
			}
		}
		else
		{
			// Other elements follow the same slot, title and bottom-label steps as element 0, but
			// draw only the renderer background when backgroundImage is set.
			if (backgroundImage!=null)
				GameState2.renderer.drawBackground(targetGraphics,0);

			GameState2.setAlignment(GameState2.painter,paddingStyle);
			GameState2.setClipRect(GameState2.painter,GameState2.viewport);
			GameState2.counter=items[itemIndex].selected;
			int slotCount=visibleRows;
			int lastSelected=0;
			int selectedRow=0;

			if (cells[0].textId==-2)
				slotCount=0;

			for (int t=0;t<slotCount && visibleIndices[t]!=-1 && cells[visibleIndices[t]].textId!=-1;t++)
			{
				int slot=visibleIndices[t];

				lastSelected=items[itemIndex].selected;

				if (items[itemIndex].selected==slot)
				{
					GameState2.setTextLayout(GameState2.painter,paddingStyle,focusColor);
					selectedRow=t;
				}
				else
					GameState2.setTextLayout(GameState2.painter,paddingStyle,normalColor);

				if (cells[slot].textId!=-1 && cells[slot].textId!=-2)
				{
					byte[] textBytes=GameState2.strings[cells[slot].textId].getBytes();
					
					if (GameState2.unlockedLevel==0 && itemIndex==2)
					{
						Painter.drawRegion(targetGraphics,arrowImage
						,(GameState2.screenWidth-GameState2.painter.measureText(GameState2.strings[20].getBytes(),0)>>1)-2*arrowImage.width,slotPositions[1].y+(GameState2.fontHeight-arrowImage.height>>1)
						,0,0
						,arrowImage.width,arrowImage.height
						,0);
					}
					
					if (cells[slot].textId!=131 && cells[slot].textId!=134)
						GameState2.painter.drawText(targetGraphics, slotPositions[t].x, slotPositions[t].y, textBytes, 32);
					else
					{
						// blinking label
						byte[] animLabel=GameState2.strings[cells[slot].textId].getBytes();
						frameCounter++;
						
						if (frameCounter>3)
						{
							if (frameCounter>5) frameCounter=0;
							GameState2.painter.drawText(targetGraphics,slotPositions[t].x,slotPositions[t].y,animLabel,32);
						}
					}
				}
			}

			if (slotCount>0)
				drawTicker(targetGraphics,GameState2.strings[cells[lastSelected].textId],slotPositions[selectedRow].y,true);

			if (items[itemIndex].topText!=-1)
			{
				GameState2.setTextLayout(GameState2.painter,borderStyle,-16777216);
				byte[] labelText;
				if (items[itemIndex].topText!=-2)
				{
					if (GameState2.titleImage==null)
					{
						GameState2.titleImage=new Chunk();
						GameState2.titleImage.load(2051);
						Resources.releaseCache();
					}

					labelText=GameState2.strings[items[itemIndex].topText].getBytes();
					Painter.drawRegion(targetGraphics,GameState2.titleImage,(GameState2.screenWidth-GameState2.titleImage.width)>>1,0,0,0,GameState2.titleImage.width,GameState2.titleImage.height,0);
					GameState2.painter.drawText(targetGraphics,0,(GameState2.titleImage.height-GameState2.fontHeight)>>1,labelText,32);
				}
			}

			if (items[itemIndex].bottomText!=-1)
			{
				if (items[itemIndex].bottomText==-2)
					GameState2.cursorLayer.draw(targetGraphics);
				else
				{
					GameState2.setTextLayout(GameState2.painter,marginStyle,normalColor);
					byte[] labelText=GameState2.strings[items[itemIndex].bottomText].getBytes();
					GameState2.painter.drawText(targetGraphics,0,0,labelText,32|2);
				}
			}
		}
		
		// Soft keys are drawn last so they sit over the menu.
		GameState2.drawSoftKeys(items[itemIndex].leftKey,items[itemIndex].rightKey,targetGraphics);
	}

	/**
	 * Drops every array and rectangle, after which only setItemCount may be called; images and the
	 * static fields are kept.
	 */
	public final void release()
	{
		if (contentRect!=null)
			contentRect=null;
		if (windowRect!=null)
			windowRect=null;
		if (visibleIndices!=null)
			visibleIndices=null;

		if (slotPositions!=null)
		{
			for (int t=slotCount-1;t>=0;t--)
				slotPositions[t]=null;
			slotPositions=null;
		}
		if (cells!=null)
		{
			for (int t=cellCount-1;t>=0;t--)
			{
				if (cells[t]!=null)
					cells[t]=null;
			}
			cells=null;
		}
		if (items!=null)
		{
			for (int t=itemCount-1;t>=0;t--)
			{
				if (items[t]!=null)
					items[t]=null;
			}
			items=null;
		}

		if (titlePos!=null)
			titlePos=null;
		if (hintPos!=null)
			hintPos=null;
	}
}
