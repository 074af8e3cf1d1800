/*
 * Base for boxed widgets, holding the box rectangle that subclasses size and center; these setters
 * place it without recomputing anything.
 */
package ui;

public abstract class Widget extends BaseWidget
{
	public final static byte ROW_HEIGHT=12;
	public final static byte PADDING=12;
	public static final int COLOR_HIGHLIGHT=0xffff00;
	int boxX, boxY, boxWidth, boxHeight;
	public Widget()
	{
		
	}

	public void setBoxSize(int width, int height)
	{
		boxWidth=width;
		boxHeight=height;
	}

	public void setBoxPosition(int x, int y)
	{
		boxX=x;
		boxY=y;
	}
}
