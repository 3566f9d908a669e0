package app.bubble;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An .aej file, big-endian: int length + the PNG that holds the frames; byte frame count, each
// frame six shorts (x, y, width, height in the PNG, offset x, y of its top-left from the drawing
// point); byte animation count, each animation a byte step count and steps of byte frame + short millis.
public final class SpriteAnimation {
   private Image image;
   private short[][] frames;
   private int[][] animations;

   // image: the frames' picture, or null to take the one in data; the other two are unused here
   public SpriteAnimation(byte[] data, Image image, boolean embedded, int cacheMillis) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         byte[] png = new byte[in.readInt()];
         in.readFully(png);
         // The PNG is read even when an image is given, so that the frame table after it is read
         // from the right place.
         this.image = image != null ? image : Image.createImage(png, 0, png.length);
         // Counts are unsigned bytes, from 0 to 255.
         this.frames = new short[in.readUnsignedByte()][6];

         for(int i = 0; i < this.frames.length; ++i) {
            for(int j = 0; j < 6; ++j) {
               this.frames[i][j] = in.readShort();
            }
         }

         this.animations = new int[in.readUnsignedByte()][];

         for(int i = 0; i < this.animations.length; ++i) {
            // Steps are flat pairs, the frame at an even index and its millis at the next. Frame 2
            // for 150 ms and then frame 3 for 300 ms is {2, 150, 3, 300}.
            int[] steps = this.animations[i] = new int[in.readUnsignedByte() * 2];

            for(int j = 0; j < steps.length; j += 2) {
               steps[j] = in.readUnsignedByte();
               steps[j + 1] = in.readShort();
            }
         }
      } catch (IOException e) {
         // A truncated file fails here, with an unchecked exception.
         throw new IllegalArgumentException(e.toString());
      }
   }

   public final int draw(Graphics g, int animation, long time, int x, int y, boolean loop) {
      return this.draw(g, animation, time, x, y, (byte)0, loop);
   }

   // draws the animation's frame at that time; -1 once a non-looping animation has run its length
   public final int draw(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
      int[] steps = this.animations[animation];
      long length = 0L;

      // The total of the odd entries, which is 450 for {2, 150, 3, 300}.
      for(int i = 1; i < steps.length; i += 2) {
         length += steps[i];
      }

      // A time equal to the length already counts as over.
      if (!loop && time >= length) {
         return -1;
      }

      // A zero total, from no steps or all-zero millis, throws ArithmeticException here.
      long t = time % length;
      // A negative time counts back from the end: -100 with length 450 gives 350.
      if (t < 0L) {
         t += length;
      }

      int i;
      // With {2, 150, 3, 300} and t at 200, 150 is taken off and the remaining 50 falls within the
      // 300, so frame 3 is drawn.
      for(i = 0; t >= steps[i + 1]; i += 2) {
         t -= steps[i + 1];
      }

      this.draw(g, steps[i], x, y, transform);
      return steps[i];
   }

   // one frame; a transform other than 0 mirrors it
   public final void draw(Graphics g, int frame, int x, int y, byte transform) {
      short[] f = this.frames[frame];
      // When mirrored, the x offset and the width move to the other side of x, so the frame is
      // reflected about the drawing point.
      int left = transform == 0 ? x + f[4] : x - f[4] - f[2];
      g.drawRegion(this.image, f[0], f[1], f[2], f[3], transform == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, left, y + f[5], Graphics.TOP | Graphics.LEFT);
   }
}
