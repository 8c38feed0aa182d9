/*
 * Drives the game through the inherited phone helpers, from a shared main-menu start, and checks
 * the static fields of GameScreen and GameEngine after each step. Each test sets fields such as
 * maxLevel, lives or bombCount directly before playing, so that it reaches the case it checks
 * quickly. Every test ends by going back to the menu, either through quitToMenu or by waiting for
 * state 4, because the next test starts from wherever the last one left the game.
 */
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Playing: a new game's story, a level's rules, clearing and failing it, the game menu, pause,
 * name entry and music, each from the main menu as a player starts it.
 */
public class PlayTest extends PhoneTest
{
	/**
	 * The phone starts only once for the whole class, so the game's static state carries over from
	 * test to test.
	 */
	@BeforeClass
	public static void toMenu()
	{
		startToMenu();
	}

	@Test
	public void newGameTellsTheStoryThenBriefsAndLoadsLevelOne()
	{
		GameScreen.maxLevel = 0;
		choose(50);
		waitForState(20);
		ticks(8);
		// The story image is centred, so with a screen width of 240 and an image width of 200 the
		// expected x is (240 - 200) / 2 = 20.
		assertEquals((GameEngine.screenWidth - GameScreen.stageImages[0].getWidth()) / 2, GameScreen.imageX);
		assertTrue(GameScreen.revealPos > 5);

		for(int page = 0; page < 3; page++)
		{
			assertEquals(page, GameScreen.pageIndex);
			command(7);
			// The first command shows the rest of the page at once, leaving revealPos one past
			// revealEnd. The second command moves on to the next page.
			assertEquals(GameScreen.revealEnd, GameScreen.revealPos - 1);
			command(7);
		}

		waitForState(21);
		assertEquals(0, GameScreen.stageIndex);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitForState(22);
		waitForState(23);
		assertNotNull(GameScreen.backdropImages[0]);
		assertEquals(12, GameScreen.ammo);
		assertEquals(6, GameScreen.enemiesLeft);
		quitToMenu();
	}

	@Test
	public void levelOneAimsShootsKillsAndPicksUpItems()
	{
		play(0);
		final int x = GameScreen.playerX;
		hold(RIGHT, 3);
		// Positions are 16.16 fixed point, and * binds tighter than <<. With a speedMultiplier of
		// 3, the bound is (2 * 3) << 16 = 393216, which is six whole pixels.
		assertTrue(GameScreen.playerX - x >= 2 * GameScreen.speedMultiplier << 16);
		final int time = GameScreen.timeLeft;
		shootAt(GameScreen.playerX, 20 << 16);
		// A miss still spends a shot, 12 down to 11, and costs time.
		assertEquals(11, GameScreen.ammo);
		assertTrue(GameScreen.timeLeft < time);

		final int enemy = firstEnemy();
		// The test relies on this bit making the kill leave an item at the head of
		// liveParticleList.
		GameScreen.enemyFlags[enemy] |= 0x10;
		shootAt(GameScreen.enemyX[enemy], GameScreen.enemyY[enemy]);
		assertEquals(5, GameScreen.enemiesLeft);
		assertEquals(5000, GameScreen.killScore);

		final int item = GameScreen.liveParticleList[0];
		final int type = GameScreen.particleType[item];
		GameScreen.lives[0] = 1;
		shootAt(GameScreen.particleX[item], GameScreen.particleY[item]);
		// The kill scores 5000 and the item adds 501. The shot at the item spends one more round,
		// leaving 9.
		assertEquals(5501, GameScreen.killScore);
		// With lives set to 1, a type 1 item brings them to 6. A type 2 item adds 5 rounds, so 9
		// becomes 14.
		assertEquals(type == 1 ? 6 : 1, GameScreen.lives[0]);
		assertEquals(type == 2 ? 14 : 9, GameScreen.ammo);
		quitToMenu();
	}

	@Test
	public void clearingLevelOneGivesResultsTotalsAndTheNextBriefing()
	{
		GameScreen.maxLevel = 0;
		play(0);

		while(GameScreen.enemiesLeft > 0)
		{
			final int enemy = firstEnemy();
			shootAt(GameScreen.enemyX[enemy], GameScreen.enemyY[enemy]);
		}

		waitForState(27);
		// The level's total must be exactly the sum of its four parts.
		assertEquals(GameScreen.score, GameScreen.killScore + GameScreen.timeScore + GameScreen.lifeScore + GameScreen.accuracyScore);
		command(14);
		waitForState(28);
		command(14);
		waitForState(21);
		assertEquals(1, GameScreen.stageIndex);
		final byte[] record = new byte[1];
		// Record 1 holds the highest level reached, which becomes 1 once level one is cleared.
		GameEngine.loadRecord(record, 1);
		assertEquals(1, record[0]);
		command(9);
		waitForState(23);
		quitToMenu();
	}

