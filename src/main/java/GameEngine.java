/*
 * Runs the game as one loop thread of fixed 100 ms ticks: each tick latches the keys the canvas
 * callbacks gathered, applies a state change queued by setState, pushState or goBack (exitState on
 * the old state, then updateScreen on the new), passes a pending soft-key command to
 * handleCommand, calls handleInput, and then repaints synchronously. The paint callback hands
 * renderScreen the canvas and the off-screen buffer, and then copies the buffer onto the canvas.
 * Redraw requests made during a tick reach renderScreen through the static fullRedraw and
 * contentRedraw, which are copied and cleared only when a tick's frame is painted. The current
 * state, its back stack, the key bits and the sound player are static, so there is one of each for
 * the whole MIDlet. prepareText fills the row arrays that drawText, scrollTextUp and
 * scrollTextDown read.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The base of the game: its canvas, the game loop of one tick every 100 ms, the states with
 * their back stack, keys, soft-key commands, frames, lists, text pages, sound and the saved
 * record. The game overrides the hooks updateScreen, handleInput, exitState, handleCommand and
 * renderScreen; each returns true when it dealt with the call itself.
 */
public abstract class GameEngine implements CommandListener, Runnable
{
	// game action, key bit: a key sets its digit's bit (1 << n, * 1 << 10, # 1 << 11) and these
	private static final int[] actionMasks = {Canvas.UP, 4096, Canvas.LEFT, 8192, Canvas.RIGHT, 16384, Canvas.DOWN, 32768, Canvas.FIRE, 65536};
	/**
	 * One row per language, indexed by language and then by label id; replaceCommand builds each
	 * soft-key Command from an entry, so an id other than 13 must point at a non-null label.
	 */
	public static final String[][] commandLabels = {{"Select", "Back", null, "Menu", null, null, null, "Next", null, "Skip", null, null, null, null, "OK"}};
	public static final int[] languageIds = {0};
	public static final int[] languageTypes = {0};
	/**
	 * Indexes the first dimension of commandLabels, which has a single row, so it must stay 0.
	 */
	public static int language;
	public static gunit midlet;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The offset of the drawn frame on the canvas; paintFrame both translates renderScreen's
	 * drawing and places the buffer by it.
	 */
	public static int borderWidth;
	public static int borderHeight;
	/**
	 * Copies of needsFullRedraw and needsRedraw taken when a frame is painted; they keep those
	 * values until the next tick's frame.
	 */
	public static boolean fullRedraw;
	public static boolean contentRedraw;
	/**
	 * Changed only by the loop at the start of a tick, so it holds the old id for the rest of any
	 * tick in which setState is called.
	 */
	public static int state;
	private static int nextState;
	private static boolean statePending;
	/**
	 * The back stack; pushState can nest at most 16 deep before setState with clearHistory empties
	 * it.
	 */
	private static final int[] history = new int[16];
	private static int historyCount;
	/**
	 * keysHeld follows the key events as they come; keysHit gathers keys that went down since the
	 * last latch; keysDown and keysPressed are the snapshots the game reads during a tick.
	 */
	private static int keysHeld;
	private static int keysHit;
	private static int keysDown;
	private static int keysPressed;
	private static String[] soundFiles;
	static Player player;
	private static boolean muted;
	/**
	 * Milliseconds from the first tick of the current state to the start of this tick, so it is 0
	 * on that first tick.
	 */
	public int stateTime;
	public boolean cheatMode;
	public boolean needsFullRedraw;
	public boolean needsRedraw;
	public boolean textDirty;
	public int textHeight;
	public String[] strings;
	public StringBuffer tempText = new StringBuffer();
	public Command command;
	public Displayable commandTarget;
	/**
	 * String ids of the list rows; menuCount rows are in use and menuCursor is the selected one.
	 */
	public int[] menuItems = new int[10];
	public int menuCount;
	public int menuCursor;
	private final Canvas canvas;
	/**
	 * Made once at the canvas size the constructor sees; renderScreen draws into it through
	 * bufferTarget, and every paint copies it to the screen.
	 */
	private final Image buffer;
	private final RenderTarget bufferTarget;
	private boolean running;
	/**
	 * Set only by the loop, so only the tick's own repaint runs renderScreen; repaints the system
	 * asks for just copy the buffer again.
	 */
	private boolean frameDue;
	private long stateStart;
	private Command leftCommand;
	private Command rightCommand;
	private BitmapFont textFont;
	String[] textRows;
	private int[] textAligns;
	int textRowCount;
	private int textWidth;
	int textTop;

