package app.bubble;

import app.bubble.playw.bubbles.GameMIDlet;

// The play: a chain of bubbles rolls along the trail towards the fish's hole; the shooter at the
// bottom fires bubbles up into it, and three or more of one colour together pop.
public final class GameState {
   public static final int BOMB = 0;
   public static final int LIGHTNING = 1;
   public static final int COLOR_FLASH = 2;
   public static final int ELECTRIC_FISH = 3;
   public static final int COINS = 4;
   public static final int REVERSE = 5;
   public static final int EXTRA_LIFE = 6;
   // the item sprite's frame of each item, in the order of the help page
   public static final int[] ITEM_FRAMES = new int[]{1, 2, 0, 4, 3, 7, 8};
   public static final int SPACING = 12288;
   public static final int SHOOTER_Y = 180;
   public static final int LEVELS = 3;
   // per level: the trail's corners (x, y pairs), ending at the fish's hole
   private static final int[][] WAYS = new int[][]{
      {0, 16, 164, 16, 164, 52, 12, 52, 12, 88, 164, 88, 164, 124, 88, 124},
      {0, 14, 162, 14, 162, 150, 14, 150, 14, 50, 126, 50, 126, 114, 50, 114, 50, 84, 92, 84},
      {0, 150, 30, 14, 60, 130, 90, 14, 120, 130, 150, 14, 166, 60, 166, 150, 124, 150}};
   // per level: colours, bubbles, chain speed (1/1024 px a step), algae (type, x, y)
   private static final int[] COLORS = new int[]{3, 4, 5};
   private static final int[] BUBBLES = new int[]{30, 40, 50};
   private static final int[] SPEEDS = new int[]{287, 348, 410};
   private static final int[][] ALGAE = new int[][]{{2, 20, 188, 4, 150, 188}, {3, 90, 188, 5, 30, 188}, {2, 60, 188, 3, 100, 188, 5, 40, 188}};
   public static long nowMillis = 0L;
   public static long lastUpdate = 0L;
   public static long flashUntil = -9000L;
   public static int lastResult = -1;
   public static boolean needsRefresh = false;
   public static int levelNumber = 0;
   public static int lives = 3;
   public static int[] trail = null;
   public static ActorNode actorList = null;
   public static int activeCount = 0;
   public static int nextState = 0;
   public boolean gameOver = false;
   public int gameMode = 0;
   public long scoreValue = 0L;
   public int cursorX = 88;
   public int cursorY = SHOOTER_Y;
   public int cursorColor = 0;
   public int nextColor = 0;
   public int progressPercent = 0;
   public String bannerText = null;
   public int bannerX = 10;
   public int bannerY = 0;
   public int bannerWidth = 156;
   public int[] scoreX = new int[5];
   public int[] scoreY = new int[5];
   public StringBuffer[] scoreTexts = new StringBuffer[5];
   public int totalX = 88;
   public int totalY = 0;
   public StringBuffer totalText = new StringBuffer();
   public long shakeUntil = 0L;
   public int coinCount = 0;
   public long[] coinTimes = new long[3];
   public int[] coinPositions = new int[6];
   public int[][][] trajectories = new int[3][12][5];
   public int[] trajectoryTypes = new int[]{-1, -1, -1};
   public int flashColor = 0;
   public int[] explosionPoints = new int[0];
   int toEnter;
   int popped;
   boolean shotFlying = false;
   long bannerUntil = 0L;
   long electricUntil = 0L;
   long reverseUntil = 0L;
   long modeUntil = 0L;

   public GameState() {
      for(int i = 0; i < 5; ++i) {
         this.scoreTexts[i] = new StringBuffer();
      }

   }

   private static int random(int count) {
      return Math.abs(GameMIDlet.random.nextInt() % count);
   }

   public static long fixedToInt(long value, int bits) {
      return value >> bits;
   }

