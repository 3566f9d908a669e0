package app.bubble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

public class StartTest {
   // a saved German setting: the splash leads past the language list to the sound question,
   // then to the main menu in German
   @Test
   public void startReachesTheMainMenuInTheSavedLanguage() throws Exception {
      Phone.prepare();
      GameCanvas.levelIndex = 2;
      GameMIDlet.saveProgress();
      GameCanvas.levelIndex = 0;
      Phone.start();
      Phone.press(-5);
      Phone.waitFor("the sound question", new Phone.Condition() { public boolean holds() { return GameCanvas.screen == 1 && GameCanvas.menuState == 17; } });
      Phone.press(-7);
      Phone.waitFor("the main menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 0 && GameCanvas.menuItems != null; } });
      assertEquals("Spielen", GameCanvas.menuItems[0]);
      assertEquals("Beenden", GameCanvas.menuItems[GameCanvas.menuItems.length - 1]);
      assertEquals(false, GameCanvas.musicOn);
   }
}