	public GameEngine(final gunit midlet)
	{
		// Set first, because loadStrings below reads its resource through this static field.
		GameEngine.midlet = midlet;
		running = true;
		// True only when the application property is exactly "true"; a missing property leaves it
		// false.
		cheatMode = "true".equals(midlet.getAppProperty("Cheat-Mode"));
		strings = loadStrings("strings.txt");
		canvas = new EngineCanvas();
		canvas.setCommandListener(this);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferTarget = new RenderTarget(buffer.getGraphics(), screenWidth, screenHeight);
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	public final void run()
	{
		stateStart = System.currentTimeMillis();
		// The first state gets updateScreen before the first tick, with no exitState before it.
		updateScreen();

		while(running)
		{
			final long tickStart = System.currentTimeMillis();
			// Latched before the state change, so a new state's first handleInput sees the keys
			// pressed during the previous tick.
			latchKeys();

			if(statePending)
			{
				statePending = false;
				// exitState runs while state still holds the old id; the new state then starts at
				// this tick's time with a full redraw requested.
				exitState();
				state = nextState;
				stateStart = tickStart;
				needsFullRedraw = true;
				updateScreen();
			}

			stateTime = (int)(tickStart - stateStart);

			// This class never clears command, so an override of handleCommand has to null it or
			// the same command runs again next tick.
			if(null != command)
				handleCommand();

			handleInput();
			frameDue = true;
			canvas.repaint();
			// serviceRepaints returns only after paint has run, so each tick's frame is drawn
			// before the sleep and before the next tick changes anything.
			canvas.serviceRepaints();

			try
			{
				// Sleeps the rest of the 100 ms: a tick that took 30 ms sleeps 70, one that took
				// 120 ms sleeps 1, so slow ticks run back to back without catching up.
				Thread.sleep(Math.max(1, 100 - (System.currentTimeMillis() - tickStart)));
			}
			catch(InterruptedException ex)
			{
				// An interrupt ends the loop without reaching notifyDestroyed.
				return;
			}
		}

		// state -9 is Exit: the MIDlet ends once its last tick is done
		if(state == -9)
			midlet.notifyDestroyed();
	}

	public void stop()
	{
		running = false;
	}

	public boolean updateScreen()
	{
		// The base version acts only on state -9, stopping the loop so run ends after the current
		// tick.
		if(state != -9)
			return false;

		stop();
		return true;
	}

	public boolean handleInput()
	{
		return false;
	}

	public boolean exitState()
	{
		return false;
	}

	public boolean handleCommand()
	{
		return false;
	}

	public boolean renderScreen(final RenderTarget screen, final RenderTarget buffer)
	{
		return false;
	}

	public final void commandAction(final Command c, final Displayable d)
	{
		// Comes from the UI thread; a second command before the next tick replaces the first.
		commandTarget = d;
		command = c;
	}

	// The state changes at the start of the next tick.
	public static final void setState(final int newState, final boolean clearHistory)
	{
		if(clearHistory)
			historyCount = 0;

		// When setState is called twice before a tick, only the last state is entered.
		nextState = newState;
		statePending = true;
	}

	public static final void pushState(final int newState)
	{
		// Records the state that is current now, not one still pending, so two pushes in one tick
		// store the same state twice.
		history[historyCount++] = state;
		setState(newState, false);
	}

	public static final void goBack()
	{
		// With an empty stack nothing happens and no state change is queued.
		if(historyCount > 0)
			setState(history[--historyCount], false);
	}

	public static final boolean keyPressed(final int mask)
	{
		return (keysPressed & mask) != 0;
	}

	public static final boolean keyHit(final int mask)
	{
		return keyPressed(mask);
	}

	public static final boolean keyDown(final int mask)
	{
		return (keysDown & mask) != 0;
	}

	// A key that went down and up again between two ticks still counts as down for one tick.
	private synchronized void latchKeys()
	{
		// Synchronized with keyEvent so an event from the UI thread cannot fall between reading
		// keysHit and clearing it.
		keysPressed = keysHit;
		keysDown = keysHeld | keysHit;
		keysHit = 0;
	}

	private synchronized void keyEvent(final int keyCode, final boolean down)
	{
		int mask = 0;

		// A key can set a digit bit and an action bit together: a 2 key whose game action is UP
		// gives 4 | 4096.
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			mask = 1 << (keyCode - Canvas.KEY_NUM0);
		else if(keyCode == Canvas.KEY_STAR)
			mask = 1024;
		else if(keyCode == Canvas.KEY_POUND)
			mask = 2048;

		// A key code with no game action gives 0, which matches no entry of actionMasks.
		final int action = canvas.getGameAction(keyCode);

		for(int index = 0; index < actionMasks.length; index += 2)
			if(action == actionMasks[index])
				mask |= actionMasks[index + 1];

		if(down)
		{
			keysHeld |= mask;
			keysHit |= mask;
		}
		else
			keysHeld &= ~mask;
	}

	// The soft-key commands by label id; 13 is none.
	public void setViewport(final int left, final int right)
	{
		leftCommand = replaceCommand(leftCommand, left, Command.BACK);
		rightCommand = replaceCommand(rightCommand, right, Command.SCREEN);
	}

	private Command replaceCommand(final Command old, final int label, final int type)
	{
		// The old command is removed first, so each side has at most one command on the canvas.
		if(null != old)
			canvas.removeCommand(old);

		if(label == 13)
			return null;

		final Command added = new Command(commandLabels[language][label], type, 1);
		canvas.addCommand(added);
		return added;
	}

	private void paintFrame(final Graphics g)
	{
		if(frameDue)
		{
			frameDue = false;
			// Taken and cleared together, so requests made during the next tick go into the next
			// frame and none are lost in between.
			fullRedraw = needsFullRedraw;
			contentRedraw = needsRedraw;
			needsFullRedraw = false;
			needsRedraw = false;
			// The translation lets renderScreen draw in coordinates that start at the border
			// corner; it is undone before the buffer is copied.
			g.translate(borderWidth, borderHeight);
			renderScreen(new RenderTarget(g, canvas.getWidth(), canvas.getHeight()), bufferTarget);
			g.translate(-borderWidth, -borderHeight);
			textDirty = false;
		}

		// Drawn last, so the buffer covers whatever renderScreen drew on the screen target in the
		// same area.
		g.drawImage(buffer, borderWidth, borderHeight, Graphics.TOP | Graphics.LEFT);
	}

	public final void navigateMenu(final int upMask, final int downMask)
	{
		// Wraps both ways: with 5 rows, up from 0 gives (0 + 5 - 1) % 5 = 4, and down from 4 gives
		// 0; menuCount must be above 0 whenever either key is pressed.
		if(keyPressed(upMask))
			menuCursor = (menuCursor + menuCount - 1) % menuCount;
		else if(keyPressed(downMask))
			menuCursor = (menuCursor + 1) % menuCount;
		else
			return;

		needsRedraw = true;
	}

	/**
	 * Lays the text out in rows at most width pixels wide: words wrap, a line break starts a new
	 * row, and <al>, <ac> or <ar> aligns the rows that follow left, centred or right.
	 */
	public final void prepareText(final String text, final BitmapFont font, final int width, final int height)
	{
		textFont = font;
		textWidth = width;
		textHeight = height;
		textTop = 0;
		textRowCount = 0;
		// Each character adds at most one row and the closing newline one more, so text.length() +
		// 1 slots are enough.
		textRows = new String[text.length() + 1];
		textAligns = new int[text.length() + 1];
		final StringBuffer row = new StringBuffer();
		int align = Graphics.LEFT;

		for(int pos = 0; pos <= text.length(); pos++)
		{
			// The position past the end acts as a newline, so the last row is always added; empty
			// text gives one empty row.
			final char c = pos < text.length() ? text.charAt(pos) : '\n';

			// A tag is exactly four characters, as in <ac>, because the first '>' must come at pos
			// + 3; any letter but c or r means left, and pos += 3 with the loop's increment skips
			// the whole tag.
			if(text.startsWith("<a", pos) && text.indexOf('>', pos) == pos + 3)
			{
				align = text.charAt(pos + 2) == 'c' ? Graphics.HCENTER : text.charAt(pos + 2) == 'r' ? Graphics.RIGHT : Graphics.LEFT;
				pos += 3;
			}
			else if(c == '\n')
			{
				addTextRow(row.toString(), align);
				row.setLength(0);
			}
			else
			{
				row.append(c);

				if(font.stringWidth(row.toString()) > width)
				{
					// back up to the last space, or break the word before this character
					final String full = row.toString();
					// For width equal to that of "Aim and fire", the row "Aim and fire n" is cut
					// at its last space: "Aim and fire" becomes a row and "n" is carried, trim
					// dropping the space; a row with no space past index 0 moves just the
					// overflowing character on.
					int cut = full.lastIndexOf(' ');

					if(cut <= 0)
						cut = full.length() - 1;

					addTextRow(full.substring(0, cut), align);
					row.setLength(0);
					row.append(full.substring(cut).trim());
				}
			}
		}
	}

	private void addTextRow(final String row, final int align)
	{
		textRows[textRowCount] = row;
		textAligns[textRowCount++] = align;
	}

	public final void drawText(final RenderTarget rt, final int x, final int y)
	{
		// Visible rows are textHeight / font height, rounded down: 32 pixels of an 8-pixel font
		// show 4 rows.
		for(int row = textTop; row < textRowCount && row < textTop + textHeight / textFont.getHeight(); row++)
		{
			// Centred and right rows are anchored at the middle or right edge of the textWidth
			// box, and drawString shifts them back by their width.
			final int rowX = textAligns[row] == Graphics.LEFT ? x : textAligns[row] == Graphics.HCENTER ? x + textWidth / 2 : x + textWidth;
			textFont.drawString(rt, textRows[row], rowX, y + (row - textTop) * textFont.getHeight(), Graphics.TOP | textAligns[row]);
		}
	}

	public final void scrollTextUp()
	{
		if(textTop > 0)
		{
			textTop--;
			needsRedraw = true;
		}
	}

	public final void scrollTextDown()
	{
		// Moves down only while rows remain below the visible ones: 4 rows with 2 visible stop at
		// textTop 2.
		if(textTop + textHeight / textFont.getHeight() < textRowCount)
		{
			textTop++;
			needsRedraw = true;
		}
	}

	public final void clearText()
	{
		// The arrays are kept; drawText draws nothing until prepareText runs again.
		textRowCount = 0;
		textTop = 0;
	}

	// A filled triangle centred on x, pointing up for direction 2 and down for 0.
	public final void drawArrow(final RenderTarget rt, final int x, final int y, final int direction, final int size, final int color)
	{
		rt.setColor(color);

		for(int row = 0; row < size; row++)
		{
			// Row widths are 2 * half + 1: size 3 pointing up gives 1, 3 and 5 pixels; any
			// direction other than 2 points down.
			final int half = direction == 2 ? row : size - 1 - row;
			rt.fillRect(x - half, y + row, half * 2 + 1, 1);
		}
	}

	public static final void initMusic(final String[] files, final byte[] data)
	{
		// Only the names are kept; playSound looks them up by id.
		soundFiles = files;
	}

	// Plays the MIDI file in place of what played; a phone without sound stays silent.
	public static final void playSound(final int id, final boolean loop)
	{
		// Closing first keeps at most one player alive.
		stopSound();

		if(muted)
			return;

		try
		{
			player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + soundFiles[id]), "audio/midi");
			// A loop count of -1 repeats without end; any failure while creating or starting
			// closes the player and leaves it null.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		}
		catch(Exception ex)
		{
			stopSound();
		}
	}

