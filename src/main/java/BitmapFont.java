/*
 * Loads a bitmap font from two resources named after the font: a ".be" metrics file and a ".png"
 * sheet holding the glyph pictures. It builds per-glyph images and uses them to draw and measure
 * runs of characters. The metrics file is parsed into parallel arrays. Each glyph is then cut out
 * of the sheet with getRGB and wrapped as its own alpha-enabled image. The palette constructor
 * patches the PNG bytes in memory before decoding, so the same resources can be shown in other
 * colours. draw and stringWidth use the same per-character advance, so a measured width matches
 * the distance draw moves.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Glyph metrics are kept in parallel arrays indexed by position in chars; mode is always 2, so
 * drawing uses the per-glyph images.
 */
public final class BitmapFont {
   /**
    * Base glyph characters in file order; position i here selects entry i of every per-glyph
    * array, and indexOf searches it linearly.
    */
   private char[] chars;
   private int lineHeight;
   private int charSpacing;
   /**
    * Top-left corner in the PNG sheet of each base glyph, read as signed 16-bit values.
    */
   private short[] sourceX;
   private short[] sourceY;
   private byte[] widths;
   private byte[] heights;
   private byte[] xOffsets;
   private byte[] yOffsets;
   private byte[] extraRefs;
   private byte[] extraOffsets;
   private int glyphCount;
   /**
    * Combined base and extra character codes, glyphCount entries long, built by the merge in the
    * constructor.
    */
   private int[] mergedChars;
   /**
    * Encodes where each merged entry came from: base index i is stored as i + 1 and extra index j
    * as -(j + 1), so zero never occurs. For example, base 0 becomes 1 and extra 0 becomes -1.
    */
   private int[] mergedSources;
   /**
    * Sized to glyphCount, but the constructors fill only the first chars.length slots, one per
    * base glyph.
    */
   private Image[] glyphImages;
   private Image atlas;
   private byte[] gaps;
   private int mode = 2;

