/*
 * Plays through saving and resuming a game on the emulated phone. Entering the cheat lets the
 * first level be finished at once, so the second level can be left with a score. The test then
 * reads the RMS record field by field. It checks that Continue restores the level and score and
 * that New game resets both.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

public class PlayTest {
   /**
    * Shared by both main-menu waits; it also needs menuItems built, because later lines index into
    * it.
    */
   static Phone.Condition mainMenu = new Phone.Condition() { public boolean holds() { return GameCanvas.screen == 1 && GameCanvas.menuState == 0 && GameCanvas.menuItems != null; } };

   // level 1 done by the cheat, Quit from the in-game menu on level 2, then Play offers
   // Continue, which loads the saved level and score; New game starts at level 1 again
   @Test
   public void quitThenContinueResumesTheSavedLevel() throws Exception {
      Phone.prepare();
      Phone.start();
      Phone.toMainMenu();
      for(int i = 0; i < 9; ++i) {
         // Each cheat digit is sent as its number-key code, 48 being the MIDP code of key 0, so
         // digit 3 becomes 51.
         Phone.press(48 + GameCanvas.cheatCode[i]);
      }
      assertTrue(GameCanvas.cheatActivated);
      Phone.press(-5);
      Phone.intoPlay();
      // With the cheat active, key 0 ends the level, so the next loading screen leads to
      // levelNumber 1 with points already scored.
      Phone.press(48);
      Phone.intoPlay();
      assertEquals(1, GameState.levelNumber);
      final long score = GameCanvas.game.scoreValue;
      assertTrue(score > 0L);

      Phone.press(-6);
      Phone.waitFor("the in-game menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 13 && GameCanvas.game.gameOver; } });
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-2);
      // Three -2 presses move the selection from the first item to Quit (texts[2]).
      assertEquals(GameMIDlet.texts[2], GameCanvas.menuItems[GameCanvas.selectedIndex]);
      Phone.press(-6);
      Phone.waitFor("the main menu", mainMenu);
      DataInputStream saved = Phone.saved();
      // The record is read in save order: an int, a boolean and a string are skipped, then an int
      // 0, the level 1 and the score must follow.
      saved.readInt();
      saved.readBoolean();
      saved.readUTF();
      assertEquals(0, saved.readInt());
      assertEquals(1, saved.readInt());
      assertEquals(score, saved.readLong());

      Phone.press(-5);
      // With a saved game, Play opens a list whose first item is Continue (texts[0]).
      assertEquals(GameMIDlet.texts[0], GameCanvas.menuItems[0]);
      Phone.press(-5);
      Phone.intoPlay();
      assertEquals(1, GameState.levelNumber);
      assertEquals(score, GameCanvas.game.scoreValue);

      Phone.press(-7);
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-5);
      Phone.waitFor("the main menu", mainMenu);
      Phone.press(-5);
      Phone.press(-4);
      // One -4 press moves the selection from Continue to New game (texts[20]).
      assertEquals(GameMIDlet.texts[20], GameCanvas.menuItems[GameCanvas.selectedIndex]);
      Phone.press(-5);
      Phone.waitFor("the new-game notice", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 2; } });
      Phone.press(-5);
      Phone.intoPlay();
      // New game starts again at levelNumber 0 with a zero score, even though a saved game exists.
      assertEquals(0, GameState.levelNumber);
      assertEquals(0L, GameCanvas.game.scoreValue);
   }
}
