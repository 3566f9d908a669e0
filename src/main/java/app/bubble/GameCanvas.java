package app.bubble;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.bubble.playw.bubbles.GameMIDlet;

public final class GameCanvas extends Canvas {
   public static final int[] cheatCode = new int[]{8, 7, 8, 7, 8, 4, 8, 6, 7};
   public static MultiTapInput keypad = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
   public static boolean redrawPending = false;
   public static boolean firstRun = false;
   public static long score = 0L;
   public static int screen = 0;
   public static int nextScreen = 0;
   public static int selectedIndex = 0;
   public static int menuState = 0;
   public static int language;
   public static int loadTotal = 0;
   public static int loadProgress = 0;
   public static MessageBox overlay = null;
   public static GameMIDlet midlet;
   public static GameState game;
   public static boolean running = false;
   public long lastFrameTime;
   public long lastBlinkTime = GameState.nowMillis;
   public static Image wayImage = null;
   public Image menuBackgroundImage = null;
   public Image splashImage = null;
   public Image heartImage = null;
   public Image arrowsImage = null;
   public Image winImage = null;
   public int animTick = 0;
   public int animOffset = 0;
   public int animDirection = -1;
   public int stepMillis;
   public int blinkInterval = 500;
   public int blinkFrame = 0;
   public SpriteAnimation coinSprite = null;
   public static SpriteAnimation jellyfishSprite = null;
   public int popX = 0;
   public int popY = 0;
   public StringBuffer scoreText = new StringBuffer();
   public static Image loadingImage = null;
   public static Image backBuffer = null;
   public static Image frameImage = null;
   public static Image menuButtonImage = null;
   public static Image okCancelImage = null;
   public static Image blueBubbleImage = null;
   public static Image woodImage = null;
   public static Image bigCircleImage = null;
   public static Image smallCircleImage = null;
   public static Image multiColorImage = null;
   public Image zedImage = null;
   public int zedOffsetX = 0;
   public Image logoImage = null;
   public int logoY = 0;
   public static volatile boolean loading = false;
   public static boolean waitForKey = false;
   public static boolean blinkOn = false;
   public static boolean needsClear = false;
   public static String[] menuItems = null;
   public static String headerText = null;
   public static String messageText = null;
   public static String titleText = null;
   public static String statusText = null;
   public static String footerText = null;
   public int sceneWidth;
   public int sceneHeight;
   public int slideX = 0;
   public int panelWidthExtra = 0;
   public int panelHeightExtra = 0;
   public int slideOutX = 0;
   public long slideStep;
   public int logoX = 0;
   public int logoCenterY = 0;
   public long stateStartTime = 0L;
   public byte fishFacing = 0;
   public static SpriteAnimation algaeSprite1 = null;
   public static SpriteAnimation algaeSprite2 = null;
   public static SpriteAnimation algaeSprite3 = null;
   public static SpriteAnimation algaeSprite0 = null;
   public SpriteAnimation bigFishSprite = null;
   public static SpriteAnimation popSprite = null;
   public static SpriteAnimation explosionSprite = null;
   public static SpriteAnimation itemSprite = null;
   public static SpriteAnimation bombSprite = null;
   public static SpriteAnimation fishSprite = null;
   public static SpriteAnimation electricSprite = null;
   public int jellyfishX = -50;
   public int jellyfishY = 225;
   public int jellyfishVx = 0;
   public int jellyfishVy = 0;
   public int jellyfishTargetDx = 0;
   public int jellyfishTargetDy = 0;
   public int jellyfishPrevState = 0;
   public long lastPaintTime;
   public long frameDelta;
   public static int effectCount = 0;
   public static int[] effectTypes = null;
   public static int[] effectPositions = null;
   public static int loadingBubbleY;
   public static Image[] colorImages = null;
   public static int colorCount = GameMIDlet.palette.length;
   public static int animState = 0;
   public static int fishPosition;
   public int fishSpeed = -10;
   public static boolean fishIdle = true;
   public static boolean fishCaught = false;
   public static boolean electricOn = false;
   public static long animStartTime;
   public static boolean musicOn;
   public static boolean languageChosen = false;
   public int cheatIndex = 0;
   public static boolean cheatActivated = false;
   public static boolean paused = false;
   public static int menuMidiId;
   public static int gameMidiId;
   public int[] waveLeft = new int[220];
   public int[] waveMiddle = new int[220];
   public int[] waveRight = new int[220];
   public int scrollY = 0;
   public int scrollMax = 0;
   public static int marqueeTicks = 0;
   public long lastTrackStart = 0L;
   public static int[] teaKey = new int[]{0, 0, 0, 0};
   public static String pendingNickname;
   public ScoreEntry[] highScores;
   public static int transferMode;
   public int newEntryCount = 0;

   public GameCanvas(GameMIDlet midlet) {
      super();
      this.setFullScreenMode(true);
      GameCanvas.midlet = midlet;
      this.changeScreen();
   }

   private static void startTrack(int track, boolean loop) {
      if (musicOn) {
         stopTrack();
         Storage.getInstance().playTrack(track, false);
      }
   }

   private static void stopTrack() {
      Storage.getInstance().stopAll();
   }

   public static final void preloadSprite(int type) {
      switch(type) {
      case 2:
         if (algaeSprite1 == null) {
            algaeSprite1 = new SpriteAnimation(loadBytes("alga1.aej"), null, true, 10000);
         }
         break;
      case 3:
         if (algaeSprite2 == null) {
            algaeSprite2 = new SpriteAnimation(loadBytes("alga2.aej"), null, true, 10000);
         }
         break;
      case 4:
         if (algaeSprite3 == null) {
            algaeSprite3 = new SpriteAnimation(loadBytes("alga3.aej"), null, true, 10000);
         }
         break;
      case 5:
         if (algaeSprite0 == null) {
            algaeSprite0 = new SpriteAnimation(loadBytes("alga0.aej"), null, true, 10000);
         }
      }

      ++loadProgress;
   }

   public final void hideNotify() {
      if (game != null && !loading) {
         game.pause();
      }

   }

   public final void showNotify() {
      redrawPending = true;
   }

   public final void keyPressed(int keyCode) {
      keypad.press(keyCode);
   }

   public final void keyReleased(int keyCode) {
      keypad.release(keyCode);
   }

   private static void drawActors(Graphics g, boolean active) {
      ActorNode node = GameState.actorList;

      while(true) {
         if (node == null) {
            return;
         }

         node.draw(g, active);
         node = node.next;
      }
   }

   private void initWaves() {
      this.waveLeft[0] = Math.abs(GameMIDlet.random.nextInt() % 176);
      this.waveMiddle[0] = this.waveLeft[0];
      this.waveRight[0] = this.waveLeft[0];
      int middleStart = Math.abs(GameMIDlet.random.nextInt() % 218) + 2;
      int rightStart = Math.abs(GameMIDlet.random.nextInt() % 218) + 2;
      int middleEnd = middleStart + (Math.abs(GameMIDlet.random.nextInt() % 220) >> 1) + 1;
      int rightEnd = rightStart + (Math.abs(GameMIDlet.random.nextInt() % 220) >> 1) + 1;

      for(int i = 1; i < 220; ++i) {
         this.waveLeft[i] = this.waveLeft[i - 1] + GameMIDlet.random.nextInt() % 2;
         this.waveMiddle[i] = -1;
         this.waveRight[i] = -1;
      }

      this.waveMiddle[middleStart] = this.waveLeft[middleStart];

      for(int i = middleStart + 1; i < 220; ++i) {
         this.waveMiddle[i] = this.waveMiddle[i - 1] + GameMIDlet.random.nextInt() % 2;
      }

      this.waveRight[rightStart] = this.waveLeft[rightStart];

      for(int i = rightStart + 1; i < 220; ++i) {
         this.waveRight[i] = this.waveRight[i - 1] + GameMIDlet.random.nextInt() % 2;
      }

      for(int i = middleEnd; i < 220; ++i) {
         this.waveMiddle[i] = -1;
      }

      for(int i = rightEnd; i < 220; ++i) {
         this.waveRight[i] = -1;
      }

   }

   private void drawWaves(Graphics g, int color) {
      for(int y = 1; y < 220; ++y) {
         if (this.waveLeft[y] >= 2 && this.waveLeft[y] < 174) {
            g.setColor(color);
            g.drawLine(this.waveLeft[y] - 2, y, this.waveLeft[y] - 2, y);
            g.drawLine(this.waveLeft[y] + 2, y, this.waveLeft[y] + 2, y);
            g.setColor(color);
            g.drawLine(this.waveLeft[y] - 1, y, this.waveLeft[y] - 1, y);
            g.drawLine(this.waveLeft[y] + 1, y, this.waveLeft[y] + 1, y);
            g.setColor(-1);
            g.drawLine(this.waveLeft[y], y, this.waveLeft[y], y);
         }

         if (this.waveMiddle[y] >= 2 && this.waveMiddle[y] < 174) {
            g.setColor(color);
            g.drawLine(this.waveMiddle[y] - 2, y, this.waveMiddle[y] - 2, y);
            g.drawLine(this.waveMiddle[y] + 2, y, this.waveMiddle[y] + 2, y);
            g.setColor(color);
            g.drawLine(this.waveMiddle[y] - 1, y, this.waveMiddle[y] - 1, y);
            g.drawLine(this.waveMiddle[y] + 1, y, this.waveMiddle[y] + 1, y);
            g.setColor(-1);
            g.drawLine(this.waveMiddle[y], y, this.waveMiddle[y], y);
         }

         if (this.waveRight[y] >= 2 && this.waveRight[y] < 174) {
            g.setColor(color);
            g.drawLine(this.waveRight[y] - 2, y, this.waveRight[y] - 2, y);
            g.drawLine(this.waveRight[y] + 2, y, this.waveRight[y] + 2, y);
            g.setColor(color);
            g.drawLine(this.waveRight[y] - 1, y, this.waveRight[y] - 1, y);
            g.drawLine(this.waveRight[y] + 1, y, this.waveRight[y] + 1, y);
            g.setColor(-1);
            g.drawLine(this.waveRight[y], y, this.waveRight[y], y);
         }
      }

   }

   private void checkCheat(int digit) {
      if (!cheatActivated && menuState == 0) {
         if (cheatCode[this.cheatIndex] == digit) {
            ++this.cheatIndex;
            if (this.cheatIndex == cheatCode.length) {
               cheatActivated = true;
            }

         } else {
            this.cheatIndex = 0;
         }
      }
   }