	public static final void setMuted(final boolean mute)
	{
		muted = mute;

		if(mute)
			stopSound();
	}

	public static final void stopSound()
	{
		if(null != player)
			player.close();

		player = null;
	}

	public static final void vibrate()
	{
		Display.getDisplay(midlet).vibrate(1000);
	}

	public static final void stopVibration()
	{
		Display.getDisplay(midlet).vibrate(0);
	}

	// The saved game is the first record of one record store.
	public static final void loadRecord(final byte[] data, final int length)
	{
		try
		{
			// Created on first use, so a first load finds no record and leaves data as it was.
			final RecordStore store = RecordStore.openRecordStore("save", true);

			if(store.getNumRecords() > 0)
			{
				final byte[] record = store.getRecord(1);
				// Copies at most length bytes; a shorter record leaves the rest of data unchanged,
				// and any error is swallowed.
				System.arraycopy(record, 0, data, 0, Math.min(length, record.length));
			}

			store.closeRecordStore();
		}
		catch(Exception ex)
		{
		}
	}

	public static final void saveRecord(final byte[] data, final int length)
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("save", true);

			// In a store the code itself creates, the first added record gets id 1, which
			// setRecord then replaces.
			if(store.getNumRecords() > 0)
				store.setRecord(1, data, 0, length);
			else
				store.addRecord(data, 0, length);

