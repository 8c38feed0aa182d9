import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawing surface: the Graphics of the canvas or of an off-screen image, with the size of that
 * surface so that the clip can be reset to all of it.
 */
public final class RenderTarget
{
	/**
	 * These are the surface's width and height, not the clip's; only resetClip uses them.
	 */
	public final Graphics graphics;
	public final int width;
	public final int height;

	public RenderTarget(final Graphics graphics, final int width, final int height)
	{
		this.graphics = graphics;
		this.width = width;
		this.height = height;
	}

	public final void setColor(final int rgb)
	{
		graphics.setColor(rgb);
	}

	public final void setColor(final int r, final int g, final int b)
	{
		graphics.setColor(r, g, b);
	}

	public final void fillRect(final int x, final int y, final int width, final int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public final void drawRect(final int x, final int y, final int width, final int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawImage(final Image image, final int x, final int y, final int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public final void setClip(final int x, final int y, final int width, final int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public final void clipRect(final int x, final int y, final int width, final int height)
	{
		// clipRect narrows the current clip, whereas setClip replaces it.
		graphics.clipRect(x, y, width, height);
	}

	// The whole surface, seen from the current translation.
	public final void resetClip()
	{
		// Clip coordinates are translated, so the surface origin lies at minus the translation:
		// after translate(5, 5) the clip starts at -5, -5 and covers the whole image.
		graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), width, height);
	}

	public final void translate(final int dx, final int dy)
	{
		graphics.translate(dx, dy);
	}
}
