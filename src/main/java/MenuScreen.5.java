import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas {
   public static final int[] subScreenIds = {60, 61, 62};
   public static final int[] popupScreenIds = {77, 81};
   public static Image overlayImage;
   public static int[] carUnlocked;
   public static int[] trackUnlocked;
   public static int[][] carStats;
   public static boolean menuFlag;
   public static boolean effectsFlag;
   public static int screenId;
   public static byte loadMode;
   public static boolean fullRedraw;
   public static boolean keepSelection;
   public static long screenTicks;
   public static int highlightFrame;
   public static int arrowFrame;
   public static Image backgroundImage;
   public static Image headerImage;
   public static Image altBackgroundImage;
   public static Image menuFrameImage;
   public static Image cornerImage;
   public static Image previewImage;
   public static Image titleBarImage;
   public static Image footerImage;
   public static Image iconSheet;
   public static String progressText;
   public static int[] cursor;
   public static int cursorDelta;
   public static boolean selectEnabled;
   public static boolean[] dirtyRows;
   public static int[] itemValues;
   public static int menuCounter;
   public static byte[] saveData;
   public static int scrollOffset;
   public static int targetX;
   public static int targetY;
   public static int[][][] trackOutlines;
   public static boolean vibrationEnabled;
   public static boolean soundEnabled;
   public static int[] bestTimes;
   public static int secondaryCar;
   public static int primaryCar;
   public static int pendingScreen;
   public static int screenParam;
   public static int scrollTarget;
   public static int outlineIndex;
   public static int scrollPosition;
   public static int itemCount;
   public static int itemHeight;
   public static Sprite[] sprites;
   public static int[] frameBounds;
   public static int listTop;
   public static int listBottom;
   public static int listOffset;
   public static int listLength;
   public static Sprite[] fonts;
   public static int[] barBounds;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public static int trackIconIndex;

   // Moves the cursor of the given row; returns true when the selection was confirmed.
   private static boolean updateCursor(int index, int count, boolean useAltKeys, boolean wrap) {
      cursorDelta = 0;
      // Confirm always returns true, even when no sound plays; the sound rules below test
      // cursor[0], not cursor[index].
      if (selectEnabled && (GameCanvas.wasPressed(5) || GameCanvas.wasPressed(18))) {
         if (cursor[0] != 2 && screenId != 16) {
            // On screen 49 the confirm sound plays only for a nonzero trackUnlocked entry, or when
            // trackUnlocked is null. On screen 60 it is silent for item 0.
            if (screenId == 49) {
               if (trackUnlocked != null && trackUnlocked[cursor[0]] != 0) {
                  playSound(5);
               } else if (trackUnlocked == null) {
                  playSound(5);
               }
            } else if (screenId == 60) {
               if (cursor[0] != 0) {
                  playSound(5);
               }
            } else {
               playSound(5);
            }
         } else if (screenId == 14 && cursor[0] == 2) {
            playSound(5);
         }
         return true;
      }
      // useAltKeys swaps the step keys from 3/4 to 1/2. Both directions are checked, so if both
      // keys are pressed in one frame the moves cancel and cursorDelta ends at 1.
      if (GameCanvas.wasPressed(useAltKeys ? 1 : 3)) {
         playSound(6);
         cursorDelta = -1;
         // Without wrap the cursor stays at 0, but cursorDelta and the dirty flag are still set.
         if (cursor[index] == 0) {
            if (wrap) {
               cursor[index] = count - 1;
            }
         } else {
            cursor[index] = cursor[index] - 1;
         }
         // Marks the row for redraw even when the value did not change.
         dirtyRows[index] = true;
      }
      if (GameCanvas.wasPressed(useAltKeys ? 2 : 4)) {
         cursorDelta = 1;
         // Screen 12 plays no sound when stepping forward.
         if (screenId != 12) {
            playSound(6);
         }
         if (cursor[index] == count - 1) {
            if (wrap) {
               cursor[index] = 0;
            }
         } else {
            cursor[index] = cursor[index] + 1;
         }
         dirtyRows[index] = true;
      }
      return false;
   }

   private static void drawBackground() {
      if (screenId == 13) {
         drawImage(altBackgroundImage, 0, 0, 0);
         return;
      }
      drawImage(backgroundImage, 0, 0, 0);
   }

   private static void drawHeader() {
      int width = headerImage.getWidth();
      int height = headerImage.getHeight();
      drawRegion(headerImage, 0, 0, width, height, 0, 0, 5, 20);
   }

   private static void drawCorner() {
      int width = cornerImage.getWidth();
      int height = cornerImage.getHeight();
      drawRegion(cornerImage, 0, 0, width, height, 0, 132, 1, 24);
   }

   private static void drawTitleBar(int y) {
      int width = titleBarImage.getWidth();
      int height = titleBarImage.getHeight();
      drawRegion(titleBarImage, 0, 0, width, height, 0, 0, y, 20);
   }

   // Draws one cell of the 3x3 icon sheet.
   private static void drawIcon(int index, int x, int y) {
      int width = iconSheet.getWidth();
      int height = iconSheet.getHeight();
      GameCanvas.graphics.drawRegion(iconSheet, width / 3 * (index % 3), height / 3 * (index / 3), width / 3, height / 3, 0, x, y, 20);
   }

   private static void drawFooter() {
      int width = footerImage.getWidth();
      int height = footerImage.getHeight();
      // Centres the footer on x = 66, the middle of the 132-pixel-wide screen.
      drawRegion(footerImage, 0, 0, width, height, 0, 66 - width / 2, 162, 20);
   }

   // Draws the rotating outline of the selected track, optionally shaded by depth.
   private static void drawTrackOutline(int x, int y, int color, boolean shaded) {
      int lastX = 0;
      int lastY = 0;
      int red = 0;
      int green = 0;
      int blue = 0;
      // cursor[0] indexes trackOutlines directly, so it must stay below the number of outlines.
      int[][] outline = trackOutlines[cursor[0]];
      if (shaded) {
         red = (color & 0xff0000) >> 16;
         green = (color & 0xff00) >> 8;
         blue = color & 0xff;
      }
      // Runs 37 times over 36 points so the last segment joins point 35 back to point 0; pass 0
      // only seeds lastX and lastY and draws nothing.
      for (int i = 0; i <= 36; i++) {
         int point = i % 36;
         // Every point shares the same offset of ticks >> 4, so the whole outline turns one angle
         // step every 16 ticks.
         int angle = (GameCanvas.ticks >> 4) + outline[0][point];
         // Scales the stored radius and height to a third; for example 300 * 2 = 600, / 3 = 200, /
         // 2 = 100.
         int radius = outline[1][point] * 2 / 3 / 2;
         int height = outline[2][point] * 2 / 3 / 2;
         int pointX = GameCanvas.fixedMul(radius, GameCanvas.cos(angle));
         int depth = GameCanvas.fixedMul(radius, GameCanvas.sin(angle));
         // tilt the point around the horizontal axis
         int tilted = GameCanvas.fixedSub(GameCanvas.fixedMul(height, GameCanvas.sin(381)), GameCanvas.fixedMul(depth, GameCanvas.cos(381)));
         int pointY = GameCanvas.fixedAdd(GameCanvas.fixedMul(tilted, GameCanvas.cos(381)), GameCanvas.fixedMul(depth, GameCanvas.sin(381)));
         // The distance is taken before the zero check below, so replacing a zero depth with 2048
         // changes only the shade factor and never the projection.
         int distance = GameCanvas.fixedAdd(1359872, depth);
         if (depth == 0) {
            depth = 2048;
         }
         // perspective projection onto the screen
         int projectedX = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointX, 950272), distance);
         int projectedY = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointY, 950272), distance);
         int screenX = x + GameCanvas.fromFixed(projectedX);
         int screenY = y - GameCanvas.fromFixed(projectedY);
         if (i > 0) {
            if (shaded) {
               // The shade factor is held between 2048 and 4096 in fixed-point units and scales
               // each colour channel before fromFixed.
               int shade = clamp(2048, 4096, GameCanvas.fixedDiv(depth, 950272));
               GameCanvas.setRgb(GameCanvas.fromFixed(red * shade), GameCanvas.fromFixed(green * shade), GameCanvas.fromFixed(blue * shade));
            } else {
               GameCanvas.setColor(color);
            }
            // Four lines offset by one pixel up, down and right give a stroke about three pixels
            // thick.
            drawLine(lastX, lastY - 1, screenX, screenY - 1);
            drawLine(lastX, lastY, screenX, screenY);
            drawLine(lastX, lastY + 1, screenX, screenY + 1);
            drawLine(lastX + 1, lastY, screenX + 1, screenY);
         }
         lastX = screenX;
         lastY = screenY;
      }
   }

   // Same as drawTrackOutline, for the outline at outlineIndex.
   private static void drawIndexedOutline(int x, int y, int color, boolean shaded) {
      int lastX = 0;
      int lastY = 0;
      int red = 0;
      int green = 0;
      int blue = 0;
      int[][] outline = trackOutlines[outlineIndex];
      if (shaded) {
         red = (color & 0xff0000) >> 16;
         green = (color & 0xff00) >> 8;
         blue = color & 0xff;
      }
      for (int i = 0; i <= 36; i++) {
         int point = i % 36;
         int angle = (GameCanvas.ticks >> 4) + outline[0][point];
         int radius = outline[1][point] / 2 * 2 / 3;
         int height = outline[2][point] / 2 * 2 / 3;
         int pointX = GameCanvas.fixedMul(radius, GameCanvas.cos(angle));
         int depth = GameCanvas.fixedMul(radius, GameCanvas.sin(angle));
         // tilt the point around the horizontal axis
         int tilted = GameCanvas.fixedSub(GameCanvas.fixedMul(height, GameCanvas.sin(381)), GameCanvas.fixedMul(depth, GameCanvas.cos(381)));
         int pointY = GameCanvas.fixedAdd(GameCanvas.fixedMul(tilted, GameCanvas.cos(381)), GameCanvas.fixedMul(depth, GameCanvas.sin(381)));
         int distance = GameCanvas.fixedAdd(1359872, depth);
         if (depth == 0) {
            depth = 2048;
         }
         // perspective projection onto the screen
         int projectedX = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointX, 950272), distance);
         int projectedY = GameCanvas.fixedDiv(GameCanvas.fixedMul(pointY, 950272), distance);
         int screenX = x + GameCanvas.fromFixed(projectedX);
         int screenY = y - GameCanvas.fromFixed(projectedY);
         if (i > 0) {
            if (shaded) {
               int shade = clamp(2048, 4096, GameCanvas.fixedDiv(depth, 950272));
               GameCanvas.setRgb(GameCanvas.fromFixed(red * shade), GameCanvas.fromFixed(green * shade), GameCanvas.fromFixed(blue * shade));
            } else {
               GameCanvas.setColor(color);
            }
            drawLine(lastX, lastY - 1, screenX, screenY - 1);
            drawLine(lastX, lastY, screenX, screenY);
            drawLine(lastX, lastY + 1, screenX, screenY + 1);
            drawLine(lastX + 1, lastY, screenX + 1, screenY);
         }
         lastX = screenX;
         lastY = screenY;
      }
   }

   private static void drawScreenBackground() {
      if (fullRedraw) {
         GameCanvas.setColor(0);
         fillRect(0, 0, 132, 176);
      }
      drawBackground();
   }

   private static void drawCaption(int textId) {
      fonts[0].setPalette(1);
      drawTextById(textId, 0, 7, 9, 20);
   }

   private static void drawSoftkeys(int mask) {
      drawSoftkeyIcons(mask, true);
   }

   // Bit 2 draws the (optionally animated) confirm key, bit 1 the back key.
   private static void drawSoftkeyIcons(int mask, boolean animate) {
      if ((mask & 2) == 2) {
         if (animate) {
            if (GameCanvas.frameCount % 4 == 0) {
               highlightFrame = (highlightFrame + 1) % 4;
            }
            sprites[12].drawAnimation(GameCanvas.graphics, 0, highlightFrame, 0, 0, 0);
         } else {
            sprites[12].draw(GameCanvas.graphics, 0, 0, 0);
         }
      }
      if ((mask & 1) == 1) {
         sprites[12].draw(GameCanvas.graphics, 2, 0, 0);
      }
   }

   /**
    * Each bit clears a band of 14-pixel rows from a set y. For example bit 1 clears 11 rows from y
    * = 30, which is 154 pixels. Bit 0x80 is checked last, so its white fill covers any black bands
    * above.
    */
   private static void clearAreas(int mask) {
      if ((mask & 4) != 0) {
         clearRows(30, 4);
      }
      if ((mask & 1) != 0) {
         clearRows(30, 11);
      }
      if ((mask & 2) != 0) {
         clearRows(30, 13);
      }
      if ((mask & 0x100) != 0) {
         clearRows(50, 7);
      }
      if ((mask & 8) != 0) {
         clearRows(127, 5);
      }
      if ((mask & 0x10) != 0) {
         clearRows(137, 3);
      }
      if ((mask & 0x20) != 0) {
         clearRows(150, 2);
      }
      if ((mask & 0x40) != 0) {
         clearRows(162, 1);
      }
      if ((mask & 0x200) != 0) {
         clearRows(0, 13);
      }
      if ((mask & 0x80) != 0) {
         GameCanvas.graphics.setColor(16777215);
         fillRect(0, 86, 132, 140);
      }
   }

   private static void clearRows(int y, int rows) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, y, 132, 14 * rows);
   }

   private static void setTarget(int x, int y) {
      targetX = x;
      targetY = y;
   }

   private static void moveTarget(int x, int y) {
      targetX = x;
      targetY = y;
   }

   /**
    * Returns true only in the frame the option flips; options other than 0 and 1 never toggle.
    */
   private static boolean toggleOption(int option) throws Exception {
      boolean toggled = false;
      if (option == 0) {
         if (GameCanvas.wasPressed(5) || GameCanvas.wasPressed(18)) {
            soundEnabled = !soundEnabled;
            // Turning sound off also stops the sound that is playing.
            if (!soundEnabled) {
               stopSound();
            }
            toggled = true;
         }
      } else if (option == 1 && (GameCanvas.wasPressed(5) || GameCanvas.wasPressed(18))) {
         vibrationEnabled = !vibrationEnabled;
         toggled = true;
      }
      return toggled;
   }

   private static void clearScreen() {
      GameCanvas.graphics.setColor(0);
      fillRect(0, 0, 132, 176);
   }

   private static void clearAndShowLoading() {
      GameCanvas.graphics.setColor(0);
      fillRect(0, 0, 132, 176);
      drawLoadingScreen();
   }

   private static void drawLoadingScreen() {
      GameCanvas.graphics.setColor(0);
      fillRect(0, 0, 132, 176);
      // Mode 0 also loads the menu resources and text. A failed load is swallowed, and drawing
      // goes on.
      if (loadMode == 0) {
         try {
            loadMenuResources();
         } catch (Exception e) {
            e.printStackTrace();
         }
         GameCanvas.loadResource("/7");
      }
      if (menuFrameImage == null) {
         try {
            menuFrameImage = loadImage(16);
         } catch (Exception e) {}
      }
      drawDivider(66, 40);
      drawDivider(66, 110);
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 43, 132, 80);
      // preview picture of the chosen track
      switch (saveData[1]) {
         case 0:
            // Each preview is loaded only while previewImage is null, so the image loaded first is
            // reused until the field is cleared.
            if (previewImage == null) {
               try {
                  previewImage = loadImage(23);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 0, 43, 20);
            break;
         case 1:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(30);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 132, 43, 24);
            break;
         case 2:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(27);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 132, 43, 24);
            break;
         case 3:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(28);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 132, 43, 24);
            break;
         case 4:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(26);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 132, 43, 24);
            break;
         case 5:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(22);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 0, 43, 0);
            break;
         case 6:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(24);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 132, 43, 24);
            break;
         case 7:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(29);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 0, 43, 20);
            break;
         case 8:
            if (previewImage == null) {
               try {
                  previewImage = loadImage(25);
               } catch (Exception e) {}
            }
            drawImage(previewImage, 0, 43, 20);
            break;
         default:
            break;
      }
      fonts[0].setPalette(1);
      try {
         if (loadMode == 0) {
            GameCanvas.loadText("/TEXT", 2);
         }
      } catch (Exception e) {}
      drawTextById(4, 0, 23, 130, 20);
      // Moves the selection to the saved track so the next screen opens on it.
      cursor[0] = saveData[1];
   }

   private static void drawProgressBar(int y, int yOffset, int progress, int total, boolean withCaption) {
      Sprite hud = sprites[14];
      if (withCaption) {
         fonts[0].setPalette(1);
         drawText(progressText, 0, y + 10, 132, 0);
         fonts[0].setPalette(0);
         hud.getBounds(frameBounds, 10, 0, 0, 0);
         int barWidth = frameBounds[2] - frameBounds[0];
         int barHeight = frameBounds[3] - frameBounds[1];
         // Subtraction binds tighter than >>, so this is (132 - barWidth) / 2, which centres the
         // bar.
         int barX = 132 - barWidth >> 1;
         GameCanvas.graphics.setColor(0);
         fillRect(frameBounds[0], frameBounds[1], barWidth, barHeight);
         if (progress > 0) {
            // Fill width in pixels; for example progress 3 of total 4 on an 80-pixel bar gives 60.
            // total must be nonzero when progress > 0.
            int filled = progress * barWidth / total;
            // The bar is drawn whole and clipped to the filled width; the clip is then restored to
            // full screen.
            setClip(frameBounds[0] + barX, frameBounds[1] + yOffset, filled, barHeight);
            hud.drawTransformed(GameCanvas.graphics, 10, barX, yOffset, 0);
            setClip(0, 0, 132, 176);
            return;
         }
      } else {
         // Here y is used as the horizontal centre of the bar, and the bar is drawn one pixel
         // higher.
         int barX = y - (barBounds[2] - barBounds[0]) / 2;
         yOffset--;
         hud.getBounds(frameBounds, 10, 0, 0, 0);
         int barWidth = frameBounds[2] - frameBounds[0];
         int barHeight = frameBounds[3] - frameBounds[1];
         if (progress > 0) {
            int filled = progress * barWidth / total;
            setClip(frameBounds[0] + barX, frameBounds[1] + yOffset, filled, barHeight);
            hud.drawTransformed(GameCanvas.graphics, 10, barX + 10, yOffset, 0);
            setClip(0, 0, 132, 176);
         }
      }
   }

   private static void updateCarSelect() {
      // Confirm is accepted only for a car whose carUnlocked entry is 1; locked cars just stay on
      // the screen.
      if (updateCursor(0, 14, false, true) && carUnlocked[cursor[0]] == 1) {
         // Each car has an 18-int record in carData: offset 0 is the name text id, 13, 15 and 17
         // are sprite frames, and 14 is the body palette.
         saveData[0] = (byte) cursor[0];
         // Screen 45 stores the primary car and screen 65 the secondary one; any other screen only
         // updates saveData[0].
         if (screenId == 45) {
            primaryCar = cursor[0];
         } else if (screenId == 65) {
            secondaryCar = cursor[0];
         }
         leaveScreen(0, true);
         return;
      }
      if (GameCanvas.isPressed(19)) {
         goBack();
         return;
      }
      if (dirtyRows[0]) {
         GameCanvas.graphics.setColor(0);
         fillRect(0, 168, 132, 8);
      }
      if (fullRedraw) {
         GameCanvas.graphics.setColor(0);
         fillRect(0, 0, 132, 176);
      }
      if (fullRedraw || dirtyRows[0]) {
         drawTitleBar(21);
      }
      if (fullRedraw) {
         drawCorner();
      }
      if (fullRedraw) {
         drawCaption(92);
      }
      if (fullRedraw || dirtyRows[0]) {
         // A locked car gets the back key only (mask 1); an unlocked one gets both keys (mask 3).
         if (carUnlocked[cursor[0]] == 0) {
            drawSoftkeys(1);
         } else {
            drawSoftkeys(3);
         }
      }
      Sprite hud = sprites[14];
      if (fullRedraw || dirtyRows[0]) {
         // Palette 1 is used for every part of a locked car.
         sprites[17].setPalette(carUnlocked[cursor[0]] == 0 ? 1 : 0);
         sprites[17].draw(GameCanvas.graphics, GameData.carData[cursor[0] * 18 + 17], 58, 27);
         sprites[18].setPalette(carUnlocked[cursor[0]] == 0 ? 1 : 0);
         sprites[18].draw(GameCanvas.graphics, GameData.carData[cursor[0] * 18 + 15], 60, 24);
         sprites[16].setPalette(carUnlocked[cursor[0]] == 0 ? 1 : GameData.carData[cursor[0] * 18 + 14]);
         sprites[16].draw(GameCanvas.graphics, GameData.carData[cursor[0] * 18 + 13], 58, 27);
      }
      if (fullRedraw || dirtyRows[0]) {
         drawDivider(66, 84);
      }
      if (carUnlocked[cursor[0]] == 0) {
         fonts[0].setPalette(2);
      } else {
         fonts[0].setPalette(0);
      }
      if (fullRedraw || dirtyRows[0]) {
         drawTextById(GameData.carData[cursor[0] * 18 + 0], 0, 66, 89, 17);
      }
      // The arrows are redrawn every frame, and their animation steps once every 4 frames.
      int frames = sprites[14].getFrameCount(0);
      if (GameCanvas.frameCount % 4 == 0) {
         arrowFrame = (arrowFrame + 1) % frames;
      }
      fonts[0].setPalette(0);
      int nameWidth = textWidth(GameCanvas.getText(GameData.carData[cursor[0] * 18 + 0]), 0);
      // The arrows sit 10 pixels outside each edge of the name, which is centred on x = 66.
      int leftArrowX = 66 - nameWidth / 2 - 10;
      int rightArrowX = 66 + nameWidth / 2 + 10;
      hud.drawAnimation(GameCanvas.graphics, 0, arrowFrame, leftArrowX, 89, 0);
      hud.drawAnimation(GameCanvas.graphics, 0, arrowFrame, rightArrowX, 89, 1);
      if (carUnlocked[cursor[0]] == 0) {
         sprites[16].setPalette(1);
         sprites[18].setPalette(1);
         sprites[17].setPalette(1);
         fonts[0].setPalette(1);
         if (fullRedraw || dirtyRows[0]) {
            drawTextById(35, 0, 66, 73, 17);
         }
      } else {
         sprites[16].setPalette(GameData.carData[cursor[0] * 18 + 14]);
         sprites[17].setPalette(0);
         sprites[18].setPalette(0);
      }
      fonts[0].setPalette(0);
      if (fullRedraw || dirtyRows[0]) {
         drawTextById(21, 0, 20, 108, 20);
         drawTextById(22, 0, 20, 128, 20);
         drawTextById(23, 0, 20, 148, 20);
      }
      fonts[0].setPalette(0);
      if (fullRedraw || dirtyRows[0]) {
         // stat bars: value scaled to 60 in steps of 5 pixels
         int firstWidth = GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(60), carStats[cursor[0]][0]), GameCanvas.toFixed(5))) * 5;
         setClip(0, 0, 132, 176);
         hud.draw(GameCanvas.graphics, 7, 30, 118);
         setClip(30, 118, firstWidth, 11);
         hud.draw(GameCanvas.graphics, 6, 30, 118);
         int secondWidth = GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(60), carStats[cursor[0]][1]), GameCanvas.toFixed(5))) * 5;
         setClip(0, 0, 132, 176);
         hud.draw(GameCanvas.graphics, 7, 30, 138);
         setClip(30, 138, secondWidth, 11);
         hud.draw(GameCanvas.graphics, 6, 30, 138);
         int thirdWidth = GameCanvas.fromFixed(GameCanvas.fixedDiv(GameCanvas.fixedMul(GameCanvas.toFixed(60), carStats[cursor[0]][2]), GameCanvas.toFixed(5))) * 5;
         setClip(0, 0, 132, 176);
         hud.draw(GameCanvas.graphics, 7, 30, 158);
         setClip(30, 158, thirdWidth, 11);
         hud.draw(GameCanvas.graphics, 6, 30, 158);
      }
      // The clip must be back to full screen before the next frame draws.
      setClip(0, 0, 132, 176);
      // Flags are cleared only after every dirty-gated part has been drawn.
      if (dirtyRows[0] || fullRedraw) {
         dirtyRows[0] = false;
         fullRedraw = false;
      }
   }

   private static void updateTrackSelect() throws Exception {
      // A full redraw resets the selection to the first track unless keepSelection asks to keep
      // it.
      if (fullRedraw && !keepSelection) {
         cursor[0] = 0;
      }
      // Confirming a locked track does nothing, and the back key is not checked in that frame.
      if (updateCursor(0, 9, false, true)) {
         if (trackUnlocked[cursor[0]] == 1) {
            // Stores the track's byte at offset 2 of its 4-entry trackData record, not the cursor
            // index.
            saveData[1] = (byte) GameData.trackData[cursor[0] * 4 + 2];
            enterScreen(11, 23);
            return;
         }
      } else if (GameCanvas.isPressed(19)) {
         stopSound();
         goBack();
         return;
      }
      // Sound 13 starts on the first tick of the screen and is retriggered on every frame while
      // keepSelection is set.
      if (screenTicks == 1L || keepSelection) {
         playSound(13);
      }
      // Full redraw clips to the whole screen, a moved cursor to everything below y = 23, and
      // other frames to the box round the rotating outline.
      if (fullRedraw) {
         clipX = 0;
         clipY = 0;
         clipWidth = 132;
         clipHeight = 176;
      } else if (dirtyRows[0]) {
         clipX = 0;
         clipY = 23;
         clipWidth = 132;
         clipHeight = 153;
      } else {
         clipX = 35;
         clipY = 40;
         clipWidth = 57;
         clipHeight = 50;
      }
      GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      GameCanvas.graphics.setColor(0);
      if (fullRedraw || dirtyRows[0]) {
         fillRect(0, 0, 132, 176);
      }
      // Runs every frame; on frames with no change the clip set above limits it to the outline
      // box.
      drawTitleBar(21);
      if (fullRedraw) {
         drawCorner();
         drawCaption(24);
      }
      if (fullRedraw || dirtyRows[0]) {
         if (trackUnlocked[cursor[0]] == 0) {
            drawSoftkeys(1);
         } else {
            drawSoftkeys(3);
         }
      }
      int outlineColor = 16777215;
      if (fullRedraw || dirtyRows[0]) {
         drawDivider(66, 122);
         drawDivider(66, 145);
      }
      // The clip is reset before the text, arrows and outlines, so they are not cut by the narrow
      // box.
      GameCanvas.graphics.setClip(0, 0, 132, 176);
      fonts[0].setPalette(0);
      int nameId = GameData.trackData[cursor[0] * 4 + 0];
      if (fullRedraw || dirtyRows[0]) {
         drawTextById(nameId, 0, 66, 25, 17);
      }
      int frames = sprites[14].getFrameCount(0);
      if (GameCanvas.frameCount % 4 == 0) {
         arrowFrame = (arrowFrame + 1) % frames;
      }
      int nameWidth = textWidth(GameCanvas.getText(nameId), 0);
      int leftArrowX = 66 - nameWidth / 2 - 10;
      int rightArrowX = 66 + nameWidth / 2 + 10;
      sprites[14].drawAnimation(GameCanvas.graphics, 0, arrowFrame, leftArrowX, 25, 0);
      sprites[14].drawAnimation(GameCanvas.graphics, 0, arrowFrame, rightArrowX, 25, 1);
      if (fullRedraw) {
         GameCanvas.setColor(0);
         fillRect(0, 125, 132, 31);
      }
      fonts[0].setPalette(1);
      if (fullRedraw || dirtyRows[0]) {
         // Each track has its own icon cell, text and sprite frame. trackIconIndex keeps that
         // frame for later frames, where this block is skipped.
         switch (cursor[0]) {
            case 0:
               trackIconIndex = 3;
               drawIcon(0, 0, 125);
               drawTextById(119, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[0]), 0, 130, 98, 24);
               break;
            case 1:
               trackIconIndex = 5;
               drawIcon(3, 0, 125);
               drawTextById(120, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[1]), 0, 130, 98, 24);
               break;
            case 2:
               trackIconIndex = 8;
               drawIcon(2, 0, 125);
               drawTextById(125, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[2]), 0, 130, 98, 24);
               break;
            case 3:
               trackIconIndex = 1;
               drawIcon(5, 0, 125);
               drawTextById(122, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[3]), 0, 130, 98, 24);
               break;
            case 4:
               trackIconIndex = 0;
               drawIcon(1, 0, 125);
               drawTextById(127, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[4]), 0, 130, 98, 24);
               break;
            case 5:
               trackIconIndex = 4;
               drawIcon(4, 0, 125);
               drawTextById(123, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[5]), 0, 130, 98, 24);
               break;
            case 6:
               trackIconIndex = 2;
               drawIcon(7, 0, 125);
               drawTextById(126, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[6]), 0, 130, 98, 24);
               break;
            case 7:
               trackIconIndex = 7;
               drawIcon(8, 0, 125);
               drawTextById(124, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[7]), 0, 130, 98, 24);
               break;
            case 8:
               trackIconIndex = 6;
               drawIcon(6, 0, 125);
               drawTextById(121, 0, 130, 108, 24);
               drawText(formatTime(bestTimes[8]), 0, 130, 98, 24);
               break;
            default:
               break;
         }
      }
      // Drawn every frame, centred on x = 66 using the width of the stored frame.
      sprites[19].draw(GameCanvas.graphics, trackIconIndex, 66 - sprites[19].getFrameWidth(trackIconIndex) / 2, 49);
      if (fullRedraw || dirtyRows[0]) {
         fonts[0].setPalette(0);
         drawTextById(99, 0, 2, 98, 20);
         drawTextById(100, 0, 2, 108, 20);
      }
      if ((fullRedraw || dirtyRows[0]) && trackUnlocked[cursor[0]] == 0) {
         outlineColor = 9803157;
         fonts[0].setPalette(1);
         drawTextById(35, 0, 66, 136, 17);
      }
      // Three passes: a dark copy shifted one pixel right and down, then the depth-shaded copy,
      // then the top copy in outlineColor two pixels higher.
      drawTrackOutline(67, 63, 3158064, false);
      drawTrackOutline(66, 57, 16777215, true);
      drawTrackOutline(66, 55, outlineColor, false);
      // Clearing the flags here stops the static parts from being redrawn until the next cursor
      // move or full redraw.
      if (fullRedraw || dirtyRows[0]) {
         fullRedraw = false;
         dirtyRows[0] = false;
      }
   }
}