			store.closeRecordStore();
		}
		catch(Exception ex)
		{
		}
	}

	public static final byte[] loadData(final String name)
	{
		try
		{
			// A missing resource gives a null stream, so read fails and the catch returns null.
			final InputStream in = midlet.getClass().getResourceAsStream("/" + name);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;

			while((read = in.read()) != -1)
				out.write(read);

			in.close();
			return out.toByteArray();
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	// One string a line; a backslash and n stand for a line break.
	private static String[] loadStrings(final String name)
	{
		final Vector lines = new Vector();
		final StringBuffer line = new StringBuffer();
		String text;

		try
		{
			// A null from loadData makes the String constructor throw, leaving text empty and the
			// result one empty string.
			text = new String(loadData(name), "UTF-8");
		}
		catch(Exception ex)
		{
			text = "";
		}

		for(int pos = 0; pos < text.length(); pos++)
		{
			final char c = text.charAt(pos);

			// Lines split on '\n' alone; text ending in a newline leaves a trailing empty entry,
			// since the last line is always added.
			if(c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			else if(c == '\\' && text.startsWith("\\n", pos))
			{
				line.append('\n');
				pos++;
			}
			else
				line.append(c);
		}

		lines.addElement(line.toString());
		final String[] loaded = new String[lines.size()];
		lines.copyInto(loaded);
		return loaded;
	}

	/**
	 * Its callbacks run on the UI thread and only record key bits, which the loop reads at the
	 * start of each tick.
	 */
	private final class EngineCanvas extends Canvas
	{
		protected final void paint(final Graphics g)
		{
			paintFrame(g);
		}

		protected final void keyPressed(final int keyCode)
		{
			keyEvent(keyCode, true);
		}

		protected final void keyReleased(final int keyCode)
		{
			keyEvent(keyCode, false);
		}
	}
}
