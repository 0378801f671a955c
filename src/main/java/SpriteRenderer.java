/*
 * Keeps a back buffer of 8-pixel map tiles that wraps around in both directions, and replays a
 * queue of draw commands over it each frame. Callers set spriteHeaders and imageCount, then call
 * allocateBuffers, then createBuffer and setCamera, which fills the buffer from tileMap. The
 * synchronized queue methods add six-short commands, and clearCommands empties the queue. render
 * copies the buffer shifted by the camera, then draws each command as a primitive, a sprite, an
 * image, a clip change, a font glyph or a full-screen exit prompt. Sprites are built on first use,
 * either from palette-indexed headers or from PNG bytes in the "sprPng" resource.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer {
  /**
   * Glyph cell size and font image index for the glyph being drawn; render copies them from the
   * small or large set below for each glyph command.
   */
  public int glyphW;
  public int glyphH;
  public int fontBase;
  public int fontBaseIndex;
  public int largeFontBaseIndex;
  public int smallCharW;
  public int smallCharH;
  public char charCode;
  public int largeCharW;
  public int largeCharH;
  /**
   * PRIMITIVE through EXIT_PROMPT and SPRITE are command type codes, kept in the sixth short of
   * each command. CLIP_SET and CLIP_RESTORE are states of render's local clip tracking, so their
   * value 2 is never compared against IMAGE.
   */
  private static final int PRIMITIVE = 0;
  private static final int CLIP_SET = 1;
  private static final int CLIP_RESTORE = 2;
  private static final int IMAGE = 2;
  private static final int CLIP = 3;
  private static final int GLYPH = 4;
  private static final int EXIT_PROMPT = 5;
  private static final int SPRITE = 1;
  /**
   * Top-left map pixel of the area held in the back buffer, which is 8 pixels up and left of the
   * camera until clamped.
   */
  private int mapX;
  private int mapY;
  /**
   * Row-major map indexed col + row * mapWidth. Bit 15 mirrors the tile, bit 4 picks one of the
   * two tileImages, bits 0-3 give the sheet column and bits 5-8 give the sheet row.
   */
  public short[] tileMap;
  public Image[] tileImages;
  public Image[] images;
  /**
   * Indexed [palette][spriteIndex]; sprites loaded from the PNG sheet always go into row 0.
   */
  public Sprite[][] sprites;
  public static int pendingCount;
  public static int imageCount;
  public short[][] paletteData;
  /**
   * Per sprite: byte 1 is the width, byte 2 the height, bytes 3 and 4 are signed hotspot offsets,
   * and palette indices follow from byte 5.
   */
  public byte[][] spriteHeaders;
  /**
   * 2000 shorts hold 333 whole six-short commands.
   */
  private short[] commands;
  public int commandCount;
  /**
   * Back buffer size in pixels: the tile view plus one spare tile on each side, times 8.
   */
  private int bufferHeight;
  private int bufferWidth;
  private int tileViewH;
  private int tileViewW;
  public int mapWidth;
  public int mapPixelWidth;
  public int mapPixelHeight;
  public int mapRows;
  public int cameraX;
  public int cameraY;
  public int animFrame;
  private Image backBuffer;
  private Graphics bufferGraphics;
  /**
   * Sprite indices below this are loaded from the PNG sheet instead of being built from palette
   * headers.
   */
  public int firstSprite;
  public int textScroll;

  public SpriteRenderer() {
    animFrame = 0;
    firstSprite = 0;
    textScroll = 0;
    tileImages = new Image[2];
  }

  /**
   * spriteHeaders and imageCount must be set before this call. sprites gets one row per palette
   * in paletteData, or a single row while no palettes are loaded.
   */
  public void allocateBuffers() {
    sprites = new Sprite[paletteData == null ? 1 : paletteData.length][spriteHeaders.length];
    commands = new short[2000];
    images = new Image[imageCount];
  }

  /**
   * For example, 20 by 25 tiles gives a 22 by 27 tile view and a 176 by 216 pixel buffer, since +
   * binds before <<.
   */
  public void createBuffer(int tilesWide, int tilesHigh) {
    tileViewW = tilesWide + 2;
    tileViewH = tilesHigh + 2;
    bufferWidth = tilesWide + 2 << 3;
    bufferHeight = tilesHigh + 2 << 3;
    // Drops the old image before allocating the new one, so both are never referenced at once.
    releaseBuffer();
    backBuffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = backBuffer.getGraphics();
  }

  public void releaseBuffer() {
    backBuffer = null;
    bufferGraphics = null;
  }

  // Redraws a region of the wrapping back buffer from the tile map.
  private void drawTiles(int x, int y, int width, int height, int reserved) {
    // wrapCol and wrapRow are the buffer cell holding the tile at mapX, mapY. Buffer cells before
    // them hold tiles one view further on. For example, mapX 200 with tileViewW 22 gives map
    // column 25, wrapCol 3 and baseCol 22, so buffer columns 3..21 show map columns 25..43 and
    // columns 0..2 show 44..46.
    int wrapCol = (mapX >> 3) % tileViewW;
    int wrapRow = (mapY >> 3) % tileViewH;
    // On the wrap column and row, the split moves with the pixel offset inside the tile. For
    // example, offset 4 with tileViewH 27 gives rowSplit 13.
    int rowSplit = (mapX & 7) * tileViewH >> 3;
    int colSplit = (mapY & 7) * tileViewW >> 3;
    int baseCol = (mapX >> 3) - wrapCol;
    int baseRow = (mapY >> 3) - wrapRow;

    int drawY = y;
    int stepY;
    for (; height > 0; height -= stepY) {
      // Each piece stops at the next 8-pixel boundary, so it reads from one tile only. For
      // example, drawY 13 gives stepY 3, covering pixels 13 to 15.
      stepY = 8 - (drawY & 7);
      if (stepY > height) {
        stepY = height;
      }

      int drawX = x;
      int stepX;

      for (int remaining = width; remaining > 0; remaining -= stepX) {
        stepX = 8 - (drawX & 7);
        if (stepX > remaining) {
          stepX = remaining;
        }

        int col = baseCol + (drawX >> 3);
        int row = baseRow + (drawY >> 3);
        if (drawX >> 3 < wrapCol || drawX >> 3 == wrapCol && drawY >> 3 < rowSplit) {
          col += tileViewW;
        }

        if (drawY >> 3 < wrapRow || drawY >> 3 == wrapRow && drawX >> 3 < colSplit) {
          row += tileViewH;
        }

        int tileIndex = col + row * mapWidth;
        short tile = tileMap[tileIndex];
        // bit 15 mirrors the tile horizontally
        if ((tile & 32768) == 0) {
          // Source x is the sheet column times 8 plus the offset inside the tile. Source y is bits
          // 5-8 shifted right by 2, which equals the sheet row times 8. Anchor 20 is TOP|LEFT.
          bufferGraphics.drawRegion(tileImages[(tile & 16) >> 4], ((tile & 15) << 3) + (drawX & 7), ((tile & 480) >> 2) + (drawY & 7), stepX, stepY, 0, drawX, drawY, 20);
        } else {
          // Transform 2 is TRANS_MIRROR, so the source x is taken from the opposite side of the
          // tile. For example, offset 5 with stepX 3 reads source columns 0 to 2.
          bufferGraphics.drawRegion(tileImages[(tile & 16) >> 4], ((tile & 15) << 3) + 8 - (drawX & 7) - stepX, ((tile & 480) >> 2) + (drawY & 7), stepX, stepY, 2, drawX, drawY, 20);
        }

        drawX += stepX;
        // Drawing continues from the left edge of the buffer, which matches the wrap that baseCol
        // and wrapCol account for.
        if (drawX >= bufferWidth) {
          drawX -= bufferWidth;
        }
      }

      drawY += stepY;
      if (drawY >= bufferHeight) {
        drawY -= bufferHeight;
      }
    }
  }

  /**
   * The lower bound is checked first, so when max is below min, any value not below min returns
   * max.
   */
  private int clamp(int value, int min, int max) {
    if (value < min) {
      value = min;
    } else if (value > max) {
      value = max;
    }

    return value;
  }

  /**
   * Loads "/<index>.png" only into an empty slot. A failed load is ignored and leaves the slot
   * null, which render's IMAGE and GLYPH commands then draw from.
   */
  public void loadImage(int index) {
    try {
      if (images[index] == null) {
        images[index] = Image.createImage("/" + index + ".png");
      }
    } catch (Exception e) {
    }
  }

  public void unloadImage(int index) {
    if (images[index] != null) {
      images[index] = null;
    }
  }

  public void setCamera(int x, int y) {
    // The camera may go 16 pixels further than mapX, because the buffer keeps 8 spare pixels on
    // each side. For example, map width 800 and buffer width 176 give cameraX 0..640 and mapX
    // 0..624, so x 100 sets cameraX 100 and mapX 92. The short casts keep only 16 bits.
    cameraX = (short) clamp(x, 0, mapPixelWidth - bufferWidth + 16);
    cameraY = (short) clamp(y, 0, mapPixelHeight - bufferHeight + 16);
    mapX = (short) clamp(x - 8, 0, mapPixelWidth - bufferWidth);
    mapY = (short) clamp(y - 8, 0, mapPixelHeight - bufferHeight);
    // Every camera move redraws the whole buffer from tileMap.
    drawTiles(0, 0, bufferWidth, bufferHeight, 0);
  }

  public boolean buildSprite(int spriteIndex, int palette) {
    if (spriteIndex < firstSprite) {
      // Sheet sprites ignore palette, are stored in row 0 and count as built.
      loadSpriteSheet(spriteIndex, spriteIndex);
      return true;
    } else {
      byte[] header = spriteHeaders[spriteIndex];
      short[] colors = paletteData[palette];
      if (header.length == 5) {
        // A header with no pixel bytes builds nothing.
        return false;
      } else {
        int width = header[1] & 255;
        int height = header[2] & 255;
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];

        for (int index = 0; index < pixelCount; ++index) {
          byte colorIndex = header[index + 5];
          // Palette index 0 becomes a fully transparent pixel.
          if (colorIndex == 0) {
            pixels[index] = 0;
          } else {
            // expand a 12-bit palette entry to opaque ARGB
            short color = colors[colorIndex & 255];
            // Each nibble of the 12-bit colour becomes the high nibble of its channel. For
            // example, 0xF80 becomes 0xFFF08000.
            pixels[index] = -16777216 | color << 12 & 15728640 | color << 8 & '\uf000' | color << 4 & 240;
          }
        }

        sprites[palette][spriteIndex] = new Sprite(Image.createRGBImage(pixels, width, height, true));
        return true;
      }
    }
  }

  public void loadSpriteSheet(int first, int last) {
    int current = 0;
    try {
      // The resource path is relative to this class's package. It begins with a table of 4-byte
      // ints. The entry for first gives how many bytes to skip after it, and each image is then
      // stored as a 4-byte size followed by its PNG bytes, with images first..last one after
      // another.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("sprPng"));
      stream.skipBytes(first * 4);
      int offset = stream.readInt();
      stream.skipBytes(offset);

      for (current = first; current <= last; ++current) {
        int size = stream.readInt();
        byte[] data = new byte[size];
        stream.readFully(data);
        sprites[0][current] = new Sprite(Image.createImage(data, 0, data.length));
      }

      stream.close();
      stream = null;
      System.gc();
    } catch (Exception e) {
      // Prints the index being read when a read or decode failed; sprites read before that stay
      // loaded.
      System.out.println("Error in createImages " + current + e);
    }

  }

  // Each queued command takes six shorts: five arguments and the command type.
  public synchronized void queuePrimitive(int x, int y, int first, int second, int mode) {
    commands[commandCount++] = (short) x;
    commands[commandCount++] = (short) y;
    commands[commandCount++] = (short) first;
    commands[commandCount++] = (short) second;
    commands[commandCount++] = (short) mode;
    commands[commandCount++] = 0;
  }

  /**
   * render reads first as the sprite index, second as the palette row and mode as the orientation
   * 0..7.
   */
  public synchronized void queueSprite(int x, int y, int spriteIndex, int palette, int transform) {
    commands[commandCount++] = (short) x;
    commands[commandCount++] = (short) y;
    commands[commandCount++] = (short) spriteIndex;
    commands[commandCount++] = (short) palette;
    commands[commandCount++] = (short) transform;
    commands[commandCount++] = 1;
  }

  /**
   * render draws images[imageIndex] with anchor as the anchor and does not read second.
   */
  public synchronized void queueImage(int x, int y, int imageIndex, int second, int anchor) {
    commands[commandCount++] = (short) x;
    commands[commandCount++] = (short) y;
    commands[commandCount++] = (short) imageIndex;
    commands[commandCount++] = (short) second;
    commands[commandCount++] = (short) anchor;
    commands[commandCount++] = 2;
  }

  /**
   * size 0 picks the small font and any other value the large one; variant 0 picks image fontBase
   * and any other value picks fontBase + 1.
   */
  public synchronized void queueGlyph(int x, int y, int character, int variant, int size) {
    commands[commandCount++] = (short) x;
    commands[commandCount++] = (short) y;
    commands[commandCount++] = (short) character;
    commands[commandCount++] = (short) variant;
    commands[commandCount++] = (short) size;
    commands[commandCount++] = 4;
  }

  /**
   * The arguments are not stored; the command carries only type 5.
   */
  public synchronized void queueExitDialog(int x, int y, int first, int second, int mode) {
    commands[commandCount++] = 0;
    commands[commandCount++] = 0;
    commands[commandCount++] = 0;
    commands[commandCount++] = 0;
    commands[commandCount++] = 0;
    commands[commandCount++] = 5;
  }

  public synchronized void clearCommands() {
    commandCount = 0;
  }

  /**
   * Synchronized like the queue methods, so commands cannot be added or cleared during a replay.
   * Nothing is drawn until createBuffer has made the back buffer.
   */
  public synchronized void render(Graphics graphics, int originX, int originY) {
    if (backBuffer == null) {
      return;
    }

    // Draws the buffer again at each multiple of its size from the camera offset, so the wrapped
    // content fills the view. For example, cameraY 30 with height 216 draws rows at -30 and 186.
    for (int tileY = -cameraY % bufferHeight; tileY < bufferHeight - 16; tileY += bufferHeight) {
      for (int tileX = -cameraX % bufferWidth; tileX < bufferWidth - 16; tileX += bufferWidth) {
        graphics.drawImage(backBuffer, originX + tileX, originY + tileY, 20);
      }
    }

    int clipSaveX0 = 0;
    int clipSaveY0 = 0;
    int clipSaveWidth = 0;
    int clipSaveHeight = 0;
    // 1: clip just set, 2: restore the saved clip after the next command
    int clipState = 0;

    int index = 0;
    while (index < commandCount) {
      int x = commands[index++];
      int y = commands[index++];
      int first = commands[index++];
      int second = commands[index++];
      int mode = commands[index++];
      int type = commands[index++];

      if (type == EXIT_PROMPT) {
        graphics.setColor(0);
        drawExitPrompt(graphics);
      } else if (type == PRIMITIVE) {
        switch (mode) {
          case 0:
            // setColor ignores the top byte, so y, first and second act as red, green and blue.
            // For example, 255, 128, 0 gives 0xFF8000.
            graphics.setColor((x << 24) + (y << 16) + (first << 8) + second);
            break;
          case 1:
            graphics.drawLine(x - cameraX, y - cameraY, first - cameraX, second - cameraY);
            break;
          case 2:
            // Arcs are centred on x, y, with first and second as the full width and height.
            graphics.drawArc(x - cameraX - (first >> 1), y - cameraY - (second >> 1), first, second, 0, 360);
            break;
          case 3:
            graphics.fillArc(x - cameraX - (first >> 1), y - cameraY - (second >> 1), first, second, 0, 360);
            break;
          case 4:
            graphics.drawRect(x - cameraX, y - cameraY, first, second);
            break;
          case 5:
            graphics.fillRect(x - cameraX, y - cameraY, first, second);
            break;
          case 6:
            graphics.drawRoundRect(x - cameraX, y - cameraY, first, second, 5, 5);
            break;
          case 7:
            graphics.fillRoundRect(x - cameraX, y - cameraY, first, second, 5, 5);
            break;
          case 9:
            graphics.setStrokeStyle(x);
            break;
          case 10:
            // Modes 10 and 11 fill a pie of fixed diameter 20 or 16, with first as the start angle
            // and second as the arc angle.
            graphics.fillArc(x - cameraX - 10, y - cameraY - 10, 20, 20, first, second);
            break;
          case 11:
            graphics.fillArc(x - cameraX - 8, y - cameraY - 8, 16, 16, first, second);
        }
      } else if (type == SPRITE && (sprites[second][first] != null || buildSprite(first, second) && sprites[second][first] != null)) {
        // A sprite is built on first use. One that builds nothing, such as a 5-byte header with
        // no pixels, is not drawn. Unknown orientations fall back to mode 0.
        if (mode > 7) {
          mode = 0;
        }

        // Modes 0-3 turn by quarter turns (transforms NONE, ROT90, ROT180, ROT270) and modes 4-7
        // are mirrored versions. The hotspot bytes are swapped and negated to match, so the queued
        // point stays on the hotspot. For example, mode 0 with hotspot 5, 10 at 100, 50 places the
        // reference pixel at 95, 40 before the camera shift.
        byte[] header = spriteHeaders[first];
        switch (mode) {
          case 0:
            x -= header[3];
            y -= header[4];
            sprites[second][first].setTransform(0);
            break;
          case 1:
            x += header[4] - 1;
            y -= header[3];
            sprites[second][first].setTransform(5);
            break;
          case 2:
            x += header[3] - 1;
            y += header[4] - 1;
            sprites[second][first].setTransform(3);
            break;
          case 3:
            x -= header[4];
            y += header[3] - 1;
            sprites[second][first].setTransform(6);
            break;
          case 4:
            x += header[3] - 1;
            y -= header[4];
            sprites[second][first].setTransform(2);
            break;
          case 5:
            x -= header[3];
            y += header[4] - 1;
            sprites[second][first].setTransform(1);
            break;
          case 6:
            x -= header[4];
            y -= header[3];
            sprites[second][first].setTransform(4);
            break;
          case 7:
            x += header[4] - 1;
            y += header[3] - 1;
            sprites[second][first].setTransform(7);
        }

        sprites[second][first].setRefPixelPosition(originX + x - cameraX, originY + y - cameraY);
        sprites[second][first].paint(graphics);
      } else if (type == IMAGE) {
        graphics.drawImage(images[first], x - cameraX, y - cameraY, mode);
      } else if (type == CLIP) {
        // Mode 0 clips only the next command, because the state moves from SET to RESTORE at the
        // end of this pass and restores after the next one. Mode 1 keeps the clip until a mode 2
        // command, which restores the saved clip at the end of its own pass.
        if (mode == 0 || mode == 1) {
          if (mode == 0) {
            clipState = CLIP_SET;
          }

          clipSaveX0 = graphics.getClipX();
          clipSaveY0 = graphics.getClipY();
          clipSaveWidth = graphics.getClipWidth();
          clipSaveHeight = graphics.getClipHeight();
          graphics.setClip(x - cameraX, y - cameraY, first, second);
        } else if (mode == 2) {
          clipState = CLIP_RESTORE;
        }
      } else if (type == GLYPH) {
        if (mode == 0) {
          charCode = (char) first;
          glyphW = smallCharW;
          glyphH = smallCharH;
          fontBase = fontBaseIndex;
        } else {
          charCode = (char) first;
          glyphW = largeCharW;
          glyphH = largeCharH;
          fontBase = largeFontBaseIndex;
        }

        // font sheets hold 13 glyphs per row, starting at the space character
        graphics.setClip(x - cameraX, y - cameraY, glyphW, glyphH);
        // The sheet is shifted so the wanted cell sits under the clip. For example, 'A' (65) is
        // cell 33, which is column 7 and row 2.
        graphics.drawImage(second == 0 ? images[fontBase] : images[fontBase + 1], x - cameraX - ((charCode - 32) % 13) * glyphW, y - cameraY - ((charCode - 32) / 13) * glyphH, 20);
        // Any clip set by a CLIP command is replaced here with the buffer size.
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
      }

      if (clipState == CLIP_SET) {
        clipState = CLIP_RESTORE;
      } else if (clipState == CLIP_RESTORE) {
        graphics.setClip(clipSaveX0, clipSaveY0, clipSaveWidth, clipSaveHeight);
        clipState = 0;
      }
    }

    // Leaves the clip at 176 by 220 pixels, the full screen size that the exit prompt also
    // assumes.
    graphics.setClip(0, 0, 176, 220);
  }

  public void log(String message) {
    System.out.println("" + message);
  }

  public void drawExitPrompt(Graphics graphics) {
    try {
      int width = 176;
      int height = 220;
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      // Wraps the message to the full width with up to 11 lines starting at y 15; the two labels
      // are drawn near the bottom corners.
      drawWrappedText(graphics, "Bring your mobile ^to life. Games, Themes^and much more;^do you wish to ^continue? On ^confirmation, game ^will exit.", width, 10, 15, 0);
      graphics.setColor(255, 255, 255);
      graphics.drawString("Yes", 10, height - 16 - 7, 0);
      graphics.drawString("No", width - 20, height - 16 - 7, 0);
    } catch (Exception e) {
      log("Exception we " + e.toString());
    }

  }

  // Word-wraps the text to maxWidth; '^' forces a line break.
  public void drawWrappedText(Graphics graphics, String text, int maxWidth, int lineCount, int top, int reserved) {
    int screenWidth = 176;
    Font font = Font.getDefaultFont();

    try {
      byte lastLine = -1;
      char[] chars = text.toCharArray();
      short length = (short) text.length();
      // Allows about 30 more lines than the unwrapped width alone would need.
      int[] lineBreaks = new int[font.stringWidth(text) / maxWidth + 30];
      short[] lineWidths = new short[lineBreaks.length - 1];
      lineBreaks[0] = -1;
      int wordWidth = 0;

      for (int index = 0; index < length; ++index) {
        // Widths are measured on uppercase characters, with '<', '>' and '@' measured as '[', '\\'
        // and '#'.
        char upper = Character.toUpperCase(chars[index]);
        if (upper == '<') {
          upper = '[';
        }

        if (upper == '>') {
          upper = '\\';
        }

        if (upper == '@') {
          upper = '#';
        }

        int charWidth = font.charWidth(upper);
        if (chars[index] != ' ' && chars[index] != '^') {
          wordWidth += charWidth + 1;
        }

        if (index == length - 1 || chars[index] == ' ' || chars[index] == '^') {
          // A word joins the current line, together with the width of the character before it,
          // only if the line plus the word plus 8 pixels fits. Otherwise it starts a new line.
          // When a word joins, that line's end break moves forward.
          if (lastLine != -1 && lineWidths[lastLine] + wordWidth + 8 <= maxWidth) {
            lineWidths[lastLine] += charWidth;
          } else {
            ++lastLine;
          }

          lineWidths[lastLine] += wordWidth;
          lineBreaks[lastLine + 1] = index == length - 1 ? index + 1 : index;
          wordWidth = 0;
          // After a '^' the next word starts on a new line. Line text is cut from text, not chars,
          // so the '^' itself falls outside both lines.
          if (chars[index] == '^') {
            chars[index] = ' ';
            ++lastLine;
          }
        }
      }

      StringBuffer line = new StringBuffer(0);
      int indent = 0;

      // Draws lines from textScroll to textScroll + lineCount inclusive, stopping at the last line
      // found. Each line is centred at x 88 with anchor TOP|HCENTER at y top + row * 10 + 4; for
      // example, row 2 with top 15 is drawn at y 39.
      for (int row = textScroll <= 0 ? 0 : textScroll; row <= textScroll + lineCount && lastLine + 1 > row; ++row) {
        line.setLength(0);
        line.insert(0, text.substring(lineBreaks[row] + 1, lineBreaks[row + 1]));
        if (line.length() > 0) {
          // A leading '#' is removed before the line is drawn.
          if (line.charAt(0) == '#') {
            line = line.deleteCharAt(0);
            indent = 3;
          } else {
            indent = 0;
          }
        }

        graphics.setColor(16777215);
        graphics.drawString(line.toString(), screenWidth >> 1, top + row * 10 + 4, 17);
      }

    } catch (Exception e) {
      System.out.println("error in auto text " + e);
    }
  }
}
