/*
 * Tests the online ranking against stubs/RankingServer.java, started as a separate JVM on the port
 * written into a temporary JAD. The test also posts over HTTP itself, as other phones would, to
 * register names and send scores. It waits on the server's log lines to know when the phone's own
 * requests were answered. stopServer kills the process after each test.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

// The online ranking against the server's stand-in from stubs/, on a free port of this machine.
public class RankingTest {
   /**
    * server is the child JVM, log reads its merged output, and jad is the temporary JAD that gives
    * the phone and the server the same port.
    */
   Process server;
   BufferedReader log;
   String jad;

   void startServer() throws Exception {
      server = new ProcessBuilder(new String[]{System.getProperty("java.home") + "/bin/java", "stubs/RankingServer.java", jad}).redirectErrorStream(true).start();
      log = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // The server prints one line once it listens, so this blocks until requests can be made.
      log.readLine();
   }

   // waits for the stand-in to have answered so
   void answered(String text) throws Exception {
      // Each answered request logs its path, nickname and status, so this consumes lines until the
      // phone's own answer appears.
      for(String line = log.readLine(); line.indexOf(text) < 0; line = log.readLine()) {
      }
      // The server logs only after sending its answer, so the pause gives the phone time to read
      // it and act.
      Thread.sleep(300L);
   }

   @After
   public void stopServer() {
      if (server != null) {
         server.destroy();
      }
   }

   // another phone's request to the stand-in
   byte[] post(String type, String nick, byte[] body) throws Exception {
      // type picks the JAD property URL-<type>; this test posts registrations with 2 and scores
      // with 0.
      HttpURLConnection http = (HttpURLConnection)new URL(GameCanvas.midlet.getAppProperty("URL-" + type)).openConnection();
      http.setDoOutput(true);
      // The server upper-cases this header and answers status 7 to any nickname not registered,
      // except on /check and /register.
      http.setRequestProperty("X-Nickname", nick);
      OutputStream out = http.getOutputStream();
      out.write(body);
      out.close();
      return readAll(http);
   }

   static byte[] readAll(HttpURLConnection http) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      for(int n; (n = http.getInputStream().read(buffer)) > 0; ) {
         bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
   }

   void sendScore(String nick, long score) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Bytes 1, 1, 3 before the score and 9 after it are what the server checks; any other bytes
      // get error code 1.
      out.write(new byte[]{1, 1, 3});
      out.writeLong(score);
      out.write(9);
      // Status 0 means the score was stored.
      assertEquals(0, post("0", nick, bytes.toByteArray())[0]);
   }

   static void openTopScores() throws Exception {
      Phone.press(-4);
      Phone.press(-4);
      Phone.press(-5);
      Phone.press(-5);
   }

   @Test
   public void aTakenNicknameTakesTheSuggestionAndTheListShowsTheOwnRank() throws Exception {
      jad = Phone.jadAtFreePort();
      Phone.prepare(jad);
      Phone.start();
      startServer();
      Phone.toMainMenu();
      // BOB is registered from outside first, so the phone's BOB is refused as taken.
      assertEquals(0, post("2", "", "BOB".getBytes())[0]);
      // Eleven players scoring 1001 to 1011 fill more than the ten rows a list holds.
      for(int i = 1; i <= 11; ++i) {
         post("2", "", ("P" + i + "X").getBytes());
         sendScore("P" + i + "X", 1000 + i);
      }

      openTopScores();
      Phone.waitFor("the register question", new Phone.Condition() { public boolean holds() { return GameCanvas.overlay != null; } });
      Phone.press(-6);
      Phone.waitFor("the nickname entry", new Phone.Condition() { public boolean holds() { return GameCanvas.keypad.mode == 1; } });
      // 50 and 54 are the MIDP codes of keys 2 and 6; the final -6 ends the entry.
      int[] bob = new int[]{50, 50, 54, 54, 54, 50, 50, -6};
      for(int i = 0; i < bob.length; ++i) {
         Phone.press(bob[i]);
      }
      // Status 3 means the name is taken and a suggestion follows, here BOB plus the first free
      // number.
      answered("/register  -> status 3");
      Phone.press(-6);
      Phone.waitFor("the list", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 15 && GameCanvas.overlay == null; } });
      assertEquals("BOB1", GameMIDlet.playerName.toString());
      assertEquals(10, GameMIDlet.canvas.highScores.length);
      assertEquals(1011L, GameMIDlet.canvas.highScores[0].score);

      // A score of 5 is the lowest of twelve, so BOB1 ranks 12th, below the ten shown rows; the
      // server then puts that row in place of the 10th.
      sendScore("BOB1", 5L);
      Phone.press(-6);
      Phone.waitFor("the main menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 0; } });
      openTopScores();
      Phone.waitFor("the list", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 15 && GameCanvas.overlay == null; } });
      GameCanvas.ScoreEntry last = GameMIDlet.canvas.highScores[9];
      assertEquals("BOB1", last.name);
      assertEquals("ranked below the list, shown on the last row", 12, last.rank);
      assertEquals(5L, last.score);
   }
}