   private static void drawTrajectories(Graphics g) {
      for(int path = 0; path < game.trajectories.length; ++path) {
         if (game.trajectoryTypes[path] != -1) {
            if (game.trajectoryTypes[path] == 0) {
               int startX = (int)GameState.fixedToInt(game.trajectories[0][0][0], 10);
               int startY = (int)GameState.fixedToInt(game.trajectories[0][0][1], 10);
               popSprite.draw(g, 0, GameState.nowMillis, startX - 10, startY, true);
               popSprite.draw(g, 0, GameState.nowMillis, startX, startY, true);
               popSprite.draw(g, 0, GameState.nowMillis, startX + 10, startY, true);
            }

            int[][] segments = game.trajectories[path];

            for(int i = 0; i < segments.length; ++i) {
               int[] segment = segments[i];
               int life;
               if ((life = segment[4]) > 0) {
                  int x = (int)GameState.fixedToInt(segment[0], 10);
                  int y = (int)GameState.fixedToInt(segment[1], 10);
                  if (x > 0 && x < 175 && y > 0 && y < 189) {
                     switch(game.trajectoryTypes[path]) {
                     case 0:
                        if (i > 10) {
                           return;
                        }

                        // lightning bolt: three jittered segments along the direction of travel
                        int boltX = x;
                        int boltY = y;
                        int dx = segment[2];
                        int dy = segment[3];
                        int length = GameState.sqrt(dx * dx + dy * dy);
                        int step = 0;
                        int color = 24831;
                        if (length != 0) {
                           for(int part = 0; part < 3; ++part) {
                              if (step != 30) {
                                 step = Math.abs(GameMIDlet.random.nextInt() % (30 - step));
                              }

                              color += 12288;
                              g.setColor(color);
                              int jitterX;
                              while((jitterX = GameMIDlet.random.nextInt() % 10) == 0) {
                              }

                              int jitterY;
                              while((jitterY = GameMIDlet.random.nextInt() % 10) == 0) {
                              }

                              int nextX = boltX + step * dx / length + jitterX;
                              int nextY = boltY + step * dy / length + jitterY;
                              g.drawLine(boltX, boltY, nextX, nextY);
                              boltX = nextX;
                              boltY = nextY;
                           }
                        }
                        break;
                     default:
                        g.setColor(GameState.lerp(16776960, 16711680, 0L, 500L, 500 - life));
                        g.drawLine(x, y, x + (int)GameState.fixedToInt(segment[2], 10), y + (int)GameState.fixedToInt(segment[3], 10));
                     }
                  }
               }
            }
         }
      }

   }

   private static byte[] loadBytes(String name) {
      byte[] data = null;

      for(int attempt = 0; attempt < 10; ++attempt) {
         try {
            data = ResourceLoader.getInstance().readBytes(name);
            break;
         } catch (OutOfMemoryError e) {
            gcAndSleep();
         } catch (IllegalArgumentException e) {
            gcAndSleep();
         }
      }

      ++loadProgress;
      return data;
   }

   private static Image loadImage(String name) {
      Image image = null;

      for(int attempt = 0; attempt < 10; ++attempt) {
         try {
            image = ResourceLoader.getInstance().readImage(name);
            break;
         } catch (OutOfMemoryError e) {
            gcAndSleep();
         } catch (IllegalArgumentException e) {
            gcAndSleep();
         }
      }

      ++loadProgress;
      return image;
   }

