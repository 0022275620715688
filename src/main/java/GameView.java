/**
 * Renders the track as five depth slices (index 0 nearest, 4 farthest). Everything is static state
 * that the slice arrays feed each frame. Screen x is 66 plus the projected offset, 66 being the
 * centre of the 132-pixel-wide clip. Screen y is horizonY minus the projected height, so larger
 * world y draws higher.
 */
public final class GameView extends GameCanvasBase {
    public static boolean renderFlag = false;
    public static final int[] frameIdsA = {60, 61, 62};
    public static final int[] frameIdsB = {77, 81};
    public static int focalLength;
    public static int frameCounter;
    public static int horizonY;
    public static int fogColor;
    public static int fogStart;
    public static int roadHalfWidth;
    public static int objectsPerSegment;
    public static byte[] modelPartCounts;
    public static short[][][] modelParts;
    public static int[] triggerData;
    public static int[] spriteTypeOffsetY;
    public static byte[] spriteTypes;
    public static short[] spriteOffsetX;
    public static short[] segmentObjects;
    public static short[] objectOffsetX;
    public static short[] objectOffsetY;
    public static boolean[] objectTriggered;
    public static byte[] segmentFlags;
    public static int[] sliceSegments;
    public static int[] sliceX;
    public static int[] sliceZ;
    public static int[] sliceY;
    public static int[] sliceZOffset;
    public static int[] sliceScale;
    public static short[] updateListCounts;
    public static Actor[][] updateLists;
    public static short[] drawListCounts;
    public static Actor[][] drawLists;
    public static int[] sliceBaseScale;
    public static int[] sliceScreenX;
    public static int[] sliceScreenY;
    public static int[] sliceScreenWidth;
    public static int sideObjectGap;
    public static int frontShade;
    public static int sideShadeDark;
    public static int sideShadeLight;
    public static int[] buildingColors;
    public static short[] buildingWidths;
    public static short[] buildingHeights;
    public static int wallLineColorEven;
    public static int wallFillColorEven;
    public static int wallLineColorOdd;
    public static int wallFillColorOdd;
    public static int archColor;
    public static int archPillarWidth;
    public static int archHeight;
    public static int wallHeight;
    public static int wallSpread;
    public static Actor player;
    public static int[][] gridDefs;
    public static int sliceDrift;
    public static int scrollOffsetX;
    public static int spriteScale;

