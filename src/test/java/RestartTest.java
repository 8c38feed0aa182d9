import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * What one run saves (settings, level, high scores) the game's start loads again.
 */
public class RestartTest extends PhoneTest
{
	@Test
	public void savedProgressLoadsAtTheNextStart()
	{
		startToMenu();
		choose(51);
		waitForState(5);
		// Command 0 turns music off, and DOWN then FIRE turns sound effects off; both are asserted
		// false after the restart.
		command(0);
		press(DOWN);
		press(FIRE);
		GameScreen.insertHighScore(70000, "saved");
		GameScreen.maxLevel = 3;
		GameScreen.saveProgress();
		choose(55);
		waitForState(4);

		// the game's start again, over what a fresh phone would hold
		GameScreen.musicOn = true;
		GameScreen.sfxOn = true;
		GameScreen.maxLevel = 0;
		GameScreen.highScores[0][6] = 0;
		// A forced restart at state 0 must reload everything saved before state 2.
		GameEngine.setState(0, true);
		waitForState(2);
		assertFalse(GameScreen.musicOn);
		assertFalse(GameScreen.sfxOn);
		assertEquals(3, GameScreen.maxLevel);
		assertEquals(70000, GameScreen.highScores[0][6]);
		assertEquals('S', GameScreen.highScores[0][1]);
	}
}