   private static void gcAndSleep() {
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void releaseScreenResources() {
      switch(screen) {
      case 0:
         this.zedImage = null;
         this.logoImage = null;
         break;
      case 1:
         this.menuBackgroundImage = null;
         this.splashImage = null;
         this.arrowsImage = null;
         headerText = null;
         menuItems = null;
         messageText = null;
         break;
      case 2:
         bigCircleImage = null;
         smallCircleImage = null;
         menuButtonImage = null;
         this.heartImage = null;
         this.coinSprite = null;
         jellyfishSprite = null;
         explosionSprite = null;
         bombSprite = null;
         fishSprite = null;
         electricSprite = null;
         colorImages = null;
         wayImage = null;
         multiColorImage = null;
         backBuffer = null;
         game = null;
         break;
      case 3:
         loadingImage = null;
         this.bigFishSprite = null;
      }

      gcAndSleep();
   }

   private static String getMusicLabel() {
      StringBuffer label = new StringBuffer(GameMIDlet.texts[30]).append(" ");
      if (musicOn) {
         label.append(GameMIDlet.texts[31]);
      } else {
         label.append(GameMIDlet.texts[32]);
      }

      return label.toString();
   }

   private void drawScrollText(Graphics g) {
      g.setColor(0);
      if (needsClear) {
         for(int x = 0; x < 176; x += 2) {
            for(int y = 0; y < 220; y += 2) {
               g.drawLine(x, y, x, y);
            }
         }

         needsClear = false;
      }

      g.setClip(0, 0, 176, 220);
      drawPanel(g, null, 3, 37, 169, 140, false);
      g.setClip(0, 0, 176, 220);
      g.setColor(14075034);
      g.fillRect(152, 57, 5, 100);
      g.setColor(0);
      int thumbHeight;
      if ((thumbHeight = 100 - this.scrollMax) <= 0) {
         thumbHeight = 1;
      }

      g.fillRect(153, 57 + 100 * this.scrollY / (this.scrollMax + 10), 3, thumbHeight);
      if (this.scrollY <= 0) {
         g.setColor(0);
      } else {
         g.setColor(14075034);
      }

      g.fillRect(151, 52, 7, 1);
      g.fillRect(152, 51, 5, 1);
      g.fillRect(153, 50, 3, 1);
      g.fillRect(154, 49, 1, 1);
      if (this.scrollY >= this.scrollMax) {
         g.setColor(0);
      } else {
         g.setColor(14075034);
      }

      g.fillRect(151, 162, 7, 1);
      g.fillRect(152, 163, 5, 1);
      g.fillRect(153, 164, 3, 1);
      g.fillRect(154, 165, 1, 1);
      g.setClip(12, 42, 151, 130);
      StringBuffer paragraph = new StringBuffer();
      int paragraphIndex = 0;
      String text = GameMIDlet.texts[35];
      int y = 42 - this.scrollY;

      // paragraphs are separated by '~'; each one gets an item icon above it
      for(int i = 0; i < text.length() && y < 173; ++i) {
         char ch;
         if ((ch = text.charAt(i)) != '~' && i != text.length() - 1) {
            paragraph.append(ch);
         } else {
            if (!paragraph.toString().equals("")) {
               if (y + 68 > 42) {
                  int frame = -1;
                  switch(paragraphIndex) {
                  case 1:
                     frame = 1;
                     break;
                  case 2:
                     frame = 2;
                     break;
                  case 3:
                     frame = 0;
                     break;
                  case 4:
                     frame = 4;
                     break;
                  case 5:
                     frame = 3;
                     break;
                  case 6:
                     frame = 7;
                     break;
                  case 7:
                     frame = 8;
                  }

                  if (frame >= 0) {
                     g.drawImage(blueBubbleImage, 82, y, 3);
                     itemSprite.draw(g, frame, System.currentTimeMillis(), 82, y, (byte)0, true);
                  }

                  GameMIDlet.textFont.drawWrapped(g, paragraph.toString(), 14, y + 42, 137, 36, 3);
               }

               ++paragraphIndex;
               y += 84;
            }

            paragraph.delete(0, paragraph.length());
         }
      }

      g.setClip(0, 0, 176, 220);
      drawCancelButton(g, 173, 207);
   }

   private void drawScoreList(Graphics g) {
      drawPanel(g, null, 10, 37, 155, 140, false);
      g.setClip(12, 42, 151, 130);
      int y = 42 - this.scrollY;
      int previousRank = 0;

      for(int i = 0; i < this.highScores.length && y < 173; y += 68) {
         int rank;
         if ((rank = this.highScores[i].rank) > previousRank + 1) {
            GameMIDlet.textFont.drawWrapped(g, ". . .", 10, y + 3, 155, 62, 3);
            y += 68;
         }

         if (y + 68 > 42) {
            String tag = this.highScores[i].tag;
            String name = this.highScores[i].name;
            long entryScore = this.highScores[i].score;
            StringBuffer left = (new StringBuffer("")).append(rank).append(".").append("\n").append(tag);
            StringBuffer right = (new StringBuffer("")).append(name).append("\n").append(entryScore);
            if (GameMIDlet.playerName.toString().equals(name)) {
               g.setColor(7843629);
            } else {
               g.setColor(7178569);
            }

            g.fillRect(14, y + 2, 57, 64);
            GameMIDlet.textFont.drawWrapped(g, left.toString(), 15, y + 3, 55, 62, 6);
            g.fillRect(75, y + 2, 86, 64);
            GameMIDlet.textFont.drawWrapped(g, right.toString(), 76, y + 3, 84, 62, 10);
         }

         previousRank = rank;
         ++i;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(84, 179, 7, 1);
      g.fillRect(85, 180, 5, 1);
      g.fillRect(86, 181, 3, 1);
      g.fillRect(87, 182, 1, 1);
      g.setColor(0);
      g.fillRect(84, 35, 7, 1);
      g.fillRect(85, 34, 5, 1);
      g.fillRect(86, 33, 3, 1);
      g.fillRect(87, 32, 1, 1);
   }

   public final void rebuildMenu() {
      marqueeTicks = 0;
      headerText = null;
      menuItems = null;
      needsClear = true;
      selectedIndex = menuState != 6 ? 0 : language;
      switch(menuState) {
      case 0:
         if (musicOn) {
            if (Storage.currentTrack() != menuMidiId) {
               startTrack(menuMidiId, true);
            }
         }

         this.cheatIndex = 0;
         Vector items;
         (items = new Vector()).insertElementAt(GameMIDlet.texts[19], items.size());
         items.insertElementAt(GameMIDlet.texts[22], items.size());
         if (NetworkRequest.rankingEnabled) {
            items.insertElementAt(GameMIDlet.texts[23], items.size());
         }

         if (NetworkRequest.webScoreEnabled) {
            items.insertElementAt(GameMIDlet.texts[24], items.size());
         }

         items.insertElementAt(GameMIDlet.texts[25], items.size());
         items.insertElementAt(GameMIDlet.texts[29], items.size());
         items.insertElementAt(GameMIDlet.texts[2], items.size());
         menuItems = new String[items.size()];

         for(int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = (String)items.elementAt(i);
         }

         return;
      case 1:
         if (GameState.lastResult > -1) {
            menuItems = new String[]{GameMIDlet.texts[0], GameMIDlet.texts[20]};
            return;
         }

         if (GameState.lastResult < 0) {
            GameState.needsRefresh = true;
         }

         nextScreen = 2;
         return;
      case 2:
         return;
      case 3:
         menuItems = new String[]{getMusicLabel(), GameMIDlet.texts[12]};
         return;
      case 4:
         menuItems = new String[]{GameMIDlet.texts[69], GameMIDlet.texts[70]};
         return;
      case 5:
         this.ensureRegistered(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
         if (menuState != 0) {
            transferMode = 1;

            try {
               this.postScore(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
               menuState = 15;
            } catch (Exception e) {
               menuState = 0;
            }
         }

         GameState.newGame();
         GameState.needsRefresh = true;
         if (menuState != 15) {
            menuState = 0;
         }

         this.rebuildMenu();
         return;
      case 6:
         if (!languageChosen) {
            headerText = GameMIDlet.texts[12];
         }

         menuItems = new String[]{GameMIDlet.texts[13], GameMIDlet.texts[14], GameMIDlet.texts[15], GameMIDlet.texts[16], GameMIDlet.texts[17]};
         return;
      case 7:
         if (MessageBox.ask(GameMIDlet.dialogTexts[16], GameMIDlet.textFont, 6967606, 1) == 1) {
            try {
               submitScore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         menuState = 0;
         this.rebuildMenu();
         return;
      case 8:
         menuItems = new String[]{GameMIDlet.texts[26], GameMIDlet.texts[27], GameMIDlet.texts[28]};
         return;
      case 9:
         MessageBox.showPanel(GameMIDlet.texts[33], GameMIDlet.textFont, 6967606, 0, 166, 110, false);
         menuState = 8;
         this.rebuildMenu();
         return;
      case 10:
         MessageBox.showPanel(GameMIDlet.texts[34], GameMIDlet.textFont, 6967606, 0, 166, 110, false);
         menuState = 8;
         this.rebuildMenu();
         return;
      case 11:
         this.scrollY = 0;
         this.scrollMax = 588;
         return;
      case 12:
         messageText = GameMIDlet.formatMessage(GameMIDlet.texts[36], "~", midlet.languageIndex);
         MessageBox.showPanel(messageText, GameMIDlet.textFont, 6967606, 0, 166, 110, false);
         messageText = null;
         menuState = 0;
         this.rebuildMenu();
         return;
      case 13:
         menuItems = new String[]{GameMIDlet.texts[0], getMusicLabel(), GameMIDlet.texts[25], GameMIDlet.texts[2]};
         return;
      case 15:
         this.ensureRegistered(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
         if (menuState != 0) {
            transferMode = 1;

            try {
               this.fetchRanking(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
               if (this.highScores != null) {
                  this.scrollMax = 68 * (this.highScores.length + this.newEntryCount - 2);
                  if (this.scrollMax < 0) {
                     this.scrollMax = 0;
                  }

                  this.scrollY = 0;
               }

               return;
            } catch (Exception e) {
               menuState = 0;
               this.rebuildMenu();
               return;
            }
         }

         return;
      case 16:
         this.ensureRegistered(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
         if (menuState != 0) {
            try {
               transferMode = 2;
               this.fetchRanking(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
               if (this.highScores != null) {
                  this.scrollMax = 68 * (this.highScores.length + this.newEntryCount - 2);
                  if (this.scrollMax < 0) {
                     this.scrollMax = 0;
                  }

                  this.scrollY = 0;
               }

               return;
            } catch (Exception e) {
               menuState = 0;
               this.rebuildMenu();
               return;
            }
         }

         return;
      default:
      }

   }

   private void initLayout() {
      this.zedImage = loadImage("zed.png");
      this.logoImage = loadImage("logo.png");
      this.zedOffsetX = -19;
      this.logoY = 50;
      if (this.logoY < this.zedImage.getHeight()) {
         this.logoY = this.zedImage.getHeight() + 4;
      }

      this.sceneWidth = 181;
      this.sceneHeight = 136;
      this.slideX = this.sceneWidth << 10;
      this.slideStep = this.slideX / 50L;
      this.logoX = (175 - this.logoImage.getWidth()) / 2;
      if (this.logoX < 0) {
         this.logoX = 0;
      }

      this.logoCenterY = this.logoY + (this.sceneHeight - this.logoImage.getHeight()) / 2;
      this.stateStartTime = System.currentTimeMillis();
   }

   public final void loadAssets() {
      blueBubbleImage = loadImage("blueBubble.png");
      okCancelImage = loadImage("okCancel.png");
      woodImage = loadImage("wood.png");
      frameImage = loadImage("frames.png");
      this.winImage = loadImage("win.png");
      itemSprite = new SpriteAnimation(loadBytes("items.aej"), null, true, 10000);
      preloadSprite(2);
      preloadSprite(4);
      popSprite = new SpriteAnimation(loadBytes("pops.aej"), null, true, 10000);
      loadMidis();
   }

   private static void loadMidis() {
      menuMidiId = Storage.findTrack("menu.mid");
      gameMidiId = Storage.findTrack("game.mid");
   }

   public static final void resetState() {
      keypad.reset();
      loadProgress = loadTotal;
      statusText = GameMIDlet.texts[38];

      // wait for the loading thread to finish, blinking the status text meanwhile
      while(loading) {
         if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
            blinkOn = true;
         } else {
            blinkOn = false;
         }
      }

      GameState.lastUpdate = GameState.nowMillis;
      GameState.flashUntil = -9000L;
      statusText = null;
      loadingImage = null;
      if (game != null) {
         game.reset();
         redrawPending = true;
      }

   }

   public static String formatText(int index, int number, String text) {
      StringBuffer buffer = new StringBuffer();

      String line;
      for(; (line = GameMIDlet.texts[index]).equals(""); ++index) {
      }

      // lines up to one starting with '%'; "$0" inserts the number, "$1" the text
      char first;
      while((first = line.charAt(0)) != '%') {
         if (first == '$') {
            switch(line.charAt(1) - 48) {
            case 0:
               buffer.append(" ").append(number).append(" ");
               break;
            case 1:
               buffer.append(" ").append(text).append(" ");
            }
         } else {
            buffer.append(line);
         }

         do {
            ++index;
         } while((line = GameMIDlet.texts[index]).equals(""));
      }

      return buffer.toString();
   }

   public final void startLoading(int total, boolean waitForKey) {
      keypad.reset();
      loadingImage = null;
      blinkOn = true;
      GameCanvas.waitForKey = waitForKey;
      loadTotal = total;
      loadProgress = 0;
      loading = true;
      if (GameMIDlet.texts != null) {
         statusText = GameMIDlet.texts[37];
      }

      (new Thread() {
         public final void run() {
            while(GameCanvas.loading) {
               GameCanvas.loadingBubbleY = (int)(GameCanvas.loadingBubbleY - GameCanvas.this.frameDelta * 50L);
               if (GameCanvas.waitForKey) {
                  GameCanvas.this.processKeys();
                  if (GameCanvas.loading && GameMIDlet.canvas != null) {
                     GameMIDlet.canvas.refresh();
                  }
               } else if (GameCanvas.loadProgress >= GameCanvas.loadTotal) {
                  GameCanvas.loading = false;
               }

               try {
                  Thread.yield();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

         }
      }).start();
   }

   public final void enterScreen() {
      switch(screen) {
      case 0:
         this.initLayout();
         break;
      case 1:
         this.startLoading(3, false);
         this.menuBackgroundImage = loadImage("menuBkg.png");
         this.splashImage = loadImage("splash.png");
         this.arrowsImage = loadImage("arrows.png");
         resetState();
         this.rebuildMenu();
         break;
      case 2:
         stopTrack();
         this.startLoading(15, false);
         bigCircleImage = loadImage("bigCircle.png");
         smallCircleImage = loadImage("smallCircle.png");
         menuButtonImage = loadImage("menuButton.png");
         this.heartImage = loadImage("heart.png");
         this.coinSprite = new SpriteAnimation(loadBytes("coin.aej"), null, true, 10000);
         jellyfishSprite = new SpriteAnimation(loadBytes("jellyfish.aej"), null, true, 10000);
         explosionSprite = new SpriteAnimation(loadBytes("explosions.aej"), null, true, 10000);
         bombSprite = new SpriteAnimation(loadBytes("bombs.aej"), null, true, 10000);
         fishSprite = new SpriteAnimation(loadBytes("fish.aej"), null, true, 10000);
         electricSprite = new SpriteAnimation(loadBytes("electric.aej"), null, true, 10000);
         byte[] bubbleData = loadBytes("blueBubble.png");
         wayImage = loadImage("way.png");
         multiColorImage = loadImage("multiColor.png");
         colorImages = new Image[colorCount];
         colorImages[0] = blueBubbleImage;
         int length;
         short[][] colorMap = new short[(length = GameMIDlet.palette[0].length) / 3][4];

         // every further bubble colour is the blue bubble with its palette entries replaced
         for(int color = 1; color < colorCount; ++color) {
            int i = 0;

            for(int entry = 0; i < length; ++entry) {
               colorMap[entry][0] = GameMIDlet.paletteIndex(bubbleData, new short[]{GameMIDlet.palette[0][i], GameMIDlet.palette[0][i + 1], GameMIDlet.palette[0][i + 2]});
               colorMap[entry][1] = GameMIDlet.palette[color][i];
               colorMap[entry][2] = GameMIDlet.palette[color][i + 1];
               colorMap[entry][3] = GameMIDlet.palette[color][i + 2];
               i += 3;
            }

            byte[] recolored;
            if ((recolored = GameMIDlet.recolor(bubbleData, colorMap)) != null) {
               colorImages[color] = Image.createImage(recolored, 0, recolored.length);
            }
         }

         backBuffer = Image.createImage(176, 220);
         redrawPending = true;
         resetState();
         game = new GameState();
         break;
      case 3:
         this.bigFishSprite = new SpriteAnimation(loadBytes("pifBigFish.aej"), null, true, 10000);
         this.stateStartTime = System.currentTimeMillis() + 5000L;
         loadingImage = null;
      }

   }

   private static void drawLoadingBackground(Graphics g) {
      loadingImage = loadImage((new StringBuffer("")).append(GameState.levelNumber + 1).append(".png").toString());
      g.drawImage(loadingImage, 0, 0, 20);
      loadingImage = null;
   }

   public static void drawBackground(Graphics g) {
      drawLoadingBackground(g);

      for(int x = 0; x < 176; x += 48) {
         for(int y = 194; y < 220; y += 16) {
            g.drawImage(woodImage, x, y, 20);
         }
      }

      for(int x = 0; x < 176; x += 15) {
         g.setClip(x, 189, 15, 5);
         g.drawImage(frameImage, x - 1, 189, 20);
         g.setClip(x, 215, 15, 5);
         g.drawImage(frameImage, x - 1, 215, 20);
      }

      g.setClip(0, 199, 4, 16);
      g.drawImage(frameImage, -17, 199, 20);
      g.setClip(172, 199, 4, 16);
      g.drawImage(frameImage, 155, 199, 20);
      g.setClip(167, 189, 9, 10);
      g.drawImage(frameImage, 167, 184, 20);
      g.setClip(0, 189, 9, 10);
      g.drawImage(frameImage, -8, 184, 20);
      g.setClip(167, 210, 9, 10);
      g.drawImage(frameImage, 167, 195, 20);
      g.setClip(0, 210, 9, 10);
      g.drawImage(frameImage, -8, 195, 20);
      g.setClip(77, 199, 4, 16);
      g.drawImage(frameImage, 60, 199, 20);
      g.setClip(77, 210, 9, 10);
      g.drawImage(frameImage, 69, 195, 20);
      g.setClip(77, 189, 9, 10);
      g.drawImage(frameImage, 69, 184, 20);
      g.setClip(73, 199, 4, 16);
      g.drawImage(frameImage, 56, 199, 20);
      g.setClip(68, 210, 9, 10);
      g.drawImage(frameImage, 68, 195, 20);
      g.setClip(68, 189, 9, 10);
      g.drawImage(frameImage, 68, 184, 20);
      g.setClip(109, 199, 4, 16);
      g.drawImage(frameImage, 92, 199, 20);
      g.setClip(109, 210, 9, 10);
      g.drawImage(frameImage, 101, 195, 20);
      g.setClip(109, 189, 9, 10);
      g.drawImage(frameImage, 101, 184, 20);
      g.setClip(105, 199, 4, 16);
      g.drawImage(frameImage, 88, 199, 20);
      g.setClip(100, 189, 9, 10);
      g.drawImage(frameImage, 100, 184, 20);
      g.setClip(100, 210, 9, 10);
      g.drawImage(frameImage, 100, 195, 20);
      g.setClip(100, 189, 9, 10);
      g.drawImage(frameImage, 100, 184, 20);
      g.setClip(136, 210, 9, 10);
      g.drawImage(frameImage, 136, 195, 20);
      g.setClip(0, 0, 176, 220);
      g.drawImage(menuButtonImage, 145, 210, 20);
      int buttonRight = 145 + menuButtonImage.getWidth();
      g.setClip(buttonRight, 210, 9, 10);
      g.drawImage(frameImage, buttonRight - 8, 195, 20);
      g.setClip(0, 0, 176, 220);
      g.drawImage(smallCircleImage, 28, 191, 20);
      g.drawImage(bigCircleImage, 7, 191, 20);
      g.drawImage(bigCircleImage, 46, 191, 20);
      g.drawImage(bigCircleImage, 81, 191, 20);
   }

   private void drawLives(Graphics g) {
      this.scoreText.delete(0, this.scoreText.length());
      this.scoreText.append(GameState.lives);
      GameMIDlet.textFont.drawText(g, this.scoreText.toString(), 33, 193, 20);
   }

   private void drawBlinkIcon(Graphics g) {
      if (GameState.nowMillis - this.lastBlinkTime >= this.blinkInterval) {
         this.lastBlinkTime = GameState.nowMillis;
         this.blinkFrame = this.blinkFrame + 1 & 1;
      }

      g.setClip(12, 197, 15, 13);
      if (this.blinkFrame == 0) {
         g.drawImage(this.heartImage, 12, 197, 20);
      } else {
         g.drawImage(this.heartImage, -3, 197, 20);
      }

   }

   private void resetJellyfish() {
      this.jellyfishY = 239;
      this.jellyfishX = 88 + GameMIDlet.random.nextInt() % 88;
      if (this.jellyfishX < 88) {
         this.jellyfishTargetDx = 2048;
      } else {
         this.jellyfishTargetDx = -2048;
      }

      this.jellyfishTargetDy = -4096;
   }

   private void updateJellyfish(Graphics g) {
      if (this.jellyfishX >= -50 && this.jellyfishX <= 225 && this.jellyfishY >= -50 && this.jellyfishY <= 269) {
         int facing = 0;
         if (this.jellyfishTargetDx > 0) {
            facing = 1;
         }

         g.setClip(0, 0, 176, 189);
         int state;
         if ((state = jellyfishSprite.draw(g, 0, System.currentTimeMillis(), this.jellyfishX, this.jellyfishY, (byte)facing, true)) == 1 && state != this.jellyfishPrevState) {
            this.jellyfishVx = this.jellyfishTargetDx;
            this.jellyfishVy = this.jellyfishTargetDy;
         }

         this.jellyfishPrevState = state;
         this.jellyfishX = (int)(this.jellyfishX + GameState.fixedToInt(this.jellyfishVx, 10));
         this.jellyfishY = (int)(this.jellyfishY + GameState.fixedToInt(this.jellyfishVy, 10));
         if (this.jellyfishTargetDx > 0) {
            this.jellyfishVx = (int)(this.jellyfishVx - this.frameDelta);
         } else {
            this.jellyfishVx = (int)(this.jellyfishVx + this.frameDelta);
         }

         this.jellyfishVy = (int)(this.jellyfishVy + 4L * this.frameDelta);
      } else if (GameMIDlet.random.nextInt() % 1000 >= 990) {
         this.resetJellyfish();
      }

   }

   private void drawEffectSprites(Graphics g) {
      for(int i = 0; i < effectCount; ++i) {
         int index = i << 1;
         int x = effectPositions[index];
         int y = effectPositions[index + 1];
         SpriteAnimation sprite;
         switch(effectTypes[i]) {
         case 2:
            sprite = algaeSprite1;
            break;
         case 3:
            sprite = algaeSprite2;
            break;
         case 4:
            sprite = algaeSprite3;
            break;
         case 5:
            sprite = algaeSprite0;
            break;
         default:
            continue;
         }

         sprite.draw(g, 0, GameState.nowMillis, x, y, true);
      }

      // coins blink during their last five seconds
      for(int i = 0; i < game.coinCount; ++i) {
         if (game.coinTimes[i] >= GameState.nowMillis && (game.coinTimes[i] - 5000L >= GameState.nowMillis || (System.currentTimeMillis() / 500L & 1L) == 1L)) {
            int index = i << 1;
            int x = game.coinPositions[index];
            int y = game.coinPositions[index + 1];
            this.coinSprite.draw(g, 0, GameState.nowMillis, x, y, true);
         }
      }

   }

   public static final void setAnimState(int state) {
      animState = state;
      animStartTime = System.currentTimeMillis();
   }

   private void drawFish(Graphics g) {
      int y = GameState.trail[GameState.trail.length - 1];
      int x;
      switch(animState) {
      case 0:
         x = (int)GameState.fixedToInt(fishPosition, 10);
         int bob = (int)GameState.fixedToInt(4 * GameState.sin((int)(System.currentTimeMillis() * 360L / 3000L) % 360), 10);
         y += bob;
         if (GameMIDlet.random.nextInt() % 10 >= 8 && bob == 0) {
            setAnimState(3);
            fishIdle = false;
         }
         break;
      case 4:
         int target = GameState.trail[GameState.trail.length - 2];
         int previousX = (int)GameState.fixedToInt(fishPosition, 10);
         fishPosition = (int)(fishPosition + this.fishSpeed * this.frameDelta);
         x = (int)GameState.fixedToInt(fishPosition, 10);
         y = (int)(y + GameState.fixedToInt(4 * GameState.sin((int)(System.currentTimeMillis() * 360L / 3000L) % 360), 10));
         if (!electricOn && (previousX < target && x >= target || previousX > target && x <= target)) {
            x = target;
            fishPosition = target << 10;
            setAnimState(1);
            fishCaught = true;
            fishIdle = false;
            if (this.fishSpeed > 0) {
               this.fishFacing = 1;
            } else {
               this.fishFacing = 0;
            }
            break;
         }

         if (x > target + 3) {
            x = target + 3;
            fishPosition = x << 10;
            setAnimState(2);
            this.fishFacing = 1;
            fishIdle = false;
            break;
         }

         if (x < target - 3) {
            x = target - 3;
            fishPosition = x << 10;
            setAnimState(2);
            this.fishFacing = 0;
            fishIdle = false;
            break;
         }

         if (this.fishSpeed > 0) {
            this.fishFacing = 1;
         } else {
            this.fishFacing = 0;
         }

         fishIdle = true;
         break;
      default:
         x = (int)GameState.fixedToInt(fishPosition, 10);
      }

      if (fishSprite.draw(g, animState, System.currentTimeMillis() - animStartTime, x, y, this.fishFacing, fishIdle) == -1) {
         switch(animState) {
         case 1:
            if (fishCaught) {
               fishIdle = true;
               setAnimState(0);
               fishCaught = false;
               break;
            }
         case 2:
            this.fishSpeed = -this.fishSpeed;
            if (this.fishSpeed > 0) {
               this.fishFacing = 1;
            } else {
               this.fishFacing = 0;
            }

            fishIdle = true;
            setAnimState(4);
            break;
         case 3:
            fishIdle = true;
            setAnimState(0);
         }
      }

      if (electricOn) {
         electricSprite.draw(g, 0, System.currentTimeMillis(), x, y, this.fishFacing, true);
      }

   }

   private static void drawHud(Graphics g) {
      g.setClip(0, 0, 176, 220);
      if (game.bannerY > 0) {
         GameMIDlet.font.drawWrapped(g, game.bannerText, game.bannerX, game.bannerY, game.bannerWidth, 220, 17);
      }

      for(int i = 0; i < 5; ++i) {
         int x = game.scoreX[i];
         int y;
         if ((y = game.scoreY[i]) > 0) {
            popSprite.draw(g, 0, GameState.nowMillis, x, y + 7, true);
            // near the top of the screen the text blinks
            if (y > 55 || (220 / y & 1) == 1) {
               GameMIDlet.font.drawText(g, game.scoreTexts[i].toString(), x, y, 33);
            }
         }
      }

      if (game.totalY > 0) {
         popSprite.draw(g, 0, GameState.nowMillis, game.totalX, game.totalY + 7, true);
         GameMIDlet.font.drawText(g, game.totalText.toString(), game.totalX, game.totalY, 33);
      }

   }

   private void drawGameScene(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.drawImage(backBuffer, 0, 0, 20);
      redrawPending = false;
      this.scoreText.delete(0, this.scoreText.length());
      int divisor = 100000;
      if (score == 0L) {
         this.scoreText.append("000000");
      } else {
         while(score / divisor == 0L) {
            divisor /= 10;
            this.scoreText.append("0");
         }

         this.scoreText.append(score);
      }

      GameMIDlet.font.drawText(g, this.scoreText.toString(), 116, 194, 20);
      ActorNode.drawBubble(g, 58, 204, game.nextColor);
      this.drawLives(g);
      this.drawBlinkIcon(g);
      g.setClip(0, 0, 176, 189);
   }

   private void updateSlide() {
      if (this.logoY + 5 - (this.panelHeightExtra >> 10) > 0) {
         if (this.slideX > 0) {
            this.slideX = (int)(this.slideX - this.slideStep);
            if (this.slideX < 0) {
               this.slideX = 0;
            }
         } else if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
            if (this.sceneWidth + this.zedOffsetX + (this.panelWidthExtra >> 10) < 186) {
               this.panelWidthExtra = (int)(this.panelWidthExtra + (this.slideStep >> 1));
            } else {
               this.panelHeightExtra = (int)(this.panelHeightExtra + (this.slideStep >> 1));
            }
         }
      } else {
         this.slideOutX = (int)(this.slideOutX + (this.slideStep << 1));
         if (this.logoX - (this.slideX >> 10) + (this.slideOutX >> 10) > 176) {
            nextScreen = 1;
            if (firstRun) {
               firstRun = false;
               language = 0;
               menuState = 6;
            } else {
               languageChosen = true;
               menuState = 17;
            }
         }
      }

   }

   public static void drawOkButton(Graphics g, int x, int y) {
      g.setClip(x, y, 10, 10);
      g.drawImage(okCancelImage, x, y, 20);
   }

   public static void drawCancelButton(Graphics g, int x, int y) {
      g.setClip(x - 10, y, 10, 10);
      g.drawImage(okCancelImage, x - 10 - 19, y, 20);
   }

   public static void drawBackButton(Graphics g, int x, int y) {
      g.setClip(x - 10, y, 10, 10);
      g.drawImage(okCancelImage, x - 10 - 10 + 1, y, 20);
   }

   private void drawArrows(Graphics g) {
      boolean shifted = (System.currentTimeMillis() / 350L & 1L) == 1L;
      int leftX = 11;
      if (shifted) {
         leftX -= 3;
      }

      g.setClip(leftX, 189, 9, 8);
      g.drawImage(this.arrowsImage, leftX, 189, 20);
      int rightX = 157;
      if (shifted) {
         rightX += 3;
      }

      g.setClip(rightX, 189, 9, 8);
      g.drawImage(this.arrowsImage, rightX - 9, 189, 20);
   }

   public static final void drawPanel(Graphics g, String text, int x, int y, int width, int height, boolean scrolling) {
      int right = x + width;
      int bottom = y + height;
      g.setClip(x, y, width, height);

      for(int tileX = x; tileX < right; tileX += 48) {
         for(int tileY = y; tileY < bottom; tileY += 16) {
            g.drawImage(woodImage, tileX, tileY, 20);
         }
      }

      for(int edgeX = x; edgeX < right; edgeX += 15) {
         g.clipRect(edgeX, y, 15, 5);
         g.drawImage(frameImage, edgeX - 1, y, 20);
         g.setClip(x, y, width, height);
         int edgeY = y + height - 5;
         g.clipRect(edgeX, edgeY, 15, 5);
         g.drawImage(frameImage, edgeX - 1, edgeY, 20);
         g.setClip(x, y, width, height);
      }

      for(int edgeY = y - 5; edgeY < bottom; edgeY += 16) {
         g.clipRect(x, edgeY, 4, 16);
         g.drawImage(frameImage, x - 17, edgeY, 20);
         g.setClip(x, y, width, height);
         int edgeX = x + width - 4;
         g.clipRect(edgeX, edgeY, 4, 16);
         g.drawImage(frameImage, edgeX - 17, edgeY, 20);
         g.setClip(x, y, width, height);
      }

      g.setClip(x, y, 9, 10);
      g.drawImage(frameImage, x - 8, y - 5, 20);
      int cornerRight = right - 9;
      g.setClip(cornerRight, y, 9, 10);
      g.drawImage(frameImage, cornerRight, y - 5, 20);
      int cornerBottom = bottom - 10;
      g.setClip(x, cornerBottom, 9, 10);
      g.drawImage(frameImage, x - 8, cornerBottom - 15, 20);
      g.setClip(cornerRight, cornerBottom, 9, 10);
      g.drawImage(frameImage, cornerRight, cornerBottom - 15, 20);
      if (text != null) {
         if (scrolling) {
            x += 5;
            width -= 10;
            short[][] layout;
            short textWidth;
            if ((textWidth = (layout = GameMIDlet.font.layout(text.toCharArray(), Integer.MAX_VALUE))[0][2]) > width - 4) {
               // text too wide: scroll it as a marquee, repeated after " - "
               int textY = y + (3 + (GameMIDlet.font.lineHeight >> 1));
               int period = textWidth + GameMIDlet.font.layout(" - ".toCharArray(), 176)[0][2];
               g.setClip(x, textY, width, height);
               int offset;
               if ((offset = (int)GameState.fixedToInt(marqueeTicks, 10)) < 80) {
                  offset = 0;
               } else {
                  offset -= 80;
               }

               int textX = x - offset % period;
               GameMIDlet.font.drawText(g, text, textX, textY, 20);
               GameMIDlet.font.drawText(g, (new StringBuffer()).append(" - ").append(text).toString(), textX + layout[0][2], textY, 20);
               g.setClip(0, 0, 176, 220);
               return;
            }

            g.setClip(0, 0, 176, 220);
            GameMIDlet.font.drawWrapped(g, text, x + 2, y + 2, width - 4, height - 4, 3);
         } else {
            g.setClip(0, 0, 176, 220);
            GameMIDlet.font.drawWrapped(g, text, x + 2, y + 2, width - 4, height - 4, 3);
         }
      }

   }

   private void drawMenu(Graphics g) {
      if (needsClear) {
         this.drawPlayScreen(g);
         g.setClip(0, 0, 176, 220);

         for(int x = 0; x < 175; x += 2) {
            for(int y = 0; y < 219; y += 2) {
               g.drawLine(x, y, x, y);
            }
         }

         needsClear = false;
      }

      switch(menuState) {
      case 9:
      case 10:
         break;
      case 11:
         this.drawScrollText(g);
         break;
      default:
         g.setClip(0, 0, 176, 220);
         if (menuItems != null) {
            int panelHeight = menuItems.length * 31 + 10;
            drawPanel(g, null, 25, 45, 126, panelHeight, false);
            g.setClip(25, 45, 126, panelHeight);
            int rowY = 50;

            for(int i = 0; i < menuItems.length; ++i) {
               GameMIDlet.font.drawWrapped(g, menuItems[i], 25, rowY, 126, 31, 3);
               if (i == selectedIndex) {
                  g.setColor(14075034);
                  g.drawLine(30, rowY + 9, 146, rowY + 9);
                  g.drawLine(30, rowY + GameMIDlet.font.lineHeight + 9, 146, rowY + GameMIDlet.font.lineHeight + 9);
               }

               rowY += 31;
            }
         }

         drawOkButton(g, 2, 207);
         drawBackButton(g, 173, 207);
      }

   }

   private void drawTitleScreen(Graphics g) {
      g.drawImage(this.menuBackgroundImage, 0, 0, 20);
      g.drawImage(this.splashImage, 9, 27, 20);
      g.setClip(0, 0, 176, 220);
      algaeSprite1.draw(g, 0, System.currentTimeMillis(), 18, 227, true);
      algaeSprite3.draw(g, 0, System.currentTimeMillis(), 147, 222, true);
      if (headerText != null) {
         drawPanel(g, headerText, 20, 5, 136, 32, true);
      }

      g.setClip(0, 0, 176, 220);
      if (menuItems != null && selectedIndex >= 0 && selectedIndex < menuItems.length) {
         drawPanel(g, menuItems[selectedIndex], 20, 177, 136, 32, true);
         this.drawArrows(g);
      }

      switch(menuState) {
      case 0:
         drawOkButton(g, 2, 207);
         break;
      case 15:
      case 16:
         drawCancelButton(g, 173, 207);
         break;
      default:
         drawOkButton(g, 2, 207);
         drawBackButton(g, 173, 207);
      }

   }

   private void drawState(Graphics g) {
      switch(menuState) {
      case 2:
         this.drawTitleScreen(g);
         drawPanel(g, GameMIDlet.texts[21], 10, 52, 156, 120, false);
         return;
      case 6:
         if (!languageChosen) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            int rowHeight = 219 / (menuItems.length + 2);
            if (headerText != null) {
               GameMIDlet.font.drawWrapped(g, headerText, 0, 0, 176, 64, 3);
            }

            int rowY = 440 / (menuItems.length + 2);
            if (menuItems != null) {
               for(int i = 0; i < menuItems.length; ++i) {
                  if (selectedIndex == i) {
                     g.setColor(255);
                     g.fillRect(0, rowY, 176, rowHeight);
                  }

                  GameMIDlet.textFont.drawWrapped(g, menuItems[i], 0, rowY, 176, rowHeight + 5, 3);
                  rowY += rowHeight;
               }
            }

            drawOkButton(g, 2, 207);
            return;
         }

         this.drawTitleScreen(g);
         return;
      case 9:
      case 10:
      case 12:
         return;
      case 11:
         this.drawScrollText(g);
         return;
      case 15:
      case 16:
         this.drawTitleScreen(g);
         if (this.highScores != null) {
            this.drawScoreList(g);
         }
         return;
      case 17:
         g.setClip(0, 0, 176, 220);
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         GameMIDlet.textFont.drawWrapped(g, GameMIDlet.texts[18], 0, 0, 176, 220, 3);
         GameMIDlet.textFont.drawText(g, GameMIDlet.texts[31], 2, 200, 20);
         GameMIDlet.textFont.drawText(g, GameMIDlet.texts[32], 174, 200, 24);
         return;
      default:
         this.drawTitleScreen(g);
      }

   }

   private void drawMeter(Graphics g) {
      int fillHeight = game.progressPercent * multiColorImage.getHeight() / 100;
      int halfWidth = multiColorImage.getWidth() >> 1;
      int halfHeight = multiColorImage.getHeight() >> 1;
      g.setClip(0, 0, 176, 220);
      ActorNode.drawBubble(g, 86 + halfWidth, 197 + halfHeight, GameMIDlet.palette.length - 1);
      g.setClip(85, 196, multiColorImage.getWidth() + 2, fillHeight + 2);
      this.coinSprite.draw(g, 0, 85, 196, (byte)0);
      g.setClip(0, 0, 176, 220);
   }

   private void drawPlayScreen(Graphics g) {
      switch(game.gameMode) {
      case 3:
         this.drawGameScene(g);
         this.drawEffectSprites(g);
         this.drawFish(g);
         drawActors(g, true);
         this.drawMeter(g);
         if (GameState.actorList == null) {
            for(int i = 0; i < game.explosionPoints.length; ++i) {
               int index;
               if ((index = game.explosionPoints[i]) < GameState.activeCount) {
                  // position interpolated along the trail, eight steps per segment
                  int fraction = (index % 8 << 10) / 8;
                  int point = index / 8 << 1;
                  int x = GameState.lerp(GameState.trail[point], GameState.trail[point + 2], 0L, 1024L, fraction);
                  int y = GameState.lerp(GameState.trail[point + 1], GameState.trail[point + 3], 0L, 1024L, fraction);
                  explosionSprite.draw(g, 0, GameState.nowMillis, x, y, (byte)0, true);
               }
            }
         }

         drawHud(g);
         if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
            GameMIDlet.font.drawWrapped(g, GameMIDlet.texts[11], 10, 50, 156, 62, 3);
         }
         break;
      case 4:
         this.drawGameScene(g);
         this.drawEffectSprites(g);
         this.drawFish(g);
         drawActors(g, false);
         if (GameState.lives <= 1) {
            GameMIDlet.font.drawWrapped(g, GameMIDlet.texts[10], 10, 50, 156, 62, 3);
         }
         break;
      default:
         if (GameState.lastResult >= 0) {
            int shakeX = 0;
            int shakeY = 0;
            if (game.shakeUntil >= GameState.nowMillis) {
               redrawPending = true;
               shakeX = GameMIDlet.random.nextInt() % 3;
               shakeY = GameMIDlet.random.nextInt() % 3;
               g.translate(shakeX, shakeY);
            }

            if (redrawPending) {
               this.drawGameScene(g);
            } else {
               this.drawBlinkIcon(g);
               g.setClip(0, 0, 176, 189);
               g.drawImage(backBuffer, 0, 0, 20);
            }

            this.drawMeter(g);
            if (++this.animTick >= 3) {
               this.animOffset += this.animDirection;
               if (this.animOffset >= 5) {
                  this.animDirection = -1;
                  this.animOffset = this.animOffset - 1;
               } else if (this.animOffset < 0) {
                  this.animDirection = 1;
                  this.animOffset = this.animOffset + 2;
               }

               this.animTick = 0;
            }

            // the trail dots ping-pong through the frames of the way image
            int step = -this.animDirection;
            int frame = this.animOffset;

            for(int i = 0; i < GameState.trail.length; i += 2) {
               int x = GameState.trail[i] - 6;
               int y = GameState.trail[i + 1] - 6;
               g.clipRect(x, y, 12, 12);
               if ((frame += step) >= 5) {
                  step = -1;
                  --frame;
               } else if (frame < 0) {
                  step = 1;
                  frame += 2;
               }

               g.drawImage(wayImage, x - 12 * frame, y, 20);
               g.setClip(0, 0, 176, 189);
            }

            g.setClip(0, 0, 176, 189);
            this.drawEffectSprites(g);
            this.updateJellyfish(g);
            this.drawFish(g);
            drawActors(g, true);
            ActorNode.drawBubble(g, game.cursorX, game.cursorY, game.cursorColor);
            popSprite.draw(g, 0, GameState.nowMillis, this.popX, this.popY, true);
            if (Math.abs(game.cursorX - this.popX) > 15 || game.cursorY - this.popY > 15) {
               this.popX = game.cursorX;
               this.popY = game.cursorY - 10;
            }

            drawTrajectories(g);
            if (GameState.flashUntil >= GameState.nowMillis) {
               this.initWaves();
               this.drawWaves(g, game.flashColor);
            }

            drawHud(g);
            if (shakeX != 0 || shakeY != 0) {
               g.translate(-shakeX, -shakeY);
            }
         }
      }

   }

   private void drawSplash(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(-6697984);
      g.fillRect(0, 0, 176, 220);
      int zedY = 0;
      if (this.logoY + 5 - (this.panelHeightExtra >> 10) < this.zedImage.getHeight()) {
         zedY = this.logoY + 5 - (this.panelHeightExtra >> 10) - this.zedImage.getHeight();
      }

      g.drawImage(this.zedImage, this.logoX - (this.slideX >> 10) + (this.slideOutX >> 10), zedY, 20);
      g.setColor(-16777216);
      g.fillRoundRect(this.zedOffsetX - (this.slideX >> 10), this.logoY + 5 - (this.panelHeightExtra >> 10), this.sceneWidth + (this.panelWidthExtra >> 10), this.sceneHeight + (this.panelHeightExtra >> 10 << 1), 19, 19);
      g.drawImage(this.logoImage, this.logoX - (this.slideX >> 10) + (this.slideOutX >> 10), this.logoCenterY, 0);
   }

   private static void drawProgressBar(Graphics g) {
      int barWidth = loadProgress >= loadTotal ? 118 : 118 * loadProgress / loadTotal;
      g.setColor(65280);
      g.fillRect(29, 211, barWidth, 2);
   }

   private void drawLoadingScreen(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(28354);
      g.fillRect(0, 0, 176, 220);
      if (loadingImage == null) {
         loadingImage = loadImage("3.png");
      }

      if (loadingImage != null) {
         g.drawImage(loadingImage, 0, 219, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (titleText != null) {
         g.setClip(0, 0, 176, 220);
         GameMIDlet.font.drawWrapped(g, titleText, 20, 73, 136, 32, 3);
      }

      if (this.winImage != null) {
         g.setClip(111, 7, 49, 47);
         g.drawImage(this.winImage, 47, 7, 20);
         g.setClip(19, 10, 24, 21);
         g.drawImage(this.winImage, -20, 10, 20);
         g.setClip(4, 191, 24, 21);
         g.drawImage(this.winImage, -35, 191, 20);
         g.setClip(71, 25, 24, 21);
         g.drawImage(this.winImage, 32, 4, 20);
         g.setClip(149, 190, 24, 21);
         g.drawImage(this.winImage, 110, 169, 20);
         g.setClip(11, 61, 39, 12);
         g.drawImage(this.winImage, 11, 27, 20);
         g.setClip(50, 61, 39, 12);
         g.drawImage(this.winImage, 50, 27, 20);
         g.setClip(88, 61, 39, 12);
         g.drawImage(this.winImage, 88, 50, 20);
         g.setClip(128, 61, 39, 12);
         g.drawImage(this.winImage, 128, 50, 20);
         g.setClip(10, 161, 39, 12);
         g.drawImage(this.winImage, 10, 138, 20);
         g.setClip(49, 161, 39, 12);
         g.drawImage(this.winImage, 49, 138, 20);
         g.setClip(88, 161, 39, 12);
         g.drawImage(this.winImage, 88, 161, 20);
         g.setClip(127, 161, 39, 12);
         g.drawImage(this.winImage, 127, 161, 20);
      }

      g.setClip(0, 0, 176, 220);
      if (popSprite != null) {
         int bubbleY;
         if ((bubbleY = (int)GameState.fixedToInt(loadingBubbleY, 10)) <= 0) {
            loadingBubbleY = 897024;
            bubbleY = 876;
         }

         popSprite.draw(g, 0, System.currentTimeMillis(), 88, bubbleY, true);
      }

      g.setClip(0, 0, 176, 220);
      drawProgressBar(g);
      if (footerText != null) {
         GameMIDlet.textFont.drawWrapped(g, footerText, 20, 94, 136, 63, 3);
      }

      if (statusText != null && blinkOn) {
         GameMIDlet.textFont.drawWrapped(g, statusText, 25, 158, 126, 64, 3);
      }

   }

   private void drawEndScreen(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(28354);
      g.fillRect(0, 0, 175, 219);
      if (loadingImage == null) {
         loadingImage = loadImage("3.png");
      }

      g.drawImage(loadingImage, 0, 219, Graphics.BOTTOM | Graphics.LEFT);
      g.setClip(14, 96, 49, 47);
      g.drawImage(this.winImage, -50, 96, 20);
      g.setClip(116, 95, 49, 47);
      g.drawImage(this.winImage, 52, 95, 20);
      g.setClip(67, 102, 24, 21);
      g.drawImage(this.winImage, 28, 102, 20);
      g.setClip(146, 170, 24, 21);
      g.drawImage(this.winImage, 107, 170, 20);
      g.setClip(95, 125, 24, 21);
      g.drawImage(this.winImage, 56, 104, 20);
      g.setClip(14, 179, 24, 21);
      g.drawImage(this.winImage, -25, 158, 20);
      g.setClip(0, 0, 176, 220);
      this.bigFishSprite.draw(g, 0, System.currentTimeMillis(), 40, 149, true);
      g.setClip(0, 0, 176, 220);
      GameMIDlet.textFont.drawWrapped(g, GameMIDlet.texts[68], 13, 15, 150, 68, 3);
   }

   public final void paint(Graphics g) {
      if (loading) {
         this.drawLoadingScreen(g);
      } else if (overlay != null) {
         overlay.paint(g);
      } else {
         this.frameDelta = System.currentTimeMillis() - this.lastPaintTime;
         this.lastPaintTime = System.currentTimeMillis();
         switch(screen) {
         case 0:
            this.drawSplash(g);
            break;
         case 1:
            this.drawState(g);
            break;
         case 2:
            if (!game.gameOver) {
               this.drawPlayScreen(g);
            } else {
               this.drawMenu(g);
            }
            break;
         case 3:
            this.drawEndScreen(g);
         }

      }
   }

   public static final void loadLanguage(int language) {
      GameCanvas.language = language;
      midlet.languageIndex = language + 1;
      String scoresFile;
      switch(language) {
      case 0:
         GameMIDlet.texts = GameMIDlet.loadStrings("langen.dat");
         scoresFile = "HighScoresen.dat";
         break;
      case 1:
         GameMIDlet.texts = GameMIDlet.loadStrings("langes.dat");
         scoresFile = "HighScoreses.dat";
         break;
      case 2:
         GameMIDlet.texts = GameMIDlet.loadStrings("langde.dat");
         scoresFile = "HighScoresde.dat";
         break;
      case 3:
         GameMIDlet.texts = GameMIDlet.loadStrings("langit.dat");
         scoresFile = "HighScoresit.dat";
         break;
      default:
         GameMIDlet.texts = GameMIDlet.loadStrings("langfr.dat");
         scoresFile = "HighScoresfr.dat";
      }

      GameMIDlet.dialogTexts = GameMIDlet.loadStrings(scoresFile);
   }

   public final void processKeys() {
      while(keypad.pending) {
         char key = keypad.nextChar();
         switch(keypad.mode) {
         case 0: {
            if (loading) {
               if (loadProgress >= loadTotal) {
                  loading = false;
                  keypad.reset();
               }
               continue;
            }

            if (overlay != null) {
               overlay.handleKey(key);
               continue;
            }

            int newState;
            switch(screen) {
            case 0:
               nextScreen = 1;
               if (firstRun) {
                  firstRun = false;
                  language = 0;
                  menuState = 6;
                  continue;
               }

               languageChosen = true;
               newState = 17;
               break;
            case 1:
               if (menuState == 0) {
                  this.checkCheat(key - 48);
               }

               switch(key) {
               case '\0':
               case '\u0002':
               case '5':
                  if (menuState == 17) {
                     musicOn = true;
                     languageChosen = true;
                     menuState = 0;
                     break;
                  }

                  this.selectMenuItem();
                  continue;
               case '\u0001':
                  if (menuState == 17) {
                     musicOn = false;
                     languageChosen = true;
                     menuState = 0;
                     break;
                  }

                  if (menuState != 0) {
                     menuState = 0;
                     break;
                  }

                  continue;
               case '\u0003':
               case '4':
                  if (menuItems != null && menuItems.length > 1) {
                     marqueeTicks = 0;
                     selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
                     if (menuState == 6) {
                        loadLanguage(selectedIndex);
                        break;
                     }
                  }

                  continue;
               case '\u0004':
               case '6':
                  if (menuItems != null && menuItems.length > 1) {
                     marqueeTicks = 0;
                     selectedIndex = (selectedIndex + 1) % menuItems.length;
                     if (menuState == 6) {
                        loadLanguage(selectedIndex);
                        break;
                     }
                  }

                  continue;
               case '\u0005':
               case '2':
                  if (menuState != 15 && menuState != 16 && menuState != 11) {
                     if (!languageChosen && menuState == 6) {
                        selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
                        loadLanguage(selectedIndex);
                        break;
                     }

                     continue;
                  }

                  this.scrollY -= 10;
                  if (this.scrollY < 0) {
                     this.scrollY = 0;
                  }

                  continue;
               case '\u0006':
               case '8':
                  if (menuState != 15 && menuState != 16 && menuState != 11) {
                     if (!languageChosen && menuState == 6) {
                        selectedIndex = (selectedIndex + 1) % menuItems.length;
                        loadLanguage(selectedIndex);
                        break;
                     }

                     continue;
                  }

                  this.scrollY += 10;
                  if (this.scrollY > this.scrollMax) {
                     this.scrollY = this.scrollMax;
                  }

                  continue;
               default:
                  continue;
               }

               this.rebuildMenu();
               continue;
            default:
               switch(key) {
               case '\0':
               case '\u0002':
               case '5':
                  this.selectMenuItem();
                  continue;
               case '\u0001':
                  switch(menuState) {
                  case 11:
                     newState = 8;
                     break;
                  case 13:
                     game.reset();
                     redrawPending = true;
                     continue;
                  default:
                     newState = 13;
                  }
                  break;
               case '\u0005':
               case '2':
                  if (menuItems != null) {
                     selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
                  }

                  if (menuState == 11) {
                     this.scrollY -= 10;
                     if (this.scrollY < 0) {
                        this.scrollY = 0;
                     }
                  }

                  continue;
               case '\u0006':
               case '8':
                  if (menuItems != null) {
                     selectedIndex = (selectedIndex + 1) % menuItems.length;
                  }

                  if (menuState == 11) {
                     this.scrollY += 10;
                     if (this.scrollY > this.scrollMax) {
                        this.scrollY = this.scrollMax;
                     }
                  }

                  continue;
               default:
                  continue;
               }
               break;
            }

            menuState = newState;
            this.rebuildMenu();
            continue;
         }
         default:
         }
      }
   }

   private void selectMenuItem() {
      switch(screen) {
      case 1:
         switch(menuState) {
         case 0:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[19])) {
               menuState = 1;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[22])) {
               menuState = 3;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[12])) {
               menuState = 6;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[23])) {
               if (!NetworkRequest.rankingEnabled) {
                  return;
               }

               menuState = 4;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[24])) {
               if (!NetworkRequest.webScoreEnabled) {
                  return;
               }

               menuState = 7;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[25])) {
               menuState = 8;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[29])) {
               menuState = 12;
            } else {
               if (!menuItems[selectedIndex].startsWith(GameMIDlet.texts[2])) {
                  return;
               }

               running = false;
               GameState.exit();
               return;
            }
            break;
         case 1:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[0])) {
               --GameState.lastResult;
               GameState.needsRefresh = true;
               nextScreen = 2;
               return;
            }

            if (!menuItems[selectedIndex].startsWith(GameMIDlet.texts[20])) {
               return;
            }

            menuState = 2;
            break;
         case 2:
            GameState.newGame();
            GameState.needsRefresh = true;
            nextScreen = 2;
            return;
         case 3:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[30])) {
               musicOn = !musicOn;
               if (musicOn) {
                  if (Storage.currentTrack() != menuMidiId) {
                     startTrack(menuMidiId, true);
                  }
               } else {
                  stopTrack();
               }
               break;
            }

            if (!menuItems[selectedIndex].startsWith(GameMIDlet.texts[12])) {
               return;
            }

            menuState = 6;
            break;
         case 4:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[69])) {
               menuState = 15;
            } else {
               if (!menuItems[selectedIndex].startsWith(GameMIDlet.texts[70])) {
                  return;
               }

               menuState = 16;
            }
            break;
         case 6:
            menuState = !languageChosen ? 17 : 0;
            break;
         case 8:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[26])) {
               menuState = 9;
            } else if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[27])) {
               menuState = 10;
            } else {
               if (!menuItems[selectedIndex].startsWith(GameMIDlet.texts[28])) {
                  return;
               }

               menuState = 11;
            }
            break;
         case 15:
         case 16:
            menuState = 0;
            break;
         default:
            return;
         }

         this.rebuildMenu();
         break;
      default:
         switch(menuState) {
         case 8:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[26])) {
               menuState = 9;
               this.rebuildMenu();
               return;
            }

            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[27])) {
               menuState = 10;
               this.rebuildMenu();
               return;
            }

            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[28])) {
               menuState = 11;
               this.rebuildMenu();
               return;
            }
            break;
         case 11:
            menuState = 8;
            this.rebuildMenu();
            return;
         default:
            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[0])) {
               game.reset();
               redrawPending = true;
               return;
            }

            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[30])) {
               musicOn = !musicOn;
               if (!musicOn) {
                  stopTrack();
               } else {
                  if (Storage.currentTrack() != gameMidiId) {
                     startTrack(gameMidiId, false);
                     this.lastTrackStart = System.currentTimeMillis();
                  }
               }

               this.rebuildMenu();
               return;
            }

            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[25])) {
               menuState = 8;
               this.rebuildMenu();
               return;
            }

            if (menuItems[selectedIndex].startsWith(GameMIDlet.texts[2])) {
               score = game.scoreValue;
               GameState.nextState = 5;
               nextScreen = 1;
               menuState = 0;
            }
         }
      }

   }

   private static void submitScore() throws Exception {
      int prefix = Integer.parseInt(NetworkRequest.sessionData.substring(0, 3));
      byte[] session = hexToBytes(NetworkRequest.sessionData.substring(3));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeShort(prefix);
      out.write(session);
      out.write(3);
      out.write(1);
      out.writeInt(1001);
      String payload = toHex(padAndEncrypt(bytes.toByteArray()), false);
      midlet.platformRequest((new StringBuffer()).append(NetworkRequest.buildUrl(1)).append("?dat=").append(payload).toString());
      running = false;
   }

   private static byte[] hexToBytes(String hex) {
      byte[] result = new byte[hex.length() / 2];

      for(int i = 0; i < result.length; ++i) {
         int pos = i * 2;
         result[i] = (byte)Integer.parseInt(hex.substring(pos, pos + 2), 16);
      }

      return result;
   }

   private static byte[] padAndEncrypt(byte[] data) {
      int blocks = data.length / 8;
      if (data.length % 8 > 0) {
         ++blocks;
      }

      byte[] padded;
      byte[] result = new byte[(padded = new byte[blocks * 8]).length];
      System.arraycopy(data, 0, padded, 0, data.length);

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(xteaBlock(padded, i * 8, false), 0, result, i * 8, 8);
      }

      return result;
   }

   // TEA-family block cipher on two little-endian 32-bit words, 32 rounds
   private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
      int v0 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset++] << 24;
      int v1 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset] << 24;
      int rounds = 32;
      if (!decrypt) {
         int sum = 0;

         while(rounds-- > 0) {
            v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
            sum -= 1640531527;
            v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
         }
      } else {
         int sum = -957401312;

         while(rounds-- > 0) {
            v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + teaKey[sum >> 11 & 3];
            sum += 1640531527;
            v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + teaKey[sum & 3];
         }
      }

      byte[] block;
      (block = new byte[8])[0] = (byte)v0;
      block[1] = (byte)(v0 >>> 8);
      block[2] = (byte)(v0 >>> 16);
      block[3] = (byte)(v0 >>> 24);
      block[4] = (byte)v1;
      block[5] = (byte)(v1 >>> 8);
      block[6] = (byte)(v1 >>> 16);
      block[7] = (byte)(v1 >>> 24);
      return block;
   }

   private static String toHex(byte[] data, boolean spaced) {
      StringBuffer buffer = new StringBuffer(data.length * 2);

      for(int i = 0; i < data.length; ++i) {
         int value;
         if ((value = data[i] & 255) < 16) {
            buffer.append('0');
         }

         buffer.append(Integer.toHexString(value));
         if (spaced) {
            buffer.append(' ');
         }
      }

      return buffer.toString().toUpperCase();
   }

   private void ensureRegistered(StringBuffer nickname, String[] texts, Notifier font, int color) {
      if (GameMIDlet.playerName.toString().equals("")) {
         if (MessageBox.ask(GameMIDlet.dialogTexts[2], GameMIDlet.textFont, 6967606, 1) == 2) {
            GameState.newGame();
            GameState.needsRefresh = true;
            menuState = 0;
            this.rebuildMenu();
            return;
         }

         try {
            boolean done = false;

            while(!done) {
               NetworkRequest request = new NetworkRequest(3, new ByteArrayOutputStream());
               Thread thread;
               (thread = new Thread(request)).start();
               MessageBox.waitFor(texts[8], font, color, thread);
               if (request.status == 0) {
                  done = true;
                  nickname.delete(0, nickname.length());
                  if (request.input != null) {
                     request.input.close();
                  }

                  if (request.connection != null) {
                     request.connection.close();
                  }

                  System.gc();
                  this.promptNickname(GameMIDlet.playerName, GameMIDlet.dialogTexts, GameMIDlet.textFont, 6967606);
                  continue;
               }

               done = this.handleTransferResult(nickname, request, texts, font, color);
               if (request.input != null) {
                  request.input.close();
               }

               if (request.connection != null) {
                  request.connection.close();
               }

               System.gc();
            }

            return;
         } catch (Exception e) {
            MessageBox.ask((new StringBuffer()).append("-6: ").append(texts[7]).toString(), font, color, 0);
            GameState.needsRefresh = true;
            menuState = 0;
            this.rebuildMenu();
            return;
         }
      }
   }

   private void registerNickname(StringBuffer nickname, String[] texts, Notifier font, int color) {
      try {
         boolean done = false;

         while(!done) {
            NetworkRequest request = new NetworkRequest(2, new ByteArrayOutputStream());
            Thread thread = new Thread(request);
            request.output.write(pendingNickname.getBytes());
            thread.start();
            MessageBox.waitFor(texts[6], font, color, thread);
            if (request.status == 0) {
               nickname.delete(0, nickname.length());
               nickname.insert(0, pendingNickname);
               GameMIDlet.saveProgress();
               done = true;
            } else {
               done = this.handleTransferResult(nickname, request, texts, font, color);
            }

            if (request.input != null) {
               request.input.close();
            }

            if (request.connection != null) {
               request.connection.close();
            }

            System.gc();
         }

      } catch (Exception e) {
         MessageBox.ask((new StringBuffer()).append("-6: ").append(texts[7]).toString(), font, color, 0);
      }
   }

   private boolean handleTransferResult(StringBuffer nickname, NetworkRequest request, String[] texts, Notifier font, int color) throws Exception {
      switch(request.status) {
      case 1:
         MessageBox.ask(texts[9], font, color, 0);
         menuState = 0;
         this.rebuildMenu();
         return true;
      case 2:
         MessageBox.ask(texts[10], font, color, 0);
         this.promptNickname(nickname, texts, font, color);
         return true;
      case 3: {
         String suggested = NetworkRequest.readText(request.input).toUpperCase();
         if (MessageBox.ask((new StringBuffer()).append(texts[11]).append(" ").append(suggested).toString(), font, color, 1) == 2) {
            this.promptNickname(nickname, texts, font, color);
            return true;
         }

         pendingNickname = suggested;
         break;
      }
      case 4: {
         String assigned = NetworkRequest.readText(request.input).toUpperCase();
         MessageBox.ask((new StringBuffer()).append(texts[13]).append(" ").append(assigned).toString(), font, color, 0);
         nickname.delete(0, nickname.length());
         nickname.insert(0, assigned);
         GameMIDlet.saveProgress();
         return true;
      }
      case 5:
         MessageBox.ask(texts[12], font, color, 0);
         pendingNickname = "";
         menuState = 0;
         this.rebuildMenu();
         return true;
      case 6:
         if (MessageBox.ask((new StringBuffer()).append(String.valueOf((byte)request.input.read())).append(": ").append(texts[7]).append(". ").append(texts[14]).toString(), font, color, 1) == 2) {
            pendingNickname = "";
            menuState = 0;
            this.rebuildMenu();
            return true;
         }
         break;
      case 7:
         if (MessageBox.ask(texts[1], font, color, 1) == 1) {
            nickname.delete(0, nickname.length());
            GameMIDlet.saveProgress();
            this.promptNickname(nickname, texts, font, color);
         } else {
            pendingNickname = "";
            nickname.delete(0, nickname.length());
            GameMIDlet.saveProgress();
            menuState = 0;
            this.rebuildMenu();
         }

         return true;
      default:
         if (MessageBox.ask((new StringBuffer()).append(texts[7]).append(". ").append(texts[14]).toString(), font, color, 1) == 2) {
            pendingNickname = "";
            menuState = 0;
            this.rebuildMenu();
            return true;
         }
      }

      return false;
   }

   private void postScore(StringBuffer nickname, String[] texts, Notifier font, int color) throws Exception {
      try {
         boolean done = false;

         while(!done) {
            NetworkRequest request = new NetworkRequest(0, new ByteArrayOutputStream());
            Thread thread = new Thread(request);
            DataOutputStream out;
            writeScore(out = new DataOutputStream(request.output));
            thread.start();
            MessageBox.waitFor(texts[6], font, color, thread);
            out.close();
            if (request.status == 0) {
               this.readHighScores(new DataInputStream(request.input), request);
               GameMIDlet.saveProgress();
               done = true;
            } else {
               done = this.handleTransferResult(nickname, request, texts, font, color);
            }

            if (request.input != null) {
               request.input.close();
            }

            if (request.connection != null) {
               request.connection.close();
            }

            System.gc();
         }

      } catch (Exception e) {
         MessageBox.ask((new StringBuffer()).append("-6: ").append(texts[7]).toString(), font, color, 0);
         throw e;
      }
   }

   private void fetchRanking(StringBuffer nickname, String[] texts, Notifier font, int color) throws Exception {
      try {
         boolean done = false;

         while(!done) {
            NetworkRequest request = new NetworkRequest(1, new ByteArrayOutputStream());
            Thread thread = new Thread(request);
            DataOutputStream out;
            writeTransferMode(out = new DataOutputStream(request.output));
            thread.start();
            MessageBox.waitFor(texts[6], font, color, thread);
            out.close();
            if (request.status == 0) {
               DataInputStream in = new DataInputStream(request.input);
               if (request.status == 0) {
                  this.readHighScores(in, request);
               } else {
                  this.handleTransferResult(nickname, request, texts, font, color);
               }

               done = true;
            } else {
               done = this.handleTransferResult(nickname, request, texts, font, color);
            }

            if (request.input != null) {
               request.input.close();
            }

            if (request.connection != null) {
               request.connection.close();
            }

            System.gc();
         }

      } catch (Exception e) {
         MessageBox.ask((new StringBuffer()).append("-6: ").append(texts[7]).toString(), font, color, 0);
         throw e;
      }
   }

   private void promptNickname(StringBuffer nickname, String[] texts, Notifier font, int color) {
      pendingNickname = MessageBox.inputText(texts[5], font, color, 3, 8);
      if (!pendingNickname.equals("")) {
         this.registerNickname(nickname, texts, font, color);
      } else {
         menuState = 0;
         this.rebuildMenu();
      }
   }

   private static void writeScore(DataOutputStream out) throws IOException {
      out.writeByte(1);
      out.writeByte(1);
      out.writeByte(3);
      out.writeLong(score);
      out.writeByte(9);
   }

   private static void writeTransferMode(DataOutputStream out) throws IOException {
      out.writeByte(transferMode);
      out.writeByte(9);
   }

   private void readHighScores(DataInputStream in, NetworkRequest request) throws IOException {
      this.newEntryCount = 0;
      byte count;
      if ((count = in.readByte()) == 0) {
         this.highScores = null;
      } else {
         int ownRank = in.readInt();
         this.highScores = new ScoreEntry[count];

         for(int i = 0; i < this.highScores.length; ++i) {
            this.highScores[i] = new ScoreEntry();
            this.highScores[i].rank = i + 1;
            this.highScores[i].name = NetworkRequest.readText(request.input);
            byte[] tag = new byte[3];
            in.read(tag);
            this.highScores[i].tag = new String(tag);
            this.highScores[i].score = in.readLong();
         }

         // a rank below the list is shown on the last entry
         if (ownRank > count) {
            this.highScores[count - 1].rank = ownRank;
            ++this.newEntryCount;
         }
      }
   }

   private long elapsedMillis() {
      long now;
      long elapsed = (now = System.currentTimeMillis()) - this.lastFrameTime;
      if (loading) {
         elapsed = 0L;
      }

      this.lastFrameTime = now;
      return elapsed >= 60L ? 60L : elapsed;
   }

   private void changeScreen() {
      if (screen != nextScreen) {
         keypad.reset();
         this.releaseScreenResources();
         screen = nextScreen;
         this.enterScreen();
      }
   }

   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void gameLoop() {
      running = true;
      this.stateStartTime = this.lastFrameTime = System.currentTimeMillis();
      this.stepMillis = 0;

      while(running) {
         switch(screen) {
         case 0:
            this.processKeys();
            this.updateSlide();
            break;
         case 1:
            marqueeTicks += (int)(this.frameDelta * 50L);
            this.processKeys();
            break;
         case 3:
            if (this.stateStartTime <= System.currentTimeMillis()) {
               GameState.lastResult = -1;
               GameState.needsRefresh = true;
               nextScreen = 2;
            }
            break;
         default:
            if (!game.gameOver) {
               // restart the game music once a minute
               if (musicOn && this.lastTrackStart + 60000L < System.currentTimeMillis()) {
                  startTrack(gameMidiId, false);
                  this.lastTrackStart = System.currentTimeMillis();
               }

               this.stepMillis += (int)this.elapsedMillis();

               // fixed 20 ms game steps
               while(this.stepMillis > 20 && game.gameMode != 5 && running && !game.gameOver) {
                  game.tick();
                  this.stepMillis -= 20;
               }
            } else {
               this.processKeys();
            }
         }

         this.changeScreen();
         if (running) {
            this.refresh();
         }

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      stopTrack();
   }

   static class ScoreEntry {
      public int rank;
      public String tag;
      public String name;
      public long score;
   }
}
