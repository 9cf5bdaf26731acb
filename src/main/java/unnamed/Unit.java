/*
 * Holds bounds, spawnArea and movement rectangles, created by its constructor, plus public
 * state fields.
 */
package unnamed;

public final class Unit
{
		public Rect bounds;
		public byte team;
		public byte aiType;
		public byte anim;
	  public boolean facingLeft;
		public byte frame;
		public boolean dead;
		public byte health;
		public Rect spawnArea;
		public boolean active;
		public Rect movement;
		public long[] timers;
		public byte  nextAnim;


		Unit()
		{
			bounds=new Rect();
spawnArea=new Rect();
movement=new Rect();
		}
}