   public static int sqrt(long value) {
      if (value <= 0L) {
         return 0;
      }

      long root = (long)Math.sqrt(value);
      while(root * root > value) {
         --root;
      }

      return (int)root;
   }

   // from a at t0 to b at t1, each 8-bit channel on its own (colours, and coordinates below 256)
   public static int lerp(int a, int b, long t0, long t1, int t) {
      long at = t < t0 ? t0 : (t > t1 ? t1 : t);
      int result = 0;

      for(int shift = 0; shift < 24; shift += 8) {
         int from = a >> shift & 255;
         int to = b >> shift & 255;
         result |= (int)(from + (to - from) * (at - t0) / (t1 - t0)) << shift;
      }

      return result;
   }

   // sine of the angle in degrees, 10-bit fixed
   public static int sin(int degrees) {
      return (int)(Math.sin(Math.toRadians(degrees)) * 1024.0D);
   }

   public static void newGame() {
      levelNumber = 0;
      GameCanvas.score = 0L;
      lives = 3;
      lastResult = -1;
      GameMIDlet.saveProgress();
   }

   public static void exit() {
      GameMIDlet.saveProgress();
      GameCanvas.running = false;
   }

   // the in-game menu
   public final void pause() {
      this.gameOver = true;
      GameCanvas.menuState = 13;
      GameMIDlet.canvas.rebuildMenu();
      GameMIDlet.saveProgress();
   }

   public final void reset() {
      this.gameOver = false;
   }

   // one 20 ms step
   public final void tick() {
      nowMillis += 20L;
      if (needsRefresh) {
         needsRefresh = false;
         this.loadLevel();
         return;
      }

      this.readKeys();
      if (this.gameOver) {
         return;
      }

      switch(this.gameMode) {
      case 3:
         this.runLevelEnd();
         break;
      case 4:
         this.runEaten();
         break;
      default:
         this.play();
      }

      this.runEffects();
   }

   private void readKeys() {
      while(GameCanvas.keypad.pending) {
         switch(GameCanvas.keypad.nextChar()) {
         case '\0':
         case '5':
            if (this.gameMode < 3) {
               this.shotFlying = true;
            }
            break;
         case '\u0001':
         case '\u0002':
            this.pause();
            return;
         case '\u0003':
         case '4':
            this.cursorX = Math.max(8, this.cursorX - 8);
            break;
         case '\u0004':
         case '6':
            this.cursorX = Math.min(168, this.cursorX + 8);
            break;
         case '0':
            // the main menu's cheat code: the level is done
            if (GameCanvas.cheatActivated && this.gameMode < 3) {
               actorList = null;
               this.toEnter = 0;
            }
         }
      }

   }

   // the level's trail, algae and chain; its loading screen waits for a key
   private void loadLevel() {
      int level = levelNumber % LEVELS;
      GameCanvas.effectCount = ALGAE[level].length / 3;
      GameCanvas.effectTypes = new int[GameCanvas.effectCount];
      GameCanvas.effectPositions = new int[GameCanvas.effectCount * 2];
      GameCanvas.titleText = GameCanvas.formatText(71, levelNumber + 1, null);
      GameCanvas.footerText = GameCanvas.formatText(74 + 2 * level, 0, null);
      GameMIDlet.canvas.startLoading(GameCanvas.effectCount, true);

      for(int i = 0; i < GameCanvas.effectCount; ++i) {
         GameCanvas.effectTypes[i] = ALGAE[level][i * 3];
         GameCanvas.effectPositions[i * 2] = ALGAE[level][i * 3 + 1];
         GameCanvas.effectPositions[i * 2 + 1] = ALGAE[level][i * 3 + 2];
         GameCanvas.preloadSprite(GameCanvas.effectTypes[i]);
      }

      GameCanvas.resetState();
      GameCanvas.titleText = null;
      GameCanvas.footerText = null;
      this.startLevel();
      GameCanvas.drawBackground(GameCanvas.backBuffer.getGraphics());
      GameCanvas.redrawPending = true;
   }

