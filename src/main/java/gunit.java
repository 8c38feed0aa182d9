import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts, pauses and ends the game through it.
 */
public class gunit extends MIDlet
{
	GameScreen screen;

	public void startApp()
	{
		// startApp is called again after each pause, so the screen and its thread are made only
		// once.
		if(null == screen)
		{
			screen = new GameScreen(this);
			new Thread(screen).start();
		}
	}

	public void pauseApp()
	{
		screen.openPauseMenu();
	}

	public void destroyApp(final boolean unconditional)
	{
		screen.stop();
	}
}
