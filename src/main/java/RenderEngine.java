/*
 * Renders a tile-map game scene on a MIDP canvas. An off-screen buffer, one tile wider and taller
 * on each side than the view, is refilled from tileMap by setCamera. Each render call tiles that
 * buffer across the screen and then replays the six-short draw records queued by the add methods.
 * Sprites are built from palette-indexed bytes on first use, or read from the packed "sprPng"
 * resource when their index is below spriteStart. Fill spriteData, paletteData and imageCount
 * before allocate, and call initBuffer before setCamera; the queue methods and render synchronize
 * on the instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RenderEngine {

    /**
     * Buffer size in tiles, the requested view size plus 2; the pixel sizes are these times 8.
     */
    private int tilesW, tilesH;
    private int pixelWidth, pixelHeight;

    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Map pixel at the top-left of the buffered area; map pixel p is stored at buffer pixel p mod
     * pixelWidth (and likewise for y).
     */
    private int scrollX;
    private int scrollY;

  
    /**
     * Camera position in map pixels, subtracted from every queued coordinate in render.
     */
    public int camX, camY;
    public int offset = 0;
    /**
     * Tile sheets; bit 4 of a tileMap entry picks the sheet.
     */
    public Image[] tileImages = new Image[2];
    public static int tileImageCount;

    /**
     * Per sprite: byte 1 is width, byte 2 height, bytes 3 and 4 the origin offsets used in render,
     * and from byte 5 one palette index per pixel, where 0 means transparent.
     */
    public byte[][] spriteData;
    /**
     * Rows of 12-bit colours, indexed by an unsigned pixel byte.
     */
    public short[][] paletteData;
  
    /**
     * Indexed by image id; loadImage fills a slot from "/id.png".
     */
    public Image[] images;
    public static int imageCount;

    /**
     * Row-major map of 16-bit tile entries, mapStride entries per row.
     */
    public short[] tileMap;

    public int mapStride;
    public int tileLimit;
    public int mapPixelWidth, mapPixelHeight;
   /**
    * Sprites with an index below this come from the PNG resource, not from spriteData.
    */
   public int spriteStart = 0;
    
    /**
     * Index in images of each font's glyph sheet; the next index holds its second variant.
     */
    public int textBase, textBaseAlt;
    public int curW, curH, curImageBase;
    char curChar;
    public int textW, textH;
    public int textWAlt, textHAlt;

    /**
     * Indexed [palette][sprite]; PNG-loaded sprites go to row 0 only.
     */
    public Sprite[][] sprites;

   /**
    * Flat queue of six-short records: x, y, arg0, arg1, id, kind.
    */
   private short[] commands;
    public int commandCount;

    /**
     * spriteData and imageCount must be set before this. sprites has one row per palette in
     * paletteData, or a single row while no palettes are loaded.
     */
    public void allocate() {
        sprites = new Sprite[paletteData == null ? 1 : paletteData.length][spriteData.length];
        // 3000 shorts hold 500 records; a 501st add before clearCommands throws
        // ArrayIndexOutOfBoundsException.
        commands = new short[3000];
        images = new Image[imageCount];
       
    }

   

    
    
   
    /**
     * w and h are the view size in tiles; for example w=30 gives tilesW=32 and pixelWidth=256.
     */
    public void initBuffer(int w,int h)
    {
        tilesW = w+2;
        tilesH = h+2;
        
        pixelWidth = ((w+2)* 8);
        pixelHeight = ((h+2)* 8);
       
        // Drops the old buffer references before creating the new image.
        releaseBuffer();
        buffer = Image.createImage(pixelWidth, pixelHeight);
        bufferGraphics = buffer.getGraphics();
    }
    public void releaseBuffer()
    {
        buffer = null;
        bufferGraphics = null;
    }
/**
 * Fills a rectangle of the ring buffer from tileMap, walking it in 8x8 cells; the first cell in
 * each direction may be partial when the start is not on a tile edge.
 */
