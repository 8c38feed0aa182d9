/*
 * Starts the MIDlet, checks that the title and splash pass on their own or are skipped to the main
 * menu, and then exits from that menu. Name order makes the start test run first, because the exit
 * test relies on its menu.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start, title and splash on their own time or skipped, and Exit from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest extends PhoneTest
{
	@Test
	public void menuComesAfterTitleAndSplash()
	{
		start();
		waitForState(2);
		// Twenty-five ticks are not enough for state 2 to end by itself.
		ticks(25);
		assertEquals(2, GameEngine.state);
		waitForState(1);
		command(9);
		waitForState(4);
		assertNotNull(GameScreen.headerImage);
		assertNotNull(GameScreen.footerImage);
		assertEquals(6, game.menuCount);
	}

	@Test
	public void menuExitClosesTheMidlet() throws InterruptedException
	{
		choose(54);

		// Waits at most 50 × 100 ms, which is five seconds, for the MIDlet to be replaced.
		for(int wait = 0; wait < 50 && MIDletBridge.getCurrentMIDlet() == GameEngine.midlet; wait++)
			Thread.sleep(100);

		assertTrue(MIDletBridge.getCurrentMIDlet() != GameEngine.midlet);
		final int frame = GameScreen.frameCount;
		Thread.sleep(300);
		// frameCount stays the same over 300 ms only if no more frames are drawn after the exit.
		assertEquals(frame, GameScreen.frameCount);
	}
}
