package app.bubble;

// The phone's keys as characters. Mode 0 gives actions: '\0' fire, '\u0001' back (right soft key),
// '\u0002' OK (left soft key), '\u0003' left, '\u0004' right, '\u0005' up, '\u0006' down, and the digits.
// Mode 1 is multi-tap text entry: a digit key gives the first of its letters; the same key pressed
// again within a second of its release gives '\b' (take the last letter back) and the next letter.
public final class MultiTapInput {
   private static final long TAP_MILLIS = 1000L;
   public boolean pending = false;
   public int mode = 0;
   private String[] letters = new String[10];
   private char[] queue = new char[32];
   private int queueLength = 0;
   private int lastKey = 0;
   private int tapIndex = 0;
   private long releaseTime = 0L;

   public MultiTapInput(String keys) {
      int start = 0;

      for(int digit = 0; digit < 10; ++digit) {
         int end = keys.indexOf('^', start);
         if (end < 0) {
            end = keys.length();
         }

         this.letters[digit] = keys.substring(start, end);
         start = end + 1;
      }

   }

   public synchronized void press(int keyCode) {
      char action;
      switch(keyCode) {
      case -7:
         action = '\u0001';
         break;
      case -6:
         action = '\u0002';
         break;
      case -5:
         action = '\0';
         break;
      case -4:
         action = '\u0004';
         break;
      case -3:
         action = '\u0003';
         break;
      case -2:
         action = '\u0006';
         break;
      case -1:
         action = '\u0005';
         break;
      default:
         if (keyCode < 48 || keyCode > 57) {
            return;
         }

         if (this.mode == 0) {
            action = (char)keyCode;
         } else {
            String group = this.letters[keyCode - 48];
            if (keyCode == this.lastKey && System.currentTimeMillis() - this.releaseTime < TAP_MILLIS) {
               this.tapIndex = (this.tapIndex + 1) % group.length();
               this.add('\b');
            } else {
               this.tapIndex = 0;
            }

            this.lastKey = keyCode;
            this.releaseTime = Long.MAX_VALUE;
            this.add(group.charAt(this.tapIndex));
            return;
         }
      }

      this.lastKey = 0;
      this.add(action);
   }

   public synchronized void release(int keyCode) {
      if (keyCode == this.lastKey) {
         this.releaseTime = System.currentTimeMillis();
      }

   }

   public synchronized void reset() {
      this.queueLength = 0;
      this.pending = false;
      this.lastKey = 0;
   }

   public synchronized char nextChar() {
      if (this.queueLength == 0) {
         return '\0';
      }

      char next = this.queue[0];
      System.arraycopy(this.queue, 1, this.queue, 0, --this.queueLength);
      this.pending = this.queueLength > 0;
      return next;
   }

   private void add(char c) {
      if (this.queueLength < this.queue.length) {
         this.queue[this.queueLength++] = c;
         this.pending = true;
      }

   }
}
