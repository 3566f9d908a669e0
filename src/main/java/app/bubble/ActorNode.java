package app.bubble;

import javax.microedition.lcdui.Graphics;

// One bubble of the chain on the trail; the list runs from the rearmost bubble to the front one.
public final class ActorNode {
   /**
    * Points toward the front of the chain; null on the front bubble.
    */
   public ActorNode next = null;
   public int color;
   // the item it carries (GameState.BOMB ... GameState.EXTRA_LIFE), -1 none
   public int item = -1;
   // distance along the trail, 1/1024 px
   public int dist;
   public int x;
   public int y;
   // a gap lies between this bubble and the next one
   public boolean apart = false;
   // when it popped (it is drawn exploding, then removed), 0 while it lives
   public long popTime = 0L;

   public ActorNode(int color, int item) {
      this.color = color;
      this.item = item;
   }

   // active is false while the chain is being eaten: the items are not shown
   public final void draw(Graphics g, boolean active) {
      if (this.popTime > 0L) {
         // The explosion replaces the bubble and its item; its frame is picked by the time since
         // the pop.
         GameCanvas.explosionSprite.draw(g, 0, GameState.nowMillis - this.popTime, this.x, this.y, (byte)0, false);
         return;
      }

      drawBubble(g, this.x, this.y, this.color);
      if (this.item >= 0 && active) {
         if (this.item == GameState.BOMB) {
            // The bomb's sprite is drawn first, so the item frame lands on top of it.
            GameCanvas.bombSprite.draw(g, 0, GameState.nowMillis, this.x, this.y, true);
         }

         // The item must be 0 to 6, since it indexes ITEM_FRAMES.
         int frame = GameState.ITEM_FRAMES[this.item];
         GameCanvas.itemSprite.draw(g, frame, GameState.nowMillis, this.x, this.y, (byte)0, true);
      }

   }

   // the bubble of that colour centred on x, y
   public static void drawBubble(Graphics g, int x, int y, int color) {
      g.drawImage(GameCanvas.colorImages[color], x, y, Graphics.HCENTER | Graphics.VCENTER);
   }
}