    /**
     * Painter's algorithm: each slice is drawn after the farther ones, so nearer road, walls,
     * objects and actors overdraw them. Reads index slice + 1 for slices up to 4, so the slice
     * arrays need at least six entries.
     */
    private static void renderTrack() throws Exception {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        boolean hasPrevWall = false;
        // Average x step per slice over the first three gaps, e.g. sliceX[0] = 50 and sliceX[3] =
        // 250 give 20.
        sliceDrift = (sliceX[3] - sliceX[0]) / 10;
        setClipRect(0, 30, 132, 132);
        // Counting down gives the far-to-near order the overdraw relies on. Moving any drawing out
        // of this loop breaks that layering.
        for (int slice = 4; slice >= 0; slice--) {
            int segment = sliceSegments[slice];
            int posX = sliceX[slice];
            int posZ = sliceZ[slice];
            int posY = sliceY[slice];
            int scale = sliceScale[slice];
            // fog
            int fogAmount;
            if (posZ > fogStart) {
                // The shift binds after the subtraction, so this yields 0 at fogStart and 256 at
                // depth 5120. For example, fogStart 1024 and posZ 3072 give 2048 * 256 / 4096 =
                // 128, a half blend. fogStart must stay below 5120 or the divisor is zero or
                // negative.
                fogAmount = (posZ - fogStart << 8) / (5120 - fogStart);
            } else {
                fogAmount = 0;
            }
            int baseColor = 12303813;
            if (fogAmount > 0) {
                baseColor = blendColor(fogColor, baseColor, fogAmount);
            }
            // Segment 0 draws one long road surface from this slice towards a point 30 *
            // sliceZOffset further on. It is skipped within 20 units of the camera.
            if (segment == 0 && posZ > 20) {
                int left;
                int right = (left = sliceScreenX[slice]) + sliceScreenWidth[slice];
                int top = sliceScreenY[slice];
                int farLeftX = sliceX[slice] - roadHalfWidth;
                int farRightX = sliceX[slice] + roadHalfWidth;
                int farZ;
                // A zero far depth is bumped to 1 so the scale division below cannot divide by
                // zero.
                if ((farZ = GameCanvasBase.toPixels(sliceZOffset[slice] * 30) + sliceZ[slice]) == 0) {
                    farZ = 1;
                }
                int farScale = GameCanvasBase.toFixed(focalLength) / farZ;
                int farLeft = 66 + GameCanvasBase.toPixels(farLeftX * farScale);
                int farRight = 66 + GameCanvasBase.toPixels(farRightX * farScale);
                int farTop = horizonY - GameCanvasBase.toPixels(sliceY[slice] * farScale);
                GameCanvasBase.graphics.setColor(baseColor);
                drawTriangle(left, top, farLeft, farTop, farRight, farTop);
                drawTriangle(left, top, farRight, farTop, right, top);
            }
            // grid
            for (int n = 0; n < 14; n++) {
                // Each gridDefs row is {segment, offsetX, z, size, inset}, and all 14 rows must
                // exist. Index 3 is passed as both width and depth, so every cell is as deep as it
                // is wide.
                if (gridDefs[n][0] == segment) {
                    drawGridCell(slice, gridDefs[n][1], gridDefs[n][2], gridDefs[n][3], gridDefs[n][3], gridDefs[n][4], baseColor);
                }
            }
            // walls along the track
            if ((segmentFlags[segment] & 0xc0) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                // The nearest slice has no usable projection for the wall, so the wall spans the
                // full clip width, shifted by scrollOffsetX, with its top at the clip top.
                if (slice == 0) {
                    wallLeft = 0 - scrollOffsetX;
                    wallRight = 132 - scrollOffsetX;
                    wallTop = 30;
                } else {
                    // Widens the wall by the same ratio as the road on screen. For example,
                    // wallSpread 64, screen width 40 and roadHalfWidth 160 give 16 px, split 8
                    // each side. roadHalfWidth must not be zero.
                    int spread = wallSpread * sliceScreenWidth[slice] / roadHalfWidth;
                    wallRight = (wallLeft = sliceScreenX[slice] - (spread >> 1)) + sliceScreenWidth[slice] + spread;
                    wallTop = horizonY - GameCanvasBase.toPixels((posY + wallHeight) * scale);
                }
                // A wall face joins this slice's edges to those of the farther slice seen just
                // before. The first wall slice only records its edges. Because slice 4 never
                // reaches this branch, slice + 1 below stays in range.
                if (hasPrevWall) {
                    int lineColor;
                    int fillColor;
                    // Alternating colours by segment parity make the walls striped.
                    if ((segment & 1) == 0) {
                        lineColor = wallLineColorEven;
                        fillColor = wallFillColorEven;
                    } else {
                        lineColor = wallLineColorOdd;
                        fillColor = wallFillColorOdd;
                    }
                    // fog depth [0-5120]
                    if (fogAmount > 0) {
                        lineColor = blendColor(fogColor, lineColor, fogAmount);
                        fillColor = blendColor(fogColor, fillColor, fogAmount);
                    }
                    int nextBottom = sliceScreenY[slice + 1];
                    GameCanvasBase.graphics.setColor(fillColor);
                    // Fills from this slice's top down to the farther slice's top. Nearer tops sit
                    // higher on screen, so the height is positive.
                    fillClippedRect(wallLeft, wallTop, wallRight - wallLeft, prevTop - wallTop);
                    GameCanvasBase.graphics.setColor(lineColor);
                    int bottom = sliceScreenY[slice];
                    drawTriangle(wallLeft, wallTop, wallLeft, bottom, prevLeft, prevTop);
                    drawTriangle(prevLeft, prevTop, wallLeft, bottom, prevLeft, nextBottom);
                    drawTriangle(wallRight, wallTop, wallRight, bottom, prevRight, prevTop);
                    drawTriangle(prevRight, prevTop, wallRight, bottom, prevRight, nextBottom);
                }
                prevLeft = wallLeft;
                prevRight = wallRight;
                prevTop = wallTop;
                hasPrevWall = true;
                // arch across the track
                if ((segmentFlags[segment] & 0x10) != 0) {
                    // Pillar width is a fraction of the wall width in 1/1024ths, e.g. 100 px * 128
                    // >> 10 = 12 px.
                    int pillar = (wallRight - wallLeft) * archPillarWidth >> 10;
                    int bottom = sliceScreenY[slice];
                    // Scales the arch's extra height by the on-screen wall height, e.g. a 40 px
                    // wall with archHeight half of wallHeight rises 20 px above wallTop.
                    // wallHeight must not be zero.
                    int archTop = wallTop - (bottom - wallTop) * archHeight / wallHeight;
                    int color = archColor;
                    if (fogAmount > 0) {
                        color = blendColor(fogColor, color, fogAmount);
                    }
                    GameCanvasBase.graphics.setColor(color);
                    fillClippedRect(wallLeft - pillar, archTop, pillar, bottom - archTop);
                    fillClippedRect(wallRight, archTop, pillar, bottom - archTop);
                    fillClippedRect(wallLeft, archTop, wallRight - wallLeft, wallTop - archTop);
                    // Clearing the flag stops the next nearer slice from joining a wall face
                    // across the arch. That slice only records its edges.
                    hasPrevWall = false;
                }
            }
            for (int obj = 0; obj < objectsPerSegment; obj++) {
                short entry;
                // Objects are stored flat, objectsPerSegment per segment, and 0 marks an empty
                // entry. Bits 0xf000 select the kind, and bit 0x800 mirrors it to the other side
                // of the road.
                if ((entry = segmentObjects[segment * objectsPerSegment + obj]) != 0) {
                    // buildings beside the road
                    if ((entry & 0xf000) == 8192) {
                        // Buildings read slice + 1 for their side face, so the farthest slice is
                        // skipped.
                        if (slice >= 4) {
                            continue;
                        }
                        boolean mirrored = (entry & 0x800) != 0;
                        int building = entry & 0x7ff;
                        int nearX = roadHalfWidth + sideObjectGap;
                        short width = buildingWidths[building];
                        if (mirrored) {
                            // Mirroring negates the span so the near edge still faces the road.
                            // For example, half width 160, gap 40 and width 100 give 200..300, or
                            // -300..-200 when mirrored.
                            nearX = -nearX - width;
                        }
                        int farX = nearX + width;
                        int left = 66 + GameCanvasBase.toPixels((posX + nearX) * scale);
                        int right = 66 + GameCanvasBase.toPixels((posX + farX) * scale);
                        int top = horizonY - GameCanvasBase.toPixels((posY + buildingHeights[building]) * scale);
                        int bottom = horizonY - GameCanvasBase.toPixels(posY * scale);
                        int nextScale = sliceScale[slice + 1];
                        int nextY = sliceY[slice + 1];
                        int nextTop = horizonY - GameCanvasBase.toPixels((nextY + buildingHeights[building]) * nextScale);
                        int nextBottom = horizonY - GameCanvasBase.toPixels(nextY * nextScale);
                        // The front face is darkened towards black by frontShade before fog is
                        // applied.
                        int frontColor = blendColor(buildingColors[building], 0, frontShade);
                        if (fogAmount != 0) {
                            frontColor = blendColor(fogColor, frontColor, fogAmount);
                        }
                        GameCanvasBase.graphics.setColor(frontColor);
                        fillClippedRect(left, top, right - left, bottom - top);
                        int nextRight = 66 + GameCanvasBase.toPixels((sliceX[slice + 1] + farX) * nextScale);
                        int nextLeft = 66 + GameCanvasBase.toPixels((sliceX[slice + 1] + nearX) * nextScale);
                        // If the farther slice's right edge lies further right, the right side
                        // face is visible and drawn in the lightened colour. Otherwise the left
                        // face is drawn in the darkened colour.
                        if (nextRight > right) {
                            int sideColor = blendColor(buildingColors[building], 16777215, sideShadeLight);
                            if (fogAmount != 0) {
                                sideColor = blendColor(fogColor, sideColor, fogAmount);
                            }
                            GameCanvasBase.graphics.setColor(sideColor);
                            drawTriangle(right, top, nextRight, nextTop, right, bottom);
                            drawTriangle(nextRight, nextTop, right, bottom, nextRight, nextBottom);
                        } else {
                            int sideColor = blendColor(buildingColors[building], 0, sideShadeDark);
                            if (fogAmount != 0) {
                                sideColor = blendColor(fogColor, sideColor, fogAmount);
                            }
                            GameCanvasBase.graphics.setColor(sideColor);
                            drawTriangle(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                            drawTriangle(left, top, nextLeft, nextBottom, left, bottom);
                        }
                    }
                    // models made of rects, triangles and lines
                    if ((entry & 0xf000) == 12288 && slice <= 5) {
                        boolean mirrored = (entry & 0x800) != 0;
                        int model = entry & 0xff;
                        int trigger;
                        // Triggers take five ints each: [0] is the segment the player must reach,
                        // [1] the x step and [3] the y step.
                        if ((trigger = ((entry & 0x700) >> 8) - 1) >= 0
                                && !objectTriggered[segment * objectsPerSegment + obj]
                                && triggerData[trigger * 5 + 0] == player.trackSegment) {
                            objectTriggered[segment * objectsPerSegment + obj] = true;
                        }
                        // Once set, the flag stays set here, and the steps are added each frame
                        // the object is drawn. For example, an x step of 3 over 10 frames moves
                        // the object 30 units.
                        if (objectTriggered[segment * objectsPerSegment + obj]) {
                            objectOffsetX[segment * objectsPerSegment + obj] += triggerData[trigger * 5 + 1];
                            objectOffsetY[segment * objectsPerSegment + obj] += triggerData[trigger * 5 + 3];
                        }
                        // A model draws in black until its first colour part.
                        int partColor = 0;
                        for (int p = 0; p < modelPartCounts[model]; p++) {
                            short[] part;
                            if ((part = modelParts[model][p])[0] == 0) {
                                // Colour parts hold red, green and blue in part[1..3] and apply,
                                // fogged, to every later part.
                                partColor = part[3] + (part[2] << 8) + (part[1] << 16);
                                if (fogAmount != 0) {
                                    partColor = blendColor(fogColor, partColor, fogAmount);
                                }
                            } else if (part[0] == 1) {
                                int rightX;
                                int leftX;
                                if (mirrored) {
                                    // Mirroring negates the rect's x and grows it leftwards, so
                                    // the width part[3] is kept.
                                    leftX = (rightX = -part[1] + posX + objectOffsetX[segment * objectsPerSegment + obj]) - part[3];
                                } else {
                                    rightX = (leftX = part[1] + posX + objectOffsetX[segment * objectsPerSegment + obj]) + part[3];
                                }
                                int bottomY;
                                // part[4] is the height above part[2], so topY is the higher world
                                // value.
                                int topY = (bottomY = part[2] + posY + objectOffsetY[segment * objectsPerSegment + obj]) + part[4];
                                int left = 66 + GameCanvasBase.toPixels(leftX * scale);
                                int right = 66 + GameCanvasBase.toPixels(rightX * scale);
                                int top = horizonY - GameCanvasBase.toPixels(topY * scale);
                                int bottom = horizonY - GameCanvasBase.toPixels(bottomY * scale);
                                GameCanvasBase.graphics.setColor(partColor);
                                fillClippedRect(left, top, right - left, bottom - top);
                            } else if (part[0] == 2) {
                                // Each vertex y packs a slice offset in its top two bits and a
                                // height in the low 13 bits. The arithmetic shift of the short
                                // gives offsets from -2 to 1.
                                int slice1 = slice + (part[2] >> 14);
                                int slice2 = slice + (part[4] >> 14);
                                int slice3 = slice + (part[6] >> 14);
                                // Triangle vertices must lie on slices below 5 because
                                // interpolation reads the next slice.
                                if (slice1 < 5 && slice2 < 5 && slice3 < 5) {
                                    int scale1 = sliceScale[slice1];
                                    int scale2 = sliceScale[slice2];
                                    int scale3 = sliceScale[slice3];
                                    int baseX1 = sliceX[slice1];
                                    int baseX2 = sliceX[slice2];
                                    int baseX3 = sliceX[slice3];
                                    int baseY1 = sliceY[slice1];
                                    int baseY2 = sliceY[slice2];
                                    int baseY3 = sliceY[slice3];
                                    // interpolate x along the slice when the scale is not the slice's own
                                    if (scale1 != sliceBaseScale[slice1]) {
                                        int depth = GameCanvasBase.toPixels(scale1 / focalLength);
                                        baseX1 = (sliceX[slice1 + 1] - sliceX[slice1]) * (depth - sliceZ[slice1]) / (sliceZ[slice1 + 1] - sliceZ[slice1])
                                                + sliceX[slice1];
                                    }
                                    if (scale2 != sliceBaseScale[slice2]) {
                                        int depth = GameCanvasBase.toPixels(scale2 / focalLength);
                                        baseX2 = (sliceX[slice2 + 1] - sliceX[slice2]) * (depth - sliceZ[slice2]) / (sliceZ[slice2 + 1] - sliceZ[slice2])
                                                + sliceX[slice2];
                                    }
                                    if (scale3 != sliceBaseScale[slice3]) {
                                        int depth = GameCanvasBase.toPixels(scale3 / focalLength);
                                        baseX3 = (sliceX[slice3 + 1] - sliceX[slice3]) * (depth - sliceZ[slice3]) / (sliceZ[slice3 + 1] - sliceZ[slice3])
                                                + sliceX[slice3];
                                    }
                                    // A vertex with zero scale cannot be projected, so the whole
                                    // triangle is skipped.
                                    if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                                        int y1 = (part[2] & 0x1fff) + baseY1 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int y2 = (part[4] & 0x1fff) + baseY2 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int y3 = (part[6] & 0x1fff) + baseY3 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int x1;
                                        int x2;
                                        int x3;
                                        if (mirrored) {
                                            x1 = -part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = -part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x3 = -part[5] + baseX3 + objectOffsetX[segment * objectsPerSegment + obj];
                                        } else {
                                            x1 = part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x3 = part[5] + baseX3 + objectOffsetX[segment * objectsPerSegment + obj];
                                        }
                                        int sx1 = 66 + GameCanvasBase.toPixels(x1 * scale1);
                                        int sx2 = 66 + GameCanvasBase.toPixels(x2 * scale2);
                                        int sx3 = 66 + GameCanvasBase.toPixels(x3 * scale3);
                                        int sy1 = horizonY - GameCanvasBase.toPixels(y1 * scale1);
                                        int sy2 = horizonY - GameCanvasBase.toPixels(y2 * scale2);
                                        int sy3 = horizonY - GameCanvasBase.toPixels(y3 * scale3);
                                        GameCanvasBase.graphics.setColor(partColor);
                                        drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                                    }
                                }
                            } else if (part[0] == 3) {
                                int slice1 = slice + (part[2] >> 14);
                                int slice2 = slice + (part[4] >> 14);
                                // Lines may reach slice 5, but they interpolate only below slice
                                // 4, where a next slice exists.
                                if (slice1 <= 5 && slice2 <= 5) {
                                    int scale1 = sliceScale[slice1];
                                    int scale2 = sliceScale[slice2];
                                    int baseX1 = sliceX[slice1];
                                    int baseX2 = sliceX[slice2];
                                    int baseY1 = sliceY[slice1];
                                    int baseY2 = sliceY[slice2];
                                    if (scale1 != sliceBaseScale[slice1] && slice1 < 4) {
                                        int depth = GameCanvasBase.toPixels(scale1 / focalLength);
                                        baseX1 = (sliceX[slice1 + 1] - sliceX[slice1]) * (depth - sliceZ[slice1]) / (sliceZ[slice1 + 1] - sliceZ[slice1])
                                                + sliceX[slice1];
                                    }
                                    if (scale2 != sliceBaseScale[slice2] && slice2 < 4) {
                                        int depth = GameCanvasBase.toPixels(scale2 / focalLength);
                                        baseX2 = (sliceX[slice2 + 1] - sliceX[slice2]) * (depth - sliceZ[slice2]) / (sliceZ[slice2 + 1] - sliceZ[slice2])
                                                + sliceX[slice2];
                                    }
                                    if (scale1 != 0 && scale2 != 0) {
                                        int y1 = (part[2] & 0x1fff) + baseY1 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int y2 = (part[4] & 0x1fff) + baseY2 + objectOffsetY[segment * objectsPerSegment + obj];
                                        int x1;
                                        int x2;
                                        if (mirrored) {
                                            x1 = -part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = -part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                        } else {
                                            x1 = part[1] + baseX1 + objectOffsetX[segment * objectsPerSegment + obj];
                                            x2 = part[3] + baseX2 + objectOffsetX[segment * objectsPerSegment + obj];
                                        }
                                        int sx1 = 66 + GameCanvasBase.toPixels(x1 * scale1);
                                        int sx2 = 66 + GameCanvasBase.toPixels(x2 * scale2);
                                        int sy1 = horizonY - GameCanvasBase.toPixels(y1 * scale1);
                                        int sy2 = horizonY - GameCanvasBase.toPixels(y2 * scale2);
                                        GameCanvasBase.graphics.setColor(partColor);
                                        drawClippedLine(sx1, sy1, sx2, sy2);
                                    }
                                }
                            }
                        }
                    }
                    // sprites
                    if ((entry & 0xf000) == 4096 && posZ != 0) {
                        boolean mirrored = (entry & 0x800) != 0;
                        int sprite = entry & 0x7ff;
                        short dx = spriteOffsetX[sprite];
                        int type = spriteTypes[sprite] & 0xff;
                        int spriteX = dx + posX;
                        int spriteY = spriteTypeOffsetY[type] + posY;
                        // Frame 73 + type is scaled by spriteScale over depth, then doubled. The
                        // shift applies after the division.
                        drawFrame(73 + type, GameCanvasBase.toFixed(spriteScale) / posZ << 1, 66 + GameCanvasBase.toPixels(spriteX * scale),
                                horizonY - GameCanvasBase.toPixels(spriteY * scale), mirrored ? 1 : 0);
                    }
                }
            }
            // Actors are drawn after this slice's scenery, so they cover it but are covered by
            // nearer slices. Their update runs after all draws in the slice, in far-to-near slice
            // order.
            if (slice <= 5) {
                Actor[] drawList = drawLists[slice];
                short drawCount = drawListCounts[slice];
                for (int k = 0; k < drawCount; k++) {
                    drawList[k].draw();
                }
                Actor[] updateList = updateLists[slice];
                short updateCount = updateListCounts[slice];
                for (int k = 0; k < updateCount; k++) {
                    updateList[k].update();
                }
            }
        }
        // Restores the clip narrowed at the start.
        resetClip();
    }

