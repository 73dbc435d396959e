/*
 * Scrolls one level layer using two equal-sized off-screen images and alternates between them.
 * Each scroll call copies the image currently shown into the hidden one, shifted by the scroll
 * amount. It then asks GameScreen.level to repaint only the strip that the shift exposed, and
 * flips showFront so draw shows the freshly built image. initBuffers must run before any other
 * call. scrollX and scrollY hold the layer offset that is passed to every paintLayer call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DoubleBufferScroller
{
	private Image frontImage;
	private Image backImage;
	public boolean showFront = true;
	private Graphics frontGraphics;
	private Graphics backGraphics;
	private int scrollX;
	private int scrollY;
	private int bufferWidth;
	private int bufferHeight;

	public void initBuffers(int layerIndex, int startX, int startY, int width, int height)
	{
		frontImage = Image.createImage(width, height);
		frontGraphics = frontImage.getGraphics();
		backImage = Image.createImage(width, height);
		backGraphics = backImage.getGraphics();

		// Only the front image is painted here; the back image starts blank and is filled entirely
		// by the first scroll, which copies the front image into it and paints the exposed strip.
		GameScreen.level.paintLayer(frontGraphics, layerIndex, startX, startY, 0, width, 0, height);

		scrollX = startX;
		scrollY = startY;
		bufferWidth = width;
		bufferHeight = height;
	}

	public void draw(Graphics g, int screenX, int screenY)
	{
		if (showFront)
		{
			g.drawImage(frontImage, screenX, screenY, 0);
		}
		else
		{
			g.drawImage(backImage, screenX, screenY, 0);
		}
	}

	public void scrollLeft(int layerIndex, int amount)
	{
		// Scrolling left lowers the offset and shifts the old pixels right by amount, so the
		// columns 0 to amount on the left are repainted. For example, with width 176 and amount 8,
		// old columns 0..167 land at 8..175 and columns 0..7 are painted fresh.
		scrollX -= amount;
		if (showFront)
		{
			// The clip is reset to the whole buffer so that the shifted copy is not cut by any
			// clip left on this Graphics from an earlier strip paint.
			backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			backGraphics.drawImage(frontImage, amount, 0, 0);
			GameScreen.level.paintLayer(backGraphics, layerIndex, scrollX, scrollY, 0, amount, 0, bufferHeight);
		}
		else
		{
			frontGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			frontGraphics.drawImage(backImage, amount, 0, 0);
			GameScreen.level.paintLayer(frontGraphics, layerIndex, scrollX, scrollY, 0, amount, 0, bufferHeight);
		}

		// The flip happens only after the hidden image is complete, so the next draw shows the
		// finished buffer.
		showFront = !showFront;
	}

	public void scrollRight(int layerIndex, int amount)
	{
		// This mirrors scrollLeft: the copy moves left by amount, and the columns from bufferWidth
		// - amount to bufferWidth on the right are repainted.
		scrollX += amount;
		if (showFront)
		{
			backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			backGraphics.drawImage(frontImage, -amount, 0, 0);
			GameScreen.level.paintLayer(backGraphics, layerIndex, scrollX, scrollY, bufferWidth - amount, bufferWidth, 0, bufferHeight);
		}
		else
		{
			frontGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			frontGraphics.drawImage(backImage, -amount, 0, 0);
			GameScreen.level.paintLayer(frontGraphics, layerIndex, scrollX, scrollY, bufferWidth - amount, bufferWidth, 0, bufferHeight);
		}

		showFront = !showFront;
	}

	public void scrollUp(int layerIndex, int amount)
	{
		// scrollUp raises scrollY and shifts the content up, so the bottom rows from bufferHeight
		// - amount to bufferHeight are the new ones.
		scrollY += amount;
		if (showFront)
		{
			backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			backGraphics.drawImage(frontImage, 0, -amount, 0);
			GameScreen.level.paintLayer(backGraphics, layerIndex, scrollX, scrollY, 0, bufferWidth, bufferHeight
					- amount, bufferHeight);
		}
		else
		{
			frontGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			frontGraphics.drawImage(backImage, 0, -amount, 0);
			GameScreen.level.paintLayer(frontGraphics, layerIndex, scrollX, scrollY, 0, bufferWidth, bufferHeight
					- amount, bufferHeight);
		}

		showFront = !showFront;
	}

	public void scrollDown(int layerIndex, int amount)
	{
		// scrollDown lowers scrollY and shifts the content down, so the top rows 0 to amount are
		// the ones repainted.
		scrollY -= amount;
		if (showFront)
		{
			backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			backGraphics.drawImage(frontImage, 0, amount, 0);
			GameScreen.level.paintLayer(backGraphics, layerIndex, scrollX, scrollY, 0, bufferWidth, 0, amount);
		}
		else
		{
			frontGraphics.setClip(0, 0, bufferWidth, bufferHeight);
			frontGraphics.drawImage(backImage, 0, amount, 0);
			GameScreen.level.paintLayer(frontGraphics, layerIndex, scrollX, scrollY, 0, bufferWidth, 0, amount);
		}

		showFront = !showFront;
	}
}
