/*
 * Loads a tile map from a binary resource and renders it, double-buffered and scrolled, to a
 * 128x128 screen area. load reads mapInfo, the tile images and a list of layer files, storing each
 * layer in layers by extension: .glm drawable grids (type 1), .gll tile-id grids (type 2), .gls
 * attribute tables (type 3). Map and scroll coordinates are at twice screen scale: recalcBounds
 * doubles the tile size, and drawing halves positions. renderLayers paints the whole view into the
 * front buffer; scrollBy records the clamped movement, and render redraws only the newly exposed
 * strips before showing the front buffer. Viewport, scroll and delta are static, so every instance
 * shares them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {


    /**
     * Sets the shared static viewport, so building a map resets any values given through
     * setViewport.
     */
    public TileMap() {
        TileMap.marginX = 4;
        TileMap.marginY = 4;
        TileMap.viewWidth = 120;
        TileMap.viewHeight = 120;
    }

    /**
     * Expects a resource name without a leading slash, since one is added. Read failures are
     * printed and loading stops where it failed.
     */
    public final void load( String s) {
        try {
            // The header ints go into mapInfo: index 0 tile width, 1 tile height, 2 columns, 3
            // rows, 4 background colour.
            InputStream inputstream = ( new Object() ).getClass().getResourceAsStream( "/" + s );
            //read map info
            DataInputStream datainputstream = new DataInputStream( inputstream );
            for( int i = 0, max = datainputstream.readInt(); i < max; i++ ) {
                   mapInfo[ i ] = datainputstream.readInt();
            }
            //read bundle images
            tileImages = new Image[ datainputstream.readInt() ];
            // Each tile image named here can be selected by a drawable layer through its header's
            // first int.
            for( int i = 0; i < tileImages.length; i++ ) {
                String s1 = datainputstream.readUTF();
                tileImages[ i ] = ImageLoader.loadImage( "/" + s1 );
          }
          //read layers
        layers.removeAllElements();
        // setSize fills layers with null, so a layer with an unknown extension stays null with
        // type 0.
        layerTypes = new byte[ datainputstream.readInt() ];
        layers.setSize( layerTypes.length );
        for( int i = 0; i < layers.size(); i++ ) {
            String s2 = datainputstream.readUTF();
            //stays false when a path has no backslash, so that layer is left empty
            boolean flag = false;
            // Only the text after the last backslash is loaded; for a path of maps\lv1.glm the
            // resource /lv1.glm is read. A path without a backslash leaves flag false and the
            // layer empty.
            if( s2.endsWith( ".glm" ) ) { //mapped layer
                for( int j = s2.length() - 1; j >= 0; j-- )
                    if( s2.indexOf( "\\", j ) == j ) {
                        flag = loadLayer( s2.substring( j + "\\".length() ) );
                        break;
                    }
                // The loaders allocate fresh arrays on each call, so storing the field reference
                // here is not overwritten by later layers.
                layers.setElementAt( flag ? (Object) (layerData) : null, i );
                layerTypes[ i ] = ( byte )( flag ? 1 : 0 );
                } 
            else if ( s2.endsWith( ".gll" ) ) { //tile ids
                for( int j = s2.length() - 1; j >= 0; j-- )
                    if( s2.indexOf( "\\", j ) == j ) {
                        flag = loadTileIds( s2.substring( j + "\\".length() ) );
                        break;
                    }
                layers.setElementAt( flag ? (Object) (tileIds) : null, i );
                layerTypes[ i ] = ( byte )( flag ? 2 : 0 );
                }
            else if( s2.endsWith( ".gls" ) ) { //tile info
                for( int j = s2.length() - 1; j >= 0; j-- )
                    if( s2.indexOf( "\\", j ) == j ) {
                        flag = loadAttributes( s2.substring( j + "\\".length() ) );
                        break;
                    }
                layers.setElementAt( flag ? (Object) (attributeTable) : null, i );
                layerTypes[ i ] = ( byte )( flag ? 3 : 0 );
                }
            }
            // recalcBounds must run after all layers load, since loadLayer divides by the
            // undoubled tile width.
            datainputstream.close();
            recalcBounds();
        } catch( Exception exception ) {
                    exception.printStackTrace();
        }
    }
    
    /**
     * Margins and view sizes are in the doubled map scale; render halves them when drawing the
     * border bars.
     */
    public static void setViewport(int mx,int my, int vw, int vh) {
        TileMap.marginX = mx;
        TileMap.marginY = my;
        TileMap.viewWidth = vw; 
        TileMap.viewHeight = vh;
    }

    /**
     * Builds a jagged table: a count of rows, then for each row its length followed by that many
     * ints. The leading header ints are read and discarded.
     */
    private boolean loadAttributes( String s ) {
        try {
            InputStream inputstream = ( new Object() ).getClass().getResourceAsStream( "/" + s );
            DataInputStream datainputstream = new DataInputStream( inputstream );

                //skip header
                for( int i = 0, max = datainputstream.readInt(); i < max; i++ ) {
                    datainputstream.readInt();
                }
                attributeTable = new int[ datainputstream.readInt()][];
                for( int j = 0; j < attributeTable.length; j++ ) {
                    attributeTable[ j ] = new int[ datainputstream.readInt() ];
                    for( int k = 0; k < attributeTable[ j ].length; k++ )
                         attributeTable[ j ][ k ] = datainputstream.readInt();
                    }
                    datainputstream.close();
                    return true;
                } catch( Exception exception ) {
                exception.printStackTrace();
                return false;
                }
            }

    /**
     * Reads rows times columns shorts row by row from mapInfo, so mapInfo must be loaded first.
     */
    private boolean loadTileIds( String s ) {
                try {
                    InputStream inputstream = ( new Object() ).getClass().getResourceAsStream( "/" + s );
                    DataInputStream datainputstream = new DataInputStream( inputstream );
                    tileIds = new short[ mapInfo[ 3 ] ][ mapInfo[ 2 ] ];
                    for( int i = 0; i < mapInfo[ 3 ]; i++ ){
                        for( int j = 0; j < mapInfo[ 2 ]; j++ ){
                            tileIds[ i ][ j ] = datainputstream.readShort();
                           }
                        }
                        datainputstream.close();
                        return true;
                        }
                        catch( Exception exception ) {
                          exception.printStackTrace();
                    return false;
                    }
            }
    /**
     * Converts doubled-scale pixel coordinates to a cell by dividing by the doubled tile size,
     * then keeps bits 0-7.
     */
    private int lowByteAt( short tiles[][], int x, int y ) {
        return tiles[ y / mapInfo[ 1 ] ][ x / mapInfo[ 0 ] ] & 0xff;
    }

    private static int lowByteOfCell( short tiles[][], int col, int row ) {
        return tiles[ row ][ col ] & 0xff;
    }

    /**
     * Returns bits 8-15; a cell of 0x0312 gives 3 here and 18 from the low-byte methods.
     */
    private int highByteAt( short tiles[][], int x, int y ) {
        return (tiles[ y / mapInfo[ 1 ] ][ x / mapInfo[ 0 ] ] & 0xff00) >> 8;
    }
    private static int highByteOfCell( short tiles[][], int col, int row ) {
        return (tiles[ row ][ col ] & 0xff00) >> 8;
    }
    /**
     * Builds {header ints, tile grid, optional frame table}. Reading more than 17 header ints
     * throws and the layer is dropped.
     */
    private boolean loadLayer( String s ) {
        try {
            InputStream inputstream = ( new Object() ).getClass().getResourceAsStream( "/" + s );
            DataInputStream datainputstream = new DataInputStream( inputstream );
            //read layer data
            layerData = new Object[ 3 ];
            //read layer info
            int[] aint = new int[ 17 ];
            // Header index 0 selects the tile image, 1 chooses map-sized when 0, and 4 and 5 give
            // columns and rows otherwise.
            for( int i = 0, max = datainputstream.readInt(); i < max; i++ ) {
                   aint[ i ] = datainputstream.readInt();
            }
            layerData[ 0 ] = aint;
            short aword0[][];
            //read tile ids
            int j;
            //map-sized layer
            if( aint[ 1 ] == 0 ) {
                aword0 = new short[ mapInfo[ 3 ] ][ mapInfo[ 2 ] ];
                for( j = 0; j < mapInfo[ 3 ]; j++ ){
                    for( int k = 0; k < mapInfo[ 2 ]; k++ ){
                        aword0[ j ][ k ] = datainputstream.readShort();
                    }
                }
            } 
            else { //layer with its own size
                aword0 = new short[ aint[ 5 ] ][ aint[ 4 ] ];
                for( j = 0; j < aint[ 5 ]; j++ ){
                    for( int l = 0; l < aint[ 4 ]; l++ ){
                         aword0[ j ][ l ] = datainputstream.readShort();
                    }
                }
        }
        layerData[ 1 ] = aword0;
        //optional tile frame table
        byte flag = (byte)datainputstream.read();
        // Only a 0 byte means a frame table follows; otherwise slot 2 stays null and tiles draw
        // unchanged.
        if( flag == 0 ) {
                int ai[] = new int[ datainputstream.readInt() ];
                for( j = 0; j < ai.length; j++ )
                ai[ j ] = datainputstream.readInt();

                layerData[ 2 ] = ai;
            }
            datainputstream.close();
            // Stores tiles per image row; with a 64-pixel image and an 8-pixel tile width this is
            // 8.
            aint[ 14 ] = tileImages[ aint[ 0 ] ].getWidth() / mapInfo[ 0 ];
            return true;
        } catch( Exception exception ) {
                exception.printStackTrace();
        }
            return false;
    }
   
    /**
     * Maps a tile number through the layer's frame table when present: bits 6-8 minus bits 3-5,
     * times bits 16-19 plus one, is added to it. An entry with 3, 1 and 2 in those fields turns
     * tile 5 into 5 + 2*3 = 11.
     */
    private static int resolveFrame(int[] aint, int i ) {
        if( aint == null ){
             return i;
        }
        else {
            int j = (aint[ i ] & 0x1c0) >> 6;
            int k = (aint[ i ] & 0x38) >> 3;
            j -= k;
            k = (aint[ i ] & 0xf0000) >> 16;
            return i + j * (k + 1);
        }
    }

    /**
     * Draws only map-sized layers; a layer with its own size draws nothing here.
     */
    private void  drawTileLayer( Graphics graphics, int[] aint2, int[] aint, short aword0[][] ) {
        //mapped layer
        if( aint2[ 1 ] == 0 ) {
            //draw full layer
            int i = scrollY / mapInfo[ 1 ];
            // The range runs from the first to the last tile touching the view, clamped to the
            // map; with a doubled tile width of 16, scrollX 40 and viewWidth 120 it spans columns
            // 2 to 9.
            int j = scrollX / mapInfo[ 0 ];
            // start tile
            int l = Math.min( ((scrollY + viewHeight - 1) /
            mapInfo[ 1 ]), (mapInfo[ 3 ] - 1) );
            int i1 = (scrollX + viewWidth - 1) / mapInfo[ 0 ];
            i1 = Math.min( i1, mapInfo[ 2 ] - 1 );
            //end tile
            //tiles draw
            for( int k = i; k <= l; k++ ){
                for( int j1 = j; j1 <= i1; j1++ ) {
                    // Low byte 0 marks an empty cell.
                    int k1 = aword0[k][j1] & 0xff;
                    if( k1 != 0 ) {
                        k1 = resolveFrame( aint, k1 );
                        // Positions and source offsets are halved back to screen scale; cell bits
                        // 8-10 shift to bits 12-14 as the draw flags.
                        Sound.drawImageRegion(graphics,
                        (j1 * mapInfo[ 0 ] - scrollX) >> 1,
                        (k * mapInfo[ 1 ] - scrollY) >> 1,
                        tileImages[ aint2[ 0 ] ],
                        (k1 % aint2[ 14 ]) * (mapInfo[ 0 ] >> 1),
                        ( k1 / aint2[ 14 ]) * (mapInfo[ 1 ] >> 1),
                             mapInfo[ 0 ] >> 1, mapInfo[ 1 ] >> 1,
                        ( aword0[ k ][ j1 ] & 0x700) << 4 );
                    }
                }
            }
            return;
        }
    }
    
    /**
     * Draws only the strip a scroll of i horizontally or j vertically uncovered. When both are
     * nonzero the vertical range replaces the horizontal one, which is why render makes one call
     * per axis.
     */
    private void drawScrolledLayer(Graphics graphics, int[] aint2, int[] aint, short aword0[][], int i, int j ) {
            int j1 = 0;
            int k1 = 0;

        if( aint2[ 1 ] == 0 ) {
            int k = 0;
            int l = 0;
            int i1 = 0;
            int l1 = 0;

            // A negative i covers the left columns from scrollX to scrollX - i; a positive i
            // covers the right columns back from the view's far edge.
            if( i < 0 )
            {
                k = scrollX / mapInfo[ 0 ];
                l = scrollY / mapInfo[ 1 ];
                i1 = (scrollX - i) / mapInfo[ 0 ];
                i1 = Math.min( i1, mapInfo[ 2 ] - 1 );
                l1 = (scrollY + viewHeight - 1) /
                     mapInfo[ 1 ];
                l1 = Math.min( l1, mapInfo[ 3 ] - 1 );
            }
                else if( i > 0 )
                {
                    k = (scrollX + viewWidth - 1 - i) /
                         mapInfo[ 0 ];
                    k = Math.min( k, mapInfo[ 2 ] - 1 );
                    l = scrollY / mapInfo[ 1 ];
                    i1 = (scrollX + viewWidth - 1) / mapInfo[ 0 ];
                    i1 = Math.min( i1, mapInfo[ 2 ] - 1 );
                    l1 = (scrollY + viewHeight - 1) /
                         mapInfo[ 1 ];
                    l1 = Math.min( l1, mapInfo[ 3 ] - 1 );
                }

                // The same strip logic on rows, spanning the full visible width.
                if( j < 0 )
                {
                    k = scrollX / mapInfo[ 0 ];
                    l = scrollY / mapInfo[ 1 ];
                    i1 = (scrollX + viewWidth - 1) /
                         mapInfo[ 0 ];
                    i1 = Math.min( i1, mapInfo[ 2 ] - 1 );
                    l1 = (scrollY - j) / mapInfo[ 1 ];
                    l1 = Math.min( l1, mapInfo[ 3 ] - 1 );
                }
                    
                else if( j > 0 )
                {
                    k = scrollX / mapInfo[ 0 ];
                    l = (scrollY + viewHeight - 1 - j) /
                         mapInfo[ 1 ];
                    l = Math.min( l, mapInfo[ 3 ] - 1 );
                    i1 = (scrollX + viewWidth - 1) /
                         mapInfo[ 0 ];
                    i1 = Math.min( i1, mapInfo[ 2 ] - 1 );
                    l1 = (scrollY + viewHeight - 1) /
                         mapInfo[ 1 ];
                    l1 = Math.min( l1, mapInfo[ 3 ] - 1 );
                }

                for( j1 = l; j1 <= l1; j1++ )
                    for( k1 = k; k1 <= i1; k1++ )
                    {
                    int i2 = aword0[ j1 ][ k1 ] & 0xff;
                        if( i2 != 0 )
                        {
                            i2 = resolveFrame( aint, i2 );
                            Sound.drawImageRegion( graphics, (k1 * mapInfo[ 0 ] - scrollX) >> 1,
                                (j1 * mapInfo[ 1 ] - scrollY) >> 1, tileImages[ aint2[ 0 ] ],
                                ( i2 % aint2[ 14 ] ) * (mapInfo[ 0 ] >> 1), ( i2 / aint2[ 14 ] ) * (mapInfo[ 1 ] >> 1),
                                     mapInfo[ 0 ] >> 1, mapInfo[ 1 ] >> 1, ( aword0[ j1 ][ k1 ] & 0x700) << 4 );
                        }
                    }

             return;
        }
    }

    /**
     * Expects the front buffer to hold the previous frame, drawn by renderLayers or an earlier
     * render.
     */
    public final void render( Graphics graphics )
    {
        graphics.setClip( 0, 0, 128, 128 );
        // Without a recorded scroll the front buffer is shown as is.
        if( deltaX != 0 || deltaY != 0 )
        {
            backGraphics.setColor( mapInfo[ 4 ] );
            backGraphics.fillRect( 0, 0, viewWidth, viewHeight );

            // Each axis is redrawn separately, since drawScrolledLayer handles only one strip per
            // call.
            if( deltaX != 0 && deltaY != 0 )
            {
                drawOverlay(graphics, deltaX, 0 );
                drawOverlay(graphics, 0, deltaY );
            } 
            else
            {
                drawOverlay(graphics, deltaX, deltaY );
            }
            // The old view, shifted by half the scroll delta, is laid over the new strips, then
            // copied back so the front buffer holds the new frame.
            backGraphics.drawImage( frontBuffer, -deltaX / 2, -deltaY / 2, 0);
            frontGraphics.drawImage( backBuffer, 0, 0, 0 );
       }
       
            Sound.drawImageFlipped( graphics, frontBuffer, 4, 4, 0, 0 );

            graphics.setClip( 4, 4, 120, 120 );
            // Clearing the delta keeps later renders from redrawing strips until scrollBy moves
            // again.
            clearDelta(); 

            graphics.setColor( 0, 0, 0 );
            // Border bars cover everything outside the half-scale view area set by the margins and
            // view size.
            graphics.fillRect( 0, 0, 128, marginY / 2 );
            graphics.fillRect( 0, 0, marginX / 2, 128 );
            graphics.fillRect( 0, marginY / 2 + viewHeight / 2, 128,
                128 - marginY / 2 - viewHeight / 2 );
            graphics.fillRect( marginX / 2 + viewWidth / 2, 0,
                128 - marginX / 2 - viewWidth / 2, 128 );
        }
        
 
    /**
     * Repaints every drawable layer in full at the current scroll; needed after scrollTo, which
     * records no delta.
     */
    public final void renderLayers(){
        frontGraphics.setColor( mapInfo[ 4] );
        frontGraphics.fillRect( 0, 0, viewWidth, viewHeight );
        for( int i = 0; i < layers.size(); i++)
            if ( this.layerTypes[ i ] == 1 ) {
            Object aobj[] = (Object[])layers.elementAt( i );
            drawTileLayer( frontGraphics, (int[]) aobj[ 0 ],
                (int[]) aobj[ 2 ], (short[][]) aobj[ 1 ] );
        }
        clearDelta();
    }
    
 
    /**
     * Draws the exposed strips of every drawable layer into the back buffer, then passes the back
     * buffer to the screen.
     */
    private void drawOverlay( Graphics graphics, int i, int j ) {
        for( int k = 0; k < layers.size(); k++ )
            if( layerTypes[ k ] == 1 ) {
                Object aobj[] = (Object[])layers.elementAt( k );
                drawScrolledLayer(backGraphics,(int[])aobj[ 0 ], (int[])aobj[ 2 ], (short[][])aobj[ 1 ], i, j );
          }
        Sound.drawImageFlipped( graphics, backBuffer, 4, 4, 0, 0 );
    }
   
    /**
     * Returns the attribute rows only when layer i is type 3; otherwise null.
     */
    public final int[][] getAttributes( int i ) {
        return layerTypes[ i ] != 3 ? null : (int[][])layers.elementAt( i );
    }
   
    private void recalcBounds() {
        // Doubling here sets the doubled coordinate scale used by all scroll and pixel lookups;
        // calling it twice would double again.
        mapInfo[ 0 ] *= 2;
        mapInfo[ 1 ] *= 2;
        tileIds = null;
        attributeTable = null;
        // With doubled 16-pixel tiles and 20 columns the map is 320 units wide.
        mapPixelWidth = mapInfo[ 0 ] * mapInfo[ 2 ];
        mapPixelHeight = mapInfo[ 1 ] * mapInfo[ 3 ];
    }
    
    /**
     * Returns -1 for coordinates off the map, a bad layer index, or a layer that is not type 2, so
     * real values are 0 to 255.
     */
    public final int lowByteAtPixel( int i, int j, int k ) {
        if( i < 0 || j < 0 || i >= mapPixelWidth || j >= mapPixelHeight )
            return -1;
        if( k < 0 || k >= layers.size() )
            return -1;
        return layerTypes[ k ] != 2 ? -1 : lowByteAt( (short[][])
                layers.elementAt( k ), i, j );
    }
    
    /**
     * Takes a column and row instead of pixel coordinates; the same -1 cases apply.
     */
    public final int lowByteAtCell( int i, int j, int k ) {
        if( i < 0 || j < 0 || i >= mapInfo[ 2 ] || j >= mapInfo[ 3 ] ) {
            return -1;
        } 
            else if( k < 0 || k >= layers.size() )
            return -1;
        else 
            return layerTypes[ k ] != 2 ? -1 : lowByteOfCell(
                                        (short[][])layers.elementAt( k ), i, j );
    }
    
    public final int highByteAtPixel( int i, int j, int k ) {
        if( i < 0 || j < 0 || i >= mapPixelWidth || j >= mapPixelHeight )
            return -1;
        if( k < 0 || k >= layers.size() )
             return -1;
        else 
            return layerTypes[ k ] != 2 ? -1 : highByteAt(
                                        (short[][])layers.elementAt( k ), i, j );
    }
    
    public final int highByteAtCell( int i, int j, int k )
    {
        if( i < 0 || j < 0 || i >= mapInfo[ 2 ] || j >= mapInfo[ 3 ] )
            return -1;
            
        if( k < 0 || k >= layers.size() )
            return -1;
            
        return layerTypes[ k ] != 2 ? -1 : highByteOfCell(
                                   (short[][])layers.elementAt( k ), i, j );
    }
    
    /**
     * Returns the layer index of the i-th type-2 layer counting from 0, or -1 if there are fewer.
     */
    public final int findTypeTwoLayer( int i ) {
        int j = 0;
        for( int k = 0; k < layers.size(); k++ )
            if( layerTypes[ k ] == 2 ) {
                if( j == i )
                    return k;
                j++;
            }
        return -1;
    }
    
    /**
     * Returns the first type-3 layer, or -1 when none loaded.
     */
    public final int findAttributeLayer() {
        for( int i = 0; i < layers.size(); i++ )
            //type3 tile attribute info
            if( layerTypes[ i ] == 3 )
                return i;
            return -1;
    }
    
    private static void clampScroll() {
        // The minimum is applied after the maximum, so a map narrower than the view pins scroll at
        // 0; a 100-wide map in a 120 view gives -20, then 0.
        if( scrollX > mapPixelWidth - viewWidth )
                scrollX = mapPixelWidth - viewWidth;
        if( scrollX < 0 )
                scrollX = 0;
        if( scrollY > mapPixelHeight - viewHeight )
                scrollY = mapPixelHeight - viewHeight;
        if( scrollY < 0 )
                scrollY = 0;
    }
    
    /**
     * The delta is the movement after clamping; scrolling left from 0 by 8 leaves deltaX 0 and
     * render redraws nothing.
     */
    public final void scrollBy( int dx, int dy ) {
        deltaX = scrollX;
        deltaY = scrollY;
        scrollX += dx;
        scrollY += dy;
        clampScroll();
        deltaX = scrollX - deltaX;
        deltaY = scrollY - deltaY;
    }
    
    /**
     * Records no delta, so render will not refresh the buffer; call renderLayers afterwards.
     */
    public final void scrollTo( int x, int y ) {
        scrollX = x;
        scrollY = y;
        clampScroll();
    }
    
    private static void clearDelta() {
        deltaX = 0;
        deltaY = 0;
    }

    /**
     * Margins and view sizes are static and shared by all maps.
     */
    public static int marginX = 0;
    public static int marginY = 0;        
    public static int viewWidth = 0;        //view width
    public static int viewHeight = 0;        //view height
    /**
     * Scroll position is in the doubled map scale.
     */
    public static int scrollX = 0;        //scroll x
    public static int scrollY = 0;
    /**
     * Movement from the last scrollBy, read by render to pick which strips to redraw.
     */
    public static int deltaX = 0;        //scroll delta x
    public static int deltaY = 0;
    public static int mapPixelWidth = 0;        //pixel width
    public static int mapPixelHeight = 0;

    /**
     * Tile width, tile height, columns, rows and background colour; the tile sizes are doubled
     * once loading finishes.
     */
    public int[] mapInfo = new int[ 5 ];
 
    private Image[] tileImages;        //tile bundles
    /**
     * Holds per layer an Object[] for type 1, a short[][] for type 2, an int[][] for type 3, or
     * null, matching layerTypes by index.
     */
    private Vector layers = new Vector();        //all layers
    private byte[] layerTypes;        //layer type
    /*(0: invalid, 1: mapped, 2: collision,3: attributes)*/    
    private int[][] attributeTable;        //type 3 attribute table        
    private short[][] tileIds;        //type 2 tile id table        
    /**
     * Each loader call fills these fields, and recalcBounds clears the type 2 and 3 ones after
     * load.
     */
    private Object[] layerData;        //type 1 {int[17], short[][], int[]}
        
    /**
     * The front buffer keeps the current view between frames; the back buffer is scratch for
     * compositing scrolled frames.
     */
    private Image frontBuffer = Image.createImage( 120, 120 );        //front buffer        
    private Image backBuffer = Image.createImage( 120, 120 );        //back buffer        
    private Graphics frontGraphics = frontBuffer.getGraphics();        //front buffer graphics        
    private Graphics backGraphics = backBuffer.getGraphics();        //back buffer graphics


}
