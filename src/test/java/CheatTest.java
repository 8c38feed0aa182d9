/*
 * Plays the game with Cheat-Mode set through a JAD, checking what each level loads, the two boss
 * fights, the star key's level clear, the bonus level and the ending with its saved flag. Each
 * test starts from the main menu (state 4) and returns there, so the tests can run in any order
 * against the one MIDlet.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * With the application property Cheat-Mode: every level, its views, helpers and bosses, the
 * bonus level and the ending.
 */
public class CheatTest extends PhoneTest
{
	@BeforeClass
	public static void toMenu()
	{
		// The JAD gives the MIDlet the Cheat-Mode property that GameEngine reads in its
		// constructor.
		startToMenu("--propertiesjad", CheatTest.class.getResource("/cheat.jad").getPath());
	}

	@Test
	public void everyLevelIsOpenAndLoadsItsPicturesViewAndHelpers()
	{
		// Expected viewMode and helperCount for levels 0 to 7, by index.
		final int[] views = {0, 0, 0, 1, 0, 1, 0, 0};
		final int[] helpers = {0, 2, 1, 0, 0, 0, 3, 0};
		choose(50);
		waitForState(19);
		// With cheat mode on the level list has nine rows.
		assertEquals(9, game.menuCount);
		choose(55);
		waitForState(4);

		for(int level = 0; level < 8; level++)
		{
			play(level);
			assertEquals(level, GameScreen.stageIndex);
			assertNotNull(GameScreen.backdropImages[0]);
			assertNotNull(GameScreen.playerImage);
			assertNotNull(GameScreen.enemyFrames[0]);
			assertNotNull(GameScreen.spriteSheet);
			assertEquals(views[level], GameScreen.viewMode);
			assertEquals(helpers[level], GameScreen.helperCount);

			for(int helper = 0; helper < helpers[level]; helper++)
				assertNotNull(GameScreen.helperImages[helper]);

			quitToMenu();
		}
	}

	@Test
	public void levelsFourAndSevenBringTheirBossesWithALifeBar()
	{
		play(3);
		final int boss = firstEnemy();
		ticks(1);
		// The first enemy to appear becomes the boss a tick later, with the HUD bit 0x200 on.
		assertEquals(boss, GameScreen.bossIndex);
		assertTrue((GameScreen.hudFlags & 0x200) != 0);
		shootAt(GameScreen.enemyX[boss], GameScreen.enemyY[boss]);
		assertEquals(44, GameScreen.enemyHealth[boss]);
		quitToMenu();

		play(6);
		final int x = GameScreen.helperX[0];
		// Three ticks must move the first helper.
		ticks(3);
		assertTrue(x != GameScreen.helperX[0]);

		// the first helper's weak spot, three times, lets the boss in
		while(GameScreen.helperPhase[0] < 3)
			shootAt(GameScreen.helperX[0] - (17 << 16), GameScreen.helperY[0] + (7 << 16));

		// The boss arrives some ticks after the third hit, so the test waits for it.
		while(GameScreen.bossIndex == -1)
			ticks(1);

		assertTrue((GameScreen.hudFlags & 0x200) != 0);
		quitToMenu();
	}

	@Test
	public void starClearsTheLevelWhileLifeAndTimeStandStill()
	{
		GameScreen.sfxOn = true;
		play(1);
		final int time = GameScreen.timeLeft;
		final long vibrated = GameScreen.lastTickTime;

		// Waits at most 600 ticks for lastTickTime to change, then checks that lives and timeLeft
		// did not.
		for(int tick = 0; tick < 600 && GameScreen.lastTickTime == vibrated; tick++)
			ticks(1);

		ticks(1);
		assertEquals(10, GameScreen.lives[0]);
		assertEquals(time, GameScreen.timeLeft);
		// The star key clears the level; states 27 and 28 follow, each left with OK, before the
		// next level's intro in state 21.
		press('*');
		waitForState(27);
		assertTrue(GameScreen.bonusUnlocked);
		command(14);
		waitForState(28);
		command(14);
		waitForState(21);
		command(9);
		pastBanner();
		quitToMenu();
	}

	@Test
	public void bonusLevelIsAnnouncedAndTheDigitsJumpAndFire()
	{
		choose(50);
		waitForState(19);
		game.menuCursor = 7;
		press(FIRE);
		waitForState(21);
		command(9);
		waitForState(16);
		assertTrue(text().startsWith("Bonus level|"));
		command(14);
		pastBanner();
		final int shots = GameScreen.shotCount;
		press('5');
		// Positions are kept shifted left by 16, so 56 << 16 is 56 whole units.
		assertEquals(56 << 16, GameScreen.playerX);
		assertEquals(45 << 16, GameScreen.playerY);
		assertEquals(shots + 1, GameScreen.shotCount);
		quitToMenu();
	}

	@Test
	public void theEndingFollowsTheLastLevelAndIsSaved()
	{
		play(7);
		press('*');
		waitForState(27);
		command(14);
		waitForState(28);
		command(14);
		waitForState(29);
		assertTrue(GameScreen.endingSeen);
		final byte[] record = new byte[4];
		GameEngine.loadRecord(record, 4);
		// Byte 3 of the saved record is 1 once the ending has been seen.
		assertEquals(1, record[3]);
		command(9);
		waitForState(7);
		command(14);
		waitForState(8);
		command(1);
		waitForState(4);
	}
}
