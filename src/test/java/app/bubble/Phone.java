package app.bubble;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import app.bubble.playw.bubbles.GameMIDlet;

// The phone for tests: MicroEmulator without a window, as its Headless starts a MIDlet,
// with the game's JAD and RMS in memory. Each test class runs in a JVM of its own.
final class Phone {
   /**
    * Shared by the tests of one class. Each prepare makes a new emulator.
    */
   static Common emulator;

   // the emulator, ready for a MIDlet: lcdui, rms, the JAD's properties
   static void prepare() {
      prepare("bubble.jad");
   }

   static void prepare(String jad) {
      EmulatorContext context = new EmulatorContext() {
         // A display that draws nowhere, so no window opens.
         private DisplayComponent displayComponent = new NoUiDisplayComponent();
         private InputMethod inputMethod = new J2SEInputMethod();
         private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() { return displayComponent; }
         public InputMethod getDeviceInputMethod() { return inputMethod; }
         public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
         public FontManager getDeviceFontManager() { return fontManager; }
         // Resources come from the running MIDlet's class, found on the test classpath.
         public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
         public boolean platformRequest(String url) { return false; }
      };
      emulator = new Common(context);
      // Record stores live in memory, so every JVM starts with none and the game sees a first run.
      // The game's classes load through the system class loader, and the JAD's properties answer
      // getAppProperty.
      emulator.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory", "--usesystemclassloader",
         "app.bubble.playw.bubbles.GameMIDlet", "--propertiesjad", jad})),
         new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
   }

   // starts the game and waits for its loop
   static void start() throws Exception {
      emulator.initMIDlet(true);
      // start returns only once the loop reports running.
      waitFor("the game loop", new Condition() { public boolean holds() { return GameCanvas.running; } });
   }

   // from the splash through the language list (first run) and the sound question (Off)
   static void toMainMenu() throws Exception {
      press(-5);
      // Menu state 6, the language list, shows only on a first run. -6 picks a language there, and
      // -7 then answers the sound question.
      waitFor("the language list or the sound question", new Condition() { public boolean holds() { return GameCanvas.menuState == 6 || GameCanvas.menuState == 17; } });
      if (GameCanvas.menuState == 6) {
         press(-6);
      }

      press(-7);
      waitFor("the main menu", new Condition() { public boolean holds() { return GameCanvas.screen == 1 && GameCanvas.menuState == 0; } });
   }

   // past a level's loading screen into play, pressing once it takes a key ("Press a key" is up)
   static void intoPlay() throws Exception {
      // texts[38] is the "Press a key" status shown when the level can start.
      waitFor("the level's loading screen", new Condition() { public boolean holds() { return GameCanvas.loading && GameMIDlet.texts[38].equals(GameCanvas.statusText) && GameCanvas.titleText != null; } });
      press(-5);
      waitFor("play", new Condition() { public boolean holds() { return !GameCanvas.loading && GameCanvas.game != null && GameState.trail != null && GameState.lastResult == 0; } });
   }

   // the saved settings and game, from RMS, read from the start
   static DataInputStream saved() throws Exception {
      // With false, the store must already exist, written by saveProgress.
      RecordStore store = RecordStore.openRecordStore("bubble", false);
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
   }

   // a copy of the JAD whose ranking URLs point at a free port of this machine
   static String jadAtFreePort() throws Exception {
      // Port 0 lets the system pick a free port. The socket is closed at once, so nothing listens
      // there until a test does.
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      File jad = File.createTempFile("bubble", ".jad");
      jad.deleteOnExit();
      String text = new String(Files.readAllBytes(Paths.get("bubble.jad")), "UTF-8");
      // Every ":8765/" in the JAD is replaced. The pattern has no regex metacharacters.
      Files.write(jad.toPath(), text.replaceAll(":8765/", ":" + port + "/").getBytes("UTF-8"));
      return jad.getPath();
   }

   static void press(int keyCode) throws Exception {
      GameCanvas.keypad.press(keyCode);
      GameCanvas.keypad.release(keyCode);
      // The pause gives the game loop time to take the key before the next one.
      Thread.sleep(150L);
   }

   interface Condition {
      boolean holds();
   }

   static void waitFor(String what, Condition condition) throws Exception {
      // 200 checks 50 ms apart give about ten seconds before failing.
      for(int i = 0; i < 200; ++i) {
         if (condition.holds()) {
            return;
         }

         Thread.sleep(50L);
      }

      throw new AssertionError("timed out waiting for " + what);
   }
}
