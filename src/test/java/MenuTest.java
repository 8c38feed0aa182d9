/*
 * Drives the main menu through the PhoneTest harness: settings and their saved bytes, list
 * wrapping and key edges, high scores, help pages with scrolling, the about pages, and
 * prepareText's layout. Each test starts and ends in the main menu (state 4), so the shared MIDlet
 * is ready for the next one.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's jobs: settings, high scores, help and about, with the engine's rules they rest
 * on (lists, back stack, key edges, text pages, the saved record).
 */
public class MenuTest extends PhoneTest
{
	@BeforeClass
	public static void toMenu()
	{
		startToMenu();
	}

	@Test
	public void settingsToggleMusicAndSoundAndSaveThem()
	{
		choose(51);
		waitForState(5);
		final boolean music = GameScreen.musicOn;
		// Select toggles the music row under the cursor; DOWN and FIRE then toggle sound effects.
		command(0);
		assertEquals(!music, GameScreen.musicOn);
		press(DOWN);
		press(FIRE);
		assertFalse(GameScreen.sfxOn);
		final byte[] record = new byte[5];
		GameEngine.loadRecord(record, 5);
		// Byte 1 of the record is 1 when music is now on; byte 2 is 0 with sound effects off.
		assertEquals(music ? 0 : 1, record[1]);
		assertEquals(0, record[2]);
		press(DOWN);
		press(FIRE);
		waitForState(4);
	}

	@Test
	public void menuWrapsAndMovesOncePerPress()
	{
		assertEquals(0, game.menuCursor);
		// UP from row 0 wraps to the last row.
		press(UP);
		assertEquals(game.menuCount - 1, game.menuCursor);
		// Holding DOWN for five ticks moves once, from the last row back to 0, because menu moves
		// use key presses and not held keys.
		hold(DOWN, 5);
		assertEquals(0, game.menuCursor);
	}

	@Test
	public void highScoresShowTenRowsAndGoBack()
	{
		choose(52);
		waitForState(8);
		assertEquals(50000, GameScreen.highScores[0][6]);
		assertEquals(5000, GameScreen.highScores[9][6]);
		// DOWN leaves scoreScrollIndex at 0 with only ten rows.
		press(DOWN);
		assertEquals(0, GameScreen.scoreScrollIndex);
		command(1);
		waitForState(4);
	}

	@Test
	public void helpTopicsScrollAndBackReturnsThroughTheLists()
	{
		choose(53);
		waitForState(12);
		choose(88);
		waitForState(13);
		// The page is taller than its box, so there is room to scroll.
		assertTrue(game.textRowCount * GameScreen.titleFont.getHeight() > game.textHeight);
		hold(DOWN, 4);
		// Holding DOWN scrolls on most ticks, unlike the menu.
		assertTrue(game.textTop >= 3);
		hold(UP, 10);
		assertEquals(0, game.textTop);
		command(1);
		waitForState(12);
		choose(92);
		waitForState(15);
		final String controls = text();
		// The controls page lists each action with its keys on the following row.
		assertTrue(controls, controls.indexOf("UP :|2, joystick up|") >= 0);
		assertTrue(controls, controls.indexOf("FIRE :|5, joystick centre|") >= 0);
		assertTrue(controls, controls.indexOf("DOWN RIGHT :|9|") >= 0);
		press(FIRE);
		waitForState(12);
		choose(55);
		waitForState(4);
	}

	@Test
	public void aboutHasFivePagesTheFirstWithTheVersion()
	{
		choose(57);
		waitForState(17);

		// String ids of the five about rows and the first row each page must show.
		final int[] rows = {57, 98, 56, 101, 103};
		final String[] titles = {"Version 1.1.4", "Credits", "Scoring", "Saving", "Phone settings"};

		for(int page = 0; page < 5; page++)
		{
			choose(rows[page]);
			waitForState(18);
			assertTrue(text(), text().startsWith(titles[page] + "|"));
			command(1);
			waitForState(17);
		}

		choose(55);
		waitForState(4);
	}

	@Test
	public void textPageWrapsWordsBreaksLinesAndAligns()
	{
		final BitmapFont font = GameScreen.titleFont;
		final int width = font.stringWidth("Aim and fire");
		// At the width of "Aim and fire", "now" wraps, "\n\n" leaves one empty row, <ac> centres
		// the rows after it and <ar> right-aligns "Go".
		game.prepareText("<ac>Aim and fire now\n\n<ar>Go", font, width, font.getHeight() * 4);
		assertEquals("Aim and fire|now||Go|", text());
		game.drawText(surface(width + 4, font.getHeight() * 4), 0, 0);
		// Row 1 is centred in the box, so it starts half of what "now" leaves of the width.
		assertEquals((width - font.stringWidth("now")) / 2, inkColumn(font.getHeight(), true), 1);
		assertEquals(width, inkColumn(font.getHeight() * 3, false), 1);
		// Two of four rows visible, so three scrolls stop textTop at 2.
		game.textHeight = font.getHeight() * 2;
		game.scrollTextDown();
		game.scrollTextDown();
		game.scrollTextDown();
		assertEquals(2, game.textTop);
		game.clearText();
	}
}
