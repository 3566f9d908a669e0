/*
 * Drives the Options menu on the emulated phone to check that the Music item toggles playback.
 * From the main menu, where no track plays, selecting the item once plays the menu MIDI and
 * changes its label to On. Selecting it again stops the track, shows Off and clears musicOn.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

public class MusicTest {
   // Options, Music: on plays the menu track and the label says so; off stops it
   @Test
   public void theMusicItemSwitchesTheMenuTrack() throws Exception {
      Phone.prepare();
      Phone.start();
      Phone.toMainMenu();
      // toMainMenu answers the sound question with Off, so Storage reports -1 for no current
      // track.
      assertEquals(-1, Storage.currentTrack());
      Phone.press(-4);
      Phone.press(-5);
      Phone.waitFor("the options", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 3; } });
      assertEquals(GameMIDlet.texts[30] + " " + GameMIDlet.texts[32], GameCanvas.menuItems[0]);
      Phone.press(-5);
      Phone.waitFor("the label On", new Phone.Condition() { public boolean holds() { return GameCanvas.menuItems[0].endsWith(GameMIDlet.texts[31]); } });
      assertEquals(GameCanvas.menuMidiId, Storage.currentTrack());
      Phone.press(-5);
      Phone.waitFor("the label Off", new Phone.Condition() { public boolean holds() { return GameCanvas.menuItems[0].endsWith(GameMIDlet.texts[32]); } });
      assertEquals(-1, Storage.currentTrack());
      assertEquals(false, GameCanvas.musicOn);
   }
}