	@Test
	public void levelListOffersTheLevelsReached()
	{
		GameScreen.maxLevel = 2;
		GameScreen.bonusUnlocked = false;
		choose(50);
		waitForState(19);
		// With maxLevel 2 and the bonus locked, the list holds four entries. Two DOWN presses
		// below pick stage 2.
		assertEquals(4, game.menuCount);
		choose(55);
		waitForState(4);
		choose(50);
		waitForState(19);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForState(21);
		assertEquals(2, GameScreen.stageIndex);
		command(9);
		waitForState(23);
		quitToMenu();
	}

	@Test
	public void failingOffersContinuesThenGivingUpShowsTheTable()
	{
		GameScreen.maxLevel = 0;
		play(0);

		// Every shot aims at an empty spot, so ammo runs out with enemies still alive.
		while(GameScreen.ammo > 0)
			shootAt(60 << 16, 20 << 16);

		failsWith(110);
		assertEquals(3, GameScreen.continuesLeft);
		choose(35);
		pastBanner();
		assertEquals(2, GameScreen.continuesLeft);
		assertEquals(12, GameScreen.ammo);
		ticks(2);
		// After a continue, lives are refilled to the value in lives[1].
		assertEquals(GameScreen.lives[1], GameScreen.lives[0]);
		// Two ticks of time left runs the clock out, which fails the level in a different way from
		// running out of ammo.
		GameScreen.timeLeft = 2;
		failsWith(84);
		choose(36);
		waitForState(8);
		command(1);
		waitForState(4);
	}

	@Test
	public void levelThreeFailsWhenLifeRunsOutOrABystanderIsShot()
	{
		GameScreen.maxLevel = 2;
		play(2);
		GameScreen.lives[0] = 1;
		failsWith(111);
		choose(35);
		pastBanner();
		int bystander = -1;

		while(bystander == -1)
		{
			ticks(1);

			// Live enemies form a linked list: the head is in slot 0, the next one after an enemy
			// is in slot enemy + 1, and -1 ends the list. Bit 0x80 marks the enemy whose death
			// fails the level.
			for(int enemy = GameScreen.liveEnemyList[0]; enemy != -1; enemy = GameScreen.liveEnemyList[enemy + 1])
				if((GameScreen.enemyFlags[enemy] & 0x80) != 0)
					bystander = enemy;
		}

		shootAt(GameScreen.enemyX[bystander], GameScreen.enemyY[bystander]);
		failsWith(114);
		choose(36);
		waitForState(8);
		command(1);
		waitForState(4);
	}

	@Test
	public void aShotRightAfterAPopUpEnemyLeavesNeitherKillsItNorCountsItTwice()
	{
		GameScreen.maxLevel = 4;
		play(4);
		int popUp = firstEnemy();

		// one enemy at a time here: those that stay are shot until one that pops up comes
		while(GameScreen.enemyMotion[popUp] != 7)
		{
			shootAt(GameScreen.enemyX[popUp], GameScreen.enemyY[popUp]);
			popUp = firstEnemy();
		}

		// At a tick of 1, the pop-up enemy's timer ends on the next tick, which takes its health
		// to 0.
		GameScreen.enemyTick[popUp] = 1;
		ticks(1);
		assertEquals(0, GameScreen.enemyHealth[popUp]);
		// The key is held across one tick, so the shot lands on the tick right after the enemy
		// leaves.
		display().keyPressed(FIRE);
		ticks(1);
		display().keyReleased(FIRE);
		int alive = 0;

		for(int enemy = GameScreen.liveEnemyList[0]; enemy != -1; enemy = GameScreen.liveEnemyList[enemy + 1])
			if(GameScreen.enemyHealth[enemy] > 0)
				alive++;

		// activeEnemies must match the live enemies that still have health, so the enemy that left
		// is neither counted twice nor killed.
		assertEquals(alive, GameScreen.activeEnemies);
		quitToMenu();
	}

