/*
 * Holds one menu entry: the action code posted when it is chosen, its label, an enabled flag, two
 * integer values and a hint text.
 */
package ui;

public class MenuItem
{
	public int action, value, subValue;
	public String label, hint;
	public boolean enabled;
	public MenuItem(int action, String title, boolean enabled)
	{
		this.action=action;
		this.label=title;
		this.enabled=enabled;
	}
	/**
	 * This two-argument form always creates an enabled item.
	 */
	public MenuItem(int action, String title)
	{
		this.action=action;
		this.label=title;
		enabled=true;
	}
	public void setLabel(String text)
	{
		label=text;
	}
	public void setAction(int action)
	{
		this.action=action;
	}
	public void setSubValue(int value)
	{
		subValue=value;
	}
	public void setValue(int value)
	{
		this.value=value;
	}
	public void setHint(String text)
	{
		hint=text;
	}
	public void enable()
	{
		enabled=true;
	}
	public void disable()
	{
		enabled=false;
	}
}
