/*
 * Stand-in for the SMS billing library (unnamed.SmsSender), which no package registry serves. It
 * sends nothing: once sending has started, every purchase answers 12, failed (unpaid).
 */
package unnamed;

public class SmsSender
{
	private int status;

	public SmsSender(String number, String text)
	{
	}

	public void startSend()
	{
		status = 12;
	}

	public int getStatus()
	{
		return status;
	}
}