   void startLevel() {
      int level = levelNumber % LEVELS;
      trail = resample(WAYS[level]);
      lastResult = 0;
      this.scoreValue = GameCanvas.score;
      actorList = null;
      this.toEnter = BUBBLES[level];
      this.popped = 0;
      this.progressPercent = 0;
      this.gameMode = 0;
      this.shotFlying = false;
      this.cursorX = 88;
      this.cursorY = SHOOTER_Y;
      this.coinCount = 0;
      this.electricUntil = this.reverseUntil = 0L;
      GameCanvas.electricOn = false;
      GameCanvas.fishPosition = trail[trail.length - 2] << 10;
      GameCanvas.fishIdle = true;
      GameCanvas.fishCaught = false;
      GameCanvas.setAnimState(0);
      this.cursorColor = random(COLORS[level]);
      this.nextColor = random(COLORS[level]);
   }

   // the corners' path as points 12 px apart; the last one is the hole
   static int[] resample(int[] corners) {
      int[] points = new int[400];
      points[0] = corners[0];
      points[1] = corners[1];
      int count = 2;
      int since = 0;

      for(int i = 2; i < corners.length; i += 2) {
         int dx = corners[i] - corners[i - 2];
         int dy = corners[i + 1] - corners[i - 1];
         int length = sqrt(dx * dx + dy * dy);

         int d;
         for(d = 12 - since; d <= length; d += 12) {
            points[count++] = corners[i - 2] + dx * d / length;
            points[count++] = corners[i - 1] + dy * d / length;
         }

         since = length - (d - 12);
      }

      if (since > 0) {
         points[count++] = corners[corners.length - 2];
         points[count++] = corners[corners.length - 1];
      }

      int[] result = new int[count];
      System.arraycopy(points, 0, result, 0, count);
      return result;
   }

   static int trailLength() {
      return (trail.length / 2 - 1) * SPACING;
   }

   private static void place(ActorNode node) {
      int dist = Math.max(0, Math.min(node.dist, trailLength()));
      int point = dist / SPACING;
      if (point >= trail.length / 2 - 1) {
         point = trail.length / 2 - 2;
      }

      int fraction = (dist - point * SPACING) / 12;
      node.x = lerp(trail[point * 2], trail[point * 2 + 2], 0L, 1024L, fraction);
      node.y = lerp(trail[point * 2 + 1], trail[point * 2 + 3], 0L, 1024L, fraction);
   }

   private void play() {
      int level = levelNumber % LEVELS;
      if (this.toEnter > 0 && (actorList == null || actorList.dist >= SPACING)) {
         int item = random(8) == 0 ? random(7) : -1;
         ActorNode node = new ActorNode(random(COLORS[level]), item);
         node.dist = actorList == null ? 0 : actorList.dist - SPACING;
         node.next = actorList;
         actorList = node;
         --this.toEnter;
      }

      if (actorList == null && this.toEnter == 0) {
         this.completeLevel();
         return;
      }

      int speed = SPEEDS[level];
      if (this.gameMode == 0) {
         speed *= 8;
         if (nowMillis - lastUpdate > 2500L) {
            this.gameMode = 1;
         }
      }

      if (this.electricUntil > nowMillis) {
         speed = 0;
      } else if (this.reverseUntil > nowMillis) {
         speed = -3 * speed;
      }

      if (actorList != null) {
         for(ActorNode node = actorList; node != null; node = node.next) {
            if (speed < 0 || node == actorList) {
               node.dist = Math.max(0, node.dist + speed);
            }
         }

         ActorNode joined = this.push();
         if (joined != null && joined.next.color == joined.color) {
            this.popRun(joined, 2);
         }

         ActorNode front = actorList;
         while(front.next != null) {
            front = front.next;
         }

         if (front.dist > trailLength() - 5 * SPACING && GameCanvas.animState == 0) {
            GameCanvas.setAnimState(4);
         }

         if (front.dist >= trailLength()) {
            this.gameMode = 4;
            nextState = 0;
            this.modeUntil = nowMillis + 3000L;
            this.shotFlying = false;
         }
      }

      this.moveShot();
   }