	@Test
	public void gameMenuResumesAndOpensSettingsHelpAboutAndQuit()
	{
		play(0);
		final int enemies = GameScreen.enemiesLeft;
		command(3);
		waitForState(24);
		assertEquals(5, game.menuCount);
		// The array holds pairs of a menu choice and the state it must open. Each pair returns to
		// the game menu before the next one.
		final int[] screens = {51, 5, 53, 12, 57, 17};

		for(int screen = 0; screen < screens.length; screen += 2)
		{
			choose(screens[screen]);
			waitForState(screens[screen + 1]);
			choose(55);
			waitForState(24);
		}

		choose(47);
		waitForState(23);
		assertEquals(enemies, GameScreen.enemiesLeft);
		quitToMenu();
	}

	@Test
	public void pausedGameStandsStillUntilBack()
	{
		play(0);
		// Pausing the MIDlet moves the game to state 3 within two ticks, and the clock stops
		// there.
		MIDletBridge.getMIDletAccess().pauseApp();
		ticks(2);
		assertEquals(3, GameEngine.state);
		final int time = GameScreen.timeLeft;
		ticks(5);
		assertEquals(time, GameScreen.timeLeft);
		command(1);
		assertEquals(23, GameEngine.state);
		ticks(3);
		assertTrue(GameScreen.timeLeft < time);
		quitToMenu();
	}

	@Test
	public void nameEntryTypesByMultiTapAndSavesInTheTable()
	{
		GameScreen.maxLevel = 0;
		play(0);
		GameScreen.score = 60000;
		GameScreen.timeLeft = 2;
		failsWith(84);
		choose(36);
		waitForState(7);
		// Multi-tap input: 2 pressed twice gives B, and 6 pressed three times gives O.
		final int[] keys = {'2', '2', '6', '6', '6', '2', '2', '9', '*'};

		for(int key = 0; key < keys.length; key++)
			press(keys[key]);

		assertEquals("BOB__", GameScreen.playerName);
		command(14);
		waitForState(8);
		// A table row holds the score at index 6, with the name's letters before it.
		assertEquals(60000, GameScreen.highScores[0][6]);
		assertEquals('B', GameScreen.highScores[0][3]);
		command(1);
		waitForState(4);
	}

	@Test
	public void musicFollowsTheScreensAndAHitVibratesWithSoundOn()
	{
		assertNotNull(GameEngine.player);
		GameScreen.maxLevel = 1;
		GameScreen.sfxOn = true;
		play(1);
		assertNotNull(GameEngine.player);
		// lastTickTime changes on a hit when sound is on. The loop waits up to 600 ticks for that
		// to happen.
		final long vibrated = GameScreen.lastTickTime;

		for(int tick = 0; tick < 600 && GameScreen.lastTickTime == vibrated; tick++)
			ticks(1);

		assertTrue(GameScreen.lastTickTime > vibrated);
		command(3);
		waitForState(24);
		// Music stops in the game menu and stays off on resume. It is on again only after the
		// settings change made at the menu.
		assertNull(GameEngine.player);
		choose(51);
		waitForState(5);
		command(0);
		choose(55);
		waitForState(24);
		choose(47);
		waitForState(23);
		assertNull(GameEngine.player);
		quitToMenu();
		assertNull(GameEngine.player);
		choose(51);
		waitForState(5);
		command(0);
		assertNotNull(GameEngine.player);
		choose(55);
		waitForState(4);
	}

	@Test
	public void pickingUpTheLastBombOpensTheBonusLevel()
	{
		GameScreen.endingSeen = true;
		GameScreen.bonusUnlocked = false;
		GameScreen.maxLevel = 0;
		play(0);
		// With one bomb left and the ending seen, picking up that bomb must unlock the bonus
		// level.
		GameScreen.bombCount = 1;
		final int enemy = firstEnemy();
		GameScreen.enemyFlags[enemy] |= 0x10;
		shootAt(GameScreen.enemyX[enemy], GameScreen.enemyY[enemy]);
		final int item = GameScreen.liveParticleList[0];
		// Setting type 0 makes the dropped item a bomb.
		GameScreen.particleType[item] = 0;
		shootAt(GameScreen.particleX[item], GameScreen.particleY[item]);
		assertEquals(0, GameScreen.bombCount);
		assertTrue(GameScreen.bonusUnlocked);
		final byte[] record = new byte[5];
		// Byte 4 of record 5 saves the unlock.
		GameEngine.loadRecord(record, 5);
		assertEquals(1, record[4]);
		GameScreen.endingSeen = false;
		quitToMenu();
	}
}
