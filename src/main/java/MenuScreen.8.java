import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas {
    public static final int[] cycleIndices = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] buttonIds = {60, 61, 62};
    public static final int[] pageIds = {77, 81};
    public static final int[] menuIds;
    public static final int[] itemIds;
    public static int screenState;
    public static int lastRowIndex;
    public static boolean gameOver;
    public static int frameDelta;
    public static Image cursorImage2;
    public static int menuState;
    public static int counter;
    public static int animFrame;
    public static boolean dirty2;
    public static int pageOffset;
    public static int bonusCount;
    public static int lastTick;
    public static boolean dialogOpen;
    public static int scaleCache;
    public static int roadWidth;
    public static int horizonY;
    public static int listSelected;
    public static int bounceOffset;
    public static int animationStep;
    public static int animTick;
    public static int animPhase;
    public static int animPhase2;
    public static int bounceY;
    public static int bounceX;
    public static int fadeTarget;
    public static int horizonShift;
    public static int routeTurn;
    public static int choiceIndex;
    public static int highlightColor;
    public static int carHalfWidth;
    public static int farColor;
    public static int midColor;
    public static int backColor;
    public static int blockCount;
    public static int columns;
    public static int gravity;
    public static int jumpForce;
    public static int friction;
    public static int laneStepY;
    public static int laneOffsetY;
    public static short[] cellFlags2;
    public static short[] cellTypes;
    public static boolean[] visited;
    public static int[] segmentBase;
    public static int[] fillTop;
    public static int[] fillWidth;
    public static short[] bucketCounts;
    public static Actor[][] boxGrid;
    public static short[] edgeEnd;
    public static Actor[][] boxTable;
    public static int[] edgeY;
    public static int headingAngle;
    public static int queueMin;
    public static int queueTotal;
    public static Image dialogImage;
    public static int dialogWidth;
    public static int drift;
    public static int carX;
    public static int hudAlpha;
    public static int backColor2;
    public static Actor player;
    public static Actor[] actors;
    public static int cameraX;
    public static int cameraY2;
    public static int bannerY;
    public static int accentColor;
    public static int[][] fireTracks;
    public static int[][] hitGrid;
    public static int focusIndex;
    public static int globalTicks;
    public static int[] keyHold;
    public static int clipBottom;
    public static int anchorX;
    public static int horizonOffset;
    public static int scrollY;
    public static int[] clipPoints;
    public static int clipCount;
    public static int deltaX;
    public static int deltaY;
    public static int clipTop;
    public static int clipLeft2;
    public static int clipBottom2;
    public static int clipRight;
    public static int hitX;
    public static int hitY;
    public static int minSpeed;

    /**
     * Draws one frame: the backdrop only when fillWidth[5] is positive, then the road, the actor
     * buckets, the track, and the 12 hit lines once progress reaches toFrames(240).
     */
    private static void drawFrame2() throws Exception {
        updateSegments();
        int startY;
        if (fillWidth[5] > 0) {
            if (scrollY > 0) {
                graphics.setColor(backColor2);
                fillClippedRect(0 - horizonOffset, 30 - scrollY, 132, scrollY);
            }
            intersectClip(fillTop[5], 30, fillWidth[5], 132);
            startY = carX + hudAlpha;
            int endY = queueMin + queueTotal;
            // Both fill limits are clamped to edgeY[5], so neither fill below extends past it.
            if (startY > edgeY[5]) {
                startY = edgeY[5];
            }
            if (endY > edgeY[5]) {
                endY = edgeY[5];
            }
            // In these states the narrowed clip is replaced by the full 132x176 screen before the
            // top 64 rows are filled.
            if (screenState == 56 || Actor.mode == 5 || screenState == 27) {
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(backColor2);
                graphics.fillRect(0, 0, 132, 64);
            }
            if (startY < edgeY[5]) {
                graphics.setColor(backColor2);
                fillClippedRect(0 - horizonOffset, 64, 132, edgeY[5] - startY);
            }
            graphics.setColor(backColor2);
            graphics.fillRect(0, 30, 132, 34);
            // Two copies of dialogImage are always drawn, and the branch picks their offsets from
            // headingAngle. With dialogWidth 66 and headingAngle -150 the first test passes and
            // the copies go at -18 and 48.
            if (headingAngle + (dialogWidth * 3) < 132) {
                graphics.drawImage(dialogImage, headingAngle + (dialogWidth * 2), 64, 0);
                graphics.drawImage(dialogImage, headingAngle + (dialogWidth * 3), 64, 0);
            } else if (headingAngle + (dialogWidth * 2) < 132) {
                graphics.drawImage(dialogImage, headingAngle + dialogWidth, 64, 0);
                graphics.drawImage(dialogImage, headingAngle + (dialogWidth * 2), 64, 0);
            } else if (headingAngle > 0) {
                graphics.drawImage(dialogImage, headingAngle, 64, 0);
                graphics.drawImage(dialogImage, headingAngle - dialogWidth, 64, 0);
            } else {
                graphics.drawImage(dialogImage, headingAngle, 64, 0);
                graphics.drawImage(dialogImage, headingAngle + dialogWidth, 64, 0);
            }
            if (endY < edgeY[5]) {
                graphics.setColor(highlightColor);
                fillClippedRect(0 - horizonOffset, endY, 132, (edgeY[5] - endY) + 1);
            }
        }
        drawRoad();
        for (startY = 0; startY < actors.length; startY++) {
            addActorToBucket(actors[startY]);
        }
        // While the track and hit lines are drawn, the software bounds are narrowed to top 31,
        // left 1, bottom 160, right 130. They are restored to the full 132x176 screen at the end.
        setClipBounds(31, 1, 160, 130);
        renderTrack();
        if (player.progress >= toFrames(240)) {
            intersectClip(1, 31, 130, 130);
            // Lines 0-3 use backColor at a third of their length, 4-8 midColor at half, and 9-11
            // farColor at full. All start near (66, 98), and only the end point is shifted by
            // focusIndex.
            for (startY = 0; startY < 12; startY++) {
                int cellX = GameCanvas.gridX(hitGrid[startY][0]) << 4;
                int cellY = GameCanvas.gridY(hitGrid[startY][0]) << 4;
                // Integer division sets the end-point scale; a hitGrid value of 40 gives
                // (60+40)/10 = 10.
                int t1 = (60 + hitGrid[startY][1]) / 10;
                if (startY < 4) {
                    graphics.setColor(backColor);
                    drawClippedLine(66 + GameCanvas.scaleFixed(cellX * 20), 98 + GameCanvas.scaleFixed(cellY * 20), (66 + focusIndex) + (GameCanvas.scaleFixed(cellX * t1) / 3), 98 + (GameCanvas.scaleFixed(cellY * t1) / 3));
                } else if (startY < 9) {
                    graphics.setColor(midColor);
                    drawClippedLine(66 + GameCanvas.scaleFixed(cellX * 20), 98 + GameCanvas.scaleFixed(cellY * 20), (66 + focusIndex) + (GameCanvas.scaleFixed(cellX * t1) / 2), 98 + (GameCanvas.scaleFixed(cellY * t1) / 2));
                } else {
                    graphics.setColor(farColor);
                    drawClippedLine(66 + GameCanvas.scaleFixed(cellX * 20), 98 + GameCanvas.scaleFixed(cellY * 20), (66 + focusIndex) + GameCanvas.scaleFixed(cellX * t1), 98 + GameCanvas.scaleFixed(cellY * t1));
                }
            }
            // Restores the full-screen Graphics clip that was narrowed above.
            resetClip();
        }
        setClipBounds(0, 0, 176, 132);
    }

    /**
     * Files an active actor into bucket 0..4 by its lane offset from segmentBase[0], keeping each
     * bucket sorted by descending distance. Bucket 4 only takes actors nearer than bounceY.
     */
    private static void addActorToBucket(Actor a) {
        if (a.active) {
            short cnt;
            Actor[] actors;
            int i = a.lane - segmentBase[0];
            // A single wrap by blockCount assumes the lane lies less than blockCount behind
            // segmentBase[0].
            if (i < 0) {
                i += blockCount;
            }
            if ((i < 4 || (i == 4 && a.distance < bounceY)) && a.fitsLane(i)) {
                cnt = bucketCounts[i];
                actors = boxGrid[i];
                // A full bucket leaves the actor out of the sorted list, but the type 0 entry
                // below is still made.
                if (cnt < actors.length) {
                    int pos = 0;
                    // Using >= places a new actor after existing ones of equal distance, so ties
                    // keep their insertion order.
                    while (pos < cnt && actors[pos].distance >= a.distance) {
                        pos++;
                    }
                    int j = cnt;
                    while (j > pos) {
                        actors[j] = actors[j - 1];
                        j--;
                    }
                    actors[pos] = a;
                    bucketCounts[i] = (short) (bucketCounts[i] + 1);
                }
                if (a.type == 0) {
                    boxTable[i][edgeEnd[i]] = a;
                    edgeEnd[i] = (short) (edgeEnd[i] + 1);
                }
            }
        }
    }

    private static void resetGame() {
        clipBottom = 176;
        Actor.pendingSpawns = 0;
        Actor.pendingKills = 0;
        animationStep = 0;
        // keyHold must have at least 10 entries.
        for (int i = 0; i < 10; i++) {
            keyHold[i] = 0;
        }
        counter = 0;
        roadWidth = 0;
        horizonY = 80;
        dirty2 = false;
        Actor.resetActors();
        for (int i2 = 0; i2 < actors.length; i2++) {
            Actor swap;
            // After this inner loop no later actor compares greater than actors[i2]. Its position
            // is then final, so its index can be assigned.
            for (int j = i2 + 1; j < actors.length; j++) {
                if (actors[j].compareDistance(actors[i2]) > 0) {
                    swap = actors[i2];
                    actors[i2] = actors[j];
                    actors[j] = swap;
                }
            }
            actors[i2].index = i2;
            // Other menu states leave each actor's active flag unchanged.
            if (menuState == 0 || menuState == 1) {
                actors[i2].active = true;
            }
        }
        player.score = 0;
        player.progress = 0;
        player.combo = 0;
        player.active = true;
        Actor.speedA = 1;
        Actor.speedB = 1;
        Actor.speedC = 0;
        Actor.sortKey = 0;
        animPhase = 0;
        horizonShift = 0;
        routeTurn = 0;
        cameraX = 0;
        cameraY2 = 0;
        bannerY = -35;
        listSelected = minSpeed;
        animTick = 0;
        bounceX = player.startX;
        choiceIndex = anchorX;
        // This splits accentColor into an offset below 1024 and a block index; 3000 gives bounceY
        // 952 and animPhase2 2. It must run before accentColor is overwritten with -1024 below.
        bounceY = accentColor % 1024;
        animPhase2 = accentColor / 1024;
        if (bounceY < 0) {
            bounceY += 1024;
        }
        if (animPhase2 < 0) {
            animPhase2 += blockCount;
        }
        int angle;
        if ((actors.length & 1) == 0) {
            angle = GameCanvas.wrapAngle(GameCanvas.angleOf(actors.length >> 1), 1024);
        } else {
            angle = GameCanvas.wrapAngle(GameCanvas.angleOf(actors.length >> 1) + 2048, 1024);
        }
        GameCanvas.setHeading(angle, -32768);
        accentColor = -1024;
        drift = 0;
        headingAngle = 0;
        fireTracks = new int[14][5];
        int headCol = blockCount - 1;
        int i3;
        // The 14 tracks come in pairs sharing a column. Tracks 0 and 1 get blockCount-1, and the
        // columns fall to blockCount-7 for tracks 12 and 13.
        for (i3 = 0; i3 < 14; i3++) {
            fireTracks[i3][0] = headCol;
            fireTracks[i3][3] = 250;
            fireTracks[i3][4] = 100;
            fireTracks[i3][4] = 15;
            if ((i3 & 1) == 0) {
                // [1] places the 250-wide span in [3] centred at -carHalfWidth/4 for even tracks
                // and +carHalfWidth/4 for odd ones. With carHalfWidth 200 that gives -175 and -75.
                fireTracks[i3][1] = (-(carHalfWidth >> 2)) - (fireTracks[i3][3] >> 1);
                fireTracks[i3][2] = 0;
            } else {
                fireTracks[i3][1] = (carHalfWidth >> 2) - (fireTracks[i3][3] >> 1);
                fireTracks[i3][2] = 512;
            }
            if ((i3 & 1) == 1) {
                headCol--;
            }
        }
        initStars();
        Actor.clearActors();
        lastTick = 0;
        dialogOpen = false;
        bonusCount = 0;
        clearPendingInput();
        globalTicks = 0;
        fadeTarget = 0;
        Actor.spawnCount = 0;
        // This clears blockCount*columns cells, so all three arrays must be at least that long.
        for (i3 = (blockCount * columns) - 1; i3 >= 0; i3--) {
            cellFlags2[i3] = (short) 0;
            cellTypes[i3] = 0;
            visited[i3] = false;
        }
        // gravity is zeroed first because both lookups below use it and the next index, wrapped at
        // blockCount.
        gravity = 0;
        jumpForce = angleDelta(gravity, (gravity + 1) % blockCount);
        friction = 0;
        laneStepY = angleRatio(gravity, (gravity + 1) % blockCount);
        laneOffsetY = 0;
        buildEdgeTable();
    }

    /**
     * Pans by the difference from the stored offsets before storing them, so a repeat call with
     * the same target pans by zero.
     */
    private static void scrollTo(int x, int y) {
        GameCanvas.panBy(x - horizonOffset, y - scrollY);
        horizonOffset = x;
        scrollY = y;
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 132, 176);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // Positions are in scrolled coordinates, and subtracting horizonOffset and scrollY gives
        // screen coordinates.
        graphics.setClip(x - horizonOffset, y - scrollY, w, h);
    }

    private static void intersectClip(int x, int y, int w, int h) {
        // clipRect narrows the current clip rather than replacing it.
        graphics.clipRect(x - horizonOffset, y - scrollY, w, h);
    }

    private static void drawRgbPixels(int[] rgb, int offset, int scanLen, int x, int y, int w, int h, boolean blend) {
        graphics.drawRGB(rgb, offset, scanLen, x, y, w, h, blend);
    }

    private static void drawImageRegion(Image img, int srcX, int srcY, int w, int h, int trans, int destX, int destY, int anchor) {
        if (trans != 0) {
            graphics.drawRegion(img, srcX, srcY, w, h, trans, destX, destY, anchor);
        } else {
            graphics.drawImage(img, destX, destY, anchor);
        }
    }

    private static void drawClippedLine(int x1, int y1, int x2, int y2) {
        int cx1 = x1;
        int cy1 = y1;
        int cx2 = x2;
        int cy2 = y2;
        deltaX = cx2 - cx1;
        deltaY = cy2 - cy1;
        // Both deltas are zero, so the line is drawn as one pixel without any outcode tests.
        if ((deltaX | deltaY) == 0) {
            graphics.fillRect(cx1, cy1, 1, 1);
            return;
        }
        int code1 = 0;
        int code2 = 0;
        int outCode = 0;
        code1 = computeOutcode(cx1, cy1);
        code2 = computeOutcode(cx2, cy2);
        outCode = code1 | code2;
        // The OR of two single-bit codes is 32 only when both endpoints are inside, so the line is
        // drawn unclipped. Lines treat clipRight and clipBottom2 as inside.
        if (outCode == 32) {
            graphics.drawLine(cx1, cy1, cx2, cy2);
            return;
        }
        // Lines lying wholly above, below, left or right of the clip area are skipped
        if ((outCode & ~0xe) != 0 && (outCode & ~0x380) != 0 && (outCode & ~0x92) != 0 && (outCode & ~0x248) != 0) {
            clipCount = 0;
            if (code1 == 32) {
                addClipPoint(cx1, cy1);
            }
            if (code2 == 32) {
                addClipPoint(cx2, cy2);
            }
            boolean steep = (deltaY >= 0 ? deltaY : -deltaY) > (deltaX >= 0 ? deltaX : -deltaX);
            if (deltaY != 0) {
                if (deltaX == 0) {
                    hitX = cx1;
                    hitY = clipTop;
                } else {
                    hitX = cx1 + (((clipTop - cy1) * deltaX) / deltaY);
                    hitY = clipTop;
                }
                // Steep lines are tested on whether clipTop lies between the endpoint y values,
                // shallow ones on whether the rounded hitX lies between the endpoint x values;
                // either way the crossing must also fall within clipLeft2..clipRight.
                if (((steep && (cy1 == clipTop || cy2 == clipTop || ((clipTop - cy1) ^ (clipTop - cy2)) < 0)) || (!steep && (hitX == cx1 || hitX == cx2 || ((hitX - cx1) ^ (cx2 - hitX)) > 0))) && hitX >= clipLeft2 && hitX <= clipRight) {
                    addClipPoint(hitX, hitY);
                }
                // The bottom edge is tried only while fewer than two points are known, so
                // clipPoints never receives more than two pairs and must hold at least four
                // entries.
                if (clipCount < 2) {
                    if (deltaX == 0) {
                        hitX = cx1;
                        hitY = clipBottom2;
                    } else {
                        hitX = cx1 + (((clipBottom2 - cy1) * deltaX) / deltaY);
                        hitY = clipBottom2;
                    }
                    if (((steep && (cy1 == clipBottom2 || cy2 == clipBottom2 || ((clipBottom2 - cy1) ^ (clipBottom2 - cy2)) < 0)) || (!steep && (hitX == cx1 || hitX == cx2 || ((hitX - cx1) ^ (cx2 - hitX)) > 0))) && hitX >= clipLeft2 && hitX <= clipRight) {
                        addClipPoint(hitX, hitY);
                    }
                }
            }
            if (deltaX != 0 && clipCount < 2) {
                steep = (deltaX >= 0 ? deltaX : -deltaX) > (deltaY >= 0 ? deltaY : -deltaY);
                if (deltaY == 0) {
                    hitX = clipLeft2;
                    hitY = cy1;
                } else {
                    hitX = clipLeft2;
                    hitY = cy1 + (((clipLeft2 - cx1) * deltaY) / deltaX);
                }
                if (((steep && (cx1 == clipLeft2 || cx2 == clipLeft2 || ((clipLeft2 - cx1) ^ (clipLeft2 - cx2)) < 0)) || (!steep && (hitY == cy1 || hitY == cy2 || ((hitY - cy1) ^ (cy2 - hitY)) > 0))) && hitY >= clipTop && hitY <= clipBottom2) {
                    addClipPoint(hitX, hitY);
                }
                // The right edge is tried only when exactly one point is known: with none after
                // three edges, a single further crossing could not give a drawable segment.
                if (clipCount == 1) {
                    if (deltaY == 0) {
                        hitX = clipRight;
                        hitY = cy1;
                    } else {
                        hitX = clipRight;
                        hitY = cy1 + (((clipRight - cx1) * deltaY) / deltaX);
                    }
                    if (((steep && (cx1 == clipRight || cx2 == clipRight || ((clipRight - cx1) ^ (clipRight - cx2)) < 0)) || (!steep && (hitY == cy1 || hitY == cy2 || ((hitY - cy1) ^ (cy2 - hitY)) > 0))) && hitY >= clipTop && hitY <= clipBottom2) {
                        addClipPoint(hitX, hitY);
                    }
                }
            }
            // Anything but two distinct points, such as a line only touching a corner, draws
            // nothing.
            if (clipCount == 2) {
                graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
            }
        }
    }

    private static void drawImageAt(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * This is a software clip against the setClipBounds values, with the right and bottom edges
     * exclusive, applied on top of the Graphics clip. A rect left with zero or negative size after
     * trimming is skipped.
     */
    private static void fillClippedRect(int x, int y, int w, int h) {
        if (x < clipRight && x + w >= clipLeft2 && y < clipBottom2 && y + h >= clipTop) {
            if (x < clipLeft2) {
                w -= clipLeft2 - x;
                x += clipLeft2 - x;
            }
            if (x + w >= clipRight) {
                w -= (x + w) - clipRight;
            }
            if (y < clipTop) {
                h -= clipTop - y;
                y += clipTop - y;
            }
            if (y + h >= clipBottom2) {
                h -= (y + h) - clipBottom2;
            }
            if (w > 0 && h > 0) {
                graphics.fillRect(x, y, w, h);
            }
        }
    }

    // Region code of a point on the 3x3 grid around the clip area; 32 means inside
    private static int computeOutcode(int x, int y) {
        if (x < clipLeft2) {
            if (y < clipTop) {
                return 2;
            }
            if (y <= clipBottom2) {
                return 16;
            }
            return 128;
        } else if (x <= clipRight) {
            if (y < clipTop) {
                return 4;
            }
            if (y <= clipBottom2) {
                return 32;
            }
            return 256;
        } else if (y < clipTop) {
            return 8;
        } else {
            if (y <= clipBottom2) {
                return 64;
            }
            return 512;
        }
    }

    /**
     * A crossing exactly at a corner is found by both adjacent edges; dropping duplicates makes it
     * count once.
     */
    private static void addClipPoint(int x, int y) {
        for (int i = 0; i < clipCount; i++) {
            if (clipPoints[i << 1] == x && clipPoints[(i << 1) + 1] == y) {
                return;
            }
        }
        clipPoints[clipCount << 1] = x;
        clipPoints[(clipCount << 1) + 1] = y;
        clipCount++;
    }

    /**
     * The arguments run top, left, bottom, right, so (31, 1, 160, 130) sets top 31, left 1, bottom
     * 160 and right 130.
     */
    private static void setClipBounds(int top, int left, int bottom, int right) {
        clipTop = top;
        clipLeft2 = left;
        clipBottom2 = bottom;
        clipRight = right;
    }
}
