/*
 * Checks two parts of start-up on the emulated phone. A language saved to RMS before launch must
 * skip the language list and give a German main menu with music off. Recolouring a bubble PNG must
 * change its palette entry and leave its transparency alone.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

public class StartTest {
   // a saved German setting: the splash leads past the language list to the sound question,
   // then to the main menu in German
   @Test
   public void startReachesTheMainMenuInTheSavedLanguage() throws Exception {
      Phone.prepare();
      // Saving language 2 before start and then resetting the field to 0 means the German menu can
      // come only from the loaded record.
      GameCanvas.language = 2;
      GameMIDlet.saveProgress();
      GameCanvas.language = 0;
      Phone.start();
      Phone.press(-5);
      // A saved language means the splash leads straight to the sound question.
      Phone.waitFor("the sound question", new Phone.Condition() { public boolean holds() { return GameCanvas.screen == 1 && GameCanvas.menuState == 17; } });
      Phone.press(-7);
      Phone.waitFor("the main menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 0 && GameCanvas.menuItems != null; } });
      assertEquals("Spielen", GameCanvas.menuItems[0]);
      assertEquals("Beenden", GameCanvas.menuItems[GameCanvas.menuItems.length - 1]);
      assertEquals(false, GameCanvas.musicOn);
   }

   // the bubble colours are blueBubble.png with its palette entry replaced
   @Test
   public void recolouredBubbleShowsTheNewColour() {
      Phone.prepare();
      byte[] png = ResourceLoader.getInstance().readBytes("blueBubble.png");
      // paletteIndex returns the palette entry matching the RGB triple, or -1 when none does.
      short entry = GameMIDlet.paletteIndex(png, new short[]{40, 90, 230});
      assertEquals(1, entry);
      assertEquals(-1, GameMIDlet.paletteIndex(png, new short[]{1, 2, 3}));
      // Each row is {entry, red, green, blue}; 220, 40, 40 gives the opaque 0xFFDC2828 checked
      // below.
      byte[] red = GameMIDlet.recolor(png, new short[][]{{entry, 220, 40, 40}});
      int[] pixels = new int[144];
      Image.createImage(red, 0, red.length).getRGB(pixels, 0, 12, 0, 0, 12, 12);
      // The image is 12 by 12, so the centre pixel is at 6 * 12 + 6 = 78.
      assertEquals(0xFFDC2828, pixels[6 * 12 + 6]);
      assertEquals("the corner stays transparent", 0, pixels[0] >>> 24);
      // For this image, a row naming entry 5 makes recolor return null.
      assertEquals(null, GameMIDlet.recolor(png, new short[][]{{5, 0, 0, 0}}));
   }
}