    /**
     * Draws a flat cell frame. It has side bands of width inset and a line on the far edge, with
     * the middle left open. z and depth are positions within the slice, below 1024.
     */
    private static void drawGridCell(int slice, int offsetX, int z, int width, int depth, int inset, int color) {
        GameCanvasBase.checkRange(z + depth < 1024, "grid out of range");
        int baseX = sliceX[slice];
        int baseZ = sliceZ[slice];
        int baseY = sliceY[slice];
        int next;
        // The cell is interpolated towards the next slice, so the farthest slice draws nothing.
        if ((next = slice + 1) >= 5) {
            return;
        }
        // The near edge is pushed 128 units further away than z.
        int nearZ = baseZ + convertFixed(GameCanvasBase.toFixed(z) / 1024, 12, 10) + 128;
        int farZ = baseZ + convertFixed(GameCanvasBase.toFixed(z + depth) / 1024, 12, 10);
        int innerZ = baseZ + convertFixed(GameCanvasBase.toFixed(z + depth - inset) / 1024, 12, 10);
        // Zero depths are skipped before they are used as divisors.
        if (nearZ != 0 && farZ != 0 && innerZ != 0) {
            int nearScale = GameCanvasBase.toFixed(focalLength) / nearZ;
            int farScale = GameCanvasBase.toFixed(focalLength) / farZ;
            int innerScale = GameCanvasBase.toFixed(focalLength) / innerZ;
            // Non-positive scales mean a point at or behind the camera, so the cell is not drawn.
            if (nearScale > 0 && farScale > 0 && innerScale > 0) {
                int nearLeft;
                int nearRight = (nearLeft = offsetX + (sliceX[next] - baseX) * (nearZ - baseZ) / (sliceZ[next] - baseZ) + baseX) + width;
                int farLeft;
                int farRight = (farLeft = offsetX + (sliceX[next] - baseX) * (farZ - baseZ) / (sliceZ[next] - baseZ) + baseX) + width;
                int nearInnerLeft = nearLeft + inset;
                int nearInnerRight = nearRight - inset;
                int innerLeft;
                int innerRight = (innerLeft = offsetX + inset + (sliceX[next] - baseX) * (innerZ - baseZ) / (sliceZ[next] - baseZ) + baseX)
                        + width - (inset << 1);
                // Every corner uses the slice's own height, so the cell lies flat.
                int nearY = baseY;
                int farY = baseY;
                int screenNearLeft = 66 + GameCanvasBase.toPixels(nearLeft * nearScale);
                int screenNearRight = 66 + GameCanvasBase.toPixels(nearRight * nearScale);
                int screenFarLeft = 66 + GameCanvasBase.toPixels(farLeft * farScale);
                int screenFarRight = 66 + GameCanvasBase.toPixels(farRight * farScale);
                int screenNearInnerLeft = 66 + GameCanvasBase.toPixels(nearInnerLeft * nearScale);
                int screenNearInnerRight = 66 + GameCanvasBase.toPixels(nearInnerRight * nearScale);
                int screenInnerLeft = 66 + GameCanvasBase.toPixels(innerLeft * innerScale);
                int screenInnerRight = 66 + GameCanvasBase.toPixels(innerRight * innerScale);
                int screenNearY = horizonY - GameCanvasBase.toPixels(nearY * nearScale);
                int screenFarY = horizonY - GameCanvasBase.toPixels(farY * farScale);
                int screenInnerY = horizonY - GameCanvasBase.toPixels(nearY * innerScale);
                GameCanvasBase.graphics.setColor(color);
                drawTriangle(screenNearLeft, screenNearY, screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY);
                drawTriangle(screenNearInnerRight, screenNearY, screenNearRight, screenNearY, screenFarRight, screenFarY);
                drawTriangle(screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY, screenInnerLeft, screenInnerY);
                drawTriangle(screenNearInnerRight, screenNearY, screenInnerRight, screenInnerY, screenFarRight, screenFarY);
                drawClippedLine(screenFarLeft, screenFarY, screenFarRight, screenFarY);
            }
        }
    }