   // keeps the bubbles a bubble apart, pushing forward; the node at which a gap closed, or null
   ActorNode push() {
      ActorNode joined = null;

      for(ActorNode node = actorList; node != null; node = node.next) {
         if (node.next != null) {
            if (node.next.dist < node.dist + SPACING) {
               node.next.dist = node.dist + SPACING;
               if (node.apart && node.popTime == 0L && node.next.popTime == 0L) {
                  joined = node;
               }

               node.apart = false;
            } else if (node.next.dist > node.dist + SPACING) {
               node.apart = true;
            }
         }

         place(node);
      }

      return joined;
   }

   private void moveShot() {
      if (!this.shotFlying) {
         this.cursorY = SHOOTER_Y;
         return;
      }

      this.cursorY -= 8;

      for(int i = 0; i < this.coinCount; ++i) {
         int x = this.coinPositions[i * 2] + 7;
         int y = this.coinPositions[i * 2 + 1] + 7;
         if (this.coinTimes[i] >= nowMillis && Math.abs(x - this.cursorX) < 12 && Math.abs(y - this.cursorY) < 12) {
            this.coinTimes[i] = 0L;
            this.addScore(100, x, y);
         }
      }

      for(ActorNode node = actorList; node != null; node = node.next) {
         if (node.popTime == 0L && Math.abs(node.x - this.cursorX) < 11 && Math.abs(node.y - this.cursorY) < 11) {
            this.insert(node);
            return;
         }
      }

      if (this.cursorY < -6) {
         this.reload();
      }

   }

   // the shot joins the chain just ahead of the bubble it hit
   void insert(ActorNode hit) {
      ActorNode node = new ActorNode(this.cursorColor, -1);
      node.dist = hit.dist + SPACING;
      node.next = hit.next;
      node.apart = hit.apart;
      hit.apart = false;
      hit.next = node;
      this.push();
      this.popRun(node, 1);
      this.reload();
   }

   private void reload() {
      this.shotFlying = false;
      this.cursorY = SHOOTER_Y;
      this.cursorColor = this.nextColor;
      int count = 0;

      for(ActorNode node = actorList; node != null; node = node.next) {
         ++count;
      }

      // the next colour is dealt from the colours still in the chain
      this.nextColor = random(COLORS[levelNumber % LEVELS]);
      if (count > 0) {
         ActorNode node = actorList;

         for(int i = random(count); i > 0; --i) {
            node = node.next;
         }

         this.nextColor = node.color;
      }

      GameCanvas.redrawPending = true;
   }

   // pops the touching run of one colour around the node when it has three or more; the count popped
   int popRun(ActorNode node, int combo) {
      ActorNode start = null;
      ActorNode previous = null;
      int length = 0;
      boolean found = false;

      for(ActorNode run = actorList; run != null; run = run.next) {
         if (start != null && run.popTime == 0L && run.color == start.color && !previous.apart) {
            ++length;
         } else {
            if (found) {
               break;
            }

            start = run.popTime == 0L ? run : null;
            length = start == null ? 0 : 1;
         }

         found |= run == node;
         previous = run;
      }

      if (!found || length < 3) {
         return 0;
      }

      int x = 0;
      int y = 0;
      ActorNode run = start;

      for(int i = 0; i < length; ++i) {
         x = run.x;
         y = run.y;
         this.pop(run);
         run = run.next;
      }

      this.addScore(10 * length * combo, x, y);
      return length;
   }

   private void pop(ActorNode node) {
      if (node.popTime != 0L) {
         return;
      }

      node.popTime = nowMillis;
      ++this.popped;
      this.progressPercent = Math.min(100, this.popped * 100 / BUBBLES[levelNumber % LEVELS]);
      if (node.item >= 0) {
         this.useItem(node);
      }

   }

