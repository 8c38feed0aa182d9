/*
 * Checks the two fonts GameScreen loads and RenderTarget's clipping by drawing on fresh white
 * images from surface and reading back the first and last inked columns with inkColumn.
 */
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The two fonts' measures and anchors, the title font's colour and shadow, and clipped drawing.
 */
public class FontTest extends PhoneTest
{
	@BeforeClass
	public static void toMenu()
	{
		startToMenu();
	}

	@Test
	public void smallFontMeasuresAndPlacesItsGlyphCells()
	{
		final BitmapFont font = GameScreen.smallFont;
		assertEquals(8, font.getHeight());
		assertEquals(18, font.stringWidth("x00"));
		assertEquals(12, font.substringWidth("12:34", 1, 2));
		// '?' measuring 0 shows the small font has no glyph for it and adds no spacing.
		assertEquals(0, font.stringWidth("?"));
		// Right-anchored at 50, the 18-pixel string starts at 50 - 18 = 32.
		font.drawString(surface(60, 8), "x00", 50, 0, Graphics.TOP | Graphics.RIGHT);
		assertEquals(32, inkColumn(0, true));
		assertEquals(48, inkColumn(0, false));
		// Draws "34", centred at 30, so its start is 30 less half its width.
		font.drawSubstring(surface(60, 8), "12:34", 3, 2, 30, 0, Graphics.TOP | Graphics.HCENTER);
		assertEquals(24, inkColumn(0, true));
		assertEquals(34, inkColumn(0, false));
	}

	@Test
	public void titleFontCentresItsTextInColourOverAShadow()
	{
		final BitmapFont font = GameScreen.titleFont;
		final int width = font.stringWidth("Level");
		assertEquals(width, font.substringWidth("Level : 1", 0, 5));
		assertTrue(width > font.stringWidth("Leve"));
		font.color = 0xff0000;
		font.drawString(surface(100, font.getHeight() + 1), "Level", 50, 0, Graphics.TOP | Graphics.HCENTER);
		// Checked against the anchor arithmetic 50 - width / 2, with a pixel or two of leeway at
		// each edge.
		assertEquals(50 - width / 2, inkColumn(0, true), 1);
		assertEquals(50 - width / 2 + width, inkColumn(0, false), 2);
		final int[] pixels = new int[100 * drawing.getHeight()];
		drawing.getRGB(pixels, 0, 100, 0, 0, 100, drawing.getHeight());
		boolean red = false;
		boolean black = false;

		for(int index = 0; index < pixels.length; index++)
		{
			red |= (pixels[index] & 0xffffff) == 0xff0000;
			black |= (pixels[index] & 0xffffff) == 0;
		}

		// Red proves color was used, and black the shadow drawn first.
		assertTrue(red && black);
	}

	@Test
	public void spritesDrawInsideTheirCellAndResetClipFreesTheSurface()
	{
		final RenderTarget target = surface(60, 60);
		target.setColor(0);
		target.clipRect(0, 0, 10, 10);
		target.translate(5, 5);
		// After clipRect to 10 by 10 and a move to (5, 5), resetClip restores all 60 by 60 pixels,
		// so the fill from (-5, -5) reaches columns 0 to 59.
		target.resetClip();
		target.fillRect(-5, -5, 60, 60);
		assertEquals(0, inkColumn(0, true));
		assertEquals(59, inkColumn(40, false));
		final byte[] sprites = GameEngine.loadData("acommon.dat");
		GameScreen.drawSprite(surface(60, 60), GameScreen.loadImage(5), sprites, 9, 20, 0, 20);
		assertEquals(20, inkColumn(0, true));
		// The expected right edge uses byte 2 of entry 9 in the table of 8-byte entries.
		assertEquals(20 + sprites[9 * 8 + 2] - 1, inkColumn(0, false));
	}
}
