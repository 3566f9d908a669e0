/*
 * Starts the game, keeps its settings and progress in the record store, and supplies text and
 * image helpers. The first startApp copies the JAD switches into NetworkRequest, loads the saved
 * record, builds the two fonts and the canvas, loads the language and assets, then starts a thread
 * that runs the canvas's game loop and ends the MIDlet when that loop returns. pauseApp and
 * destroyApp only set flags on GameCanvas. saveProgress and loadProgress share one record whose
 * field order both must keep. The PNG helpers find the PLTE chunk, look up or overwrite palette
 * entries, and rewrite that chunk's CRC.
 */
package app.bubble.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.bubble.GameCanvas;
import app.bubble.GameState;
import app.bubble.NetworkRequest;
import app.bubble.Notifier;
import app.bubble.ResourceLoader;

public final class GameMIDlet extends MIDlet implements Runnable {
   public static Random random = new Random();
   // row 0: the RGB triples of blueBubble.png's PLTE; row c: what replaces them for bubble colour c;
   // the last row is the HUD meter's
   public static short[][] palette = new short[][]{
      {0, 0, 0, 40, 90, 230}, {0, 0, 0, 220, 40, 40}, {0, 0, 0, 40, 180, 60},
      {0, 0, 0, 240, 210, 40}, {0, 0, 0, 170, 70, 210}, {0, 0, 0, 240, 240, 240}};
   public static String[] texts = null;
   public static String[] dialogTexts = null;
   public static Notifier font;
   public static Notifier textFont;
   /**
    * loadProgress appends the saved name to this buffer, and NetworkRequest sends its content as
    * the X-Nickname header.
    */
   public static StringBuffer playerName = new StringBuffer();
   /**
    * Null until the first startApp, which also uses it to tell a first start from a resume.
    */
   public static GameCanvas canvas = null;
   /**
    * Built on the first crc call and reused afterwards.
    */
   private static int[] crcTable = null;
   public int languageIndex;

   protected final void startApp() {
      // A later startApp, after a pause, only clears the pause flag and shows the same canvas
      // again, with no reloading.
      if (canvas != null) {
         GameCanvas.paused = false;
         Display.getDisplay(this).setCurrent(canvas);
         return;
      }

      // getAppProperty gives null for a missing property, so a missing switch reads as false,
      // while sessionData itself becomes null.
      NetworkRequest.rankingEnabled = "true".equals(this.getAppProperty("Online-Ranking"));
      NetworkRequest.webScoreEnabled = "true".equals(this.getAppProperty("Web-Score"));
      NetworkRequest.sessionData = this.getAppProperty("Session-Data");
      // A missing or unreadable record marks the first run.
      if (!loadProgress()) {
         GameCanvas.firstRun = true;
      }

      font = new Notifier(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 16777215);
      textFont = new Notifier(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215);
      canvas = new GameCanvas(this);
      // This must come after loadProgress, which restores GameCanvas.language.
      GameCanvas.loadLanguage(GameCanvas.language);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startLoading(11, false);
      canvas.loadAssets();
      canvas.enterScreen();
      (new Thread(this)).start();
   }

   public final void run() {
      // Runs on the thread that startApp starts, so startApp returns while the game plays.
      canvas.gameLoop();
      this.notifyDestroyed();
   }

   protected final void pauseApp() {
      GameCanvas.paused = true;
   }

   protected final void destroyApp(boolean unconditional) {
      // Only clears the flag; nothing here waits for the game thread.
      GameCanvas.running = false;
   }

