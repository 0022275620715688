import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends GameCanvas {
    public static final int[] buttonKeys = {60, 61, 62};
    public static final int[] altKeys = {77, 81};
    public static final int[] buttonIds;
    /** One descriptor per menu page: column 0 is the page's state, columns from 3 on link to other pages (-1 goes back). */
    public static final int[][] levelData;
    public static Image backgroundImage;
    public static int[] flags;
    public static int[] cellRows;
    private static int barLevel;
    public static final int[] bonusCounts;
    public static boolean dirty3;
    public static int screenState;
    public static int maxSlot;
    public static boolean stateChanged;
    public static boolean debugMode;
    public static int currentSlot;
    public static int cursorX2;
    public static long deadlineMillis;
    public static int lives;
    /** Saved cursor positions, one per menu depth. */
    public static int[] cursors;
    public static boolean inMenu;
    public static boolean[] dirtyRows;
    /** Pages to return to, one per menu depth. */
    public static int[] stateStack;
    public static int currentStage;
    public static int currentState;
    public static byte[] saveData;
    public static int guardChannel;
    public static int menuState;
    public static int difficulty2;
    public static int bonusCounter;
    public static int[] glyphBounds;
    public static int[][] drawQueue;
    public static int animFrame;
    public static int checkpointCount;
    public static int[][] checkpoints;
    public static int textX;
    public static int textMarginX;
    public static boolean dirty2;
    public static boolean active;
    public static boolean confirmed;
    public static int[] bestScores;
    public static int stateTimer;
    public static int hitCount;
    public static int chosenSlot;
    public static int animationStep;
    public static int currentStageIndex;
    public static int blockCount2;
    public static int cameraY;
    public static int elapsedSeconds;
    public static int bonusCount;
    public static int busyTicks;
    public static int deaths;
    public static TextRenderer[] sprites;
    public static TextRenderer mainFont;
    public static int speedDivisor;
    public static int lineCount;
    public static int[] columnEnds;
    public static int bufWidth;
    public static int bufHeight;
    public static TextRenderer[] menuSprites;
    public static TextRenderer activeEntity;
    public static boolean dialogOpen;
    public static boolean ready;
    public static String helpText;
    public static boolean hasCursor;
    public static int blinkTimer2;
    public static int bgColor;
    public static int blockCount;
    public static int[] angleTable;
    public static int backColor2;
    public static Actor player;
    public static Actor[] actors;
    public static int finishTimer;
    public static int targetScore;
    public static int totalLaps;
    public static int cheatStep;
    public static boolean cheatActive;
    public static int globalTicks;
    public static int[] keyHold;
    public static int clipBottom;
    public static int pulseDuration;
    public static int inputPending;
    public static int inputX;
    public static int inputButton;
    public static int inputFlag;
    public static int inputPriority;
    public static boolean lapChanged;
    private static int blinkTimerDummy;
    public static int blinkTimer;
    public static int lastWave;
    public static int lastMillisLeft;
    public static int lastMinutes;
    public static int lastSceneC;
    public static int lastSceneD;
    public static int lastSceneE;
    public static int lastOnes;
    public static int lastSceneG;
    public static int lastHundreds;
    public static int helpLineCount;
    public static int lineHeight;
    public static short[] lineBreaks;
    public static boolean musicPlaying;

    private static void updatePulse(int frameDelta1) throws Exception {
        if (!active) {
            return;
        }

        if (dialogOpen) {
            return;
        }

        // Screen shake that fades out over pulseDuration.
        if (inputPending > 0) {
            // Shake amplitude falls with the time left, and the sign flips every frame.
            // pulseDuration must be non-zero while a pulse runs.
            int phase = GameCanvas.scale(inputPending * inputPriority) / pulseDuration;
            int offsetX = GameCanvas.fixedToInt(inputX * phase) * inputFlag;
            int offsetY = GameCanvas.fixedToInt(inputButton * phase) * inputFlag;
            scrollTo(offsetX, offsetY);
            inputFlag = -inputFlag;
            inputPending -= frameDelta1;
            if (inputPending <= 0) {
                // The scroll is put back to the origin once the pulse ends.
                scrollTo(0, 0);
                return;
            }
        }
    }

    private static void renderGame() throws Exception {
        if (screenState == 27) {
            return;
        }

        if (stateChanged) {
            blinkTimer = 0;
            lastWave = -1;
        } else {
            // blinkTimer counts 0..10, so the track map redraws every eleventh frame, or at once
            // on a full redraw.
            if (blinkTimer < 10) {
                ++blinkTimer;
            } else {
                blinkTimer = 0;
            }
            if (dirty2) {
                blinkTimer = 0;
            }
        }
        if (stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(0, 162, 132, 14);
        }

        if (dirty2 && player.hitPoints <= 0 && menuState != 3) {
            return;
        }

        scrollTo(0, 0);

        if (hasCursor && !player.dead && screenState != 56) {
            player.moveTo(cursorX2);
            // The absolute speed picks the sprite frame. speedDivisor must be non-zero.
            int speed = (Actor.dx / speedDivisor < 0) ? (-(Actor.dx / speedDivisor)) : Actor.dx / speedDivisor;
            int mirror = (Actor.dx > 0) ? 1 : 0;
            int now = (int) System.currentTimeMillis();
            // The int cast of the clock can be negative, so these offsets may be -1 as well as 0
            // or 1.
            int blinkA = now % 2;
            int blinkB = now % 2 % 2;
            int blinkC = now % 3 % 2;
            int blinkD = now % 4 % 2;
            int offX = 0;
            int offY = 0;
            // maxHp must be non-zero. At 5 percent or less the jitter stops and the animation
            // frame holds.
            int pct = player.hitPoints * 100 / player.maxHp;
            if (pct > 5) {
                lineCount = (lineCount + 1) % 3;
            } else {
                blinkD = 0;
                blinkC = 0;
                blinkB = 0;
                blinkA = 0;
            }
            if (player.shielded != 0 && pct > 5) {
                mainFont.drawItem(graphics, speed, lineCount, 66 + blinkB + Actor.offsetX, 251 + blinkB + Actor.offsetY,
                        mirror);
                mainFont.drawItem(graphics, speed + 1, lineCount, 66 + blinkC + Actor.offsetY,
                        251 + blinkD + Actor.offsetY, mirror);
            } else {
                mainFont.drawItem(graphics, speed, lineCount, 66 + blinkA, 251 + blinkB, mirror);
                mainFont.drawItem(graphics, speed + 1, lineCount, 66 + blinkC, 251 + blinkD, mirror);
            }
            int x = 66 - (bufWidth >> 1);
            int y = 176 - (bufHeight >> 1);
            rotateBuffer(Actor.dx);
            drawRgbPixels(columnEnds, 0, bufWidth, x + blinkB, y + blinkA, bufWidth, bufHeight, true);
        }

        // ---- HUD chrome ----
        int dirtyMask = 63;
        // Bit 0x20 is set here and cleared at the end, so the hit-point digit block runs whenever
        // rendering gets this far. On a full redraw every bit is set.
        bonusCount |= 0x20;
        bonusCount |= 8;
        if (stateChanged) {
            dirtyMask = 127;
            graphics.setColor(backColor2);
            fillClippedRect(0, 0, 132, 30);
            graphics.setColor(bgColor);
            fillClippedRect(0, clipBottom, 132, 176 - clipBottom);
            bonusCount |= -1;
        }
        if (stateChanged) {
            drawImageAt(backgroundImage, 0, 0, 0);
        }
        menuSprites[0].setIndex(0);

        if (stateChanged && menuState != 2 && menuState != 3) {
            drawSprite(26, 0, 1, 7, 20);
        }
        if (stateChanged) {
            drawSprite(25, 0, 1, 169, 20);
        }
        if (stateChanged) {
            drawSprite(24, 0, 1, 163, 20);
        }
        // Corner icon from save slot.
        if (stateChanged) {
            int iconId = -1;
            // A value outside 0..8 leaves iconId at -1.
            switch (saveData[1]) {
                case 0: iconId = 29; break;
                case 1: iconId = 30; break;
                case 2: iconId = 31; break;
                case 3: iconId = 32; break;
                case 4: iconId = 33; break;
                case 5: iconId = 34; break;
                case 6: iconId = 35; break;
                case 7: iconId = 36; break;
                case 8: iconId = 37; break;
                default: break;
            }
            drawSprite(iconId, 0, 15, 0, 20);
        }

        if (deaths != 0) {
            drawTitleBar(deaths);
        }
        // deaths is cleared once deadlineMillis has passed, so the title bar shows only until
        // then.
        if ((deadlineMillis - System.currentTimeMillis()) < 0L) {
            deaths = 0;
        }

        if (menuState == 3) {
            int bestVal = bestScores[Actor.getIndex(saveData[1])];
            // Whole seconds over the best time pick finishTimer 1..14. For example, 62060 against
            // 58320 gives 3, so finishTimer is 4.
            int idx = (targetScore - bestVal) / 1000;
            if (idx < 0) {
                idx = 0;
            } else if (idx > 13) {
                idx = 13;
            }
            finishTimer = idx + 1;
        }

        // ---- Stopwatch / lap timer ----
        int state = player.state;
        if (state == 3) {
            if (deadlineMillis < 10L) {
                drawSprite(64, 0, 66, 88, 17);
                deadlineMillis += 1L;
            }
        }
        // Times are in milliseconds, and 5940000 (99:00.00) shows as zeros. For example, 83456
        // shows 01, 23 and 45.
        int totalMin = (targetScore == 5940000) ? 0 : (targetScore / 1000 / 60);
        if ((lastMillisLeft != targetScore) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(31, 171, 9, 5);
            graphics.setClip(0, 0, 132, 176);
            drawNumber(activeEntity, 27, totalMin, 31, 171, 0);
        }
        if ((lastMillisLeft != targetScore) || stateChanged) {
            activeEntity.drawItemAt(graphics, 37, 40, 171, 0);
        }
        int totalSec = (targetScore == 5940000) ? 0 : (targetScore / 1000 % 60);
        if ((lastMillisLeft != targetScore) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(43, 171, 9, 5);
            drawNumber(activeEntity, 27, totalSec, 43, 171, 0);
        }
        if ((lastMillisLeft != targetScore) || stateChanged) {
            activeEntity.drawItemAt(graphics, 38, 52, 171, 0);
        }
        int totalMs = (targetScore == 5940000) ? 0 : (targetScore % 1000 / 10);
        if ((lastMillisLeft != targetScore) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(55, 171, 9, 5);
            drawNumber(activeEntity, 27, totalMs, 55, 171, 0);
            // lastMillisLeft is updated only after the last of the four race-time blocks, so all
            // of them compare against the previous value. Updating it earlier would skip redrawing
            // the seconds and hundredths.
            lastMillisLeft = targetScore;
        }
        // Lap minutes:seconds.ms
        int lapMin = (player.state == 0) ? 0 : (keyHold[player.state] / 1000 / 60);
        if ((lastMinutes != lapMin) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(31, 164, 9, 5);
            drawNumber(activeEntity, 27, lapMin, 31, 164, 0);
            lastMinutes = lapMin;
        }
        if (stateChanged) {
            activeEntity.drawItemAt(graphics, 37, 40, 164, 0);
        }
        int lapSec = (player.state == 0) ? 0 : (keyHold[player.state] / 1000 % 60);
        if ((lastSceneC != lapSec) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(43, 164, 9, 5);
            drawNumber(activeEntity, 27, lapSec, 43, 164, 0);
            lastSceneC = lapSec;
        }
        if (stateChanged) {
            activeEntity.drawItemAt(graphics, 38, 52, 164, 0);
        }
        int lapMs = (player.state == 0) ? 0 : (keyHold[player.state] % 1000 / 10);
        if ((lastSceneD != lapMs) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(55, 164, 9, 5);
            drawNumber(activeEntity, 27, lapMs, 55, 164, 0);
            lastSceneD = lapMs;
        }

        // ---- Lap counter ----
        int lap = player.state;
        // The displayed lap is kept within 1..totalLaps.
        if (lap == 0) {
            lap = 1;
        } else if (player.state > totalLaps) {
            lap = totalLaps;
        }
        if (stateChanged) {
            drawSprite(28, 0, 4, 19, 20);
        }
        if ((lapChanged || stateChanged)) {
            graphics.setColor(12566205);
            graphics.fillRect(40, 20, 7, 6);
            lapChanged = false;
            drawDigit(activeEntity, 7, lap, 40, 20);
        }
        if (stateChanged) {
            drawNumber(activeEntity, 27, totalLaps, 57, 21);
        }

        // ---- Track map ----
        if ((blinkTimer == 0 || stateChanged) && !dirty2) {
            setClipRect(86, 0, 29, 29);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawNumberedLabel(100, 14, 512, player.posX, 86, 0, 129, 29, true, true);
            drawNumberedLabel(100, 14, 1536, player.posX - 1, 86, 0, 129, 29, true, false);

            int commit;
            // Finds the first empty slot after the markers drawNumberedLabel queued. The queue
            // needs a zero row past them. The player marker is then added at the map centre,
            // 100,14.
            for (commit = 0; drawQueue[commit][0] != 0; ++commit) {}

            drawQueue[commit][0] = 3;
            drawQueue[commit][1] = 100;
            drawQueue[commit][2] = 14;
            ++commit;

            for (int j = 0; j < commit; ++j) {
                switch (drawQueue[j][0]) {
                    case 1: {
                        int markerX = drawQueue[j][1];
                        int markerY = drawQueue[j][2];
                        graphics.setColor(1579184);
                        drawClippedLine(markerX - 2, markerY, markerX + 2, markerY);
                        drawClippedLine(markerX - 2, markerY + 1, markerX + 2, markerY + 1);
                        break;
                    }
                    case 2: {
                        int markerX = drawQueue[j][1];
                        int markerY = drawQueue[j][2];
                        graphics.setColor(16759296);
                        fillArc(markerX - 2, markerY - 2, 4, 4, 0, 360);
                        graphics.setColor(0);
                        drawArc(markerX - 2, markerY - 2, 3, 3, 0, 360);
                        break;
                    }
                    case 3: {
                        int markerX = drawQueue[j][1];
                        int markerY = drawQueue[j][2];
                        graphics.setColor(39679);
                        fillArc(markerX - 2, markerY - 2, 4, 4, 0, 360);
                        graphics.setColor(0);
                        drawArc(markerX - 2, markerY - 2, 3, 3, 0, 360);
                        break;
                    }
                    default:
                        break;
                }
                // Each slot is cleared after drawing, so the next map pass starts from an empty
                // queue.
                drawQueue[j][0] = 0;
                drawQueue[j][1] = 0;
                drawQueue[j][2] = 0;
            }

            resetClip();
        }
        for (int offX = 0; offX < actors.length; ++offX) {
            if (actors[offX].kind == 0) {
                // lapMs is reused here for the row number of the kind-0 actor, after the lap time
                // has already been drawn.
                animFrame = lapMs = actors[offX].row + 1;
            }

            // lastWave is -1 after a full redraw, which forces this number to be drawn again.
            if (menuState != 2 && menuState != 3 && actors[offX].kind == 0 && lapMs != lastWave) {
                lastWave = lapMs;
                graphics.setColor(13619150);
                graphics.fillRect(22, 9, 16, 6);
                if (menuState != 2 && menuState != 3) {
                    // A single digit is drawn at 27 so it sits centred in the 16-pixel box.
                    if (lapMs < 10) {
                        drawDigit(activeEntity, 7, lapMs, 27, 9);
                    } else {
                        drawNumber(activeEntity, 7, lapMs, 22, 9, 0);
                    }
                }
            }
        }
        if (stateChanged && menuState != 2 && menuState != 3) {
            drawNumber(activeEntity, 27, 14, 41, 8, 0);
        }
        if ((bonusCount & 0x20) != 0 && (dirtyMask & 0x60) != 0) {
            // Three digits are drawn right to left; only the last three digits of a larger value
            // show.
            int hp = toDelay(player.hitPoints);
            int ones = hp % 10;
            if ((lastOnes != ones) || stateChanged) {
                graphics.setColor(0);
                graphics.fillRect(110, 164, 5, 6);
                drawDigit(activeEntity, 27, ones, 110, 164);
                lastOnes = ones;
            }
            hp /= 10;
            ones = hp % 10;
            if ((lastSceneG != ones) || stateChanged) {
                graphics.setColor(0);
                graphics.fillRect(105, 164, 5, 6);
                drawDigit(activeEntity, 27, ones, 105, 164);
                lastSceneG = ones;
            }
            hp /= 10;
            ones = hp % 10;
            if ((lastHundreds != ones) || stateChanged) {
                graphics.setColor(0);
                graphics.fillRect(100, 164, 5, 6);
                drawDigit(activeEntity, 27, ones, 100, 164);
                lastHundreds = ones;
            }
        }
        // Meter filled by busyTicks relative to its maximum.
        int fill = GameCanvas.fixedToInt(GameCanvas.fixedDiv(busyTicks, 77824000)
                * (GameCanvas.tableValue(glyphBounds[0]) + GameCanvas.tableValue(glyphBounds[2])));
        graphics.setColor(0);
        graphics.fillRect(63, 166, 20, 6);
        graphics.setColor(16711680);
        graphics.fillRect(63, 166, (fill * 4 > 20) ? 20 : fill * 4, 6);
        graphics.setColor(8947848);
        graphics.drawRect(63, 166, 20, 6);
        // barLevel follows fill one step per frame and stays within 1..11.
        if (fill < barLevel) {
            barLevel--;
            if (barLevel < 1) {
                barLevel = 1;
            }
        } else if (fill > barLevel) {
            barLevel++;
            if (barLevel > 11) {
                barLevel = 11;
            }
        }

        if (stateChanged) {
            activeEntity.drawItemAt(graphics, 6, 100, 171, 0);
        }
        if ((lastSceneE != Actor.gear) || stateChanged) {
            graphics.setColor(0);
            graphics.fillRect(88, 166, 10, 12);
            drawDigit(activeEntity, 49, Actor.gear - 1, 88, 166);
            lastSceneE = Actor.gear;
        }

        bonusCount &= ~0x20;
        if (player.hitPoints > 0 || !dirty2) {
            sprites[12].drawFrame(graphics, 0, 8, 0);
        }

        // Music 8 starts once on lap 3. Clearing musicPlaying keeps it from restarting every
        // frame.
        if (lap == 3 && musicPlaying) {
            selectAndStart(8);
            musicPlaying = false;
        }
    }

    /** Draws one direction of the track on the map and queues markers for the start line and actors found on it. */
    private static void drawNumberedLabel(int x0, int y0, int y1, int offsetX, int visibleTop, int visibleBottom,
                                          int trackTop, int trackBottom, boolean widenRail, boolean right) {
        int x1 = x0;
        int y = y0;
        int prevX = y1;
        int step = 0;
        int j = 0;
        int pending = 0;
        boolean active = true;
        // Skip slots already used by the previous segment.
        while (drawQueue[j][0] != 0) ++j;

        graphics.setColor(15329769);
        while (active) {
            boolean hitHoop = false;
            int k = 0;
            while (GameCanvas.tableValue(k) < 2) {
                int slot = (offsetX + step + k) % blockCount;
                // Java % keeps the sign of the dividend, so a negative position is moved into
                // 0..blockCount-1. blockCount must be positive.
                if (slot < 0) slot += blockCount;
                if (slot == 0) {
                    drawQueue[j + pending][0] = 1; // start line
                    ++pending;
                }

                for (int m = 0; m < actors.length; ++m) {
                    // At most one hoop marker is queued per segment, however many solid kind-1
                    // actors share the cell.
                    if (actors[m].cellIndex == slot && actors[m].kind == 1 && !hitHoop && actors[m].solid) {
                        hitHoop = true;
                        drawQueue[j + pending][0] = 2;
                        ++pending;
                    }
                }

                if (right) {
                    prevX += angleTable[slot];
                    ++k;
                } else {
                    prevX -= angleTable[slot];
                    --k;
                }

                for (int m = 0; m < checkpointCount; ++m) {
                    // Branches recurse with widenRail false, so they never branch again. Even and
                    // odd checkpoints put the forward branch on opposite sides.
                    if (checkpoints[m][0] == slot && widenRail) {
                        int radiusX = right ? -512 : 512;
                        if (m % 2 == 0) {
                            drawNumberedLabel(x1, y, prevX + radiusX, checkpoints[m][1], visibleTop, visibleBottom, trackTop, trackBottom, false, true);
                            drawNumberedLabel(x1, y, prevX - radiusX, checkpoints[m][1] - 1, visibleTop, visibleBottom, trackTop, trackBottom, false, false);
                        } else {
                            drawNumberedLabel(x1, y, prevX - radiusX, checkpoints[m][1], visibleTop, visibleBottom, trackTop, trackBottom, false, true);
                            drawNumberedLabel(x1, y, prevX + radiusX, checkpoints[m][1] - 1, visibleTop, visibleBottom, trackTop, trackBottom, false, false);
                        }
                    }
                }
            }

            // Advance along the curve.
            int curX = x1 + GameCanvas.fixedToInt(4 * GameCanvas.fixedCosB(prevX));
            int curY = y - GameCanvas.fixedToInt(4 * GameCanvas.fixedCosA(prevX));
            // Draw a thick rail.
            drawClippedLine(x1, y - 1, curX, curY - 1);
            drawClippedLine(x1, y, curX, curY);
            drawClippedLine(x1, y + 1, curX, curY + 1);
            drawClippedLine(x1 + 1, y, curX + 1, curY);

            // Queued markers take the end of the segment just drawn as their position.
            for (; pending > 0; --pending) {
                drawQueue[j][1] = curX;
                drawQueue[j][2] = curY;
                ++j;
            }

            // Stops once the rail leaves the box: visibleTop and trackTop bound x, and
            // visibleBottom and trackBottom bound y.
            if (curX < visibleTop || curX > trackTop || curY < visibleBottom || curY > trackBottom) {
                active = false;
            }

            x1 = curX;
            y = curY;
            if (right) {
                step += 2;
            } else {
                step -= 2;
            }
        }
    }

    private static void updateSpeed() {
        busyTicks = 8192000;
        int elapsedSec = player.levelTimes[Actor.gear - 1];
        int lapSec = player.levelTimes[Actor.gear];
        int range = lapSec - elapsedSec;
        // The position within the current gear band is scaled to 65536000. levelTimes must
        // strictly increase, or range is zero and this divides by zero. Example: times 100 and 200
        // with hitPoints 150 give 655360 per unit, 32768000 here, and busyTicks 40960000.
        int fpPerLap = (73728000 - 8192000) / range;
        int displayMs = (player.hitPoints - elapsedSec) * fpPerLap;
        if (ready) {
            int finish = player.levelTimes[Actor.maxGear];
            displayMs = player.hitPoints * (77824000 - 8192000) / finish;
            if (Actor.bonusFlag > 0) {
                // For bonusFlag 1..10 this scales by 21/30 up to 30/30. The counter then wraps to
                // 0 and the boost stops.
                displayMs = displayMs * (20 + Actor.bonusFlag) / 30;
                Actor.bonusFlag++;
                if (Actor.bonusFlag > 10) {
                    Actor.bonusFlag = 0;
                }
            }
        }
        // Keeps busyTicks within 8192000..77824000 before the jitter below.
        if (displayMs > 77824000 - 8192000) {
            displayMs = 77824000 - 8192000;
        } else if (displayMs < 0) {
            displayMs = 0;
        }
        busyTicks += displayMs;
        if (!ready) {
            busyTicks += (globalTicks & 3);
        }
    }

    private static int drawNumber(TextRenderer image, int offset, int value, int xIndex, int yIndex, int alignWidth) {
        // Values over 99 draw nothing and return 0. Smaller values always show two digits, with a
        // leading zero.
        if (value > 99) {
            return 0;
        }
        int horizIndex2 = drawDigit(image, offset, value / 10, xIndex, yIndex);
        horizIndex2 += drawDigit(image, offset, value % 10, xIndex + (horizIndex2 + alignWidth), yIndex);
        return horizIndex2 + 2 * alignWidth;
    }

    private static int drawDigit(TextRenderer image, int offset, int value, int x, int y) {
        // Besides drawing, this leaves the glyph bounds in glyphBounds, which the meter in
        // renderGame reads.
        int digit = offset + value % 10;
        image.drawFrame(
                graphics,
                digit,
                x,
                y);
        image.getItemValueAt(glyphBounds, digit, 0, 0, 0);
        return GameCanvas.tableValue(glyphBounds[0]) +
                GameCanvas.tableValue(glyphBounds[2]);
    }

    private static void initFlags() {
        flags[1] = 0;
        flags[0] = 1;
        flags[3] = 0;
        flags[2] = 1;
        flags[4] = 1;
        flags[5] = 0;
        flags[6] = 1;
        flags[7] = 0;
        flags[9] = 0;
        flags[8] = 1;
        flags[10] = 1;
        flags[11] = 0;
        flags[13] = 0;
        flags[12] = 1;
        cellRows[0] = 1;
        cellRows[1] = 1;
        cellRows[2] = 1;
        cellRows[3] = 0;
        cellRows[4] = 0;
        cellRows[5] = 0;
        cellRows[6] = 0;
        cellRows[7] = 0;
        cellRows[8] = 0;
        lives = 0;
    }

    private static void initLevelTimes() {
        bestScores[4] = 65060;
        bestScores[1] = 58320;
        bestScores[0] = 70000;
        bestScores[7] = 72000;
        bestScores[6] = 62000;
        bestScores[5] = 67140;
        bestScores[8] = 71080;
        bestScores[3] = 67250;
        bestScores[2] = 60260;
    }

    /**
     * Formats milliseconds as mm:ss.hh, so 83456 gives "01:23.45". Minutes of 100 or more print
     * three digits.
     */
    private static String formatTime(int time) {
        StringBuffer s = new StringBuffer();
        int m = time / 1000 / 60;
        if (m < 10) {
            s.append("0");
        }
        s.append(Integer.toString(m));
        s.append(":");
        int sec = time / 1000 % 60;
        if (sec < 10) {
            s.append("0");
        }
        s.append(Integer.toString(sec));
        s.append(".");
        int ms = time % 1000 / 10;
        if (ms < 10) {
            s.append("0");
        }
        s.append(Integer.toString(ms));
        return s.toString();
    }

    private static void drawHelpScreen() {
        if (stateChanged) {
            if (!debugMode) {
                textX = 166;
            }
            stateChanged = false;
        }
        if (GameCanvas.keyPressed(19)) {
            setState(14);
            helpText = null;
        }
        setClipRect(0, 0, 132, 176);
        graphics.setColor(0);
        fillClippedRect(0, 0, 132, 176);
        drawFooter();
        drawStatusBar(5);
        drawTitleBanner(0);
        // The text is built once per visit and cached. Clearing helpText on exit makes it rebuild
        // next time.
        if (helpText == null) {
            String version = ((MIDlet) GloftMORA.instance).getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "NULL";
            }
            String str = GameCanvas.readString(117);
            int versionIdx = str.indexOf("x.x.x");
            // Substitution happens only when the placeholder is found after the first character.
            if (versionIdx <= 0) {
                versionIdx = str.indexOf("X.X.X");
            }
            if (versionIdx > 0) {
                str = (new StringBuffer()).append(str.substring(0, versionIdx)).append(version).append(str.substring(versionIdx + 5, str.length())).toString();
            }
            helpText = (new StringBuffer()).append(str).append("\n\n").append(GameCanvas.readString(118)).toString();
            helpLineCount = Layout.countLines(helpText, 0, helpText.length(), '\n', lineBreaks);
            lineHeight = menuSprites[0].layout.lineGap + menuSprites[0].layout.fontHeight;
        }
        sprites[14].drawItemAt(graphics, 4, 0, 0, 0);
        setClipRect(0, 0, 132, 160);
        menuSprites[0].setIndex(0);
        // First line that is still visible after scrolling.
        int firstLine = (0 - textX) / lineHeight;
        if (firstLine < 0) {
            firstLine = 0;
        }
        int lastLine = firstLine + 160 / lineHeight + 1;
        menuSprites[0].layout.drawText(graphics, helpText, textMarginX, textX + firstLine * lineHeight, firstLine, lastLine, lineBreaks, helpLineCount, 20);
        setClipRect(0, 0, 132, 176);
        drawMarkers(1);
        setClipRect(0, 0, 132, 176);
        drawMarkers(1);
        // The text auto-scrolls 1 pixel per frame. Key 2 speeds it up, and key 1 scrolls back only
        // while textX is below 160.
        textX--;
        if (GameCanvas.isKeyHeld(2)) {
            textX -= 10;
        }
        if (GameCanvas.isKeyHeld(1) && textX < 160) {
            textX += 10;
        }
        if (textX <= -2200) {
            setState(14);
            helpText = null;
        }
    }

    private static void resetInputState() {
        saveData[1] = 0;
        saveData[0] = 0;
        saveData[2] = 0;
        confirmed = false;
        cheatStep = 0;
        cheatActive = false;
    }

    private static void startLevel(int cursor) {
        // cursors and dirtyRows need at least 10 entries, one per menu depth.
        for (int i = 0; i < 10; ++i) {
            cursors[i] = 0;
            dirtyRows[i] = false;
        }
        currentStage = 0;
        currentState = cursor;
        inMenu = true;
        flushFrame();
    }

    private static void changeState(int next, boolean push) {
        // Links start at column 3, and -1 goes back instead of opening a page.
        int typeC = levelData[currentState][next + 3];
        if (typeC == -1) {
            popState();
        } else {
            int offset = levelData[typeC][0];
            if (push) {
                stateStack[currentStage] = currentState;
                setState(offset);
                currentState = typeC;
                currentStage++;
            } else {
                stateStack[currentStage] = currentState;
                setStateNoReset(offset);
                currentState = typeC;
            }
        }
    }

    private static void popState() {
        // At the top page there is nothing to pop, and nothing changes.
        if (currentStage > 0) {
            currentStage--;
            currentState = stateStack[currentStage];
            cursors[0] = difficulty2;
            inMenu = true;
            setState(levelData[currentState][0]);
            GameCanvas.flushFrame();
        }
    }
}
