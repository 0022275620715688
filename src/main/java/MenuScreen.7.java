import javax.microedition.lcdui.Image;

/**
 * Draws the result screens, projects and draws the road ahead of the camera, and advances cars,
 * camera and background each frame.
 */
public final class MenuScreen extends GameCanvas {
    public static boolean featureFlag = false;
    public static final int[] pageIds = {77, 81};
    public static final int[][] layoutTable;
    public static Image extraImage;
    public static int[] valueTable;
    public static int counter;
    public static boolean toggleFlag;
    public static long frameTick;
    public int messageId = -1;
    public static Image successImage;
    public static Image failureImage;
    public static Image specialImage;
    public static int[] indexTable;
    public static int mode;
    public static int menuMode;
    public static int renderMode;
    public static StringBuffer messageBuffer;
    public static int cursor;
    public static boolean positionsLocked;
    public static String[] recordNames;
    public static int[] recordStates;
    public static int finishPosition;
    public static TextRenderer[] menuSprites;
    public static int screenState;
    public static int screenSubState;
    public static boolean cameraLocked;
    public static int timerValue;
    public static int focalLength;
    public static int cameraElevation;
    public static int headingOffset;
    public static int tickValue;
    public static int cameraHeading;
    public static int cameraPitch;
    public static int cameraSegment;
    public static int cameraOffset;
    public static int cameraX;
    public static int cameraXOffset;
    public static int eyeHeight;
    public static int headingBase;
    public static int horizonY;
    public static Image[][] borderImages;
    public static int roadFogColor;
    public static int fogColor;
    public static int fogStart;
    public static int roadHalfWidth;
    public static short[] borderWidths;
    public static int segmentCount;
    public static int[] segmentCurves;
    public static int[] segmentPitches;
    public static int[][] sections;
    public static int currentSection;
    public static int sectionCurveStep;
    public static int sectionCurveAcc;
    public static int sectionShadeStep;
    public static int sectionShadeAcc;
    public static int[] sideObjectOffsets;
    public static int[][] sideObjectColors;
    public static byte[] sideObjectFlags;
    public static int[] roadPalette;
    public static int[] segmentPaletteIds;
    public static byte[] segmentAttributes;
    public static int[] projHeading;
    public static byte[] segmentBorderTypes;
    public static int[] projSegment;
    public static int[] projX;
    public static int[] projDepth;
    public static int[] projY;
    public static int[] projDirX;
    public static int[] projDirDepth;
    public static int[] projDirY;
    public static int[] projScale;
    public static int[] clipBottom;
    public static int[] clipLeft;
    public static int[] clipWidth;
    public static short[] segmentObjectCounts;
    public static short[] segmentObjectMarks;
    public static int drawTop;
    public static int[] projRawScale;
    public static int[] projSection;
    public static int[] projNextSection;
    /**
     * Indexed 0 to 5, one entry per edge of the five projected segments.
     */
    public static int[] screenX;
    public static int[] screenY;
    public static int[] screenWidth;
    public static int backgroundYOffset;
    public static int backgroundScroll;
    public static int backgroundY;
    public static int backgroundHeight;
    public static int backgroundWrap;
    public static int backgroundScale;
    public static int backgroundX;
    public static int backgroundY2;
    public static int backgroundLayerOffset;
    public static Actor player;
    public static Actor[] actors;
    public static int roadBottomY;
    public static int baseHorizonY;
    public static int menuPage;
    public static int cameraLagExtra;
    public static int viewOffsetX;
    public static int cameraLag;