   // the settings and the saved game
   public static void saveProgress() {
      // The field order written here is the one loadProgress reads, and the tests read it back the
      // same way.
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(GameCanvas.language);
         out.writeBoolean(GameCanvas.musicOn);
         out.writeUTF(playerName.toString());
         out.writeInt(GameState.lastResult);
         out.writeInt(GameState.levelNumber);
         out.writeLong(GameCanvas.score);
         out.writeInt(GameState.lives);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("bubble", true);
         // A fresh store's first record gets id 1, so later saves overwrite that record in place.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // A failed save is only printed, and the previous record stays.
         e.printStackTrace();
      }

   }

   private static boolean loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("bubble", true);
         // Only record 1 is read; it is null for an empty store.
         byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
         store.closeRecordStore();
         if (data == null) {
            return false;
         }

         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         GameCanvas.language = in.readInt();
         GameCanvas.musicOn = in.readBoolean();
         playerName.append(in.readUTF());
         GameState.lastResult = in.readInt();
         GameState.levelNumber = in.readInt();
         GameCanvas.score = in.readLong();
         // A shorter record throws at the missing field and returns false, but the fields read
         // before that failure keep their new values.
         GameState.lives = in.readInt();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   // a resource text file, UTF-8, one entry a line
   public static String[] loadStrings(String file) {
      try {
         String text = new String(ResourceLoader.getInstance().readBytes(file), "UTF-8");
         Vector lines = new Vector();
         int start = 0;

         // A final newline adds no empty entry because the loop stops when start reaches the end,
         // while a blank line in the middle gives an empty string. Example: "a\r\nb\n" splits at 2
         // and at 4 into "a" and "b", then start is 5, the length. An empty file gives an empty
         // array.
         while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }

            String line = text.substring(start, end);
            // Strips the carriage return so CRLF files give the same entries.
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            lines.addElement(line);
            start = end + 1;
         }

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static String formatMessage(String text, String marker, int value) {
      // Only the first occurrence is replaced. For example, "Level # of #" with marker "#" and
      // value 3 gives "Level 3 of #". When the marker is absent, the text comes back unchanged.
      int at = text.indexOf(marker);
      if (at < 0) {
         return text;
      }

      return (new StringBuffer(text.substring(0, at))).append(value).append(text.substring(at + marker.length())).toString();
   }

   // the offset of the PNG's PLTE chunk data, its length stored at offset - 8
   private static int findPalette(byte[] png) {
      // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data and
      // a 4-byte CRC, so the next chunk starts length + 12 further on. If the first chunk has 13
      // data bytes, the second starts at 8 + 13 + 12 = 33.
      int offset = 8;

      // Stops when no whole chunk header remains, and gives -1 for a PNG without a palette chunk.
      while(offset + 8 <= png.length) {
         int length = readInt(png, offset);
         // Bytes 4 to 7 of a chunk header are its type, compared here with the palette chunk's
         // name.
         if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
            return offset + 8;
         }

         offset += length + 12;
      }

      return -1;
   }

   private static int readInt(byte[] data, int offset) {
      // Big-endian. The masks undo the sign that Java bytes carry, so 0xFF does not become -1 in
      // the result.
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   // the index of that colour in the PNG's PLTE chunk, -1 when it has none
   public static short paletteIndex(byte[] png, short[] rgb) {
      int start = findPalette(png);
      if (start < 0) {
         return -1;
      }

      // Three bytes per entry, so a 48-byte palette holds 16 entries.
      int count = readInt(png, start - 8) / 3;

      for(int i = 0; i < count; ++i) {
         int at = start + i * 3;
         // The masks put each byte in 0 to 255, to compare it with the short values.
         if ((png[at] & 255) == rgb[0] && (png[at + 1] & 255) == rgb[1] && (png[at + 2] & 255) == rgb[2]) {
            return (short)i;
         }
      }

      return -1;
   }

   // a copy of the PNG whose PLTE entry map[i][0] becomes RGB map[i][1..3]; null on failure
   public static byte[] recolor(byte[] png, short[][] map) {
      int start = findPalette(png);
      if (start < 0) {
         return null;
      }

      int length = readInt(png, start - 8);
      // The changes go into a copy, so the caller's PNG bytes are left unchanged.
      byte[] copy = new byte[png.length];
      System.arraycopy(png, 0, copy, 0, png.length);

      for(int i = 0; i < map.length; ++i) {
         int at = start + map[i][0] * 3;
         // An index outside the palette gives null for the whole map, not a partly changed image.
         if (map[i][0] < 0 || map[i][0] * 3 >= length) {
            return null;
         }

         copy[at] = (byte)map[i][1];
         copy[at + 1] = (byte)map[i][2];
         copy[at + 2] = (byte)map[i][3];
      }

      // The chunk CRC covers the type and the data, so it starts 4 bytes before the data. It is
      // written just after the data so that the stored CRC matches the new palette.
      int crc = crc(copy, start - 4, length + 4);
      int end = start + length;
      copy[end] = (byte)(crc >>> 24);
      copy[end + 1] = (byte)(crc >>> 16);
      copy[end + 2] = (byte)(crc >>> 8);
      copy[end + 3] = (byte)crc;
      return copy;
   }

   // the CRC-32 that PNG chunks carry
   private static int crc(byte[] data, int offset, int length) {
      if (crcTable == null) {
         crcTable = new int[256];

         // Each table entry comes from its byte shifted right eight times, XORing in the constant
         // whenever a 1 bit falls off. The unsigned shift keeps the top bits zero.
         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 0; k < 8; ++k) {
               c = (c & 1) != 0 ? -306674912 ^ c >>> 1 : c >>> 1;
            }

            crcTable[n] = c;
         }
      }

      // Starts at all ones and is inverted at the end, the conditioning that CRC-32 uses.
      int c = -1;

      for(int i = offset; i < offset + length; ++i) {
         // The sign extension of data[i] does not matter, because only the low 8 bits survive the
         // mask.
         c = crcTable[(c ^ data[i]) & 255] ^ c >>> 8;
      }

      return ~c;
   }
}
