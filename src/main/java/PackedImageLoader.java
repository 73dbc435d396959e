/*
 * Loads an image from a packed resource. The name's extension is replaced by .rsp, and an 8-byte
 * header is checked against a fixed little-endian signature and gives the payload length. The
 * payload is then read into a buffer after 16 reserved bytes, selected bytes are unscrambled, and
 * a fixed 16-byte header fills the reserved space before the buffer goes to Image.createImage. The
 * buffer and read position are fields reused between calls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedImageLoader {
    private final int signature = 808594993;
    private InputStream inputStream;
    private byte[] spareBuffer;
    private InputStream resourceStream;
    private int dataLength;
    private byte[] dataBuffer;
    private int readPos;
    private byte[] header = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};

    public PackedImageLoader() {
        this.readPos = 0;
    }

    // little-endian 32-bit read from dataBuffer
    private int readInt() {
        // Each byte is masked to 0..255 before shifting; bytes 0x01 0x02 0x00 0x00 give 513.
        return (this.dataBuffer[this.readPos++] + 256 & 255) + ((this.dataBuffer[this.readPos++] + 256 & 255) << 8) + ((this.dataBuffer[this.readPos++] + 256 & 255) << 16) + ((this.dataBuffer[this.readPos++] + 256 & 255) << 24);
    }

    public void reset() {
        this.readPos = 0;
        this.dataBuffer = null;
        this.dataLength = 0;
    }

    public Image loadImage(String name) {
        // Only the part before the first dot is kept, so hero.png loads hero.rsp.
        int pos = name.indexOf(".");
        if (pos > -1) {
            name = name.substring(0, pos);
        }
        try {
            this.resourceStream = this.getClass().getResourceAsStream(name + ".rsp");
            // A missing resource or a wrong signature returns null.
            if (this.resourceStream == null) {
                return null;
            }
            this.dataBuffer = new byte[8];
            this.resourceStream.read(this.dataBuffer, 0, 8);
            this.readPos = 0;
            if (this.readInt() != this.signature) {
                return null;
            }
            // The stored length excludes the 16 reserved bytes, which stay zero until overwritten
            // below.
            this.dataLength = 16 + this.readInt();
            this.dataBuffer = null;
            this.dataBuffer = new byte[this.dataLength];
            new DataInputStream(this.resourceStream).readFully(this.dataBuffer, 16, this.dataLength - 16);
            this.readPos = 0;
            this.resourceStream.close();
        }
        catch (IOException e) {
            System.out.println("Resource() error:" + e);
        }
        // every eighth byte after the header is scrambled
        for (pos = 16; pos < this.dataLength; pos += 8) {
            // Each such byte b becomes the bitwise complement of b - 170.
            this.dataBuffer[pos] = (byte)(~(this.dataBuffer[pos] - 170));
        }
        // restore the PNG signature and IHDR chunk header
        for (pos = 0; pos < 16; ++pos) {
            this.dataBuffer[pos] = this.header[pos];
        }
        return Image.createImage(this.dataBuffer, 0, this.dataLength);
    }
}
