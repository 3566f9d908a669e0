/*
 * Points the ranking URLs at a port that was free when it was checked, so no server answers.
 * Opening Top scores must then fail and ask to retry. Refusing returns to the main menu and leaves
 * the player name empty.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

public class RankingOfflineTest {
   // no server: the connection error asks to retry; no goes back to the main menu, unregistered
   @Test
   public void aFailedConnectionAsksToRetry() throws Exception {
      Phone.prepare(Phone.jadAtFreePort());
      Phone.start();
      Phone.toMainMenu();
      RankingTest.openTopScores();
      Phone.press(-6);
      Phone.waitFor("the retry question", new Phone.Condition() { public boolean holds() { return GameCanvas.overlay != null && GameCanvas.menuState == 15; } });
      Thread.sleep(500L);
      Phone.press(-7);
      Phone.waitFor("the main menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 0 && GameCanvas.overlay == null; } });
      // An empty name shows that no nickname was stored.
      assertEquals("", GameMIDlet.playerName.toString());
   }
}