private void drawTiles(
        int scrX,
        int scrY,
        int scrW,
        int scrH,
        int canvasIdx)
{
    // Buffer column and row where the tile under scrollX/scrollY is stored.
    int tileX = (scrollX >> 3) % tilesW;
    int tileY = (scrollY >> 3) % tilesH;

    int scaledScrollX = ((scrollX & 7) * tilesH) >> 3;
    int scaledScrollY = ((scrollY & 7) * tilesW) >> 3;

    // A multiple of tilesW, so each buffer column c maps to a map column congruent to c mod
    // tilesW. Example: tilesW=32, scrollX=100 gives tileX=12 and base 0; buffer column 5 reads map
    // column 37 and column 20 reads map column 20.
    int wrapBaseX = (scrollX >> 3) - tileX;
    int wrapBaseY = (scrollY >> 3) - tileY;

    int tileStartY = scrY;
    int remainingH = scrH;

    while (remainingH > 0)
    {
        // Pixels left in this cell row, capped at what remains of the rectangle.
        int chunkH = 8 - (tileStartY & 7);
        chunkH = (chunkH > remainingH) ? remainingH : chunkH;

        int tileStartX = scrX;
        int remainingW = scrW;

        while (remainingW > 0)
        {
            int chunkW = 8 - (tileStartX & 7);
            chunkW = (chunkW > remainingW) ? remainingW : chunkW;

            int rawTileX = wrapBaseX + (tileStartX >> 3);
            int rawTileY = wrapBaseY + (tileStartY >> 3);

            // Columns left of tileX hold the next lap of the map, so they move one buffer width to
            // the right; on column tileX itself, rows below scaledScrollX do too.
            if (
                    (tileStartX >> 3) < tileX ||
                    ((tileStartX >> 3) == tileX &&
                    (tileStartY >> 3) < scaledScrollX)
                    )
            {
                rawTileX += tilesW;
            }

            // The same wrap for rows, with scaledScrollY deciding on row tileY.
            if (
                    (tileStartY >> 3) < tileY ||
                    ((tileStartY >> 3) == tileY &&
                    (tileStartX >> 3) < scaledScrollY)
                    )
            {
                rawTileY += tilesH;
            }

            int tileIndex = rawTileX + (rawTileY * mapStride);
            int mapValue = 0;

            try
            {
                mapValue = tileMap[tileIndex];

                // bit 15: flip
                // bit 4 : image index
                // bits 0-3 : x tile
                // bits 5-8 : y tile

                if ((mapValue & 0x8000) == 0)
                {
                    // Source is the cell at (column bits * 8, row bits * 8). Example: 0x0123 reads
                    // sheet 0 at x=24, y=72. Anchor 20 is TOP|LEFT.
                    bufferGraphics.drawRegion(
                            tileImages[(mapValue & 0x10) >> 4],
                            ((mapValue & 0x0F) << 3) + (tileStartX & 7),
                            ((mapValue & 0x1E0) >> 2) + (tileStartY & 7),
                            chunkW,
                            chunkH,
                            0,
                            tileStartX,
                            tileStartY,
                            20);
                }
                else
                {
                    // Transform 2 mirrors the region, so the source x is taken from the opposite
                    // side of the cell to keep a partial chunk showing the matching columns.
                    bufferGraphics.drawRegion(
                            tileImages[(mapValue & 0x10) >> 4],
                            ((mapValue & 0x0F) << 3) + 8 - (tileStartX & 7) - chunkW,
                            ((mapValue & 0x1E0) >> 2) + (tileStartY & 7),
                            chunkW,
                            chunkH,
                            2,
                            tileStartX,
                            tileStartY,
                            20);
                }
            }
            catch (Exception e)
            {
            }

            tileStartX += chunkW;

            // Drawing wraps round the buffer edge, keeping a rectangle that starts near the edge
            // within the ring.
            if (tileStartX >= pixelWidth)
            {
                tileStartX -= pixelWidth;
            }

            remainingW -= chunkW;
        }

        tileStartY += chunkH;

        if (tileStartY >= pixelHeight)
        {
            tileStartY -= pixelHeight;
        }

        remainingH -= chunkH;
    }
}

