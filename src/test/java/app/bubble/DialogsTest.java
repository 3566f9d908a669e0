/*
 * Runs each MessageBox dialog on its own thread and waits until GameCanvas.overlay is set, so that
 * key presses reach the dialog and not the screen beneath it. Each test then joins with a
 * two-second limit and checks the answer that the dialog thread left in a shared array.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

// The dialogs block the thread that calls them, as they block the game loop, and take the keys
// that the phone hands the canvas meanwhile.
public class DialogsTest {
   /**
    * One element, so the anonymous threads can write it. open resets it to null, so a dialog that
    * never returns leaves null and fails the check.
    */
   final String[] answer = new String[1];

   @Before
   public void canvas() {
      Phone.prepare();
      // A fresh canvas for each test, built without a MIDlet.
      GameMIDlet.canvas = new GameCanvas(null);
      GameMIDlet.textFont = new Notifier(Font.getDefaultFont(), 0);
   }

   Thread ask(final int buttons) throws Exception {
      Thread dialog = new Thread() {
         public void run() {
            answer[0] = String.valueOf(MessageBox.ask("Retry?", GameMIDlet.textFont, 0, buttons));
         }
      };
      return open(dialog);
   }

   Thread open(Thread dialog) throws Exception {
      answer[0] = null;
      dialog.start();
      // Keys pressed before this point would reach the canvas before the dialog was listening.
      Phone.waitFor("the dialog", new Phone.Condition() { public boolean holds() { return GameCanvas.overlay != null; } });
      return dialog;
   }

   @Test
   public void askIsAnsweredByTheSoftKeysAndFire() throws Exception {
      Thread dialog = ask(1);
      Phone.press(-7);
      // The time limit makes a stuck dialog fail the assertion, not hang the run.
      dialog.join(2000L);
      assertEquals("2", answer[0]);
      dialog = ask(1);
      Phone.press(-6);
      dialog.join(2000L);
      assertEquals("1", answer[0]);
      dialog = ask(0);
      Phone.press(-5);
      dialog.join(2000L);
      assertEquals("1", answer[0]);
      // Answering removes the dialog's overlay.
      assertEquals(null, GameCanvas.overlay);
   }

   Thread input() throws Exception {
      return open(new Thread() {
         public void run() {
            // The bounds this test checks: two letters are refused, eight are kept and a ninth is
            // dropped.
            answer[0] = MessageBox.inputText("Nickname", GameMIDlet.textFont, 0, 3, 8);
         }
      });
   }

   @Test
   public void inputTextRefusesTooShortOrTooLongANameAndCancelsWhenEmpty() throws Exception {
      Thread dialog = input();
      // 50 and 51 are the MIDP codes of the 2 and 3 keys; one tap of each gives A and D.
      Phone.press(50);
      Phone.press(51);
      Phone.press(-6);
      assertTrue("two letters are too few", dialog.isAlive());
      // Two taps of key 4 step G to H, so confirming gives ADH.
      Phone.press(52);
      Phone.press(52);
      Phone.press(-6);
      dialog.join(2000L);
      assertEquals("ADH", answer[0]);
      // Closing the input puts the keypad back in mode 0, where digits stay digits.
      assertEquals(0, GameCanvas.keypad.mode);

      dialog = input();
      // Keys 2 to 9 tapped once each give the eight first letters.
      for(int key = 50; key <= 57; ++key) {
         Phone.press(key);
      }
      Phone.press(50);
      Phone.press(50);
      Phone.press(-6);
      dialog.join(2000L);
      assertEquals("a ninth letter is refused, and so is its next tap", "ADGJMPTW", answer[0]);

      dialog = input();
      Phone.press(50);
      // The first back press deletes the A, and the second, on empty text, cancels with an empty
      // answer.
      Phone.press(-7);
      Phone.press(-7);
      dialog.join(2000L);
      assertEquals("back deletes, then cancels", "", answer[0]);
   }
}
