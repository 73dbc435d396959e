/*
 * Builds per-type frame tables from the text file and serves them to sprites by slot. init reads
 * the whole file into words, then readSet finds each requested type's "sprite" block, sizes its
 * arrays by counting frame and action keywords, and fills them in a second walk; after that the
 * words are dropped. Callers map a type to a slot with lookupFrame and an action id to a sequence
 * index with computeImageIndex, then pass slot, sequence and frame index to the getters and to
 * drawFrame. reset clears the tables, so init must run again before any lookup.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frame sets of sprite types, read from /animation.txt. A set holds the type's sheet (named by
// GameConstants.spriteNames), its frames, and its actions (ids as GameConstants.actionStateNames).
public class Animation {
    /**
     * Indexed by slot; drawFrame skips a slot whose entry is null.
     */
    public Image[] tileImages;
    /**
     * Slot whose type id is 0; if several ids are 0 the last wins, and if none is, it keeps its
     * earlier value.
     */
    public int heroSlot;
    private short[] types;
    // [set][frame]: source x, y, width, height, anchor x, y, then box 0 (body) and box 1 (reach) as x, y, width, height
    private short[][][] frames;
    /**
     * Per slot, parallel by sequence index: action id here, its duration in durations, and in
     * sequences the frame indexes into frames[slot].
     */
    private short[][] actions;
    private short[][] durations;
    private short[][][] sequences;
    /**
     * Tokens of the file, held only while init runs.
     */
    private String[] words;

    /**
     * Each of the first count ids needs a "sprite ID" block in the file, since readSet searches
     * the words until it finds one.
     */
    public void init(int count, short[] ids) {
        this.readWords();
        this.types = new short[count];
        this.tileImages = new Image[count];
        this.frames = new short[count][][];
        this.actions = new short[count][];
        this.durations = new short[count][];
        this.sequences = new short[count][][];
        for (int i = 0; i < count; ++i) {
            this.types[i] = ids[i];
            if (ids[i] == 0) {
                this.heroSlot = i;
            }
            this.readSet(i);
            this.tileImages[i] = GameCanvas.imageLoader.loadImage(GameConstants.spriteNames[ids[i]]);
        }
        // Only readSet uses the words, and it runs only from init.
        this.words = null;
    }

    /**
     * Leaves heroSlot as it is.
     */
    public void reset() {
        this.tileImages = null;
        this.types = null;
        this.frames = null;
        this.actions = null;
        this.durations = null;
        this.sequences = null;
    }

    // cuts the data file into words, leaving out # comments
    private void readWords() {
        String text;
        try {
            InputStream in = this.getClass().getResourceAsStream("/animation.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            text = new String(out.toByteArray());
        } catch (IOException e) {
            // words stays null here.
            System.out.println("animation.txt not exist!");
            return;
        }
        int length = text.length();
        // Pass 0 only counts words to size the array; pass 1 repeats the identical scan to fill
        // it, so the counts match.
        for (int pass = 0; pass < 2; ++pass) {
            int count = 0;
            int i = 0;
            while (i < length) {
                if (text.charAt(i) == '#') {
                    // Stops on the newline, which the next step then skips as whitespace.
                    while (i < length && text.charAt(i) != '\n') {
                        ++i;
                    }
                } else if (text.charAt(i) <= ' ') {
                    ++i;
                } else {
                    int from = i;
                    // A word ends at any character up to space, so "a#b" stays one word; # starts
                    // a comment only at a word's start.
                    while (i < length && text.charAt(i) > ' ') {
                        ++i;
                    }
                    if (pass == 1) {
                        this.words[count] = text.substring(from, i);
                    }
                    ++count;
                }
            }
            if (pass == 0) {
                this.words = new String[count];
            }
        }
    }

    /**
     * Only the first character is checked; action lines use this to tell where their frame list
     * ends.
     */
    private boolean isNumber(int word) {
        char c = this.words[word].charAt(0);
        return c == '-' || (c >= '0' && c <= '9');
    }

    private short number(int word) {
        // Values outside the short range wrap, e.g. 40000 becomes -25536.
        return (short) Integer.parseInt(this.words[word]);
    }

    // reads "sprite TYPE" and the frame and action lines after it
    private void readSet(int set) {
        int start = 0;
        // Only the first block whose type matches is used.
        while (!this.words[start].equals("sprite") || this.number(start + 1) != this.types[set]) {
            ++start;
        }
        start += 2;
        int end = start;
        int frameCount = 0;
        int actionCount = 0;
        // A block runs to the next "sprite" or the end of the file.
        while (end < this.words.length && !this.words[end].equals("sprite")) {
            if (this.words[end].equals("frame")) {
                ++frameCount;
            } else if (this.words[end].equals("action")) {
                ++actionCount;
            }
            ++end;
        }
        // 14 values per frame, in the layout of the frames field.
        this.frames[set] = new short[frameCount][14];
        this.actions[set] = new short[actionCount];
        this.durations[set] = new short[actionCount];
        this.sequences[set] = new short[actionCount][];
        int frame = 0;
        int action = 0;
        int word = start;
        while (word < end) {
            if (this.words[word].equals("frame")) {
                for (int k = 0; k < 14; ++k) {
                    this.frames[set][frame][k] = this.number(word + 1 + k);
                }
                ++frame;
                word += 15;
            } else {
                int length = 0;
                // Counts numeric words after the id and duration, e.g. "action 3 5 0 1 2 frame"
                // gives id 3, duration 5, sequence {0, 1, 2}, and advances word by 6.
                while (word + 3 + length < end && this.isNumber(word + 3 + length)) {
                    ++length;
                }
                this.actions[set][action] = this.number(word + 1);
                this.durations[set][action] = this.number(word + 2);
                this.sequences[set][action] = new short[length];
                for (int k = 0; k < length; ++k) {
                    this.sequences[set][action][k] = this.number(word + 3 + k);
                }
                ++action;
                word += 3 + length;
            }
        }
    }

    /**
     * Unknown types fall back to slot 0.
     */
    public int lookupFrame(int spriteId) {
        for (int i = 0; i < this.types.length; ++i) {
            if (this.types[i] == spriteId) {
                return i;
            }
        }
        return 0;
    }

    // the sequence of an action in a set; the set's first when it has no such action
    public int computeImageIndex(int set, int action) {
        // The returned index is the sequence argument of getDuration, getFrameEnd and the box
        // getters.
        for (int i = 0; i < this.actions[set].length; ++i) {
            if (this.actions[set][i] == action) {
                return i;
            }
        }
        return 0;
    }

    public short getDuration(int set, int sequence) {
        return this.durations[set][sequence];
    }

    public int getFrameEnd(int set, int sequence) {
        // Number of frames in the sequence; callers can compare a running frame index with it.
        return this.sequences[set][sequence].length;
    }

    // a frame index past the end of the sequence holds its last frame
    private short[] frameAt(int set, int sequence, int frameIndex) {
        short[] sequenceFrames = this.sequences[set][sequence];
        if (frameIndex >= sequenceFrames.length) {
            frameIndex = sequenceFrames.length - 1;
        }
        return this.frames[set][sequenceFrames[frameIndex]];
    }

    public int getOffsetX(int set, int sequence, int frameIndex, int box) {
        // Box 0 reads indexes 6 to 9 and box 1 reads 10 to 13; e.g. box 1 gives 6 + 4 = 10.
        return this.frameAt(set, sequence, frameIndex)[6 + (box << 2)];
    }

    public int getOffsetY(int set, int sequence, int frameIndex, int box) {
        return this.frameAt(set, sequence, frameIndex)[7 + (box << 2)];
    }

    public int getWidth(int set, int sequence, int frameIndex, int box) {
        return this.frameAt(set, sequence, frameIndex)[8 + (box << 2)];
    }

    public int getHeight(int set, int sequence, int frameIndex, int box) {
        return this.frameAt(set, sequence, frameIndex)[9 + (box << 2)];
    }

    public void drawFrame(Graphics g, int x, int y, int set, int sequence, int frameIndex) {
        short[] frame = this.frameAt(set, sequence, frameIndex);
        // A frame with zero width or height draws nothing.
        if (frame[2] > 0 && frame[3] > 0 && this.tileImages[set] != null) {
            // Resets the clip so one set elsewhere cannot cut the frame.
            g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
            // Anchor values are offsets from (x, y) to the region's top-left corner.
            g.drawRegion(this.tileImages[set], frame[0], frame[1], frame[2], frame[3], Sprite.TRANS_NONE, x + frame[4], y + frame[5], Graphics.TOP | Graphics.LEFT);
        }
    }
}
