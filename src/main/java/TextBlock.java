/*
 * Wraps a string into lines and pages for a fixed-width bitmap font and draws one page at a time.
 * setText scans the text once, recording each line as a start/end character pair in lineStarts and
 * the first line of each page in pageStarts; setBounds and setFont redo the wrap through relayout.
 * The sequences /n and /p force a line or page break, spaces at a line start are dropped, and
 * words move whole to the next line unless they are wider than a line. The paint methods cut each
 * line out of the text by its pair and pass it to the BitmapFont.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBlock {

    private String text;
    private int textLength;
    private int width;
    private int height;
    private Font font = Font.getFont(
            Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private int lineCapacity;
    private int maxLineWidth;
    /**
     * Counts the pages closed by setText, not lines; getLineCount reports it.
     */
    private int lineCount;
    /**
     * pageStarts[p] is the number of lines before page p, so page p holds pageStarts[p + 1] -
     * pageStarts[p] lines.
     */
    private int[] pageStarts;

    /**
     * Pairs per line: lineStarts[2k] is the first and lineStarts[2k + 1] the last (inclusive)
     * character index of line k.
     */
    private int[] lineStarts;

    private int lineWidth;
    /**
     * Characters of the current word already counted in lineWidth; used to step charIndex back
     * when the word moves to the next line.
     */
    private int wordCharCount;

    private int charIndex;

    private int linesOnPage;
    private int pageLineTotal;

    private int lineIndex;
    private int pageIndex;

    private BitmapFont textRenderer;
    private Image frameImage;

    /**
     * setBounds runs first with no text set, so it only computes the limits; the strip image is
     * dropped once loadFont has used it.
     */
    public TextBlock() {
        this.setBounds(KeyMapper.screenWidth, KeyMapper.screenHeight);
        this.frameImage = GameCanvas.imageLoader
                .loadImage("word2");
        this.textRenderer = new BitmapFont();
        this.textRenderer.loadFont(this.frameImage, 7, 10);
        this.frameImage = null;
        this.textRenderer.setCharMap(
                0, 26, 36,
                GameConstants.punctuation);
    }

    public void clear() {
        this.text = null;
        this.pageStarts = null;
        this.lineStarts = null;
    }

    private void relayout() {
        // Limits: 4 pixels of horizontal margin, and lines per page as (height - 2) / charHeight.
        this.maxLineWidth = this.width - 4;

        this.lineCapacity = (this.height - 2) / BitmapFont.charHeight;

        if (this.text != null) {
            this.setText(this.text);
        }
    }

    /**
     * Closes the current line and opens the next. The stored end is charIndex, or charIndex - 2
     * when overwritePrev is 1, which steps back over a /n pair so the line ends before the slash;
     * the next line starts at charIndex + 1. Reaching lineCapacity closes the page as well.
     */
    private void breakLine(final int overwritePrev) {
        this.linesOnPage++;
        this.charIndex -= this.wordCharCount;
        this.wordCharCount = 0;
        this.lineWidth = 0;
        this.lineStarts[++this.lineIndex] = this.charIndex
                - (overwritePrev << 1);
        this.lineStarts[++this.lineIndex] = this.charIndex + 1;
        if (this.linesOnPage == this.lineCapacity) {
            this.lineCount++;
            this.pageLineTotal += this.linesOnPage;
            this.pageStarts[++this.pageIndex] = this.pageLineTotal;
            this.linesOnPage = 0;
        }
    }

    public void setText(String text) {
        this.text = text;
        final int length = this.textLength = text.length();

        // The array sizes cover the worst case of one line per character: two entries per line
        // plus the first entry, and one page start per line plus two.
        this.pageStarts = new int[length + 2];

        this.lineStarts = new int[(length << 1) + 1];

        this.charIndex = 0;
        this.wordCharCount = 0;
        this.lineWidth = 0;
        this.linesOnPage = 0;
        this.pageLineTotal = 0;

        this.pageIndex = 0;
        this.lineIndex = 0;
        this.pageStarts[this.pageIndex] = 0;
        this.lineStarts[this.lineIndex] = 0;

        this.lineCount = 0;

        while (this.charIndex < length) {

            String chs = text.substring(this.charIndex, this.charIndex + 1);

            if (chs.equals(" ") || chs.equals("/")) {
                // A space that would open a line is skipped by moving the line start past it.
                if (this.lineWidth == 0 && chs.equals(" ")) {
                    this.wordCharCount = 0;
                    this.charIndex++;
                    this.lineStarts[this.lineIndex] = this.charIndex;

                    continue;
                }
                // A slash looks at the next character. n and p form a break; anything else counts
                // the slash as one character of width, and the scan continues at the character
                // after it. A break in the last two characters only ends the scan, and the final
                // line is closed after the loop.
                if (chs.equals("/")) {
                    this.charIndex++;
                    this.wordCharCount = 0;
                    if (this.charIndex < length) {
                        String lineText = text.substring(this.charIndex,
                                this.charIndex + 1);
                        if (lineText.equals("n")) {
                            if (this.charIndex == length - 1) {
                                this.charIndex--;

                                break;
                            } else {
                                breakLine(1);
                            }
                        } else if (lineText.equals("p")) {

                            if (this.charIndex == length - 1) {
                                this.charIndex--;

                                break;
                            } else {
                                // A page break closes the line the way breakLine(1) does, ending
                                // two characters back, and closes the page whatever its line
                                // count.
                                this.linesOnPage++;

                                this.charIndex -= this.wordCharCount;
                                this.wordCharCount = 0;
                                this.lineWidth = 0;

                                this.lineStarts[++this.lineIndex] = this.charIndex - 2;
                                this.lineStarts[++this.lineIndex] = this.charIndex + 1;

                                this.lineCount++;
                                this.pageLineTotal += this.linesOnPage;
                                this.pageStarts[++this.pageIndex] = this.pageLineTotal;
                                this.linesOnPage = 0;
                            }
                        } else {
                            this.lineWidth += BitmapFont.charWidth;
                            if (this.lineWidth >= this.maxLineWidth) {
                                if (this.lineWidth > this.maxLineWidth) {
                                    this.charIndex--;
                                }

                                breakLine(0);
                            }
                            this.charIndex--;
                        }
                        charIndex++;
                    }
                    continue;
                }
                else {
                    // A space inside a line counts as one character and ends the current word. If
                    // it exactly fills the line, the line ends at the space; if it overflows, the
                    // line ends before it and the space is then dropped as a leading space.
                    this.wordCharCount = 0;
                    this.lineWidth += BitmapFont.charWidth;
                    if (this.lineWidth >= this.maxLineWidth) {
                        if (this.lineWidth > this.maxLineWidth) {
                            this.charIndex--;
                        }
                        breakLine(0);
                    }
                    this.charIndex++;
                }
            } else {
                this.lineWidth += BitmapFont.charWidth;
                this.wordCharCount++;
                // Example with charWidth 5 and maxLineWidth 20 on "ab cde": c brings the width to
                // 20 with d next, so charIndex steps back one to the space, the line ends as "ab
                // ", and c starts the next line.
                if (this.lineWidth == this.maxLineWidth) {
                    // a word that does not end exactly at the line end moves to the next line
                    if (this.charIndex == length - 1
                            || !text.substring(this.charIndex + 1, this.charIndex + 2).equals(" ")) {
                        this.charIndex -= this.wordCharCount;
                        this.wordCharCount = 0;
                    }
                    breakLine(0);
                } else if (this.lineWidth > this.maxLineWidth) {
                    // a word wider than the line breaks before this character
                    if (this.wordCharCount * BitmapFont.charWidth == this.lineWidth) {
                        this.wordCharCount = 1;
                    }
                    this.charIndex -= this.wordCharCount;
                    this.wordCharCount = 0;
                    breakLine(0);
                }
                this.charIndex++;
            }
        }
        // Closes a last line that no break ended: its end is charIndex - 1, the + 1 counts that
        // line in pageLineTotal, and a final page entry is added.
        if (this.lineStarts[this.lineIndex] < this.charIndex - 1) {
            this.lineCount++;
            this.pageLineTotal += this.linesOnPage + 1;
            this.lineStarts[++this.lineIndex] = this.charIndex - 1;
            this.pageStarts[++this.pageIndex] = this.pageLineTotal;
        }
    }

    /**
     * The font is only passed to Graphics.setFont when painting, since the text itself is drawn by
     * the BitmapFont; the wrap is redone if text is set.
     */
    public void setFont(final Font font) {
        this.font = font;
        this.relayout();
    }

    public void setBounds(final int w, final int h) {
        this.width = w;
        this.height = h;
        this.relayout();
    }

    /**
     * Returns the page count from setText, at least 1, so an empty or unset text still counts as
     * one page.
     */
    public int getLineCount() {
        return Math.max(1, this.lineCount);
    }

    /**
     * Lines are spaced charHeight + 2 apart, and the block is centred vertically in height. With
     * height 100, charHeight 10 and 3 lines, the block is 36 high and starts 32 below y, so the
     * lines sit at y + 32, y + 44 and y + 56. Each line is centred on x + width / 2.
     */
    public void paintPageCentered(final Graphics g, final int x, final int y,
            final int pageHeight, final int pageIndex) {
        g.setColor(0x0197a3);
        g.setFont(this.font);

        for (int i = 0; i < this.pageStarts[pageIndex + 1] - this.pageStarts[pageIndex]; i++) {
            // (i + start << 1) + 1 equals 2 * (i + start) + 1, because + binds tighter than <<,
            // and gives that line's end index; the + 1 in substring includes the last character.
            String textPerLine = this.text.substring(
                    this.lineStarts[((i + this.pageStarts[pageIndex]) << 1)],
                    this.lineStarts[(i + this.pageStarts[pageIndex] << 1) + 1] + 1);

            this.textRenderer.drawText(
                    g,
                    textPerLine,
                    x + (this.width >> 1),
                    y + (this.height - (this.pageStarts[pageIndex + 1] - this.pageStarts[pageIndex])
                    * (BitmapFont.charHeight + 2) >> 1)
                    + i * (BitmapFont.charHeight + 2), Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
    }

    /**
     * Same as paintPageCentered, but the lines stack downward from y with no vertical centring.
     */
    public void paintPage(final Graphics g, final int x, final int y,
            final int pageHeight, final int pageIndex) {
        g.setColor(0x0197a3);
        g.setFont(this.font);
        for (int i = 0; i < this.pageStarts[pageIndex + 1]
                - this.pageStarts[pageIndex]; i++) {
            String textPerLine = this.text.substring(
                    this.lineStarts[((i + this.pageStarts[pageIndex]) << 1)],
                    this.lineStarts[(i + this.pageStarts[pageIndex] << 1) + 1] + 1);
            this.textRenderer.drawText(
                    g,
                    textPerLine,
                    x + (this.width >> 1),
                    y + i * (BitmapFont.charHeight + 2),
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
    }

    /**
     * Height of all lines counted by setText, at charHeight + 2 per line.
     */
    public int getTextHeight() {
        return this.pageLineTotal * (BitmapFont.charHeight + 2);
    }
}
