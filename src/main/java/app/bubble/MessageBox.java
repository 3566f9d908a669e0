package app.bubble;

import javax.microedition.lcdui.Graphics;

import app.bubble.playw.bubbles.GameMIDlet;

// A dialog over the whole screen. Each call blocks its caller (the game loop), pumping the keys
// and repainting until it is answered: 1 for OK or yes, 2 for back or no.
public final class MessageBox {
   private String text;
   private Notifier font;
   private int color;
   private int buttons;
   private int width;
   private int height;
   private boolean scrolling;
   private Thread thread = null;
   private StringBuffer input = null;
   private int minLength;
   private int maxLength;
   private boolean refused = false;
   private int result = 0;

   private MessageBox(String text, Notifier font, int color, int buttons, int width, int height, boolean scrolling) {
      this.text = text;
      this.font = font;
      this.color = color;
      this.buttons = buttons;
      this.width = width;
      this.height = height;
      this.scrolling = scrolling;
   }

   public static int ask(String text, Notifier font, int color, int buttons) {
      return showPanel(text, font, color, buttons, 166, 110, false);
   }

   public static int showPanel(String text, Notifier font, int color, int buttons, int width, int height, boolean scrolling) {
      return (new MessageBox(text, font, color, buttons, width, height, scrolling)).show();
   }

   // shown until the thread ends
   public static void waitFor(String text, Notifier font, int color, Thread thread) {
      MessageBox box = new MessageBox(text, font, color, 0, 166, 110, false);
      box.thread = thread;
      box.show();
   }

   // multi-tap text of minLength to maxLength letters and digits; "" when cancelled
   public static String inputText(String prompt, Notifier font, int color, int minLength, int maxLength) {
      MessageBox box = new MessageBox(prompt, font, color, 1, 166, 110, false);
      box.input = new StringBuffer();
      box.minLength = minLength;
      box.maxLength = maxLength;
      GameCanvas.keypad.reset();
      GameCanvas.keypad.mode = 1;

      int answer;
      try {
         answer = box.show();
      } finally {
         GameCanvas.keypad.mode = 0;
      }

      return answer == 1 ? box.input.toString() : "";
   }

   private int show() {
      MessageBox previous = GameCanvas.overlay;
      GameCanvas.overlay = this;

      while(this.result == 0) {
         if (this.thread != null && !this.thread.isAlive()) {
            this.result = 1;
         }

         if (GameCanvas.keypad.mode == 0) {
            GameMIDlet.canvas.processKeys();
         } else {
            while(GameCanvas.keypad.pending) {
               this.handleKey(GameCanvas.keypad.nextChar());
            }
         }

         GameMIDlet.canvas.refresh();

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      GameCanvas.overlay = previous;
      GameCanvas.needsClear = true;
      GameCanvas.redrawPending = true;
      return this.result;
   }

   public final void handleKey(char key) {
      if (this.thread != null) {
         return;
      }

      switch(key) {
      case '\0':
      case '\u0002':
         if (this.input == null || this.input.length() >= this.minLength) {
            this.result = 1;
         }
         return;
      case '\u0001':
         if (this.input != null && this.input.length() > 0) {
            this.input.deleteCharAt(this.input.length() - 1);
         } else {
            this.result = 2;
         }
         return;
      case '\b':
         if (!this.refused && this.input != null && this.input.length() > 0) {
            this.input.deleteCharAt(this.input.length() - 1);
         }
         return;
      default:
         if (this.input == null) {
            if (key == '5') {
               this.result = 1;
            }
         } else if (this.input.length() < this.maxLength && (key >= '0' && key <= '9' || key >= 'A' && key <= 'Z')) {
            this.input.append(key);
            this.refused = false;
         } else {
            this.refused = true;
         }
      }
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(this.color);
      g.fillRect(0, 0, 176, 220);
      String shown = this.input == null ? this.text : this.text + "\n" + this.input + "_";
      int x = (176 - this.width) / 2;
      int y = (189 - this.height) / 2;
      GameCanvas.drawPanel(g, this.scrolling ? shown : null, x, y, this.width, this.height, this.scrolling);
      if (!this.scrolling) {
         g.setClip(0, 0, 176, 220);
         this.font.drawWrapped(g, shown, x + 6, y + 6, this.width - 12, this.height - 12, 3);
      }

      if (this.thread == null) {
         GameCanvas.drawOkButton(g, 2, 207);
         if (this.input != null) {
            GameCanvas.drawCancelButton(g, 173, 207);
         } else if (this.buttons == 1) {
            GameCanvas.drawBackButton(g, 173, 207);
         }
      }

      g.setClip(0, 0, 176, 220);
   }
}
