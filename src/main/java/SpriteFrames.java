import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrames {
    public short count; //part count
    public byte[] boundsA; 
    public byte[] boundsB;
    public short[][] parts; 
    public short[][] palette; 
 
    private byte[] boundsCopyA; //bounds copy A
    private byte[] boundsCopyB; //bounds copy B
 
    private SpriteSheet owner; //parent spritesheet
 
    public SpriteFrames( SpriteSheet spritesheet ) {
        owner = spritesheet;
        boundsCopyA = new byte[ 4 ];
        boundsCopyB = new byte[ 4 ];
    }
 
    public final byte[] getBoundsA() {
        //return bounds if not default  values
        if( boundsA[ 0 ] != 0 ||
            boundsA[ 1 ] != 0 ||
            boundsA[ 2 ] != 1 ||
            boundsA[ 3 ] != 1 )
            {
            // The same buffer is reused on every call, so a caller holding the result sees it
            // change on the next call.
            for( int i = 0; i < 4; ++i )
            boundsCopyA[i] = boundsA[ i ];
            return boundsCopyA; // returns copy instead of reference
            }
        return null;
    }
 
    public final byte[] getBoundsB() {
        //return bounds if not default  values
        if( boundsB[ 0 ] != 0 ||
            boundsB[ 1 ] != 0 ||
            boundsB[ 2 ] != 1 ||
            boundsB[ 3 ] != 1 )
            {
            for( int i = 0; i < 4; ++i )
                boundsCopyB[i] = boundsB[ i ];
                    return boundsCopyB; // return copy instead of reference
            }
        return null;
    }
 
    public final void load( InputStream inputstream ) {
        try {
            boundsA = new byte[ 4 ];
            boundsB = new byte[ 4 ];
            inputstream.read( boundsA, 0, 4 ); //read bounds a
            inputstream.read( boundsB, 0, 4 ); //read bounds b
            count = ( short )( inputstream.read() & 0xff ); //read count
            // One row of four shorts per part; count is one unsigned byte, so 0 to 255 parts.
            parts = new short[ count ][ 4 ];
            for( int i = 0; i < count; i++ ) //for each part
                  for( int j = 0; j < 4; j++ ) //for each data
                        if( j == 2 ) //palette index
                        parts[ i ][ j ] = ( short )( inputstream.read() & 0xff ); //read unsigned
                        else
                        parts[ i ][ j ] = ( byte )inputstream.read(); //read signed
            }
        catch( Exception exception ) {
            exception.printStackTrace();
            }
        }
 
    public final void draw( Graphics graphics, int x, int y, short flags ) {
        if( count == 0 ) return;
        short partX;
        short mode;
        for( int part = 0; part < count; ++part ) {
            // The part's mode byte is shifted into the high byte so it lines up with the bits of
            // flags and can be XORed with it.
            mode = ( short )( parts[ part ][ 3 ] << 8 ); //render mode
            partX = parts[ part ][ 0 ]; //x offset
            // With bit 0x2000 set, the x offset is mirrored: for x 3 and width 10 the part lands
            // at -13.
            if( ( flags & 0x2000 ) != 0 ) {
                if( ( mode & 0x1000 ) != 0 )
                    partX = ( short )-( partX + palette[ parts[ part ][ 2 ] ][ 3 ] );
                else
                    partX = ( short )-( partX + palette[ parts[ part ][ 2 ] ][ 2 ] );
            }
            short partY = parts[ part ][ 1 ]; //y offset
            if( ( flags & 0x4000 ) != 0 ) {
                if( ( mode & 0x1000 ) != 0 )
                    partY = ( short )-( partY + palette[ parts[ part ][ 2 ] ][ 2 ] );
                else
                    partY = ( short )-( partY + palette[ parts[ part ][ 2 ] ][ 3 ] );
            }
            // Bits 0x2000 and 0x4000 of the part's mode shift it one pixel left or up.
            if( ( mode & 0x2000 ) != 0 )
                partX--;
            if( ( mode & 0x4000 ) != 0 )
                partY--;
            Sound.drawImageRegion( graphics, partX + x, partY + y, owner.image, palette[ parts[ part ][ 2 ] ][ 0 ],  palette[ parts[ part ][ 2 ] ][ 1 ], palette[ parts[ part ][ 2 ] ][ 2 ], palette[ parts[ part ][ 2 ] ][ 3 ], ( short )( mode ^ flags ) );
            }
        }
    }
