package app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class KeysTextSpritesTest {
   static String read(MultiTapInput keys) {
      StringBuffer read = new StringBuffer();
      while(keys.pending) {
         read.append(keys.nextChar());
      }
      return read.toString();
   }

   static void tap(MultiTapInput keys, int keyCode) {
      keys.press(keyCode);
      keys.release(keyCode);
   }

   @Test
   public void keyCodesBecomeActionsAndDigitsBecomeMultiTapLetters() throws Exception {
      MultiTapInput keys = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
      int[] codes = new int[]{-5, -7, -6, -3, -4, -1, -2, 52, 99};
      for(int i = 0; i < codes.length; ++i) {
         tap(keys, codes[i]);
      }
      assertEquals("\0\u0001\u0002\u0003\u0004\u0005\u00064", read(keys));

      keys.mode = 1;
      tap(keys, 50);
      tap(keys, 50);
      tap(keys, 51);
      tap(keys, 55);
      tap(keys, 55);
      tap(keys, 55);
      tap(keys, 55);
      tap(keys, 55);
      assertEquals("A\bBDP\bQ\bR\bS\b7", read(keys));
      Thread.sleep(1100L);
      tap(keys, 55);
      assertEquals("a pause confirms the letter", "P", read(keys));
   }

   @Test
   public void textWrapsBetweenWordsAndAtLineBreaks() {
      Phone.prepare();
      Notifier text = new Notifier(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0);
      char[] chars = "bubble chain\nfish".toCharArray();
      int width = text.face.stringWidth("bubble chain");
      short[][] wide = text.layout(chars, width);
      assertEquals(2, wide.length);
      assertEquals(width, wide[0][2]);
      short[][] narrow = text.layout(chars, text.face.stringWidth("bubble c"));
      assertEquals(3, narrow.length);
      assertEquals("chain", new String(chars, narrow[1][0], narrow[1][1]));
      assertEquals("fish", new String(chars, narrow[2][0], narrow[2][1]));
      short[][] word = text.layout("bubbles".toCharArray(), text.face.stringWidth("bub"));
      assertTrue("a word wider than the line is broken", word.length > 1 && word[0][2] <= text.face.stringWidth("bub"));
   }

   @Test
   public void aOneShotAnimationEndsWithMinusOne() {
      Phone.prepare();
      SpriteAnimation fish = new SpriteAnimation(ResourceLoader.getInstance().readBytes("fish.aej"), null, true, 10000);
      javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
      assertEquals(2, fish.draw(g, 1, 100L, 50, 50, false));
      assertEquals(3, fish.draw(g, 1, 200L, 50, 50, false));
      assertEquals(-1, fish.draw(g, 1, 600L, 50, 50, false));
      assertEquals("a looping one starts again", 2, fish.draw(g, 1, 700L, 50, 50, true));
   }
}
