/*
 * Static helpers: font and colour defaults, image loading that returns null on failure, a reader
 * for a table of byte triples, a palette swap on PNG resources, and per-frame key edge detection.
 * The palette swap reads the raw PNG bytes, finds the palette chunk, overwrites its colours,
 * recomputes that chunk's CRC-32 and decodes the bytes into an Image. dataOffset and crcOffset
 * carry the chunk position from loadPngWithPalette to writePalette and writeCrc, so those run only
 * after the scan. keysDown is not set here apart from clearKeys; updateKeys turns it into edges.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    public static Font smallFont;
    public static Font largeFont;
    public static int bgColor;
    public static int fgColor;
    private static int paletteSize;
    private static int dataOffset;
    private static int crcOffset;
    public static int keysDown;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;

    static 
    {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bgColor = 0;
        fgColor = 16777215;
        keysDown = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    public static Image loadImage(String path)
    {
        Image image = null;

        // Exceptions of any kind are printed and yield null, so callers get null for a missing or
        // bad resource.
        try
        {
            image = Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println("img: " + path + " lost");
            e.printStackTrace();
        }

        return image;
    }

    public static byte[][][] loadTable(String path)
    {
        byte[][][] table = null;

        try
        {
            // Format: one count byte, then per row a count byte followed by that many three-byte
            // entries; counts are signed bytes. On IOException the table built so far is returned
            // with unread rows null, or null if the first count failed.
            DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream(path));
            table = new byte[stream.readByte()][][];

            for (int i = 0; i < table.length; ++i)
            {
                table[i] = new byte[stream.readByte()][3];

                for (int j = 0; j < table[i].length; ++j)
                {
                    table[i][j][0] = stream.readByte();
                    table[i][j][1] = stream.readByte();
                    table[i][j][2] = stream.readByte();
                }
            }

            stream.close();
        }
        catch (IOException e)
        {
        }

        return table;
    }

    public static Image loadPngWithPalette(String path, byte[][] palette, int size)
    {
        byte[] data = null;
        Object result = null;

        InputStream stream;
        try
        {
            stream = (new Object()).getClass().getResourceAsStream(path);
            // Reads up to size bytes in one call; size must cover the file through the palette
            // chunk's CRC.
            data = new byte[size];
            stream.read(data);
            stream.close();
            System.gc();
        }
        catch (IOException e)
        {
        }

        // Walk the PNG chunks until the PLTE chunk is found
        int offset;
        // Chunks start at offset 8, after the PNG signature, and each spans 4 length bytes, 4 type
        // bytes, its data and a 4-byte CRC; an IHDR of length 13 at offset 8 moves the scan to 33.
        for (offset = 8; data[offset + 4] != 80 || data[offset + 5] != 76 || data[offset + 6] != 84
                || data[offset + 7] != 69; offset += 8 + readChunkLength(offset, data) + 4)
        {
            ;
        }

        int chunkLength = readChunkLength(offset, data);
        // palette must have no more rows than the chunk has colours, each with at least three
        // bytes, because writePalette writes palette.length triples from dataOffset.
        paletteSize = palette.length;
        dataOffset = offset + 8;
        crcOffset = offset + 8 + chunkLength;
        int[] colors = new int[paletteSize];

        int i;
        int red;
        int src = dataOffset;
        for (i = 0; i < paletteSize; src += 3)
        {
            red = data[src] & 255;
            int green = data[src + 1] & 255;
            int blue = data[src + 2] & 255;
            colors[i] = red << 16 | green << 8 | blue;
            ++i;
        }

        // Only the first palette.length colours of the chunk are replaced; later entries keep
        // their bytes.
        for (i = 0; i < colors.length; ++i)
        {
            red = palette[i][0] & 255;
            int green = palette[i][1] & 255;
            int blue = palette[i][2] & 255;
            colors[i] = red << 16 | green << 8 | blue;
        }

        writePalette(data, colors);
        return toImage(data);
    }

    private static int readChunkLength(int offset, byte[] data)
    {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
               | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static Image createImageWithCrc(byte[] data)
    {
        writeCrc(data);
        Image image = null;
        image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    private static Image toImage(byte[] data)
    {
        return createImageWithCrc(data);
    }

    private static void writePalette(byte[] data, int[] colors)
    {
        int i = 0;

        for (int dest = dataOffset; i < colors.length; ++i)
        {
            data[dest] = (byte) (colors[i] >> 16 & 255);
            data[dest + 1] = (byte) (colors[i] >> 8 & 255);
            data[dest + 2] = (byte) (colors[i] & 255);
            dest += 3;
        }
    }

    // Recomputes the CRC of the PLTE chunk (type and data)
    private static void writeCrc(byte[] data)
    {
        // The range is the 4 type bytes before dataOffset plus chunkLength data bytes, and the
        // result is stored big-endian right after the data.
        int checksum = crc(data, dataOffset - 4, crcOffset - dataOffset + 4);
        data[crcOffset] = (byte) (checksum >> 24 & 255);
        data[crcOffset + 1] = (byte) (checksum >> 16 & 255);
        data[crcOffset + 2] = (byte) (checksum >> 8 & 255);
        data[crcOffset + 3] = (byte) (checksum & 255);
    }

    private static int crc(byte[] data, int start, int length)
    {
        // Standard CRC-32: the register starts at all ones and the result is complemented.
        return ~computeCrc(data, start, length);
    }

    private static int computeCrc(byte[] data, int start, int length)
    {
        // The reflected CRC-32 lookup table is rebuilt on every call.
        int[] table = new int[256];
        int value = -1;
        buildCrcTable(table);

        for (int i = start; i < length + start; ++i)
        {
            value = table[(value ^ data[i]) & 255] ^ value >>> 8;
        }

        return value;
    }

    private static void buildCrcTable(int[] table)
    {
        for (int n = 0; n < 256; ++n)
        {
            int value = n;

            for (int bit = 0; bit < 8; ++bit)
            {
                if ((value & 1) == 1)
                {
                    value = 0xedb88320 ^ value >>> 1;
                }
                else
                {
                    value >>>= 1;
                }
            }

            table[n] = value;
        }
    }

    public static void updateKeys()
    {
        // keysReleased holds bits set last time but clear now, since the expression reduces to
        // last & ~now. keysPressed holds bits newly set. Call once per frame after keysDown is
        // updated.
        keysReleased = (keysHeld ^ keysDown) & (keysHeld | keysDown) & keysHeld;
        keysPressed = (keysHeld ^ keysDown) & keysDown;
        keysHeld = keysDown;
    }

    public static void clearKeys()
    {
        // keysReleased is left unchanged here.
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }
}
