/*
 * Drives GameState directly, one tick per call, with no game loop or screen. Each test starts from
 * level 0 with three lives, zero score and a fixed clock. Tests build a chain, fire a shot or use
 * an item, then tick until a condition holds. They check how many bubbles are still alive, the
 * score, the lives and the saved record.
 */
package app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

import app.bubble.playw.bubbles.GameMIDlet;

public class GameRulesTest {
   GameState game;

   @Before
   public void level() {
      Phone.prepare();
      // Loads the English strings into GameMIDlet.texts before any GameState is built.
      GameMIDlet.texts = GameMIDlet.loadStrings("langen.dat");
      GameState.levelNumber = 0;
      GameState.lives = 3;
      // A fixed clock, so pop, flash and shake times can be compared with it.
      GameState.nowMillis = 1000L;
      GameCanvas.score = 0L;
      game = new GameState();
      game.startLevel();
      game.toEnter = 0;
   }

   // a chain of these colours, the first the rearmost, touching from dist 0
   ActorNode chain(int[] colors) {
      // Built from the last colour back, prepending each node, so index 0 is the head at dist 0
      // and each next node is one SPACING further.
      GameState.actorList = null;
      for(int i = colors.length - 1; i >= 0; --i) {
         ActorNode node = new ActorNode(colors[i], -1);
         node.dist = i * GameState.SPACING;
         node.next = GameState.actorList;
         GameState.actorList = node;
      }
      game.push();
      return GameState.actorList;
   }

   static int alive() {
      int count = 0;
      for(ActorNode node = GameState.actorList; node != null; node = node.next) {
         // Popped nodes stay in the list with a nonzero popTime, so at(i) still counts them.
         if (node.popTime == 0L) {
            ++count;
         }
      }
      return count;
   }

   static ActorNode at(int index) {
      ActorNode node = GameState.actorList;
      for(int i = 0; i < index; ++i) {
         node = node.next;
      }
      return node;
   }

   void tickUntil(String what, Phone.Condition condition) {
      // The 2000-tick cap makes a condition that is never reached fail, not loop forever.
      for(int i = 0; i < 2000 && !condition.holds(); ++i) {
         game.tick();
      }
      assertTrue(what, condition.holds());
   }

   @Test
   public void aShotMakingThreeOfAColourPopsThemAndScores() {
      chain(new int[]{0, 1, 2});
      game.cursorColor = 1;
      // Inserting colour 1 into 0,1,2 gives two of a colour, so nothing pops and all four stay.
      game.insert(at(1));
      assertEquals("two of a colour stay", 4, alive());
      assertEquals(0L, game.scoreValue);

      chain(new int[]{0, 1, 1, 2});
      game.cursorColor = 1;
      // 0,1,1,2 plus a 1 gives five bubbles with three 1s in a row; they pop for 30, and the head
      // 0 and the tail 2 stay.
      game.insert(at(2));
      assertEquals(2, alive());
      assertEquals(30L, game.scoreValue);
      assertEquals(30L, GameCanvas.score);
      assertTrue(at(1).popTime > 0L && at(3).popTime > 0L && at(4).popTime == 0L);
   }

   @Test
   public void theGapClosingPopsTheColoursThatMeet() {
      chain(new int[]{0, 0, 1, 1, 0, 2});
      game.gameMode = 1;
      game.cursorColor = 1;
      // The inserted 1 completes three 1s, which pop for 30 and leave 0,0 then 0,2. When the gap
      // closes, three 0s meet, and their 30 is doubled to 60, for 90 in total with one bubble
      // left.
      game.insert(at(3));
      assertEquals(30L, game.scoreValue);
      tickUntil("the rear part meets the front", new Phone.Condition() { public boolean holds() { return alive() == 1; } });
      assertEquals("three popped at the join, doubled", 90L, game.scoreValue);
   }