private int clamp(int v, int low, int high) {
     return (v < low) ? low : (v > high) ? high : v;
 }
  
  /**
   * Loads only into an empty slot; a failed load leaves the slot null.
   */
  public void loadImage(int id) {
        try {
            if (images[id] == null) {
              images[id] = Image.createImage("/"+id+".png");}
        } catch (Exception ex) {}
    }
    
    /**
     * Clears the slot and requests a garbage collection even when the slot was already empty.
     */
    public void unloadImage(int id){
       if (images[id] != null) {images[id] = null;}
        Runtime.getRuntime().gc();
    }
   

    /**
     * The camera may run 16 pixels further than the scroll, which stays 8 pixels behind the
     * camera. Example: mapPixelWidth=800 and pixelWidth=256 allow camX 0..560 and scrollX 0..544;
     * x=300 gives camX 300, scrollX 292.
     */
    public void setCamera(int x, int y) {
        camX = (short)clamp(x,0,mapPixelWidth-pixelWidth+16);
        camY = (short)clamp(y,0,mapPixelHeight-pixelHeight+16 );
        scrollX = (short)clamp(x-8,0,mapPixelWidth-pixelWidth);
        scrollY = (short)clamp(y-8,0,mapPixelHeight-pixelHeight);
        // The whole buffer is redrawn, not just the newly exposed strips.
        drawTiles(0,0,pixelWidth,pixelHeight,0);
    }

    /**
     * Returns false only when the entry has no pixels; otherwise the result is true, even though a
     * PNG-loaded sprite lands in row 0 rather than row palette.
     */
    public boolean buildSprite(int sprite, int palette) {
        if (sprite < spriteStart) {
            loadSprites(sprite, sprite);
            return true;
        }
        byte[] spr = spriteData[sprite];
        short[] pal = paletteData[palette];

        // A header-only entry has nothing to build.
        if (spr.length == 5) return false;

        // The sides are read unsigned, so a sprite may be up to 255 pixels on a side.
        int w = spr[1] & 0xFF;
        int h = spr[2] & 0xFF;
        int len = w * h;

        int[] rgb = new int[len];
        
        for (int i = 0; i < len; ++i) {
            // Read signed, so 0 alone is transparent and the index is masked unsigned below.
            int pi = spr[i + 5];
            if (pi == 0) {
                rgb[i] = 0x00000000;
            } else {
                // The 12-bit palette entry is spread into nibble channels at full alpha. For
                // example, v=0x135 gives 0xFF103050.
                int v = pal[pi & 0xFF];
                rgb[i] = 0xFF000000
                        | ((v << 12) & 0x00F00000)
                        | ((v << 8 ) & 0x0000F000)
                        | ((v << 4 ) & 0x000000F0);
            }
        }
        // Alpha is kept, so index-0 pixels stay see-through.
        sprites[palette][sprite] = new Sprite(Image.createRGBImage(rgb, w, h, true));
        return true;
    }

    /**
     * Reads sprites start..end inclusive into row 0 from a stream of length-prefixed PNG blocks;
     * an error is printed and leaves earlier items loaded.
     */
    public void loadSprites(int start, int end) {
        int item = 0;
        try {
            // A relative name, resolved against this class's package.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("sprPng"));
            dis.skipBytes(4 * start);             // Skip offsets
            int globalLen = dis.readInt();
            dis.skipBytes(globalLen);             // Skip leading block

            // Each item is an int byte count followed by that many bytes of PNG data.
            for (item = start; item <= end; ++item) {
                int len = dis.readInt();
                byte[] data = new byte[len];
                dis.readFully(data);
                sprites[0][item] = new Sprite(Image.createImage(data, 0, len));
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("Error in createImages " + item+ e);
           
        }
    }
   
/**
 * Each add method appends one record with a kind code: 0 primitive, 1 sprite, 2 image, 3 clip, 4
 * text; values are cut to 16 bits.
 */
public synchronized void addPrimitive(int x,int y,int arg0,int arg1,int id)
    {
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)arg0;
        commands[commandCount++] = (short)arg1;
        commands[commandCount++] = (short)id;
        commands[commandCount++] = 0;
    }

    public synchronized void addSprite(int x,int y,int arg0,int arg1,int id)
    {
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)arg0;
        commands[commandCount++] = (short)arg1;
        commands[commandCount++] = (short)id;
        commands[commandCount++] = 1;
    }

    public synchronized void addImage(int x,int y,int arg0,int arg1,int id)
    {
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)arg0;
        commands[commandCount++] = (short)arg1;
        commands[commandCount++] = (short)id;
        commands[commandCount++] = 2;
    }

    public synchronized void addClip(int x,int y,int arg0,int arg1,int id)
    {
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)arg0;
        commands[commandCount++] = (short)arg1;
        commands[commandCount++] = (short)id;
        commands[commandCount++] = 3;
    }

    public synchronized void addText(int x,int y,int arg0,int arg1,int id)
    {
        commands[commandCount++] = (short)x;
        commands[commandCount++] = (short)y;
        commands[commandCount++] = (short)arg0;
        commands[commandCount++] = (short)arg1;
        commands[commandCount++] = (short)id;
        commands[commandCount++] = 4;
    }

    /**
     * Records are not cleared by render, so the same queue redraws each frame until this is
     * called.
     */
    public synchronized void clearCommands()
    {
        commandCount = 0;
    }
    
   
    /**
     * Draws the tile buffer, then each queued record in order; any exception ends the frame's
     * remaining records and is printed.
     */
    public synchronized void render( Graphics g, int offsetX,int offsetY)
    {
        try{
            
            if (buffer==null){return;}
            int nx, ny;
            // Java's % keeps the sign, so this lies in (-pixelHeight, 0]; for camY=300 and
            // pixelHeight=176 it is -124, and copies follow every pixelHeight.
            ny = -camY % pixelHeight;
            while (ny < pixelHeight-16)
            {
                nx = -camX % pixelWidth;
                while (nx < pixelWidth-16)
                {
                    // Each copy is drawn 40 pixels above its offset position.
                    g.drawImage(buffer, offsetX+nx, offsetY+ ny-40, 20);
                    nx += pixelWidth;
                }

                ny+=pixelHeight;
            }
            
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0, clip = 0;
        // Primitive, image and text coordinates are shifted by the camera but not by
        // offsetX/offsetY; sprite ones are shifted by both.
        for (int i = 0; i < commandCount; ) {
            int x0 = commands[i++];
            int y0 = commands[i++];
            short arg0 = commands[i++];
            short arg1 = commands[i++];
            short id   = commands[i++];
            short cmd  = commands[i++];
            if (cmd == 0) {
                // === PRIMITIVES ===
                switch (id) {
                   // setColor ignores the top byte, so x0 is dropped; y0=255, arg0=128, arg1=0
                   // gives 0xFF8000.
                   case 0:
                        // Packed RGB
                        g.setColor((x0 << 24) + (y0 << 16) + (arg0 << 8) + arg1);
                       
                    break; case 1:
                        // Line
                        g.drawLine(x0 - camX, y0 - camY, arg0 - camX, arg1 - camY);
                       
                    break; case 2:
                        // Circle (just ellipse w/ 360°)
                        g.drawArc(x0 - camX - (arg0 >> 1), y0 - camY - (arg1 >> 1), arg0, arg1, 0, 360);
                                    
                    break; case 3:
                        // filled circle
                        g.fillArc(x0 - camX - (arg0 >> 1), y0 - camY - (arg1 >> 1), arg0, arg1, 0, 360);
                      
                    break; case 4:
                        // rectangle
                        g.drawRect(x0 - camX, y0 - camY, arg0, arg1);
                       
                    break; case 5:
                        // filled rectangle
                        g.fillRect(x0 - camX, y0- camY, arg0, arg1);
                      
                    break; case 6:
                        // rounded rectangle
                        g.drawRoundRect(x0 - camX, y0 - camY, arg0, arg1, 5, 5);
                      
                    break; case 7:
                        // filled rounded rectangle
                        g.fillRoundRect(x0 - camX, y0 - camY, arg0, arg1, 5, 5);
                       
                    break; case 9:
                        // stroke style
                        g.setStrokeStyle(x0);
                       
                    // Cases 10 and 11 fill fixed 20- and 16-pixel pie slices centred on the point;
                    // arg0 is the start angle and arg1 the arc angle.
                    break; case 10:
                        // arc
                        g.fillArc(x0 - camX - 10, y0 - camY - 10, 20, 20, arg0, arg1);
                      
                    break; case 11:
                        // arc2
                        g.fillArc(x0 - camX - 8, y0 - camY - 8, 16, 16, arg0, arg1);
                        
                    break;
                }

            } else if (cmd == 1 && (sprites[arg1][arg0] != null || buildSprite(arg0, arg1) && sprites[arg1][arg0] != null)) {
                // === SPRITES ===
                // A sprite is built on first use and then reused on later frames. One that builds
                // nothing, such as a 5-byte entry with no pixels, is not drawn.
                if (id > 7) id = 0; // transform

                // --- apply transformations ---
                // Origin of the sprite
                byte[] part = spriteData[arg0];

                // apply offset
                switch (id) {
                    // normal
                   case 0: x0 -= part[3]; y0 -= part[4];

                    // arg0 is the sprite and arg1 the palette. The reference pixel is the frame's
                    // (0,0) corner and moves with the transform, so each case shifts the point by
                    // the origin offsets to put the origin on (x0,y0). Example: origin (3,7) at
                    // (100,50) with no transform puts the reference at (97,43).
                    sprites[arg1][arg0].setTransform(0);
                break; case 1: x0 += part[4] - 1; y0 -= part[3];

                    sprites[arg1][arg0].setTransform(5);
                break; case 2: x0 += part[3] - 1; y0 += part[4] - 1;

                    sprites[arg1][arg0].setTransform(3);
                break; case 3: x0 -= part[4]; y0 += part[3] - 1;

                    sprites[arg1][arg0].setTransform(6);

                // mirror
                break; case 4: x0 += part[3] - 1; y0 -= part[4];

                    // Ids 4 to 7 are the mirrored forms of 0 to 3.
                    sprites[arg1][arg0].setTransform(2);
                break; case 5: x0 -= part[3]; y0 += part[4] - 1;

                    sprites[arg1][arg0].setTransform(1);
                break; case 6: x0 -= part[4]; y0 -= part[3];

                    sprites[arg1][arg0].setTransform(4);
                break; case 7: x0 += part[4] - 1; y0 += part[3] - 1;

                    sprites[arg1][arg0].setTransform(7);
                }

                // --- draw sprite ---
                sprites[arg1][arg0].setRefPixelPosition(offsetX + x0 - camX, offsetY + y0 - camY);
                // The Sprite object is shared by all records that use the same sprite and palette,
                // so the transform is set again for each record.
                sprites[arg1][arg0].paint(g);
               

            } else if (cmd == 2) {
                // === IMAGES ===
                g.drawImage(images[arg0], x0 - camX, y0 - camY, id);

               

            } else if (cmd == 3) {
                // === CLIP ===
                if (id == 0 || id == 1) {
                    // Ids 0 and 1 save the current clip and set a new one. Id 0 lasts just for the
                    // next record, id 1 lasts until an id 2 record, and id 2 restores the saved
                    // clip at the end of its own record.
                    if (id == 0)
                        clip = 1;
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipW = g.getClipWidth();
                    clipH = g.getClipHeight();
                    // clip offset
                    g.setClip(x0 - camX,  y0 - camY,  arg0, arg1);
                   
                }
                else if(id == 2) {
                    // Restored at the end of this same pass through the loop.
                    clip = 2;
               }

            } else if (cmd == 4) {
                // === TEXT ===
                /* id selects the font, arg0 is the character value, arg1 selects the image variant */
                if (id == 0) {
                    // id 0 picks the main font, anything else the alternate. Glyphs sit 13 to a
                    // row from character 32, and the sheet is shifted so one cell shows through
                    // the clip; for 'A' (65) that is column 7, row 2.
                    curChar = (char)arg0;
                    curW = textW;
                    curH = textH;
                    curImageBase = textBase;
                } else {
                    curChar = (char)arg0;
                    curW = textWAlt;
                    curH = textHAlt;
                    curImageBase = textBaseAlt;
                }

                // clip to one character cell
                g.setClip(x0 - camX, y0 - camY,
                          curW,
                          curH);

                // text characters
                g.drawImage((arg1 == 0) ? images[curImageBase] : images[curImageBase + 1],
                            x0 - camX - ((curChar - 32) % 13) * curW,
                            y0 - camY - ((curChar - 32) / 13) * curH,
                            Graphics.TOP | Graphics.LEFT);

                // reset
                g.setClip(0, 0, pixelWidth, pixelHeight);
               
            }

            // Reset Clip
            if ((clip == 1)) {
                // Lets the record after a clip with id 0 draw clipped before the clip is restored.
                clip = 2;
            } else if (clip == 2) {
                // A text record in between resets the clip to the buffer size, but this still
                // restores the saved one.
                g.setClip(clipX, clipY, clipW, clipH);
                clip = 0;
            }
        }
        // reset clip
        g.setClip(0,0,240,320);
        }catch(Exception e){System.out.println("Engin " + e);}
    }

}
