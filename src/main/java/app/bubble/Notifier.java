package app.bubble;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text drawn with the phone's own lcdui Font in one colour.
public final class Notifier {
   public Font face;
   public int color;
   public int lineHeight;

   public Notifier(Font face, int color) {
      this.face = face;
      this.color = color;
      this.lineHeight = face.getHeight();
   }

   // like a bitmap font, it leaves the Graphics' colour as it found it
   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      int previous = g.getColor();
      g.setFont(this.face);
      g.setColor(this.color);
      g.drawString(text, x, y, anchor);
      g.setColor(previous);
   }

   // wraps the text to the box's width and places the block in the box by the anchor
   public final void drawWrapped(Graphics g, String text, int x, int y, int width, int height, int anchor) {
      char[] chars = text.toCharArray();
      short[][] lines = this.layout(chars, width);
      int top = y;
      if ((anchor & Graphics.VCENTER) != 0) {
         top = y + (height - lines.length * this.lineHeight) / 2;
      }

      int previous = g.getColor();
      g.setFont(this.face);
      g.setColor(this.color);

      for(int i = 0; i < lines.length; ++i) {
         int left = x;
         if ((anchor & Graphics.HCENTER) != 0) {
            left = x + (width - lines[i][2]) / 2;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x + width - lines[i][2];
         }

         g.drawChars(chars, lines[i][0], lines[i][1], left, top + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(previous);
   }

   // one row a line: its first char, its length, its width; breaks at '\n' and between words
   public final short[][] layout(char[] text, int maxWidth) {
      short[][] lines = new short[text.length + 1][];
      int count = 0;
      int start = 0;

      while(start <= text.length) {
         int end = start;
         int lastSpace = -1;

         while(end < text.length && text[end] != '\n') {
            if (text[end] == ' ') {
               lastSpace = end;
            }

            if (this.face.charsWidth(text, start, end - start + 1) > maxWidth && end > start) {
               if (lastSpace > start) {
                  end = lastSpace;
               }
               break;
            }

            ++end;
         }

         lines[count++] = new short[]{(short)start, (short)(end - start), (short)this.face.charsWidth(text, start, end - start)};
         if (end < text.length && (text[end] == ' ' || text[end] == '\n')) {
            ++end;
         }

         start = end;
         if (end == text.length) {
            break;
         }
      }

      short[][] result = new short[count][];
      System.arraycopy(lines, 0, result, 0, count);
      return result;
   }
}