    /**
     * Fills right of a slanted edge that runs from edgeX1 at bottom to edgeX2 at top, out to the
     * larger extent. Optionally it fills the left side with backColor first. The order matters:
     * the colour triangle overdraws the background to form the slant.
     */
    private static void fillSpanLeft(int edgeX1, int edgeX2, int extentA, int extentB, int bottom, int top, int clipLeft, int color,
            int backColor) {
        int cutY = bottom;
        int fillX;
        int fillY;
        int innerX;
        if (edgeX2 > edgeX1) {
            // Where the edge leaves the clip, cutY is the row where it crosses clipLeft. Below
            // that row a rect replaces the triangle. The divisor is non-zero because this branch
            // has edgeX2 > edgeX1.
            if (edgeX1 < clipLeft) {
                cutY = top + (bottom - top) * (clipLeft - edgeX2) / (edgeX1 - edgeX2) + 1;
                edgeX1 = clipLeft;
            }
            cutY--;
            fillX = edgeX1;
            fillY = cutY;
            innerX = edgeX2;
        } else {
            if (edgeX2 < clipLeft) {
                edgeX2 = clipLeft;
            }
            fillX = edgeX2;
            fillY = top;
            innerX = edgeX1;
        }
        int max;
        // Nothing is drawn when the whole span lies left of the clip.
        if ((max = Math.max(extentA, extentB)) > clipLeft) {
            // magenta means no background fill
            if ((backColor & 0xffffff) != 16711935) {
                GameCanvasBase.graphics.setColor(backColor);
                if (innerX > clipLeft) {
                    fillClippedRect(clipLeft, top, innerX - clipLeft, bottom - top);
                }
            }
            GameCanvasBase.graphics.setColor(color);
            if (innerX > clipLeft) {
                drawTriangle(innerX, cutY, edgeX2, top, edgeX1, fillY);
                if (cutY != bottom) {
                    fillClippedRect(fillX, cutY, innerX - fillX, bottom - cutY);
                }
            }
            // Covers the part from the slant's inner x to the far extent.
            if (max > innerX) {
                fillClippedRect(innerX, top, max - innerX, bottom - top);
            }
        }
    }