   @Test
   public void theChainReachingTheHoleCostsALifeAndTheLastEndsTheGame() {
      chain(new int[]{0});
      game.gameMode = 1;
      GameState.nextState = 5;
      // 200 units short of the trail's end, so a few ticks bring it to the hole.
      GameState.actorList.dist = GameState.trailLength() - 200;
      tickUntil("the fish eats the chain", new Phone.Condition() { public boolean holds() { return GameState.needsRefresh; } });
      assertEquals(2, GameState.lives);
      assertEquals("a Quit before leaves no stop behind", 0, game.gameMode);

      GameState.needsRefresh = false;
      // With the last life lost, the game goes to menu state 5 and screen 1 and keeps the level's
      // score.
      GameState.lives = 1;
      game.startLevel();
      game.toEnter = 0;
      chain(new int[]{0});
      game.gameMode = 1;
      game.scoreValue = 70L;
      GameState.actorList.dist = GameState.trailLength() - 200;
      tickUntil("game over", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 5; } });
      assertEquals(1, GameCanvas.nextScreen);
      assertEquals(70L, GameCanvas.score);
   }

   @Test
   public void completingALevelAdvancesAndSavesIt() throws Exception {
      // An empty chain counts as a finished level.
      GameState.actorList = null;
      game.gameMode = 1;
      tickUntil("the next level", new Phone.Condition() { public boolean holds() { return GameState.needsRefresh; } });
      assertEquals(1, GameState.levelNumber);
      DataInputStream saved = Phone.saved();
      // Skips language, music, name and lastResult, the saveProgress order, to reach the level
      // number.
      saved.readInt();
      saved.readBoolean();
      saved.readUTF();
      saved.readInt();
      assertEquals(1, saved.readInt());
      assertTrue("the run of explosions scored", saved.readLong() > 0L);

      // Finishing level 2 goes to screen 3 and sets the level back to 0.
      GameState.levelNumber = 2;
      GameState.needsRefresh = false;
      game.startLevel();
      game.toEnter = 0;
      GameState.actorList = null;
      tickUntil("the end of the last level", new Phone.Condition() { public boolean holds() { return GameCanvas.nextScreen == 3; } });
      assertEquals(0, GameState.levelNumber);
   }

   ActorNode withItem(int index, int item) {
      at(index).item = item;
      return at(index);
   }

   @Test
   public void aBombPopsTheBubblesAroundIt() {
      chain(new int[]{1, 2, 1, 0, 0, 0, 1, 2, 1});
      withItem(5, GameState.BOMB);
      // The run of three 0s at nodes 3 to 5 pops for 30. The bomb on node 5 also pops nodes 6 and
      // 7 for 20, so 4 of 9 remain.
      game.popRun(at(3), 1);
      assertEquals("the run, and the two past the bomb", 4, alive());
      assertTrue(at(7).popTime > 0L && at(2).popTime == 0L && at(8).popTime == 0L);
      assertEquals(30L + 20L, game.scoreValue);
      assertTrue(game.shakeUntil > GameState.nowMillis);
      assertEquals("sparks", 1, game.trajectoryTypes[2]);
   }

   @Test
   public void lightningPopsTheBubblesAboveTheShooter() {
      chain(new int[]{1, 2, 1, 2, 1});
      // The cursor is placed under node 3, the only bubble the bolt pops.
      game.cursorX = at(3).x;
      game.useItem(withItem(0, GameState.LIGHTNING));
      assertEquals(4, alive());
      assertTrue(at(3).popTime > 0L);
      assertEquals("the bolt", 0, game.trajectoryTypes[0]);
   }

   @Test
   public void aColourFlashPopsEveryBubbleOfItsColour() {
      chain(new int[]{0, 1, 0, 1, 2});
      // Node 1 has colour 1, so nodes 1 and 3 pop and 3 of 5 remain.
      game.useItem(withItem(1, GameState.COLOR_FLASH));
      assertEquals(3, alive());
      assertTrue(at(1).popTime > 0L && at(3).popTime > 0L);
      assertTrue(GameState.flashUntil > GameState.nowMillis);
      // The second triple of palette row 1, the replacement for colour 1.
      assertEquals(220 << 16 | 40 << 8 | 40, game.flashColor);
   }

   @Test
   public void theElectricFishStopsTheChainForSixSeconds() {
      chain(new int[]{1, 2});
      game.gameMode = 1;
      game.useItem(withItem(0, GameState.ELECTRIC_FISH));
      assertTrue(GameCanvas.electricOn);
      // After 250 ticks the head has not moved, and 60 more ticks start it again.
      for(int i = 0; i < 250; ++i) {
         game.tick();
      }
      assertEquals(0, GameState.actorList.dist);
      for(int i = 0; i < 60; ++i) {
         game.tick();
      }
      assertTrue(!GameCanvas.electricOn && GameState.actorList.dist > 0);
   }

   @Test
   public void aCoinShotScoresAHundred() {
      game.gameMode = 1;
      game.toEnter = 1;
      game.useItem(new ActorNode(0, GameState.COINS));
      assertEquals(3, game.coinCount);
      // Coin 0 is set near the cursor and the other two have their times cleared, so only coin 0
      // can be hit; the hit clears its time.
      game.coinPositions[0] = game.cursorX - 7;
      game.coinPositions[1] = 80;
      game.coinTimes[1] = game.coinTimes[2] = 0L;
      game.shotFlying = true;
      tickUntil("the coin is shot", new Phone.Condition() { public boolean holds() { return game.scoreValue > 0L; } });
      assertEquals(100L, game.scoreValue);
      assertEquals(0L, game.coinTimes[0]);
   }

   @Test
   public void reverseRollsTheChainBack() {
      chain(new int[]{1, 2});
      // The head starts 5 spacings along, so one tick is enough to see it roll back.
      GameState.actorList.dist = 5 * GameState.SPACING;
      game.gameMode = 1;
      game.useItem(withItem(0, GameState.REVERSE));
      game.tick();
      assertTrue(at(0).dist < 5 * GameState.SPACING && at(1).dist < 6 * GameState.SPACING);
   }

   @Test
   public void anExtraLifeAddsAHeart() {
      game.useItem(new ActorNode(0, GameState.EXTRA_LIFE));
      assertEquals(4, GameState.lives);
   }

   @Test
   public void theCheatKeyCompletesTheLevelOnlyOnceTheCodeIsTyped() {
      chain(new int[]{1, 2});
      game.gameMode = 1;
      // 48 is the code of the 0 key, which does nothing here until cheatActivated is set; then two
      // ticks bring the game to mode 3.
      GameCanvas.keypad.press(48);
      game.tick();
      assertEquals(1, game.gameMode);
      GameCanvas.cheatActivated = true;
      GameCanvas.keypad.press(48);
      game.tick();
      game.tick();
      assertEquals(3, game.gameMode);
   }
}
