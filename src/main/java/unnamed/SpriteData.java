/*
 * Loads sprite data from ResourceCache streams into static tables and draws animation frames from
 * them. The tables are a colour palette, a 128-entry table of image source regions, and 89
 * sequences whose frames are lists of typed drawing parts. Images go into a 30-slot cache, matched
 * to ImageIds.IMAGE_IDS by position. drawFrame reads the frame parts, the region table and the
 * cached images, so the sequences and region table have to be loaded before any frame is drawn or
 * measured. Missing images are skipped without error.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {
  /**
   * Three bytes per colour, in red, green, blue order; the size comes from
   * ResourceTable.sizes[18].
   */
  private static byte[] paletteBytes;
  /**
   * Each row holds the image slot in [0], then the source x, y, width and height of the region in
   * [1] to [4].
   */
  private static short[][] regionTable;
  /**
   * One short per frame of each sequence, read ahead of that frame's parts.
   */
  private static short[][] sequenceData;
  /**
   * Indexed [sequence][frame][part]; each part array has its type in [0], followed by fields that
   * depend on the type.
   */
  private static short[][][][] frameParts;
  /**
   * A single row of 30 slots, parallel to ImageIds.IMAGE_IDS.
   */
  private static Image[][] imageCache = new Image[1][30];

  static {
    for (int i = 0; i < 1; i++) {
      for (int j = 0; j < 30; j++) {
        imageCache[i][j] = null;
      }
    }
  }

  private SpriteData() {
  }

  /**
   * Fills the buffer with one read call and returns false on any Throwable.
   */
  public static final boolean loadPalette(ResourceCache cache) {
    DataInputStream stream = new DataInputStream(cache.getResourceStream(18));
    paletteBytes = new byte[ResourceTable.sizes[18]];
    try {
      stream.read(paletteBytes);
      stream.close();
      return true;
    } catch (Throwable throwable) {
      return false;
    }
  }

  public static final void setPaletteColor(Graphics g, int index) {
    // For example, index 5 gives offset 15, which reads bytes 15, 16 and 17; masking with 0xFF
    // turns the signed bytes into 0 to 255.
    int offset = index * 3;
    byte[] colors = paletteBytes;
    g.setColor(colors[offset] & 0xFF, colors[offset + 1] & 0xFF, colors[offset + 2] & 0xFF);
  }

  /**
   * Each row takes 9 bytes: one unsigned byte followed by four shorts. On an IOException the table
   * is set to null and the method returns false.
   */
  public static final boolean loadRegionTable(ResourceCache cache) {
    try {
      short[][] table = new short[128][5];
      DataInputStream stream = new DataInputStream(cache.getResourceStream(24));
      for (int i = 0; i < 128; i++) {
        short[] row = table[i];
        row[0] = (short) stream.readUnsignedByte();
        row[1] = stream.readShort();
        row[2] = stream.readShort();
        row[3] = stream.readShort();
        row[4] = stream.readShort();
      }
      stream.close();
      regionTable = table;
      return true;
    } catch (IOException ex) {
      regionTable = null;
      return false;
    }
  }

  /**
   * Stream layout: for each of the 89 sequences, a byte frame count; for each frame, a short
   * value, a byte part count, then the parts themselves. The tables are stored only after the
   * whole stream parses, so on failure the earlier tables stay in place.
   */
  public static final boolean loadSequences(ResourceCache cache) {
    try {
      short[][] sequences = new short[89][];
      short[][][][] frames = new short[89][][][];
      DataInputStream stream = new DataInputStream(cache.getResourceStream(4));
      for (int i = 0; i != 89; i++) {
        short[] sequence = new short[stream.readByte()];
        sequences[i] = sequence;
        short[][][] sequenceFrames = new short[sequence.length][][];
        frames[i] = sequenceFrames;
        for (int j = 0; j != sequence.length; j++) {
          sequence[j] = stream.readShort();
          short[][] frame = new short[stream.readByte()][];
          sequenceFrames[j] = frame;
          for (int k = 0; k != frame.length; k++) {
            // each part starts with its type; the rest of its fields depend on it
            byte type = stream.readByte();
            short[] part = null;
            // Types 1 to 6 read x, y, width and height. Type 8 reads two line endpoints. Types 0
            // and 11 read the region index first into [3], then x and y. Type 7 reads an anchor x
            // and y. Type 10 reads a palette index as a byte. Any other type leaves part null, and
            // the next line then throws, which the catch block turns into false.
            switch (type) {
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
                part = new short[5];
                part[1] = stream.readShort();
                part[2] = stream.readShort();
                part[3] = stream.readShort();
                part[4] = stream.readShort();
                break;
              case 8:
                part = new short[5];
                part[1] = stream.readShort();
                part[2] = stream.readShort();
                part[3] = stream.readShort();
                part[4] = stream.readShort();
                break;
              case 0:
              case 11:
                part = new short[4];
                part[3] = stream.readShort();
                part[1] = stream.readShort();
                part[2] = stream.readShort();
                break;
              case 7:
                part = new short[3];
                part[1] = stream.readShort();
                part[2] = stream.readShort();
                break;
              case 10:
                part = new short[2];
                part[1] = stream.readByte();
                break;
            }
            part[0] = type;
            frame[k] = part;
          }
        }
      }
      stream.close();
      sequenceData = sequences;
      frameParts = frames;
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Searches IMAGE_IDS for the slot and returns false for an unknown id. An image is loaded only
   * once; a failed load leaves the slot null, so a later call tries again.
   */
  public static final boolean loadImage(ResourceCache cache, int imageId) {
    int slot;
    for (slot = 0; slot < 30 && imageId != ImageIds.IMAGE_IDS[slot]; slot++) {
    }
    if (30 == slot) {
      return false;
    }
    Image[] images = imageCache[0];
    if (images[slot] == null) {
      Image image = ResourceCache.loadImage(imageId);
      images[slot] = image;
      if (image == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clearing the slot makes the next loadImage call read the image again.
   */
  public static final boolean unloadImage(int imageId) {
    int slot;
    for (slot = 0; slot < 30 && imageId != ImageIds.IMAGE_IDS[slot]; slot++) {
    }
    if (30 == slot) {
      return false;
    }
    imageCache[0][slot] = null;
    return true;
  }

  public static final FrameAnimation createState() {
    return new FrameAnimation();
  }

  /**
   * A negative sequence id draws nothing. The clip is saved here and restored at the end because
   * type 1 parts narrow it for the parts that follow in the same frame. Parts of type 2 and 7 draw
   * nothing; type 7 anchors are read by findAnchor.
   */
  public static final void drawFrame(Graphics g, int sequenceId, int frameIndex, int x, int y) {
    if (sequenceId < 0) {
      return;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    short[][] table = regionTable;
    Image[] images = imageCache[0];
    short[][] frame = frameParts[sequenceId][frameIndex];
    int parts = frame.length;
    for (int i = 0; i != parts; i++) {
      short[] part = frame[i];
      short type = part[0];
      if (type != 0 && type != 11) {
        if (type != 2 && type != 7) {
          switch (part[0]) {
            case 1:
              g.clipRect(x + part[1], y + part[2], part[3], part[4]);
              break;

            case 8:
              g.drawLine(x + part[1], y + part[2], x + part[3], y + part[4]);
              break;

            case 10:
              setPaletteColor(g, part[1]);
              break;

            case 3:
            case 4:
            case 5:
            case 6:
              int fx = x + part[1];
              int fy = y + part[2];
              short fw = part[3];
              short fh = part[4];
              switch (part[0]) {
                case 6:
                  g.fillArc(fx, fy, fw, fh, 0, 360);
                  // continue skips to the next part of the outer loop.
                  continue;

                case 5:
                  // Outlines from drawArc and drawRect span one pixel more than the size given, so
                  // subtracting 1 keeps the shape within fw by fh.
                  g.drawArc(fx, fy, fw - 1, fh - 1, 0, 360);
                  continue;

                case 4:
                  g.fillRect(fx, fy, fw, fh);
                  continue;

                case 3:
                  g.drawRect(fx, fy, fw - 1, fh - 1);
                  continue;
              }
              break;
          }

        }
      } else {
        int ix = x + part[1];
        int iy = y + part[2];
        short[] region = table[part[3]];
        // A region whose image is not cached is skipped.
        Image img = images[region[0] & 0xFFFF];
        if (img != null) {
          // type 11 draws the region mirrored
          int transform = type == 0 ? 0 : 2;
          // Anchor 20 is TOP | LEFT.
          g.drawRegion(img, region[1], region[2], region[3], region[4], transform, ix, iy, 20);
        }
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public static final int getSequenceLength(int sequenceId) {
    return sequenceData[sequenceId].length;
  }

  public static final short getSequenceValue(int sequenceId, int index) {
    return sequenceData[sequenceId][index];
  }

  /**
   * Measures the span from the leftmost x to the furthest right edge, ignoring palette parts. Type
   * 7 adds only its x, and type 8 uses the second x minus the first. For example, a region part at
   * x=-4 with width 10 and a rectangle at x=2 with width 12 give -4 and 14, a width of 18.
   */
  public static final int getFrameWidth(int sequenceId, int frameIndex) {
    short[][] frame = frameParts[sequenceId][frameIndex];
    int parts = frame.length;
    if (parts == 0) {
      return 0;
    }
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    for (int i = 0; i != parts; i++) {
      if (frame[i][0] != 10) {
        int x = 0;
        switch (frame[i][0]) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 11: {
            x = frame[i][1];
            break;
          }
        }
        int width = 0;
        switch (frame[i][0]) {
          case 0:
          case 11: {
            width = regionTable[frame[i][3] & 0xFFFF][3];
            break;
          }
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6: {
            width = frame[i][3];
            break;
          }
          case 8: {
            width = frame[i][3] - frame[i][1];
            break;
          }
        }
        int right = x + width;
        if (x < minX) {
          minX = x;
        }
        if (right > maxX) {
          maxX = right;
        }
      }
    }
    return maxX - minX;
  }

  /**
   * Same measurement as getFrameWidth, taken vertically with y and heights.
   */
  public static final int getFrameHeight(int sequenceId, int frameIndex) {
    short[][] frame = frameParts[sequenceId][frameIndex];
    int parts = frame.length;
    if (parts == 0) {
      return 0;
    }
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int i = 0; i != parts; i++) {
      if (frame[i][0] != 10) {
        int y = 0;
        switch (frame[i][0]) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 11: {
            y = frame[i][2];
            break;
          }
        }
        int height = 0;
        switch (frame[i][0]) {
          case 0:
          case 11: {
            height = regionTable[frame[i][3] & 0xFFFF][4];
            break;
          }
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6: {
            height = frame[i][4];
            break;
          }
          case 8: {
            height = frame[i][4] - frame[i][2];
            break;
          }
        }
        int bottom = y + height;
        if (y < minY) {
          minY = y;
        }
        if (bottom > maxY) {
          maxY = bottom;
        }
      }
    }
    return maxY - minY;
  }

  /**
   * targetIndex counts only type 7 parts, in frame order. out receives the anchor offset from the
   * frame origin, or zeros and false when the frame has fewer anchors.
   */
  public static final boolean findAnchor(int[] out, int sequenceId, int frameIndex, int targetIndex) {
    short[][] frame = frameParts[sequenceId][frameIndex];
    int count = 0;
    int parts = frame.length;
    for (int i = 0; i != parts; i++) {
      if (frame[i][0] == 7) {
        if (count == targetIndex) {
          out[0] = frame[i][1];
          out[1] = frame[i][2];
          return true;
        }
        count++;
      }
    }
    out[0] = 0;
    out[1] = 0;
    return false;
  }

  /**
   * Looks up the frame in sequence 19 and returns the cached image of its first type 0 or 11 part,
   * or null when the frame has none.
   */
  public static final Image getIconImage(int sequenceId, int frameIndex, int partIndex) {
    short[][] frame = frameParts[19][frameIndex];
    int parts = frame.length;
    for (int i = 0; i != parts; i++) {
      short type = frame[i][0];
      if (type == 0 || type == 11) {
        short regionId = frame[i][3];
        short imageId = regionTable[regionId][0];
        return imageCache[0][imageId];
      }
    }
    return null;
  }

  /**
   * Returns null for slots outside 0 to 29.
   */
  public static final Image getImage(int slot) {
    if (slot < 0 || slot >= 30) {
      return null;
    }
    return imageCache[0][slot];
  }

  /**
   * Draws the frame currently selected by the animation state.
   */
  public static final void drawState(Graphics g, FrameAnimation state, int x, int y) {
    drawFrame(g, state.sequenceId, state.frameIndex, x, y);
  }
}
