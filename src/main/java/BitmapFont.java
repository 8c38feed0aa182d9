import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text in one of two kinds of font: the device font in a colour, with an optional black shadow
 * (setFont), or glyphs cut from a font image (setImage and loadMetrics). The anchors are those
 * of Graphics: LEFT, HCENTER or RIGHT, with TOP.
 */
public final class BitmapFont
{
	public int color;
	// extra pixels after each character
	public int spacing;
	private Font font;
	private int shadowX;
	private int shadowY;
	private Image image;
	private int height;
	// per character code: where its glyph starts in the image and how wide it is
	private final int[] glyphX = new int[256];
	private final int[] glyphWidth = new int[256];

	public final void setFont(final int face, final int style, final int size)
	{
		font = Font.getFont(face, style, size);
		// Drawing checks only whether image is null, so a font image set earlier still takes
		// precedence over this font.
		height = font.getHeight();
	}

	public final void setShadow(final int dx, final int dy)
	{
		shadowX = dx;
		shadowY = dy;
	}

	public final void setImage(final Image fontImage)
	{
		image = fontImage;
	}

	/**
	 * The metrics are one byte for the glyph height, then three bytes a glyph: the character,
	 * the x of its glyph in the one-row font image, and its width.
	 */
	public final void loadMetrics(final String resource)
	{
		final byte[] metrics = GameEngine.loadData(resource);
		// Bytes are read unsigned, 0 to 255, so no glyph can start beyond x 255.
		height = metrics[0] & 255;

		// A trailing group of fewer than three bytes is ignored: 8 bytes give two glyphs and one
		// spare byte. Characters not listed keep width 0 and draw nothing, and a character listed
		// twice takes its last entry.
		for(int pos = 1; pos + 2 < metrics.length; pos += 3)
		{
			glyphX[metrics[pos] & 255] = metrics[pos + 1] & 255;
			glyphWidth[metrics[pos] & 255] = metrics[pos + 2] & 255;
		}
	}

	public final int getHeight()
	{
		return height;
	}

	public final int stringWidth(final String s)
	{
		return substringWidth(s, 0, s.length());
	}

	public final int substringWidth(final String s, final int offset, final int length)
	{
		int width = 0;

		for(int index = offset; index < offset + length; index++)
			width += charWidth(s.charAt(index));

		return width;
	}

	public final void drawString(final RenderTarget rt, final String s, final int x, final int y)
	{
		drawSubstring(rt, s, 0, s.length(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawString(final RenderTarget rt, final String s, final int x, final int y, final int anchor)
	{
		drawSubstring(rt, s, 0, s.length(), x, y, anchor);
	}

	public final void drawSubstring(final RenderTarget rt, final String s, final int offset, final int length, int x, final int y, final int anchor)
	{
		// HCENTER wins over RIGHT. The halving rounds down, so text 18 wide centred at 30 starts
		// at 21.
		if((anchor & Graphics.HCENTER) != 0)
			x -= substringWidth(s, offset, length) / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= substringWidth(s, offset, length);

		if(null == image)
		{
			rt.graphics.setFont(font);

			// The shadow goes down first in black so that the coloured text covers it. Glyphs cut
			// from an image get neither colour nor shadow.
			if(shadowX != 0 || shadowY != 0)
			{
				rt.setColor(0);
				drawChars(rt, s, offset, length, x + shadowX, y + shadowY);
			}

			rt.setColor(color);
		}

		drawChars(rt, s, offset, length, x, y);
	}

	private void drawChars(final RenderTarget rt, final String s, final int offset, final int length, int x, final int y)
	{
		for(int index = offset; index < offset + length; index++)
		{
			final char c = s.charAt(index);

			if(null == image)
				rt.graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			else if(c < 256 && glyphWidth[c] > 0)
				rt.graphics.drawRegion(image, glyphX[c], 0, glyphWidth[c], height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

			// Characters that draw nothing still advance, and one without a glyph advances by the
			// spacing alone.
			x += charWidth(c);
		}
	}

	private int charWidth(final char c)
	{
		if(null == image)
			return font.charWidth(c) + spacing;

		// Codes from 256 up have no entry in the tables.
		return (c < 256 ? glyphWidth[c] : 0) + spacing;
	}
}
