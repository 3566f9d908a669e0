package app.bubble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.bubble.playw.bubbles.GameMIDlet;

// One request to the online ranking, run on its own thread. Types: 0 send the score and get the
// ranking, 1 get ranking list transferMode, 2 register the nickname in the body, 3 check the service.
// The answer's first byte is the status; a failed connection leaves status -1.
public final class NetworkRequest implements Runnable {
   public static boolean rankingEnabled = false;
   public static boolean webScoreEnabled = false;
   public static String sessionData = "";
   public int type;
   public ByteArrayOutputStream output;
   /**
    * Stays -1 until run reads the answer's first byte. read() also gives -1 when the answer is
    * empty.
    */
   public int status = -1;
   public InputStream input = null;
   public HttpConnection connection = null;

   public NetworkRequest(int type, ByteArrayOutputStream output) {
      this.type = type;
      this.output = output;
   }

   // the URL of a request type, from the JAD (URL-0 ... URL-3)
   public static String buildUrl(int type) {
      return GameCanvas.midlet.getAppProperty("URL-" + type);
   }

   // a byte count, then that many bytes of UTF-8
   public static String readText(InputStream in) throws IOException {
      // The count is one unsigned byte, so a text holds at most 255 bytes. At end of stream read()
      // gives -1, and the array size then throws NegativeArraySizeException.
      byte[] data = new byte[in.read()];
      int read = 0;

      while(read < data.length) {
         int count = in.read(data, read, data.length - read);
         // A short read just loops. -1 means the answer ended before the count was met.
         if (count < 0) {
            throw new IOException("end of answer");
         }

         read += count;
      }

      return new String(data, "UTF-8");
   }

   public final void run() {
      try {
         this.connection = (HttpConnection)Connector.open(buildUrl(this.type));
         this.connection.setRequestMethod(HttpConnection.POST);
         this.connection.setRequestProperty("X-Nickname", GameMIDlet.playerName.toString());
         byte[] body = this.output.toByteArray();
         // Headers go before the body, because HttpConnection takes request properties only before
         // it connects.
         this.connection.setRequestProperty("Content-Length", String.valueOf(body.length));
         OutputStream out = this.connection.openOutputStream();
         out.write(body);
         out.close();
         this.input = this.connection.openInputStream();
         // Only the status byte is read here. The rest of the answer stays in input, and the
         // connection is left open.
         this.status = this.input.read();
      } catch (Exception e) {
         System.out.println("ranking: " + e);
         this.status = -1;
      }

   }
}
