/*
 * Loads every named resource and checks that each file and each string the game needs is present.
 * Resources are loaded in table order, so each .pal is in place before the images that follow it
 * use it.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every file GameScreen loads, and every string it reads.
 */
public class ResourceTest extends PhoneTest
{
	@BeforeClass
	public static void toMenu()
	{
		startToMenu();
	}

	@Test
	public void everyImageLoadsWithThePaletteBeforeIt()
	{
		for(int id = 0; id < GameScreen.resourceNames.length; id++)
		{
			final String name = GameScreen.resourceNames[id];

			if(name.endsWith(".pal"))
				GameScreen.loadResource(id);
			else if(name.endsWith(".png"))
				assertNotNull(name, GameScreen.loadImage(id));
			else
				assertNotNull(name, GameEngine.loadData(name));
		}

		// The common data file holds 18 entries of 8 bytes each, 144 bytes in all.
		assertEquals(18 * 8, GameEngine.loadData("acommon.dat").length);

		for(int music = 0; music < GameScreen.musicFiles.length; music++)
			assertNotNull(GameEngine.loadData(GameScreen.musicFiles[music]));
	}

	@Test
	public void everyStringIsThereAndStoriesHoldTextWithoutTrailingSpace()
	{
		assertTrue(game.strings.length >= 117);

		for(int id = 0; id < 117; id++)
			assertNotNull(game.strings[id]);

		// In each row of the stage table, the odd columns hold the ids of the story strings.
		for(int row = 0; row < GameScreen.stageResourceTable.length; row++)
			for(int page = 1; page < GameScreen.stageResourceTable[row].length; page += 2)
			{
				final String story = game.strings[GameScreen.stageResourceTable[row][page]];
				assertTrue(story, story.trim().length() > 0 && !story.endsWith(" "));
			}

		// The first four characters are skipped, and the rest must read exactly "Version ".
		assertEquals("Version ", game.strings[95].substring(4));
		assertTrue(game.strings[89].indexOf('\n') >= 0);
	}
}
