/*
 * Holds window, margin and padding rectangles, created by its constructor, plus public layout and
 * state fields.
 */
package unnamed;

public final class Unit
{
		public Rect windowRect;
		public byte layer;;
		public byte alignX;
		public byte alignY;
	  public boolean enabled;
		public byte mode;
		public boolean visible;
		public byte fontSize;
		public Rect margin;
		public boolean dirty;
		public Rect padding;
		public long[] timestamps;
		public byte  flags;


		Unit()
		{
			windowRect=new Rect();
margin=new Rect();
padding=new Rect();
		}
}
