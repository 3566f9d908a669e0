/*
 * Loads packaged resources as bytes or as images through one lazily created shared instance.
 * readImage decodes whatever readBytes returns, and readBytes turns a missing resource or a read
 * failure into an IllegalArgumentException carrying the name.
 */
package app.bubble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   private static ResourceLoader instance = null;

   public static ResourceLoader getInstance() {
      if (instance == null) {
         instance = new ResourceLoader();
      }

      return instance;
   }

   public byte[] readBytes(String name) {
      // The leading slash resolves the name from the root of the classpath rather than this
      // class's package.
      InputStream in = this.getClass().getResourceAsStream("/" + name);
      if (in == null) {
         throw new IllegalArgumentException(name);
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         int read;
         // The loop ends when read returns -1 at end of stream.
         while((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         throw new IllegalArgumentException(name);
      }
   }

   public Image readImage(String name) {
      byte[] data = this.readBytes(name);
      return Image.createImage(data, 0, data.length);
   }
}
