import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, sharing this JVM's classes, and drives it
 * as a player does: keys, soft-key commands, ticks. Each test class runs in a JVM of its own.
 */
public abstract class PhoneTest
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static GameScreen game;
	static Image drawing;

	static void start(final String... options)
	{
		final String[] args = new String[options.length + 2];
		// The MIDlet shares this JVM's class loader, so the test reads its statics directly.
		args[0] = "--usesystemclassloader";
		System.arraycopy(options, 0, args, 1, options.length);
		// The MIDlet class name comes last.
		args[args.length - 1] = "gunit";
		Headless.main(args);
		game = GameEngine.midlet.screen;
	}

	// title, splash, main menu; a key skips each picture
	static void startToMenu(final String... options)
	{
		start(options);
		waitForState(2);
		press('0');
		waitForState(1);
		press('0');
		waitForState(4);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void ticks(final int count)
	{
		for(int tick = 0; tick < count; tick++)
		{
			// A tick is one change of frameCount, and 3 s without one fails the test.
			final int frame = GameScreen.frameCount;
			final long deadline = System.currentTimeMillis() + 3000;

			while(GameScreen.frameCount == frame)
			{
				if(System.currentTimeMillis() > deadline)
					fail("the game loop stopped");

				try
				{
					Thread.sleep(2);
				}
				catch(InterruptedException ex)
				{
					fail();
				}
			}
		}
	}

	static void press(final int keyCode)
	{
		// The key is held for two ticks so that at least one latch sees it down, then one more
		// tick passes after the release.
		hold(keyCode, 2);
	}

	static void hold(final int keyCode, final int tickCount)
	{
		display().keyPressed(keyCode);
		ticks(tickCount);
		display().keyReleased(keyCode);
		ticks(1);
	}

	// the soft-key command with this label id, as the phone's soft button sends it
	static void command(final int labelId)
	{
		for(Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
		{
			final Command command = ((CommandUI) e.nextElement()).getCommand();

			if(command.getLabel() == GameEngine.commandLabels[0][labelId])
			{
				display().commandAction(command, display().getCurrent());
				// Two ticks let the game loop handle the command.
				ticks(2);
				return;
			}
		}

		fail("no soft key " + GameEngine.commandLabels[0][labelId] + " in state " + GameEngine.state);
	}

	static void waitForState(final int state)
	{
		// A state has 15 s to come. One tick more lets its first tick run.
		final long deadline = System.currentTimeMillis() + 15000;

		while(GameEngine.state != state && System.currentTimeMillis() < deadline)
			ticks(1);

		assertEquals(state, GameEngine.state);
		ticks(1);
	}

	// moves the list cursor to the row showing this string id and selects it
	static void choose(final int stringId)
	{
		// At most one lap of the list; the assertion fails if the row is not there.
		for(int row = 0; row < game.menuCount && game.menuItems[game.menuCursor] != stringId; row++)
			press(DOWN);

		assertEquals(stringId, game.menuItems[game.menuCursor]);
		press(FIRE);
	}

	// from the main menu to the level's first tick of play, story and briefing skipped
	static void play(final int level)
	{
		choose(50);

		// The level list opens only once a later level has been reached, or in cheat mode.
		if(GameScreen.maxLevel > 0 || game.cheatMode)
		{
			waitForState(19);
			game.menuCursor = level;
			press(FIRE);
		}

		// Level 0 goes to state 20 and the others to 21. Skip passes that page, and level 7 has
		// one more page.
		waitForState(level == 0 ? 20 : 21);
		command(9);

		if(level == 7)
		{
			waitForState(16);
			command(14);
		}

		pastBanner();
	}

	// the level's start banner waits for a key
	static void pastBanner()
	{
		waitForState(23);

		// The banner takes a key only when its timer is at 11; at 0 it is gone.
		while(GameScreen.stageTimers[2] != 11)
			ticks(1);

		press(FIRE);

		while(GameScreen.stageTimers[2] != 0)
			ticks(1);
	}

	// waits for the failure banner, checks its last line, then goes to the continue screen
	static void failsWith(final int lastLine)
	{
		// The failure banner shows while its timer is between 1 and 16.
		while(GameScreen.stageTimers[2] == 0 || GameScreen.stageTimers[2] > 16)
			ticks(1);

		assertEquals(lastLine, GameScreen.bannerTextIds[2]);
		waitForState(25);
		command(9);
		waitForState(26);
	}

	static void quitToMenu()
	{
		command(3);
		waitForState(24);
		choose(48);
		waitForState(4);
	}

	// the first enemy alive, once one is
	static int firstEnemy()
	{
		while(GameScreen.liveEnemyList[0] == -1)
			ticks(1);

		return GameScreen.liveEnemyList[0];
	}

	// one shot at this world position, placed between two ticks
	static void shootAt(final int x, final int y)
	{
		ticks(1);
		// The position is set between ticks so that the game fires from here on its next tick.
		GameScreen.playerX = x;
		GameScreen.playerY = y;
		display().keyPressed(FIRE);
		ticks(1);
		display().keyReleased(FIRE);
		ticks(1);
	}

	// a white image to draw on
	static RenderTarget surface(final int width, final int height)
	{
		// A new mutable image is all white.
		drawing = Image.createImage(width, height);
		return new RenderTarget(drawing.getGraphics(), width, height);
	}

	// the first or last column of the drawing holding a pixel that is not white, in the rows
	// from top on one title font high; -1 if there is none
	static int inkColumn(final int top, final boolean first)
	{
		// Fewer rows are read near the bottom of the image.
		final int height = Math.min(GameScreen.titleFont.getHeight(), drawing.getHeight() - top);
		final int[] pixels = new int[drawing.getWidth() * height];
		drawing.getRGB(pixels, 0, drawing.getWidth(), 0, top, drawing.getWidth(), height);
		int found = -1;

		for(int index = 0; index < pixels.length; index++)
		{
			final int x = index % drawing.getWidth();

			// Alpha is ignored.
			if((pixels[index] & 0xffffff) != 0xffffff && (found == -1 || (first ? x < found : x > found)))
				found = x;
		}

		return found;
	}

	// the text page's rows, each followed by '|'
	static String text()
	{
		final StringBuffer rows = new StringBuffer();

		for(int row = 0; row < game.textRowCount; row++)
			rows.append(game.textRows[row]).append('|');

		return rows.toString();
	}
}
