/*
 * Reads a bitmap font from a binary resource and draws single glyphs cut from one atlas image. The
 * private constructor parses, in order, the character range header, the character string, the
 * vertical offsets, the per-glyph tables and the atlas bytes; the public constructor opens the
 * resource and closes it after parsing. Callers map a char to a glyph index with indexOf, then
 * pass that index to drawGlyph, which reads the packed source rectangle and the per-glyph offsets.
 * Atlas bytes pass through a static buffer that all instances share.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public BitmapFont( String s, String s1 ) throws IOException
    {
        // A this(...) call must come first, so the stream is parked in the static sharedStream to
        // still be reachable for closing once parsing returns.
        this( sharedStream =
            new DataInputStream( ownerClass.getResourceAsStream( s ) ), s1 );
        sharedStream.close();
        sharedStream = null;
    }

    private BitmapFont( DataInput datainput, String s ) throws IOException
    {
        int i = datainput.readUnsignedShort();
        int k = datainput.readUnsignedShort();
        String s1 = datainput.readUTF();
        int i2;
        // Caps the lookup table at 128 entries; with a header range of 32..300 only chars 32..159
        // get direct slots.
        for( i2 = k - i; i2 > 128; i2 = 128 );
        charIndex = new int[ i2 ];
        int i1 = 0;
        
        // Each slot holds the char's position in charsString, or -1 when the string lacks it.
        for( int j = i; i1 < i2; j++ )
                charIndex[ i1++ ] = s1.indexOf( (char)j );
                firstChar = i;
                lastChar = k;
                charsString = s1;
                minOffset = datainput.readByte();
                maxOffset = datainput.readByte();
                lineHeight = maxOffset - minOffset;
                int count = datainput.readUnsignedShort();
                glyphSourceRects = new int[ count ];
                for( int j1 = 0; j1 < count; j1++ )
                    glyphSourceRects[ j1 ] = datainput.readInt();
                    glyphLeft = new byte[ count ];
                    datainput.readFully( glyphLeft );
                    glyphTop = new byte[ count ];
                    datainput.readFully( glyphTop );
                    glyphAdvance = new byte[ count ];
                    datainput.readFully( glyphAdvance );
                // A nonzero byte here rejects the whole font.
                if( datainput.readByte() != 0 )
                throw new IllegalArgumentException();
                glyphCount = count;
                atlas = readAtlas( datainput );
    }

    public final int indexOf( char c )
    {
        // Chars outside the direct table fall back to a search of charsString, returning -1 when
        // absent.
        int i = c - firstChar;
            if( i >= 0 && i < charIndex.length )
                return charIndex[ i ];
            else
                return charsString.lastIndexOf( c );
    }

    public final void drawGlyph( Graphics graphics, int glyph, int x, int y )
    {
        int rect = glyphSourceRects[ glyph ];
        graphics.setColor( 0 );
        // The int packs x in bits 0-8, y in bits 9-17, width in bits 18-24 and height in bits
        // 25-31; for example 10 | 20<<9 | 5<<18 | 8<<25 decodes to x 10, y 20, width 5, height 8.
        graphics.drawRegion( atlas, rect >> 0 & 0x1ff, rect >> 9 & 0x1ff, rect >> 18 & 0x7f, rect >> 25 & 0x7f, 0,
            x + glyphLeft[ glyph ], y + glyphTop[ glyph ], Graphics.TOP | Graphics.LEFT );
    }

    private static Image readAtlas( DataInput datainput ) throws IOException
    {
        int i = datainput.readUnsignedShort();
        // The buffer only grows, never below 2500 bytes, so later fonts reuse it when their atlas
        // fits.
        if( sharedBuffer == null || sharedBuffer.length < i )
        sharedBuffer = new byte[ i > 2500 ? i : 2500 ];
        datainput.readFully( sharedBuffer, 0, i );
        return Image.createImage( sharedBuffer, 0, i );
    }

    public final int lineHeight, minOffset, maxOffset;

    public final byte[] glyphAdvance;
    private final int[] glyphSourceRects;
    private final byte[] glyphLeft, glyphTop;
    private final int firstChar, lastChar, glyphCount, charIndex[];
    private final String charsString;
    private final Image atlas;
    private static byte[] sharedBuffer;
    private static DataInputStream sharedStream;
    private static final Class ownerClass;

    static
    {
        Class s;
        
        try
        {
        	// The class object resolves resource paths, falling back to Object's class if lookup
        	// by name fails.
        	s = Class.forName("BitmapFont");
        }
        catch(ClassNotFoundException E)
        {	
        	s = (new Object()).getClass();
        }
        
        ownerClass = s;
    }
}