    /**
     * Mirror of fillSpanLeft: fills left of the slanted edge back to the smaller extent, with the
     * background to its right.
     */
    private static void fillSpanRight(int edgeX1, int edgeX2, int extentA, int extentB, int bottom, int top, int clipLeft, int clipRight,
            int color, int backColor) {
        int cutY = bottom;
        int fillRight;
        int innerX;
        int triangleY;
        if (edgeX2 < edgeX1) {
            // The divisor is non-zero because this branch has edgeX2 < edgeX1.
            if (edgeX1 > clipRight) {
                cutY = top + (bottom - top) * (clipRight - edgeX2) / (edgeX1 - edgeX2) + 1;
                edgeX1 = clipRight;
            }
            cutY--;
            fillRight = edgeX1;
            innerX = edgeX2;
            triangleY = cutY;
        } else {
            if (edgeX2 > clipRight) {
                edgeX2 = clipRight;
            }
            fillRight = edgeX2;
            innerX = edgeX1;
            triangleY = top;
        }
        int min;
        if ((min = Math.min(extentA, extentB)) < clipRight) {
            // magenta means no background fill
            if ((backColor & 0xffffff) != 16711935) {
                GameCanvasBase.graphics.setColor(backColor);
                if (innerX < clipRight) {
                    fillClippedRect(innerX, top, clipRight - innerX, bottom - top);
                }
            }
            GameCanvasBase.graphics.setColor(color);
            if (innerX < clipRight) {
                drawTriangle(innerX, cutY, edgeX2, top, edgeX1, triangleY);
                if (cutY != bottom) {
                    fillClippedRect(edgeX2, cutY, fillRight - innerX, bottom - cutY);
                }
            }
            if (min < innerX) {
                // The fill starts no further left than clipLeft.
                if (min < clipLeft) {
                    min = clipLeft;
                }
                fillClippedRect(min, top, innerX - min, bottom - top);
            }
        }
    }

    /**
     * Fills each open side from the clip edge to 4 px past the span's outer x, so the fill
     * overlaps the edge.
     */
    private static void fillSpanEdges(boolean leftClosed, boolean rightClosed, int x1, int x2, int width1, int width2, int bottom, int top,
            int clipLeft, int clipRight, int color) {
        if (!leftClosed) {
            // For example, x1 20 and x2 30 fill from clipLeft to 34, capped at clipRight.
            int min = Math.min(Math.max(x1, x2) + 4, clipRight);
            if (clipLeft < min) {
                GameCanvasBase.graphics.setColor(color);
                fillClippedRect(clipLeft, top, min - clipLeft, bottom - top);
            }
        }
        if (!rightClosed) {
            // For example, right edges 100 and 90 fill from 86 to clipRight, but never left of
            // clipLeft.
            int max = Math.max(Math.min(x1 + width1, x2 + width2) - 4, clipLeft);
            if (clipRight > max) {
                GameCanvasBase.graphics.setColor(color);
                fillClippedRect(max, top, clipRight - max, bottom - top);
            }
        }
    }
}