   // what the item does when its bubble pops
   void useItem(ActorNode source) {
      int item = source.item;
      source.item = -1;
      this.bannerText = GameCanvas.formatText(80 + 2 * item, 0, null);
      this.bannerY = 70;
      this.bannerUntil = nowMillis + 1500L;
      int count = 0;
      switch(item) {
      case BOMB:
         for(ActorNode node = actorList; node != null; node = node.next) {
            if (Math.abs(node.x - source.x) < 30 && Math.abs(node.y - source.y) < 30 && node.popTime == 0L) {
               this.pop(node);
               ++count;
            }
         }

         this.startTrajectory(2, 1, source.x, source.y);
         this.shakeUntil = nowMillis + 500L;
         break;
      case LIGHTNING:
         for(ActorNode node = actorList; node != null; node = node.next) {
            if (Math.abs(node.x - this.cursorX) < 8 && node.popTime == 0L) {
               this.pop(node);
               ++count;
            }
         }

         this.startTrajectory(0, 0, this.cursorX, SHOOTER_Y);
         break;
      case COLOR_FLASH:
         for(ActorNode node = actorList; node != null; node = node.next) {
            if (node.color == source.color && node.popTime == 0L) {
               this.pop(node);
               ++count;
            }
         }

         short[] rgb = GameMIDlet.palette[source.color];
         this.flashColor = rgb[3] << 16 | rgb[4] << 8 | rgb[5];
         flashUntil = nowMillis + 600L;
         break;
      case ELECTRIC_FISH:
         this.electricUntil = nowMillis + 6000L;
         GameCanvas.electricOn = true;
         GameCanvas.setAnimState(4);
         break;
      case COINS:
         this.coinCount = 3;

         for(int i = 0; i < 3; ++i) {
            this.coinTimes[i] = nowMillis + 10000L;
            this.coinPositions[i * 2] = 10 + random(140);
            this.coinPositions[i * 2 + 1] = 10 + random(140);
         }
         break;
      case REVERSE:
         this.reverseUntil = nowMillis + 3000L;
         break;
      default:
         ++lives;
         GameCanvas.redrawPending = true;
      }

      if (count > 0) {
         this.addScore(10 * count, source.x, source.y);
      }

   }

   // a lightning bolt (type 0, on path 0) up from the shooter, or sparks (type 1) out of a point
   private void startTrajectory(int path, int type, int x, int y) {
      this.trajectoryTypes[path] = type;
      int[][] segments = this.trajectories[path];

      for(int i = 0; i < segments.length; ++i) {
         int[] segment = segments[i];
         segment[0] = (type == 0 ? x : x + sin(i * 30 + 90) * 4 / 1024) << 10;
         segment[1] = (type == 0 ? y - i * 17 : y + sin(i * 30) * 4 / 1024) << 10;
         segment[2] = type == 0 ? 0 : sin(i * 30 + 90) * 6;
         segment[3] = type == 0 ? -1024 : sin(i * 30) * 6;
         segment[4] = type == 0 ? 400 : 500;
      }

   }

   private void addScore(int points, int x, int y) {
      this.scoreValue += points;
      GameCanvas.score = this.scoreValue;
      GameCanvas.redrawPending = true;
      int slot = 0;

      for(int i = 1; i < 5; ++i) {
         if (this.scoreY[i] < this.scoreY[slot]) {
            slot = i;
         }
      }

      this.scoreX[slot] = x;
      this.scoreY[slot] = Math.max(y, 20);
      this.scoreTexts[slot].delete(0, this.scoreTexts[slot].length()).append('+').append(points);
   }