   /**
    * If an IOException is thrown, it is swallowed and loading stops at that point. Any fields not
    * yet assigned keep their defaults.
    */
   public BitmapFont(int type, String name, MIDlet midlet) {
      try {
         DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".be").toString()));
         // Five leading header bytes are read and discarded, which moves the stream to the line
         // height.
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         this.lineHeight = stream.readUnsignedByte();
         // Read as a signed byte, so a negative value moves glyphs closer together. The byte that
         // follows is skipped.
         this.charSpacing = stream.readByte();
         stream.readByte();
         // Both counts are unsigned 16-bit values. Their sum sets the size of the merged arrays.
         int baseCount = stream.readUnsignedShort();
         int extraCount = stream.readUnsignedShort();
         this.glyphCount = baseCount + extraCount;
         this.mergedChars = new int[this.glyphCount];
         this.mergedSources = new int[this.glyphCount];
         this.sourceX = new short[baseCount];
         this.sourceY = new short[baseCount];
         this.widths = new byte[baseCount];
         this.heights = new byte[baseCount];
         this.xOffsets = new byte[baseCount];
         this.yOffsets = new byte[baseCount];
         this.gaps = new byte[baseCount];
         this.extraRefs = new byte[extraCount];
         this.extraOffsets = new byte[extraCount];
         // readUTF reads a length-prefixed modified UTF-8 string. The image loop and indexOf index
         // the base arrays by position in this string, so it must hold no more than baseCount
         // characters.
         this.chars = stream.readUTF().toCharArray();

         // Each base record is ten bytes: two shorts, then width, height, x offset, y offset and
         // gap, then one skipped byte.
         for(int i = 0; i < baseCount; ++i) {
            this.sourceX[i] = stream.readShort();
            this.sourceY[i] = stream.readShort();
            this.widths[i] = stream.readByte();
            this.heights[i] = stream.readByte();
            this.xOffsets[i] = stream.readByte();
            this.yOffsets[i] = stream.readByte();
            this.gaps[i] = stream.readByte();
            stream.readByte();
         }

         char[] extraChars = stream.readUTF().toCharArray();

         for(int i = 0; i < extraCount; ++i) {
            this.extraRefs[i] = stream.readByte();
            this.extraOffsets[i] = stream.readByte();
         }

         int merged = 0;
         int base = 0;

         // Merge the base and extra character lists in sorted order; negative sources refer to extra entries.
         for(int extra = 0; merged < this.glyphCount; ++merged) {
            // An extra entry is taken when extras remain and either the base list is used up or
            // the current base character is not smaller, so ties put the extra first. For example,
            // base "ac" and extra "b" give a(1), b(-1), c(2).
            if (extra != extraCount && (base >= baseCount || this.chars[base] >= extraChars[extra])) {
               this.mergedSources[merged] = -extra - 1;
               this.mergedChars[merged] = extraChars[extra++];
            } else {
               this.mergedSources[merged] = base + 1;
               this.mergedChars[merged] = this.chars[base++];
            }
         }

         stream.close();
      } catch (IOException e) {
         ;
      }

      try {
         // The metric arrays must already be filled, because each glyph rectangle is cut using
         // sourceX, sourceY, widths and heights.
         Image image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
         this.glyphImages = new Image[this.glyphCount];

         for(int i = 0; i < this.chars.length; ++i) {
            int[] pixels = new int[this.widths[i] * this.heights[i]];
            // Copies one width-by-height rectangle using the glyph width as the scan length, so
            // pixels holds exactly one packed row per glyph row.
            image.getRGB(pixels, 0, this.widths[i], this.sourceX[i], this.sourceY[i], this.widths[i], this.heights[i]);
            // processAlpha is true, which keeps transparent sheet pixels transparent around the
            // glyph.
            this.glyphImages[i] = Image.createRGBImage(pixels, this.widths[i], this.heights[i], true);
         }
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Parses the metrics exactly like the other constructor. The palette bytes are then written
    * into the PNG data before it is decoded, which recolours the glyphs without a second image
    * file.
    */
   public BitmapFont(int type, String name, MIDlet midlet, byte[] palette) {
      try {
         DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".be").toString()));
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         stream.readUnsignedByte();
         this.lineHeight = stream.readUnsignedByte();
         this.charSpacing = stream.readByte();
         stream.readByte();
         int baseCount = stream.readUnsignedShort();
         int extraCount = stream.readUnsignedShort();
         this.glyphCount = baseCount + extraCount;
         this.mergedChars = new int[this.glyphCount];
         this.mergedSources = new int[this.glyphCount];
         this.sourceX = new short[baseCount];
         this.sourceY = new short[baseCount];
         this.widths = new byte[baseCount];
         this.heights = new byte[baseCount];
         this.xOffsets = new byte[baseCount];
         this.yOffsets = new byte[baseCount];
         this.gaps = new byte[baseCount];
         this.extraRefs = new byte[extraCount];
         this.extraOffsets = new byte[extraCount];
         this.chars = stream.readUTF().toCharArray();

         for(int i = 0; i < baseCount; ++i) {
            this.sourceX[i] = stream.readShort();
            this.sourceY[i] = stream.readShort();
            this.widths[i] = stream.readByte();
            this.heights[i] = stream.readByte();
            this.xOffsets[i] = stream.readByte();
            this.yOffsets[i] = stream.readByte();
            this.gaps[i] = stream.readByte();
            stream.readByte();
         }

         char[] extraChars = stream.readUTF().toCharArray();

         for(int i = 0; i < extraCount; ++i) {
            this.extraRefs[i] = stream.readByte();
            this.extraOffsets[i] = stream.readByte();
         }

         int merged = 0;
         int base = 0;

         // Merge the base and extra character lists in sorted order; negative sources refer to extra entries.
         for(int extra = 0; merged < this.glyphCount; ++merged) {
            if (extra != extraCount && (base >= baseCount || this.chars[base] >= extraChars[extra])) {
               this.mergedSources[merged] = -extra - 1;
               this.mergedChars[merged] = extraChars[extra++];
            } else {
               this.mergedSources[merged] = base + 1;
               this.mergedChars[merged] = this.chars[base++];
            }
         }

         stream.close();
      } catch (IOException e) {
         ;
      }

      try {
         // The whole PNG is read into memory in 1024-byte chunks. read returns -1 at end of
         // stream, which ends the loop.
         DataInputStream pngStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString()));
         ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while((n = pngStream.read(buffer)) > 0) {
            pngBytes.write(buffer, 0, n);
         }
         byte[] pngData = pngBytes.toByteArray();
         pngStream.close();

         // Overwrite the contents of the PNG "PLTE" chunk with the given palette.
         int i;
         // The bound keeps i + 3 inside the array. Only the first match is patched, and
         // palette.length bytes are written just after the four matched bytes. If nothing matches,
         // the image decodes unchanged.
         for(i = 0; i < pngData.length - 5; ++i) {
            if (pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
               System.arraycopy(palette, 0, pngData, i + 4, palette.length);
               break;
            }
         }

         // The patched bytes are decoded, so the replaced colours are already part of the image
         // that the glyphs are cut from.
         Image image = Image.createImage(pngData, 0, pngData.length);
         this.glyphImages = new Image[this.glyphCount];

         for(i = 0; i < this.chars.length; ++i) {
            int[] pixels = new int[this.widths[i] * this.heights[i]];
            image.getRGB(pixels, 0, this.widths[i], this.sourceX[i], this.sourceY[i], this.widths[i], this.heights[i]);
            this.glyphImages[i] = Image.createRGBImage(pixels, this.widths[i], this.heights[i], true);
         }
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Draws text[start] up to but not including text[end], moving x right after each character.
    * anchor is used only on the mode 0 path. Glyphs are always placed with TOP | LEFT (20).
    */
   public final void draw(Graphics graphics, char[] text, int start, int end, int x, int y, int anchor) {
      // The caller's colour and font are saved here and restored after drawing with the system
      // font, so the Graphics state is left unchanged.
      if (this.mode == 0) {
         int color = graphics.getColor();
         Font font = graphics.getFont();
         graphics.setColor(0);
         graphics.setFont((Font)null);
         graphics.drawChars(text, start, end, x, y, anchor);
         graphics.setColor(color);
         graphics.setFont(font);
      } else {
         for(int i = start; i < end; ++i) {
            // A space draws nothing and advances x by a fixed 4 pixels, whatever charSpacing is.
            if (text[i] == ' ') {
               x += 4;
            } else {
               int index = this.indexOf(text[i]);
               char ch = text[i];
               // Each glyph is shifted down by its own y offset from the shared top line.
               int glyphY = y + this.yOffsets[index];
               if (this.mode == 0) {
                  graphics.drawChar(ch, x, glyphY, 20);
               } else {
                  int clipX;
                  int clipY;
                  int clipWidth;
                  int clipHeight;
                  if (this.mode == 2) {
                     graphics.drawImage(this.glyphImages[this.indexOf(ch)], x, glyphY, 20);
                  } else if (this.mode == 1) {
                     int glyph = this.indexOf(ch);
                     graphics.drawRegion(this.atlas, this.sourceX[glyph], this.sourceY[glyph], this.widths[glyph], this.heights[glyph], 0, x, glyphY, 0);
                  } else if (this.mode == 3) {
                     int glyph = this.indexOf(ch);
                     clipX = graphics.getClipX();
                     clipY = graphics.getClipY();
                     clipWidth = graphics.getClipWidth();
                     clipHeight = graphics.getClipHeight();
                     graphics.clipRect(x, glyphY, this.widths[glyph], this.heights[glyph]);
                     graphics.drawImage(this.atlas, x - this.sourceX[glyph], glyphY - this.sourceY[glyph], 0);
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  }
               }

               // The advance is the glyph width plus charSpacing. For example, width 6 and spacing
               // 1 move x by 7.
               x += this.widths[index] + this.charSpacing;
            }
         }
      }

   }

   /**
    * When the character is not found, 0 is returned, so that character is drawn and measured as
    * the first base glyph.
    */
   private int indexOf(char ch) {
      for(int i = 0; i < this.chars.length; ++i) {
         if (ch == this.chars[i]) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Adds up the same advances that draw applies. For example, "a b" with width 5 and spacing 1
    * gives 6 + 4 + 6 = 16.
    */
   public final int stringWidth(char[] text, int start, int end) {
      if (this.mode == 0) {
         return ((Font)null).charsWidth(text, start, end);
      } else {
         int width = 0;

         for(int i = start; i < end; ++i) {
            if (text[i] == ' ') {
               width += 4;
            } else {
               width += this.widths[this.indexOf(text[i])] + this.charSpacing;
            }
         }

         return width;
      }
   }

   /**
    * Outside mode 0, returns the line height read from the metrics header.
    */
   public final int getHeight() {
      return this.mode == 0 ? ((Font)null).getHeight() : this.lineHeight;
   }
}
