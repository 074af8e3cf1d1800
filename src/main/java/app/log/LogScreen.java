/*
 * Shows a run log as text on a form with two commands that hand control back to the app: one
 * returns to the game, the other quits.
 */
package app.log;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import midlet.Azrael;

public class LogScreen extends Form implements CommandListener
{
	Azrael app;
	Command backCommand=new Command("返回游戏", Command.BACK, 0);
	Command exitCommand=new Command("退出游戏", Command.EXIT, 0);

	public LogScreen(Azrael app, String log)
	{
		super("运行日志");
		this.app=app;
		append(log);
		addCommand(backCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c,Displayable d)
	{
		// Commands are matched by identity with the two fields, so any other command does nothing.
		if(c==backCommand){
			app.showGame();
		}else if(c==exitCommand){
			app.quit();
		}
	}
}