   private void runEffects() {
      // popped bubbles leave the chain once their explosion is over
      ActorNode previous = null;

      for(ActorNode node = actorList; node != null; node = node.next) {
         if (node.popTime != 0L && nowMillis - node.popTime >= 300L) {
            if (previous == null) {
               actorList = node.next;
            } else {
               previous.next = node.next;
               previous.apart = node.next != null;
            }
         } else {
            previous = node;
         }
      }

      for(int i = 0; i < 5; ++i) {
         if (this.scoreY[i] > 0) {
            --this.scoreY[i];
         }
      }

      if (this.totalY > 0) {
         --this.totalY;
      }

      if (this.bannerUntil < nowMillis) {
         this.bannerY = 0;
      }

      if (this.electricUntil < nowMillis && GameCanvas.electricOn) {
         GameCanvas.electricOn = false;
      }

      for(int path = 0; path < this.trajectoryTypes.length; ++path) {
         if (this.trajectoryTypes[path] != -1) {
            int alive = 0;

            for(int i = 0; i < this.trajectories[path].length; ++i) {
               int[] segment = this.trajectories[path][i];
               segment[0] += segment[2] / 4;
               segment[1] += this.trajectoryTypes[path] == 0 ? 0 : segment[3] / 4;
               segment[4] -= 20;
               if (segment[4] > 0) {
                  ++alive;
               }
            }

            if (alive == 0) {
               this.trajectoryTypes[path] = -1;
            }
         }
      }

   }

   private void completeLevel() {
      this.gameMode = 3;
      nextState = 0;
      this.shotFlying = false;
      this.bannerY = 0;
      GameCanvas.electricOn = false;
      this.explosionPoints = new int[(trail.length / 2 - 1) * 2];

      for(int i = 0; i < this.explosionPoints.length; ++i) {
         this.explosionPoints[i] = i * 4;
      }

      activeCount = 0;
      this.totalText.delete(0, this.totalText.length());
   }

   // the run of explosions along the trail, each one worth 5 with the bonus so far in its pop-up; then the next level
   private void runLevelEnd() {
      int previous = activeCount;
      activeCount += 2;
      if (activeCount / 4 > previous / 4 && previous / 4 < this.explosionPoints.length) {
         int point = previous / 8 * 2;
         this.scoreValue += 5L;
         GameCanvas.score = this.scoreValue;
         GameCanvas.redrawPending = true;
         this.totalX = trail[point];
         this.totalY = Math.max(trail[point + 1], 20);
         this.totalText.delete(0, this.totalText.length()).append('+').append(5 * (previous / 4 + 1));
      }

      if (activeCount > this.explosionPoints.length * 4 + 50) {
         ++levelNumber;
         if (levelNumber >= LEVELS) {
            levelNumber = 0;
            GameCanvas.nextScreen = 3;
            this.gameMode = 5;
         } else {
            needsRefresh = true;
            this.gameMode = nextState;
         }

         GameMIDlet.saveProgress();
      }

   }

   // the chain runs into the hole and the fish eats it: a life lost, or the game over
   private void runEaten() {
      for(ActorNode node = actorList; node != null; node = node.next) {
         node.dist += 8 * SPACING / 50;
      }

      this.push();
      if (actorList != null && actorList.dist >= trailLength()) {
         actorList = null;
      }

      for(ActorNode node = actorList; node != null; node = node.next) {
         if (node.next != null && node.next.dist >= trailLength()) {
            node.next = null;
         }
      }

      if (GameCanvas.animState == 0) {
         GameCanvas.fishCaught = true;
         GameCanvas.fishIdle = false;
         GameCanvas.setAnimState(1);
      }

      if (nowMillis >= this.modeUntil && actorList == null) {
         if (lives <= 1) {
            GameCanvas.score = this.scoreValue;
            lives = 0;
            lastResult = -1;
            this.gameMode = 5;
            GameCanvas.nextScreen = 1;
            GameCanvas.menuState = 5;
         } else {
            --lives;
            needsRefresh = true;
            this.gameMode = nextState;
            GameMIDlet.saveProgress();
         }
      }

   }
}
