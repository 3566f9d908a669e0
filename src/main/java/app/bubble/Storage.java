package app.bubble;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The music: MIDI tracks from the resources, one playing at a time.
public final class Storage {
   private static Storage instance = null;
   /**
    * An id is an index into this Vector. Tracks are never removed, so an id stays valid.
    */
   private static Vector tracks = new Vector();
   private static int current = -1;
   private Player player = null;

   public static Storage getInstance() {
      if (instance == null) {
         instance = new Storage();
      }

      return instance;
   }

   // the id of a track resource, the same each time it is asked for
   public static int findTrack(String resource) {
      // indexOf compares with equals, so equal names share one id.
      int id = tracks.indexOf(resource);
      if (id < 0) {
         tracks.addElement(resource);
         id = tracks.size() - 1;
      }

      return id;
   }

   // the track that plays, -1 when silent
   public static int currentTrack() {
      return current;
   }

   public void playTrack(int id, boolean loop) {
      // Only one player exists at a time. stopAll clears current, so current is set after it.
      this.stopAll();
      current = id;

      try {
         InputStream in = this.getClass().getResourceAsStream("/" + tracks.elementAt(id));
         this.player = Manager.createPlayer(in, "audio/midi");
         // -1 loops without end, and 1 plays once.
         this.player.setLoopCount(loop ? -1 : 1);
         this.player.start();
      } catch (Exception e) {
         // no sound device: the track still counts as the one playing
         System.out.println("music: " + e);
      }

   }

   public void stopAll() {
      current = -1;
      if (this.player != null) {
         try {
            this.player.close();
         } catch (Exception e) {
            System.out.println("music: " + e);
         }

         this.player = null;
      }

   }
}