    private void drawResultScreen() {
        GameCanvas.graphics.setColor(0);
        fillClippedRect(0, 0, 132, 176);
        if (menuMode == 1) {
            if (menuPage == 0) {
                drawPanel(21);
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                drawTextLine(GameCanvas.getString(57), 0, 66, 20, 17);
                menuSprites[0].setIndex(1);
                drawTextById(messageId, 0, 66, 64, 17);
                drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                // The prompt blinks, shown for 10 of every 20 ticks; anchor 17 is HCENTER | TOP,
                // centred on x 66 of the 132-pixel width.
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (menuPage == 1) {
                drawPanel(21);
                menuSprites[0].setIndex(1);
                menuSprites[0].setIndex(0);
                drawTextById(76, 0, 66, 20, 17);
                menuSprites[0].setIndex(1);
                drawImageRegion(failureImage, 0, 0, failureImage.getWidth(), failureImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (menuPage == 2) {
                drawPanel(21);
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                // One buffer is created on first use and then cleared and reused on later frames.
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                // This page always shows first place: "1" followed by the suffix string 60.
                messageBuffer.append("1");
                messageBuffer.append(GameCanvas.getString(60));
                menuSprites[0].setIndex(0);
                drawText(messageBuffer.toString(), 0, 66, 20, 17);
                drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (menuPage == 3) {
                drawPanel(21);
                menuSprites[0].setIndex(1);
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(Integer.toString(finishPosition));
                messageBuffer.append(GameCanvas.getString(60));
                menuSprites[0].setIndex(0);
                drawText(messageBuffer.toString(), 0, 66, 20, 17);
                drawImageRegion(failureImage, 0, 0, failureImage.getWidth(), failureImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            }
        } else if (menuMode == 0) {
            if (menuPage == 0) {
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                drawTextLine(GameCanvas.getString(54), 0, 66, 20, 17);
                menuSprites[0].setIndex(1);
                menuSprites[0].setIndex(0);
                menuSprites[0].setIndex(1);
                drawMessage(messageId);
                // Every entry matching the player's name draws, so a later match overdraws an
                // earlier one. State 1 uses the success image, states 2 and 3 the special image.
                // Entries must not be null.
                for (int index = 0; index < recordNames.length; index++) {
                    if (recordNames[index].equals(player.name) && recordStates[index] == 1) {
                        drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                    } else if (recordNames[index].equals(player.name) && (recordStates[index] == 2 || recordStates[index] == 3)) {
                        drawImageRegion(specialImage, 0, 0, specialImage.getWidth(), specialImage.getHeight(), 0, 0, 90, 20);
                    }
                }
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (menuPage == 1) {
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(Integer.toString(finishPosition));
                // ordinal suffix for the finishing position
                switch (finishPosition) {
                    case 1:
                        {
                            messageBuffer.append(GameCanvas.getString(60));
                            break;
                        }
                    case 2:
                        {
                            messageBuffer.append(GameCanvas.getString(61));
                            break;
                        }
                    case 3:
                        {
                            messageBuffer.append(GameCanvas.getString(62));
                            break;
                        }
                    default:
                        {
                            messageBuffer.append(GameCanvas.getString(63));
                            break;
                        }
                }
                drawText(messageBuffer.toString(), 0, 66, 20, 17);
                menuSprites[0].setIndex(0);
                menuSprites[0].setIndex(1);
                for (int index = 0; index < recordNames.length; index++) {
                    if (recordNames[index].equals(player.name) && recordStates[index] == 1) {
                        drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                    } else if (recordNames[index].equals(player.name) && (recordStates[index] == 2 || recordStates[index] == 3)) {
                        drawImageRegion(specialImage, 0, 0, specialImage.getWidth(), specialImage.getHeight(), 0, 0, 90, 20);
                    }
                }
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (menuPage == 2) {
                drawPanel(21);
                menuSprites[0].setIndex(1);
                drawTextById(65, 0, 66, 6, 17);
                menuSprites[0].setIndex(0);
                drawTextById(55, 0, 66, 20, 17);
                drawImageRegion(successImage, 0, 0, successImage.getWidth(), successImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                    return;
                }
            } else if (menuPage == 3) {
                drawPanel(21);
                menuSprites[0].setIndex(0);
                drawTextById(75, 0, 67, 20, 17);
                drawImageRegion(failureImage, 0, 0, failureImage.getWidth(), failureImage.getHeight(), 0, 0, 90, 20);
                if (frameTick % 20L < 10L) {
                    menuSprites[0].setIndex(0);
                    drawTextById(70, 0, 66, 166, 17);
                }
            }
        }
    }

    // Projects the next five road segments from the camera into screen space.
    private static void updateSegments() throws Exception {
        int startX = 0;
        int nextX = 0;
        int nextDepth = 0;
        int nextY = 0;
        int segment = cameraSegment;
        int section = currentSection;
        int heading = cameraHeading;
        int pitch = segmentPitches[segment] - cameraPitch;
        int worldX = -cameraX;
        int worldDepth = -cameraOffset;
        int worldElevation = -cameraElevation;
        int roadHeight = GameCanvas.fixedToInt(player.segmentPos * GameCanvas.sinOf(pitch));
        if (player.segmentIndex != cameraSegment) {
            // When the camera lags onto an earlier segment, the full 1024-unit rise of that
            // segment is added to the player's height within its own segment.
            roadHeight += GameCanvas.fixedToInt(GameCanvas.sinOf(segmentPitches[cameraSegment] - cameraPitch) << 10);
        }
        // The world position is relative to the camera, so the road lies below by the camera
        // elevation, the road rise and the eye height.
        int worldY = worldElevation - (roadHeight + eyeHeight);
        int roadWidth = roadHalfWidth << 1;
        int dirDepth = 0;
        int index;
        for (index = 0; index < 5; index++) {
            segmentObjectCounts[index] = 0;
            segmentObjectMarks[index] = 0;
            int dirX = -GameCanvas.sinOf(heading);
            projHeading[index] = heading;
            dirDepth = GameCanvas.cosOf(pitch);
            int dirY = GameCanvas.sinOf(pitch);
            projSegment[index] = segment;
            projSection[index] = section;
            projX[index] = worldX;
            projDepth[index] = worldDepth;
            projY[index] = worldY;
            projDirX[index] = dirX;
            projDirDepth[index] = dirDepth;
            projDirY[index] = dirY;
            int prevX = worldX - roadHalfWidth;
            int prevDepth = worldDepth;
            int prevY = worldY;
            worldX += shiftFixed(dirX, 12, 10);
            worldDepth += shiftFixed(dirDepth, 12, 10);
            worldY += shiftFixed(dirY, 12, 10);
            nextX = worldX - roadHalfWidth;
            nextDepth = worldDepth;
            nextY = worldY;
            screenWidth[index] = 0;
            projScale[index] = 0;
            if (nextDepth >= 200) {
                // clip the segment start against the near plane
                if (prevDepth < 200) {
                    prevX = (nextX - prevX) * (200 - prevDepth) / (nextDepth - prevDepth) + prevX;
                    prevY = (nextY - prevY) * (200 - prevDepth) / (nextDepth - prevDepth) + prevY;
                    prevDepth = 200;
                }
                // prevDepth is at least 200 here, so this division is always defined.
                int scale = GameCanvas.getScale(focalLength) / prevDepth;
                int projectedY = horizonY - GameCanvas.fixedToInt(prevY * scale);
                int projectedX = 66 + GameCanvas.fixedToInt(prevX * scale);
                int projectedWidth = GameCanvas.fixedToInt(roadWidth * scale);
                // Rounds up to an even row, for example 37 to 38 with 38 kept, because drawRoad
                // fills two rows per step.
                int evenY = projectedY + 1 & ~1;
                // Widths below 20 are widened around the same centre: width 12 moves x by (12 -
                // 20) >> 1 = -4. drawRoad subtracts 20 before picking a frame, so 20 maps to frame
                // 0.
                if (projectedWidth < 20) {
                    projectedX += projectedWidth - 20 >> 1;
                    projectedWidth = 20;
                }
                screenX[index] = projectedX;
                screenY[index] = evenY;
                screenWidth[index] = projectedWidth;
            }
            if (nextDepth >= 20) {
                int depth;
                // This is the depth of the segment start. Zero becomes 1 so the raw scale can
                // divide; the used scale also clamps the depth to at least 20.
                if ((depth = worldDepth - shiftFixed(dirDepth, 12, 10)) == 0) {
                    depth = 1;
                }
                projRawScale[index] = Math.abs(GameCanvas.getScale(focalLength) / depth);
                if (depth < 20) {
                    depth = 20;
                }
                int scale = GameCanvas.getScale(focalLength) / depth;
                projScale[index] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            int previousSection = section;
            int nextSection = (section + 1) % sections.length;
            // The check uses the last visible segment, projSegment[0] + 4, so this asks whether
            // the next section starts anywhere in the five-segment window.
            if (isInRange(sections[nextSection][0], (projSegment[0] + 5 - 1) % segmentCount)) {
                projNextSection[index] = nextSection;
            } else {
                projNextSection[index] = previousSection;
            }
            int fromSection = previousSection;
            int fallbackSection = previousSection;
            // The section moves forward only once its start lies within five segments before this
            // segment.
            section = (fromSection + 1) % sections.length;
            if (!isInRange(sections[section][0], segment)) {
                section = fallbackSection;
            }
            // The heading and pitch for the next iteration come from the segment just entered.
            heading += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // The loop leaves index at 5, so this projects the far edge of the last segment; every
        // per-edge array indexed here needs six entries.
        screenWidth[index] = 0;
        projScale[index] = 0;
        if (nextDepth >= 20 && dirDepth > 0) {
            int scale = GameCanvas.getScale(focalLength) / nextDepth;
            int projectedY = horizonY - GameCanvas.fixedToInt(nextY * scale);
            int projectedX = 66 + GameCanvas.fixedToInt(nextX * scale);
            int projectedWidth = GameCanvas.fixedToInt(roadWidth * scale);
            int evenY = projectedY + 1 & ~1;
            projX[index] = worldX;
            projDepth[index] = worldDepth;
            projY[index] = worldY;
            if (projectedWidth < 20) {
                projectedX += projectedWidth - 20 >> 1;
                projectedWidth = 20;
            }
            screenX[index] = projectedX;
            screenY[index] = evenY;
            screenWidth[index] = projectedWidth;
            projScale[index] = scale;
        }
    }

    // True when the checked segment lies less than five segments after start, wrapping around the track.
    private static boolean isInRange(int start, int check) {
        // The second clause covers wrap-around: with 100 segments, start 98 and check 1 give 100 -
        // 98 + 1 = 3, which is in range.
        if (start <= check && check - start < 5 || segmentCount - start + check < 5) {
            return true;
        }
        return false;
    }

    private static void drawRoad() {
        int roadY = 0;
        int spanStart = 0;
        int spanEnd = 0;
        int edgeLeft = 0;
        int edgeRight = 0;
        int wallTop = 0;
        int leftWallX = 0;
        int rightWallX = 0;
        int wallsStarted = 0;
        int leftWall = 0;
        int rightWall = 0;
        int segment = cameraSegment;
        drawTop = roadBottomY;
        int bottom = roadBottomY;
        int left = 0 - viewOffsetX;
        int carPosX = 0;
        int curveStep = sectionCurveStep;
        int curveAcc = sectionCurveAcc;
        int shadeStep = sectionShadeStep;
        int shadeAcc = sectionShadeAcc;
        int section = currentSection;
        // Row 112 becomes the far edge of the last segment, replacing any value projected for
        // index 5; updateCars also reads this entry to place the background.
        screenY[5] = 112;
        GameCanvas.graphics.setClip(0, 0, 132, 162);
        for (int step = 0; step < 5; step++) {
            // Section stepping matches updateCars. Step 0 keeps the accumulators from there, which
            // already count the camera segment.
            int nextSection = (section + 1) % sections.length;
            if (isInRange(sections[nextSection][0], projSegment[step])) {
                section = nextSection;
                int followingSection = (nextSection + 1) % sections.length;
                curveStep = angleDelta(section, followingSection);
                curveAcc = 0;
                shadeStep = angleRatio(section, followingSection);
                shadeAcc = 0;
            } else if (step != 0) {
                curveAcc += curveStep;
                shadeAcc += shadeStep;
            }
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A width of 0 marks an edge that was not projected, so both ends of the segment are
            // needed to draw it.
            if (screenWidth[step] != 0 && screenWidth[step + 1] != 0) {
                clipBottom[step] = bottom;
                clipLeft[step] = left;
                clipWidth[step] = 132;
                int startX = screenX[step];
                int startY = screenY[step];
                int startWidth = screenWidth[step];
                int endX = screenX[step + 1];
                int endY = screenY[step + 1];
                int endWidth = screenWidth[step + 1];
                int nearX = startX;
                int farX = endX;
                int nearWidth = startWidth;
                int farWidth = endWidth;
                if (startY >= 30 && endY <= roadBottomY) {
                    int depth;
                    int fog;
                    if ((depth = projDepth[step]) > fogStart) {
                        // Fog runs from 0 at fogStart to 256 at depth 5120; with fogStart 1024,
                        // depth 3072 gives (2048 << 8) / 4096 = 128. fogStart must stay below
                        // 5120.
                        fog = (depth - fogStart << 8) / (5120 - fogStart);
                    } else {
                        fog = 0;
                    }
                    int right = left + 132;
                    // A far edge below the near edge means the segment faces away from the camera.
                    // Nothing is drawn; only the bottom clip is raised to that row.
                    if (startY < endY) {
                        if (startY < bottom) {
                            bottom = startY + 1;
                        }
                        clipBottom[step] = bottom;
                    } else if (startY >= endY) {
                        int y = startY;
                        // Rows below drawTop were already filled by nearer segments, so drawing
                        // starts two rows above it to avoid painting over them.
                        if (startY >= drawTop) {
                            y = drawTop - 2;
                        } else if (y >= roadBottomY) {
                            y = roadBottomY - 2;
                        }
                        if (endY < 30) {
                            endY = 30;
                        }
                        // clipWidth was just set to 132, so this holds whenever this point is
                        // reached.
                        if (y >= endY && clipWidth[step] > 0) {
                            // Segments alternate between the first two entries of their four-entry
                            // palette by parity.
                            int paletteColor = (segment & 1) == 0 ? roadPalette[segmentPaletteIds[segment] * 4 + 0] : roadPalette[segmentPaletteIds[segment] * 4 + 1];
                            int roadColor = blendColor(roadFogColor, paletteColor, fog);
                            // Side objects are present only when the top two attribute bits are
                            // 01; the low four bits select the object type.
                            if ((segmentAttributes[segment] & 0xc0) == 64) {
                                int objectType = segmentAttributes[segment] & 0xf;
                                int wallColor;
                                // Wall colours whose RGB is 0xFF00FF are not blended with fog.
                                if (((wallColor = sideObjectColors[objectType][segment & 1]) & 0xffffff) != 16711935) {
                                    wallColor = blendColor(fogColor, wallColor, fog);
                                }
                                int objectOffset = sideObjectOffsets[objectType];
                                int farScale = projScale[step + 1];
                                // The wall start x is set only at the first segment of a run.
                                // Later segments continue from the previous far x, so the wall
                                // stays continuous until attribute bit 0x20 ends the run.
                                if (wallsStarted == 0) {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte objectFlags = sideObjectFlags[objectType];
                                    int nearOffset = GameCanvas.fixedToInt(objectOffset * projScale[step]);
                                    if ((objectFlags & 1) != 0) {
                                        leftWallX = nearX - nearOffset;
                                        leftWall = 1;
                                    }
                                    if ((objectFlags & 2) != 0) {
                                        rightWallX = nearX + nearWidth + nearOffset;
                                        rightWall = 1;
                                    }
                                    wallsStarted = 1;
                                }
                                int farOffset = GameCanvas.fixedToInt(objectOffset * farScale);
                                int leftLimit = 0;
                                if (leftWall != 0) {
                                    int fromX = leftWallX;
                                    int toX;
                                    leftWallX = toX = farX - farOffset - 1;
                                    fillSpanLeft(fromX, toX, nearX + 4, farX + 4, startY, endY, left, roadColor, wallColor);
                                    leftDrawn = true;
                                    leftLimit = Math.max(nearX, farX);
                                }
                                if (rightWall != 0) {
                                    int fromX = rightWallX;
                                    int toX;
                                    rightWallX = toX = farX + farWidth + farOffset;
                                    fillSpanRight(fromX, toX, nearX + nearWidth - 4, farX + farWidth - 4, startY, endY, leftLimit, right, roadColor, wallColor);
                                    rightDrawn = true;
                                }
                            }
                            fillSpanEdges(leftDrawn, rightDrawn, nearX, farX, nearWidth, farWidth, startY, endY, left, right, roadColor);
                            // In this branch startY >= endY, so the divisor is at most -1 and
                            // never zero; the steps are 16.16 fixed point and negative, since rows
                            // are walked upwards.
                            int xStep = (endX - startX << 16) / (endY - startY - 1);
                            int widthStep = (endWidth - startWidth << 16) / (endY - startY - 1);
                            // The walk starts at row y, which may have been clamped, so x and
                            // width are advanced to that row first.
                            int xFixed = (startX << 16) + (y - startY) * xStep;
                            int widthFixed = (startWidth << 16) + (y - startY) * widthStep;
                            int xStepDouble = xStep << 1;
                            int widthStepDouble = widthStep << 1;
                            // Border types of 2 or more take the type of the segment six back, so
                            // such a segment needs an index of at least 6.
                            Image[] images = borderImages[segmentBorderTypes[segment] >= 2 ? segmentBorderTypes[segment - 6] : segmentBorderTypes[segment]];
                            int stripeMax;
                            int stripeStep = (stripeMax = GameCanvas.getScale(1) >> 1) / 5;
                            // Rows skipped by the clamp are taken off the stripe too, so the
                            // stripe keeps tapering as if drawn from startY.
                            int stripe = stripeMax - Math.abs(y - startY) * stripeStep;
                            // Side colour moves from this section's colour towards the next one's
                            // as shadeAcc grows.
                            int sideColor = blendColor(Palette.colors[sections[(section + 1) % sections.length][2]], Palette.colors[sections[section][2]], GameCanvas.fixedToInt(shadeAcc));
                            int foggedSideColor = blendColor(fogColor, sideColor, fog);
                            GameCanvas.graphics.setColor(foggedSideColor);
                            // draw the border strips two lines at a time, from near to far
                            while (y >= endY) {
                                int lineWidth;
                                int fullWidth = lineWidth = widthFixed >> 16;
                                lineWidth -= 20;
                                int frame;
                                // Frame is (width - 20) >> 3: widths 20 to 27 use frame 0, 28 to
                                // 35 frame 1. Rows wider than the last frame are skipped.
                                if ((frame = lineWidth >> 3) >= images.length) {
                                    y -= 2;
                                    xFixed -= xStepDouble;
                                    widthFixed -= widthStepDouble;
                                    continue;
                                }
                                int width;
                                // Centres the border image on the road span at this row.
                                int drawX = (xFixed >> 16) - ((width = images[frame].getWidth()) - fullWidth >> 1);
                                int srcX = 0;
                                int overLeft;
                                // Trims the image at the left clip edge and shifts the source x by
                                // the same amount.
                                if ((overLeft = drawX - clipLeft[step]) < 0) {
                                    width += overLeft;
                                    srcX = 0 - overLeft;
                                    drawX = clipLeft[step];
                                }
                                int overRight;
                                if ((overRight = clipLeft[step] + clipWidth[step] - (drawX + width)) < 0) {
                                    width += overRight;
                                }
                                if (width > 0) {
                                    GameCanvas.graphics.drawRegion(images[frame], srcX, 0, width, 2, 0, drawX, y, 20);
                                    int lanePos = sections[section][1];
                                    short frameWidth;
                                    int stripeWidth;
                                    if ((stripeWidth = GameCanvas.fixedToInt((frameWidth = borderWidths[frame]) * stripe)) > 0) {
                                        int stripeX = drawX - srcX + frameWidth * lanePos;
                                        int curveShift = curveAcc * frameWidth >> 10;
                                        // Render mode 2 hides the stripes, but the stripe width
                                        // still tapers.
                                        if (renderMode != 2) {
                                            fillClippedRect(stripeX + curveShift + (frameWidth - stripeWidth >> 1), y, stripeWidth, 2);
                                        }
                                        stripe -= stripeStep;
                                    }
                                }
                                y -= 2;
                                xFixed -= xStepDouble;
                                widthFixed -= widthStepDouble;
                            }
                            // The topmost row drawn becomes the limit for the next, farther
                            // segment.
                            drawTop = y + 2;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // Attribute bit 0x20 on the next segment ends the current wall run.
                if ((segmentAttributes[segment] & 0x20) != 0) {
                    wallsStarted = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        clipLeft[5] = left;
        clipWidth[5] = 132;
        resetClip();
    }

    private static void updateCars(int elapsed) throws Exception {
        // All actors are prepared and stepped before the player and the other cars update.
        for (int index = 0; index < actors.length; index++) {
            actors[index].prepare(elapsed, index);
            actors[index].step(elapsed);
        }
        player.update();
        // While the player is paused, other cars are not updated; actors of kind 0 never are.
        if (!player.paused) {
            for (int index = 0; index < actors.length; index++) {
                if (actors[index].active && actors[index].kind != 0) {
                    actors[index].update();
                    actors[index].run();
                }
            }
        }
        if (!positionsLocked) {
            // swap neighbouring cars whose race positions no longer match their order
            for (int index = actors.length - 1; index > 0; index--) {
                Actor car = actors[index - 1];
                if (actors[index].active && car.active && actors[index].gapTo(car) > -100 && actors[index].slot > car.slot) {
                    actors[index].slot = index - 1;
                    actors[index - 1].slot = index;
                    Actor swapped = actors[index];
                    actors[index] = actors[index - 1];
                    actors[index - 1] = swapped;
                }
            }
        }
        horizonY = baseHorizonY;
        int lastSegment = cameraSegment;
        cameraSegment = player.segmentIndex;
        // The camera trails the player by both lag values unless it is locked and the player is
        // not paused.
        cameraOffset = player.segmentPos - (cameraLocked && !player.paused ? 0 : cameraLag + cameraLagExtra);
        // A negative offset borrows from the previous segment, each 1024 units long: position 100
        // with a lag of 300 gives -200, which becomes 824 one segment back.
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            cameraHeading = (-(segmentCurves[player.segmentIndex] * player.segmentPos) >> 10) + headingOffset;
            cameraX = player.posX;
            cameraX -= GameCanvas.fixedToInt(GameCanvas.sinOf(cameraHeading) << 10);
            cameraX -= GameCanvas.fixedToInt(GameCanvas.sinOf(cameraHeading + segmentCurves[player.segmentIndex]) * player.segmentPos);
            cameraX += cameraXOffset;
        } else {
            cameraHeading = (segmentCurves[player.segmentIndex] * (1024 - player.segmentPos) >> 10) + headingOffset;
            cameraX = player.posX - GameCanvas.fixedToInt(GameCanvas.sinOf(cameraHeading) * player.segmentPos);
            cameraX += cameraXOffset;
        }
        cameraPitch = lerp(cameraPitch, segmentPitches[cameraSegment], elapsed * 3);
        int nextSection = (currentSection + 1) % sections.length;
        // The curve and shade accumulators advance only when the camera enters a new segment; a
        // new section resets them to zero.
        if (isInRange(sections[nextSection][0], cameraSegment)) {
            currentSection = nextSection;
            int followingSection = (currentSection + 1) % sections.length;
            sectionCurveStep = angleDelta(currentSection, followingSection);
            sectionCurveAcc = 0;
            sectionShadeStep = angleRatio(currentSection, followingSection);
            sectionShadeAcc = 0;
        } else if (cameraSegment != lastSegment) {
            sectionCurveAcc += sectionCurveStep;
            sectionShadeAcc += sectionShadeStep;
        }
        int heading = headingBase + (segmentCurves[player.segmentIndex] * player.segmentPos >> 10) - (headingOffset << 1);
        int lastScroll = backgroundScroll;
        backgroundScroll = GameCanvas.wrapAngle(heading) % backgroundWrap * backgroundScale;
        int weightedSum = 0;
        int weightTotal = 0;
        int heightScale = GameCanvas.getScale(backgroundHeight);
        // weighted average of the pitch of the segments ahead, nearer ones weigh more
        for (int index = 0; index < 5; index++) {
            weightedSum += GameCanvas.scaleBy(GameCanvas.sinOf(segmentPitches[(cameraSegment + 5 - index) % segmentCount]), heightScale) * (index + 1);
            weightTotal += index + 1;
        }
        // Weights run 1 to 5, 15 in total; index 0 is the farthest segment, cameraSegment + 5.
        int pitchShift = GameCanvas.fixedToInt(weightedSum / weightTotal);
        backgroundY = screenY[5] - backgroundHeight - pitchShift + backgroundYOffset;
        // The background moves by half the scroll change.
        backgroundX += backgroundScroll - lastScroll >> 1;
        backgroundY2 = backgroundY + backgroundLayerOffset;
        updatePulse(elapsed);
    }
}
