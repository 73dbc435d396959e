/*
 * Cuts a one-row strip image into equal-width glyphs and draws strings one fixed-width cell per
 * character. Letters (either case) and digits map to strip indices by their base offsets, and
 * other characters are found by their position in symbolChars. Characters without a glyph are
 * drawn with the device font. loadFont must run before drawText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	Image[] glyphImages;
	public byte letterBase = 0;
	public byte digitBase = 26;
	public byte symbolBase = 36;
	public char[] symbolChars;
	public static byte charWidth = 7;
	public static byte charHeight = 10;

	public void loadFont(Image source, int glyphWidth, int glyphHeight)
	{
		// These sizes are static, so loading any instance changes the cell size for every
		// instance.
		charWidth = (byte) glyphWidth;
		charHeight = (byte) glyphHeight;
		// The glyph count is truncated: a 320-pixel strip with 7-pixel glyphs gives 45 glyphs, and
		// the last 5 pixels are ignored.
		glyphImages = new Image[source.getWidth()/glyphWidth];
		for (int loop1 = 0; loop1 < (source.getWidth()/glyphWidth); ++loop1)
			glyphImages[loop1] = Image.createImage(source, loop1 * glyphWidth, 0, glyphWidth, glyphHeight, 0);
	}

	public void release()
	{
		glyphImages = null;
	}

	public void setCharMap(int letterBase, int digitBase, int symbolBase, char[] symbolChars)
	{
		this.letterBase = (byte) letterBase;
                this.digitBase = (byte) digitBase;
                this.symbolBase = (byte) symbolBase;
		this.symbolChars = symbolChars;
	}

	public void drawText(Graphics g, String text, int posX, int posY, int alignment)
	{
		int xPos = posX;
		int yPos = posY;
		if ((alignment & Graphics.HCENTER) > 0)
		{
			// Integer math: 5 characters at 7 pixels give 35/2 = 17, so the text starts 17 pixels
			// left of posX.
			xPos = posX - text.length() * charWidth / 2;
		}
		else if ((alignment & Graphics.RIGHT) > 0)
		{
			xPos = posX - text.length() * charWidth;
		}
                
		if ((alignment & Graphics.VCENTER) > 0)
		{
			yPos = posY - charHeight / 2;
		}
		else if ((alignment & Graphics.BOTTOM) > 0)
		{
			yPos = posY - charHeight;
		}
		for (int loop1 = 0; loop1 < text.length(); ++loop1)
                {
                    //是字母
                    if ((text.charAt(loop1) >= 97 && text.charAt(loop1) <= 122 || text.charAt(loop1) >= 65 && text.charAt(loop1) <= 90) && letterBase > -1)
			{
                            if (text.charAt(loop1) >= 97)
				{
                                    // With letterBase 0, 'c' and 'C' both use glyph 2.
                                    g.drawImage(glyphImages[letterBase + (text.charAt(loop1)-97)], xPos + charWidth * loop1, yPos, 0);
				}
				else
				{
					g.drawImage(glyphImages[letterBase + (text.charAt(loop1)-65)], xPos + charWidth * loop1, yPos, 0);
				}
			}
			//是数字
                        else if (text.charAt(loop1) >= 48 && text.charAt(loop1) <= 57 && digitBase > -1)
                        {
                            g.drawImage(glyphImages[digitBase + (text.charAt(loop1)-48)], xPos + charWidth * loop1, yPos,0);
			}
			else
                        {
				int found = 0;
				for (int loop2 = 0; loop2 < symbolChars.length; ++loop2)
				{
					if(symbolChars[loop2] == text.charAt(loop1))
					{
						g.drawImage(glyphImages[symbolBase + loop2], xPos + charWidth * loop1, yPos,0);
						found = 1;
						break;
					}
				}
				if (found == 0)
				{
					// The device font glyph is centred horizontally in the cell the missing glyph
					// would take up.
					g.drawString("" + text.charAt(loop1), xPos + charWidth * loop1 + charWidth/2, yPos, Graphics.TOP|Graphics.HCENTER);
				}
                	}
		}
	}

	public BitmapFont()
	{
	}

}
