import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuScreen extends GameCanvas {
   public static boolean soundOn = false;
   public static final int[] buttonKeys = new int[]{60, 61, 62};
   public static final int[] pageIds = new int[]{77, 81};
   public static int[] flags;
   public static int[] cellRows;
   public static boolean redrawNeeded;
   public static int focusIndex2;
   public static int lastRowIndex;
   public static boolean stateChanged;
   public static boolean debugMode;
   public static boolean gameOver;
   public static int lastPad;
   public static int counter;
   public static Image backgroundImage;
   public static Image overlayImage;
   public static int[] cursor;
   public static boolean inMenu;
   public static boolean[] dirtyRows;
   public static int[] cursors;
   public static int menuRow;
   public static byte[] byteSlots;
   public static int tickValue;
   public static int posW;
   public static int posX;
   public static int posY;
   public static int posZ;
   public static StringBuffer sb;
   public static boolean dirty;
   public static int frameCounter;
   public static boolean active;
   public static boolean helpVisible;
   public static int[] bestTimes;
   public static int[] bestScores;
   public static int chosenRank;
   public static int currentSlot;
   public static int selectedLevel;
   public static int levelPage;
   public static int pageTop;
   public static int pageBottom;
   public static TextRenderer[] sprites;
   public static TextRenderer[] altSprites;
   public static int[] pixelBuffer;
   public static byte[][] scaledOffsets;
   public static Image[][] scaledImages;
   public static int[] columnStarts;
   public static int[] columnEnds;
   public static int bufWidth;
   public static int bufHeight;
   public static TextRenderer[] menuSprites;
   public static int menuStage;
   public static boolean dirty3;
   public static boolean dialogOpen;
   public static boolean hasCursor;
   public static int marginLeft;
   public static int marginTop;
   public static int marginRight;
   public static int marginBottom;
   public static int scrollX;
   public static int scrollY;
   public static int angleRange;
   public static int[][] angleTable2;
   public static int hudOffset;
   public static int hudTick;
   public static int hudFrame;
   public static Actor activeActor;
   public static boolean muted;
   public static Player musicPlayer;
   public static byte[][] soundData;
   public static int currentTrack;
   public static int pendingTrack;
   public static int pendingLoops;
   public static boolean soundInitRequested;
   public static boolean trackRequested;
   public static boolean pauseRequested;
   public static boolean resumeRequested;
   public static boolean trackOnceRequested;
   public static boolean stopRequested;
   public static boolean soundReady;
   public static boolean soundEnabled;

   // Renders one sprite frame into an RGB buffer and builds a series of scaled images from it,
   // together with the scaled offset of each image.
   private static void buildScaledFrames(int slot, int spriteIndex, int frame, boolean useAlt, int steps) {
      TextRenderer sprite;
      if (useAlt) {
         sprite = altSprites[spriteIndex];
      } else {
         sprite = sprites[spriteIndex];
      }
      int[] bounds = new int[4];
      sprite.drawArray(bounds, frame, 0, 0, 0);
      int left = bounds[0];
      int top = bounds[1];
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      int[] frameRgb = new int[width * height];
      byte partCount = sprite.layout.partCounts[frame];
      int part = sprite.layout.partStarts[frame];
      for (int partNo = 0; partNo < partCount; partNo++) {
         byte item = sprite.layout.itemIndex[part];
         int partX = sprite.layout.itemX[part] - left;
         int partY = sprite.layout.itemY[part] - top;
         byte itemFlags = sprite.layout.itemFlags[part];
         short itemWidth = sprite.layout.itemWidths[item];
         short itemHeight = sprite.layout.itemHeights[item];
         int flipX = (itemFlags & 1) != 0 ? 1 : 0;
         int flipY = (itemFlags & 2) != 0 ? 1 : 0;
         if (sprite.layout.compressedData != null) {
            sprite.decodeItem(item);
         } else if (sprite.layout.pixelData != null && sprite.layout.pixelData[sprite.paletteIndex()] != null && sprite.layout.pixelData[sprite.paletteIndex()][item] != null) {
            copyPixels(sprite.layout.pixelData[sprite.paletteIndex()][item], pixelBuffer, 0, itemWidth, 0, 0, itemWidth, itemHeight);
         }
         int src = 0;
         int row;
         short rowEnd;
         int rowStep;
         if (flipY != 0) {
            row = itemHeight - 1;
            rowEnd = -1;
            rowStep = -1;
         } else {
            row = 0;
            rowEnd = itemHeight;
            rowStep = 1;
         }
         for (; row != rowEnd; row += rowStep) {
            // Part coordinates are relative to the frame bounds, so the top-left of the bounds
            // maps to index 0.
            int dst = (partY + row) * width + partX;
            if (flipX == 0) {
               int remaining = itemWidth;
               while (true) {
                  int count = remaining;
                  remaining = count - 1;
                  if (count <= 0) {
                     break;
                  }
                  // Only pixels with a nonzero alpha byte are copied, so transparent item pixels
                  // leave the zero-filled frameRgb entry as it is and overlapping parts keep what
                  // lies beneath.
                  if ((pixelBuffer[src] & ~0xffffff) != 0) {
                     frameRgb[dst] = pixelBuffer[src];
                  }
                  src++;
                  dst++;
               }
            } else {
               // A mirrored row is read backwards: src jumps to the row's last pixel, reads
               // leftwards, then src++ lands on the next row's start. With itemWidth 8 and src 0,
               // it reads 7 down to 0 and ends at 8.
               src += itemWidth - 1;
               for (int col = 0; col < itemWidth; col++) {
                  if ((pixelBuffer[src - col] & ~0xffffff) != 0) {
                     frameRgb[dst] = pixelBuffer[src - col];
                  }
                  dst++;
               }
               src++;
            }
         }
         part++;
      }
      // Two bytes per step: the scaled x offset, then the scaled y offset.
      byte[] offsets = new byte[steps << 1];
      Image[] images = new Image[steps];
      for (int step = 0; step < steps; step++) {
         // The scale grows linearly to full size at the last step. With steps 4, step 1 gives half
         // of toFixed(1), and step 3 gives exactly toFixed(1).
         int scale = GameCanvas.toFixed(step + 1) / steps;
         int scaledWidth = GameCanvas.fromFixed(width * scale);
         int scaledHeight = GameCanvas.fromFixed(height * scale);
         // Each image is kept at least 1x1 so that createRGBImage is never given an empty size,
         // even at small scales.
         if (scaledWidth < 1) {
            scaledWidth = 1;
         }
         if (scaledHeight < 1) {
            scaledHeight = 1;
         }
         // Offsets are stored as bytes, so scaled left and top values outside -128..127 wrap
         // around.
         offsets[step << 1] = (byte) GameCanvas.fromFixed(left * scale);
         offsets[(step << 1) + 1] = (byte) GameCanvas.fromFixed(top * scale);
         for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
               // Nearest-neighbour sampling is done about the centre of the image. The clamps
               // below keep every sample inside the frame when rounding pushes it past an edge.
               int srcX = GameCanvas.toFixed(x - (scaledWidth >> 1)) / scale + (width >> 1);
               int srcY = GameCanvas.toFixed(y - (scaledHeight >> 1)) / scale + (height >> 1);
               if (srcX < 0) {
                  srcX = 0;
               }
               if (srcX >= width) {
                  srcX = width - 1;
               }
               if (srcY < 0) {
                  srcY = 0;
               }
               if (srcY >= height) {
                  srcY = height - 1;
               }
               int color = frameRgb[srcX + srcY * width];
               // pixelBuffer is reused as scratch for each scaled image, so scaledWidth *
               // scaledHeight must not exceed its length (3000 from initGame).
               pixelBuffer[x + y * scaledWidth] = color;
            }
         }
         images[step] = Image.createRGBImage(pixelBuffer, scaledWidth, scaledHeight, true);
      }
      scaledImages[slot] = images;
      scaledOffsets[slot] = offsets;
   }

   private static void requestSoundInit() {
      soundInitRequested = true;
   }

   private static void requestTrack(int track) {
      pendingTrack = track;
      trackRequested = true;
   }

   public static void requestPause() {
      pauseRequested = true;
   }

   private static void loadSound(int track) {
      // Each track's data is read only once and then kept for later calls.
      if (soundData[track] == null) {
         soundData[track] = GameCanvas.readSoundData(track);
      }
   }

   private static void requestResume() {
      resumeRequested = true;
   }

   public static void requestTrackOnce(int track) {
      pendingTrack = track;
      pendingLoops = 1;
      trackOnceRequested = true;
   }

   public static void requestMusicStop() {
      stopRequested = true;
   }

   private static void playTrack(int track) {
      // Playback happens only while helpVisible is true, and menu item 0 toggles that flag.
      if (!helpVisible) {
         return;
      }
      // Track numbers outside 0..13 are ignored.
      if (track >= 0 && track < 14) {
         if (soundData != null && soundData[track] != null) {
            // 400 and 300 are the MMAPI STARTED and PREFETCHED states. A track that is already
            // playing is not restarted, except track 2, which always restarts.
            if (currentTrack != 2 && currentTrack == track && currentTrack != -1 && musicPlayer != null && musicPlayer.getState() == 400) {
               return;
            }
            // While track 12 or 13 is playing, requests for tracks 5 and 6 are dropped.
            if (currentTrack != 12 && currentTrack != 13 || track != 6 && track != 5 || musicPlayer.getState() != 400) {
               try {
                  int index = 0;
                  if (musicPlayer != null) {
                     if (musicPlayer.getState() == 400) {
                        // The player is stopped and deallocated before it is closed, following the
                        // player state order.
                        musicPlayer.stop();
                     }
                     if (musicPlayer.getState() == 300) {
                        musicPlayer.deallocate();
                     }
                     currentTrack = -1;
                     currentTrack = track;
                     musicPlayer.close();
                     musicPlayer = null;
                  }
                  ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
                  // the first two tracks are sampled sounds, the rest are MIDI
                  if (track < 2) {
                     musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
                     musicPlayer.realize();
                     musicPlayer.prefetch();
                  } else {
                     musicPlayer = Manager.createPlayer(stream, "audio/midi");
                     musicPlayer.realize();
                     musicPlayer.prefetch();
                  }
                  VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
                  if (muted) {
                     // When muted, the volume is set to level 1 rather than 0.
                     control.setLevel(1);
                  } else {
                     control.setLevel(100);
                  }
                  musicPlayer.setLoopCount(1);
                  musicPlayer.start();
                  Thread.sleep(5L);
                  return;
               } catch (Exception e1) {
                  return;
               }
            }
            return;
         }
         return;
      }
   }

   private static void initGame() throws Exception {
      soundEnabled = true;
      soundReady = true;
      dialogOpen = false;
      menuStage = 0;
      dirty3 = false;
      dirty = true;
      sprites = new TextRenderer[20];
      altSprites = new TextRenderer[1];
      menuSprites = new TextRenderer[1];
      pixelBuffer = new int[3000];
      // Layout shares this same array, so anything it keeps there is overwritten when
      // buildScaledFrames uses pixelBuffer as scratch.
      Layout.buffer=pixelBuffer;
      active = true;
      byteSlots = new byte[3];
      cursor = new int[10];
      dirtyRows = new boolean[10];
      cursors = new int[10];
      inMenu = true;
      loadResource("/TEXT", 1);
      helpVisible = false;
      setupKeyInput();
      bestTimes = new int[9];
      bestScores = new int[9];
      bestTimes = new int[9];
      flags = new int[14];
      cellRows = new int[9];
      chosenRank = 0;
      currentSlot = 0;
      selectedLevel = 0;
      levelPage = 0;
      loadRecords();

   }

   private static void loadMenuSprites() throws Exception {
      loadPackage("/6");

      loadEntity(hudOffset, false);
      sprites[hudOffset].setIndex(hudFrame);
      loadEntity(hudTick, false);
      sprites[hudTick].setIndex(hudFrame);
      loadEntity(7, true);
      sprites[hudOffset].setIndex(hudFrame);
      sprites[hudOffset].setBounds(hudFrame, 0, -1, -1);
      sprites[4].reset();
      sprites[hudTick].setIndex(hudFrame);
      sprites[hudTick].setBounds(hudFrame, 0, -1, -1);
      sprites[5].reset();
      sprites[7].setBounds(0, 0, -1, -1);
      sprites[7].reset();
      // Actor reads these shared fields, so releaseMenuSprites clears them when it unloads the
      // same sprites.
      Actor.primarySprite = sprites[hudOffset];
      Actor.secondarySprite = sprites[hudTick];
      Actor.tertiarySprite = sprites[7];
      finishLoad();
   }

   private static void releaseMenuSprites() {
      unloadEntity(hudOffset);
      unloadEntity(hudTick);
      unloadEntity(7);
      Actor.tertiarySprite = null;
      Actor.primarySprite = null;
      Actor.secondarySprite = null;
   }

   // Rotates the square source buffer around its centre into the target buffer (fixed point, 12 bits).
   private static void rotateBuffer(int angle) {
      // Nothing is rotated unless a cursor exists and the active actor is unlocked.
      if (hasCursor && !activeActor.locked) {
         int center = bufWidth >> 1;
         int cos = GameCanvas.cos(angle);
         int sin = GameCanvas.sin(angle);
         for (int x = 0; x < bufWidth; x++) {
            for (int y = 0; y < bufHeight; y++) {
               // Inverse mapping: each target pixel samples its rotated source position. The
               // centre is taken from bufWidth alone, so the buffers must be square.
               int srcX = center + ((x - center) * cos + (y - center) * sin >> 12);
               int srcY = center + ((y - center) * cos - (x - center) * sin >> 12);
               // Target pixels whose source falls outside the buffer keep their previous value.
               if (srcX >= 0 && srcY >= 0 && srcX < bufWidth && srcY < bufHeight) {
                  columnEnds[y * bufWidth + x] = columnStarts[srcY * bufWidth + srcX];
               }
            }
         }
      }
   }

   private static int slopeBetween(int from, int to) {
      int fromY = angleTable2[from][1];
      int fromX = angleTable2[from][0];
      int toY = angleTable2[to][1];
      int toX = angleTable2[to][0];
      // Equal x values make the divisor zero, and integer division then throws
      // ArithmeticException.
      return scaleValue(toY - fromY, 0, 10) / wrappedDelta(toX, fromX);
   }

   private static int stepBetween(int from, int to) {
      int fromX = angleTable2[from][0];
      int toX = angleTable2[to][0];
      // As in slopeBetween, the two entries must have different x values.
      return GameCanvas.toFixed(255) / wrappedDelta(toX, fromX);
   }

   private static boolean handleSelect(int selection) {
      // The result is false unless key 5 or 18 is held.
      return isKeyHeld(5) || isKeyHeld(18) ? handleMenuAction(selection) : false;
   }

   private static int wrappedDelta(int a, int b) {
      return wrapSigned(a) - wrapSigned(b);
   }

   // Maps values in the upper half of the range to negative values.
   private static int wrapSigned(int value) {
      // With angleRange 360, half is 180. The value 270 becomes -(180 - 90) = -90, 359 becomes -1,
      // and 180 becomes -180.
      int half = angleRange >> 1;
      if (value >= half) {
         return -(half - value % half);
      }
      return value;
   }

   private static void drawMenu() {
      // After a state change the cursor returns to the first item, except in debug mode.
      if (stateChanged) {
         if (!debugMode) {
            cursor[0] = 0;
         }

         stateChanged = false;
      }

      if (sb == null) {
         sb = new StringBuffer();
      }

      graphics.setColor(0);
      fillClippedRect(0, 0, 132, 176);
      drawFooter();
      drawTitleBanner(21);
      drawStatusBar(3);
      // Rows are 25 pixels apart starting at 44, and the highlight sits 5 above its row: row 1
      // gives 64.
      drawHeader(66, 44 + cursor[0] * 25 - 5);
      drawMarkers(3);
      sb.delete(0, sb.length());
      sb.append(getString(pageIds[0]));
      // The first item's label ends with string 86 or 87, depending on helpVisible.
      sb.append(getString(helpVisible ? 86 : 87));
      menuSprites[0].setIndex(cursor[0] == 0 ? 1 : 0);
      drawTextAt(sb.toString(), 0, 66, 44, 17);
      menuSprites[0].setIndex(cursor[0] == 1 ? 1 : 0);
      drawTextAt(getString(81), 0, 66, 69, 17);
      setScrollOffset(frameCounter, 29 + cursor[0] * 14);
      if (cursor[0] != 3) {
         if (isKeyHeld(3)) {
            handleMenuAction(cursor[0]);
         } else if (isKeyHeld(4)) {
            handleMenuAction(cursor[0]);
         }
      }

      // Key 19 leaves the menu before navigation is handled for this frame.
      if (isKeyHeld(19)) {
         setState(14);
      } else if (navigate(0, pageIds.length, true, true)) {
         handleSelect(cursor[0]);
      }

   }

   private static boolean handleMenuAction(int menuItem) {
      switch(menuItem) {
         case 0:
            helpVisible = !helpVisible;
            if (helpVisible) {
               playTrack(5);
            } else {
               requestMusicStop();
            }
            break;
         case 1:
            setStateDeferred(61, 16);
      }

      // The result is true for any item, including items without an action.
      return true;
   }
}
