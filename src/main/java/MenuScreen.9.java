import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas {
    public static final int[] buttonKeys = {60, 61, 62};
    public static final int[] pageIds = {77, 81};
    public static int[] arrowIds;
    public static Image cursorImage;
    public static byte[][] frameHeaders;
    public static Image[][] frameImages;
    public static int[] clipPoints;
    public static int[] edgeVerts;
    public static int bias;
    public static int clipCount;
    public static int[][] edgeTable;
    public static int dx1;
    public static int dx2;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cameraRoll;
    public static int cameraZoom;
    public static int clipTop;
    public static int clipLeft2;
    public static int clipBottom2;
    public static int clipRight;
    public static int hitX;
    public static int hitY;

    /**
     * Fills a triangle clipped to clipLeft2..clipRight by clipTop..clipBottom2. Degenerate
     * triangles fall back to a point or a clipped line. A partly visible triangle is filled as a
     * fan of its clipped boundary points, then as a second fan of its inside vertices and their
     * edge crossings.
     */
    private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Edge deltas are kept in statics that the clip helpers read. Edge 1 runs from vertex 1 to
        // 2 (dx1, cameraY3), edge 2 from vertex 1 to 3 (dx2, cameraZ), and edge 3 from vertex 2 to
        // 3 (cameraX3, cameraAngle). They must be set before any clip call.
        dx1 = x2 - x1;
        cameraY3 = y2 - y1;
        dx2 = x3 - x1;
        cameraZ = y3 - y1;
        cameraX3 = x3 - x2;
        cameraAngle = y3 - y2;

        if ((dx1 | dx2 | cameraX3 | cameraY3 | cameraZ | cameraAngle) == 0) {
            fillClippedRect(x1, y1, 1, 1);
            return;
        }

        // Vertex 2 equal to vertex 1 or vertex 3 leaves the segment from 1 to 3; the next branch
        // covers vertex 1 equal to vertex 3.
        if ((dx1 | cameraY3) == 0 || (cameraX3 | cameraAngle) == 0) {
            drawClippedLine(x1, y1, x3, y3);
        } else if ((dx2 | cameraZ) == 0) {
            drawClippedLine(x1, y1, x2, y2);
        } else if ((dx1 | dx2) == 0) {
            // All three vertices share one x. The XOR of two deltas is non-negative when they have
            // the same sign, so here vertex 2 lies between the others and 1 to 3 is the longest
            // span. The following tests pick the outer pair the same way.
            if ((y2 - y1 ^ y3 - y2) >= 0) {
                drawClippedLine(x1, y1, x3, y3);
            } else if ((y1 - y2 ^ y3 - y1) >= 0) {
                drawClippedLine(x2, y2, x3, y3);
            } else {
                drawClippedLine(x1, y1, x2, y2);
            }
        } else if (dx1 != 0 && dx2 != 0 && (cameraY3 << 8) / dx1 == (cameraZ << 8) / dx2) {
            if ((x2 - x1 ^ x3 - x2) >= 0) {
                drawClippedLine(x1, y1, x3, y3);
            } else if ((x1 - x2 ^ x3 - x1) >= 0) {
                drawClippedLine(x2, y2, x3, y3);
            } else {
                drawClippedLine(x1, y1, x2, y2);
            }
        } else {
            int mask, edgeMask;

            // Vertex outcodes are also kept in statics, which the clip helpers read to decide
            // which vertices to record in edgeVerts.
            cameraPitch = computeOutcode(x1, y1);
            cameraRoll = computeOutcode(x2, y2);
            cameraZoom = computeOutcode(x3, y3);

            if ((mask = cameraPitch | cameraRoll | cameraZoom) == 32) {
                // All vertices inside clip region
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                return;
            }

            // Check if all vertices are in one quadrant — skip if so
            if ((mask & ~0xe) != 0
                    && (mask & ~0x380) != 0
                    && (mask & ~0x92) != 0
                    && (mask & ~0x248) != 0) {
                // Clip triangle against all four edges to get clipped polygon vertices
                bias = clipTop;             // top
                // Each call moves one clip line to the origin by subtracting its coordinate, so
                // the helpers only test against y = 0 or x = 0. bias must be set to the same
                // offset first, because the intersect methods add it back when they store points
                // in edgeVerts and test them with computeOutcode.
                int codeV1 = clipSegmentVertical(x1, y1 - clipTop, x2, y2 - clipTop, x3, y3 - clipTop, edgeTable[0]);
                bias = clipLeft2;           // left
                int codeH1 = clipSegmentHorizontal(x1 - clipLeft2, y1, x2 - clipLeft2, y2, x3 - clipLeft2, y3, edgeTable[1]);
                bias = clipBottom2;           // bottom
                int codeV2 = clipSegmentVertical(x1, y1 - clipBottom2, x2, y2 - clipBottom2, x3, y3 - clipBottom2, edgeTable[2]);
                bias = clipRight;          // right
                int codeH2 = clipSegmentHorizontal(x1 - clipRight, y1, x2 - clipRight, y2, x3 - clipRight, y3, edgeTable[3]);

                // Translate clipped edge coordinates back to screen space
                edgeTable[2][1] += clipBottom2;
                edgeTable[2][3] += clipBottom2;
                edgeTable[3][0] += clipRight;
                edgeTable[3][2] += clipRight;
                edgeTable[0][1] += clipTop;
                edgeTable[0][3] += clipTop;
                edgeTable[1][0] += clipLeft2;
                edgeTable[1][2] += clipLeft2;

                // Determine which clip rectangle corners lie inside the triangle
                edgeMask = 0;
                if (codeV1 > 256) {
                    if (edgeTable[0][0] == clipLeft2 || edgeTable[0][2] == clipLeft2
                            || (edgeTable[0][0] - clipLeft2 ^ edgeTable[0][2] - clipLeft2) < 0) {
                        edgeMask = 2;
                    }
                    if (edgeTable[0][0] == clipRight || edgeTable[0][2] == clipRight
                            || (edgeTable[0][0] - clipRight ^ edgeTable[0][2] - clipRight) < 0) {
                        edgeMask |= 4;
                    }
                } else if (codeV1 > 0) {
                    if (edgeTable[0][0] == clipLeft2) {
                        edgeMask = 2;
                    } else if (edgeTable[0][0] == clipRight) {
                        edgeMask = 4;
                    }
                }

                if (codeV2 > 256) {
                    if (edgeTable[2][0] == clipLeft2 || edgeTable[2][2] == clipLeft2
                            || (edgeTable[2][0] - clipLeft2 ^ edgeTable[2][2] - clipLeft2) < 0) {
                        edgeMask |= 8;
                    }
                    if (edgeTable[2][0] == clipRight || edgeTable[2][2] == clipRight
                            || (edgeTable[2][0] - clipRight ^ edgeTable[2][2] - clipRight) < 0) {
                        edgeMask |= 16;
                    }
                } else if (codeV2 > 0) {
                    if (edgeTable[2][0] == clipLeft2) {
                        edgeMask |= 8;
                    } else if (edgeTable[2][0] == clipRight) {
                        edgeMask |= 16;
                    }
                }

                // 30 is all four corner bits, meaning the triangle covers the whole clip
                // rectangle.
                if (edgeMask == 30) {
                    graphics.fillRect(clipLeft2, clipTop, clipRight - clipLeft2, clipBottom2 - clipTop);
                }

                clipCount = 0;

                // Points are collected counterclockwise on screen: top edge right to left, left
                // edge top to bottom, bottom edge left to right, then right edge bottom to top,
                // with inside corners slotted between. The fan below depends on this order;
                // emitting any edge in the other direction yields a self-crossing polygon.
                if (codeV1 > 256) {
                    // Two crossings on the top edge
                    if ((edgeMask & 4) != 0) {
                        addClipPoint(clipRight, clipTop);
                    }

                    // Walk through edge[0] clipped points
                    if (edgeTable[0][0] > edgeTable[0][2]) {
                        if (edgeTable[0][0] >= clipLeft2 && edgeTable[0][0] <= clipRight) {
                            addClipPoint(edgeTable[0][0], edgeTable[0][1]);
                        }
                        if (edgeTable[0][2] >= clipLeft2 && edgeTable[0][2] <= clipRight) {
                            addClipPoint(edgeTable[0][2], edgeTable[0][3]);
                        }
                    } else {
                        if (edgeTable[0][2] >= clipLeft2 && edgeTable[0][2] <= clipRight) {
                            addClipPoint(edgeTable[0][2], edgeTable[0][3]);
                        }
                        if (edgeTable[0][0] >= clipLeft2 && edgeTable[0][0] <= clipRight) {
                            addClipPoint(edgeTable[0][0], edgeTable[0][1]);
                        }
                    }

                    if ((edgeMask & 2) != 0) {
                        addClipPoint(clipLeft2, clipTop);
                    }
                } else if (codeV1 > 0 && edgeTable[0][0] >= clipLeft2 && edgeTable[0][0] <= clipRight) {
                    addClipPoint(edgeTable[0][0], edgeTable[0][1]);
                }

                // Edge[1] points (left side, vertical)
                if (codeH1 > 256) {
                    if (edgeTable[1][1] > edgeTable[1][3]) {
                        if (edgeTable[1][3] >= clipTop && edgeTable[1][3] <= clipBottom2) {
                            addClipPoint(edgeTable[1][2], edgeTable[1][3]);
                        }
                        if (edgeTable[1][1] >= clipTop && edgeTable[1][1] <= clipBottom2) {
                            addClipPoint(edgeTable[1][0], edgeTable[1][1]);
                        }
                    } else {
                        if (edgeTable[1][1] >= clipTop && edgeTable[1][1] <= clipBottom2) {
                            addClipPoint(edgeTable[1][0], edgeTable[1][1]);
                        }
                        if (edgeTable[1][3] >= clipTop && edgeTable[1][3] <= clipBottom2) {
                            addClipPoint(edgeTable[1][2], edgeTable[1][3]);
                        }
                    }

                    if ((edgeMask & 8) != 0) {
                        addClipPoint(clipLeft2, clipBottom2);
                    }
                } else if (codeH1 > 0 && edgeTable[1][1] >= clipTop && edgeTable[1][1] <= clipBottom2) {
                    addClipPoint(edgeTable[1][0], edgeTable[1][1]);
                }

                // Edge[2] points (bottom edge)
                if (codeV2 > 256) {
                    if (edgeTable[2][0] > edgeTable[2][2]) {
                        if (edgeTable[2][2] >= clipLeft2 && edgeTable[2][2] <= clipRight) {
                            addClipPoint(edgeTable[2][2], edgeTable[2][3]);
                        }
                        if (edgeTable[2][0] >= clipLeft2 && edgeTable[2][0] <= clipRight) {
                            addClipPoint(edgeTable[2][0], edgeTable[2][1]);
                        }
                    } else {
                        if (edgeTable[2][0] >= clipLeft2 && edgeTable[2][0] <= clipRight) {
                            addClipPoint(edgeTable[2][0], edgeTable[2][1]);
                        }
                        if (edgeTable[2][2] >= clipLeft2 && edgeTable[2][2] <= clipRight) {
                            addClipPoint(edgeTable[2][2], edgeTable[2][3]);
                        }
                    }

                    if ((edgeMask & 16) != 0) {
                        addClipPoint(clipRight, clipBottom2);
                    }
                } else if (codeV2 > 0 && edgeTable[2][0] >= clipLeft2 && edgeTable[2][0] <= clipRight) {
                    addClipPoint(edgeTable[2][0], edgeTable[2][1]);
                }

                // Right edge points (edge[3])
                if (codeH2 > 256) {
                    if (edgeTable[3][1] > edgeTable[3][3]) {
                        if (edgeTable[3][1] >= clipTop && edgeTable[3][1] <= clipBottom2) {
                            addClipPoint(edgeTable[3][0], edgeTable[3][1]);
                        }
                        if (edgeTable[3][3] >= clipTop && edgeTable[3][3] <= clipBottom2) {
                            addClipPoint(edgeTable[3][2], edgeTable[3][3]);
                        }
                    } else {
                        if (edgeTable[3][3] >= clipTop && edgeTable[3][3] <= clipBottom2) {
                            addClipPoint(edgeTable[3][2], edgeTable[3][3]);
                        }
                        if (edgeTable[3][1] >= clipTop && edgeTable[3][1] <= clipBottom2) {
                            addClipPoint(edgeTable[3][0], edgeTable[3][1]);
                        }
                    }
                } else if (codeH2 > 0 && edgeTable[3][1] >= clipTop && edgeTable[3][1] <= clipBottom2) {
                    addClipPoint(edgeTable[3][0], edgeTable[3][1]);
                }

                // Triangulate clipped polygon
                for (int i = 1; i < clipCount - 1; i++) {
                    graphics.fillTriangle(
                            clipPoints[0], clipPoints[1],
                            clipPoints[i << 1], clipPoints[(i << 1) + 1],
                            clipPoints[(i + 1) << 1], clipPoints[((i + 1) << 1) + 1]);
                }

                // Partially-clipped path: collect original vertices that are inside
                clipCount = 0;

                // Check each original vertex — add it to clipPoints if fully inside the clip rect
                int insideFlags = 0;
                if (cameraPitch == 32 && x1 != clipLeft2 && y1 != clipTop
                        && x1 != clipRight && y1 != clipBottom2) {
                    addClipPoint(x1, y1);
                    insideFlags = 1;
                }
                if (cameraRoll == 32 && x2 != clipLeft2 && y2 != clipTop
                        && x2 != clipRight && y2 != clipBottom2) {
                    addClipPoint(x2, y2);
                    insideFlags = insideFlags << 8 | 2;
                }
                if (cameraZoom == 32 && x3 != clipLeft2 && y3 != clipTop
                        && x3 != clipRight && y3 != clipBottom2) {
                    addClipPoint(x3, y3);
                    insideFlags = insideFlags << 8 | 3;
                }

                if (insideFlags == 0) return;

                // Pick the two edges meeting at the vertex that is alone on its side of the clip rect
                int edgeA, edgeB;
                // insideFlags packs the ids of strictly inside vertices one per byte, the latest
                // in the lowest byte. For example, vertices 1 and 3 give 1 << 8 | 3 = 259. All
                // three cannot be inside here, because that case returned earlier. The default
                // therefore covers 1 (only vertex 1) and 515 (vertices 2 and 3). Edge 1 joins
                // vertices 1 and 2, edge 2 joins 1 and 3, and edge 3 joins 2 and 3.
                switch (insideFlags) {
                    case 3:   // only vertex 3 inside
                    case 258:  // vertices 1 and 2 inside
                        edgeA = 3;
                        edgeB = 2;
                        break;
                    case 2:   // only vertex 2 inside
                    case 259:  // vertices 1 and 3 inside
                        edgeA = 3;
                        edgeB = 1;
                        break;
                    default:  // vertex 1 alone on its side
                        edgeA = 2;
                        edgeB = 1;
                        break;
                }
                // edgeVerts holds, for each edge id, the point where that edge meets a clip line
                // inside the rectangle, at indices 2*id-2 and 2*id-1. The intersect methods write
                // it only when the hit passes computeOutcode as inside.
                addClipPoint(edgeVerts[(edgeA << 1) - 2], edgeVerts[(edgeA << 1) - 1]);
                addClipPoint(edgeVerts[(edgeB << 1) - 2], edgeVerts[(edgeB << 1) - 1]);

                if (clipCount == 2) {
                    graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
                } else if (clipCount > 2) {
                    for (int i = 1; i < clipCount - 1; i++) {
                        graphics.fillTriangle(
                                clipPoints[0], clipPoints[1],
                                clipPoints[i << 1], clipPoints[(i << 1) + 1],
                                clipPoints[(i + 1) << 1], clipPoints[((i + 1) << 1) + 1]);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the triangle does not meet the line y = 0. When one point was stored in
     * codes[0..1], it returns the id (1 to 3) of the crossing edge. When two points fill
     * codes[0..3], it returns first id | second id << 8; for example, 770 is 2 | 3 << 8. An edge
     * lying on the line has its two vertices stored directly, and edgeVerts gets those whose
     * outcode is 32. A horizontal edge off the line is skipped, and the other two edges are tested
     * only if the remaining vertex is across or on the line.
     */
    private static int clipSegmentVertical(int x1, int y1, int x2, int y2, int x3, int y3, int[] codes) {
        if (cameraY3 == 0) {
            if (y1 == 0) {
                codes[0] = x1;
                codes[1] = y1;
                codes[2] = x2;
                codes[3] = y2;
                if (cameraPitch == 32) {
                    edgeVerts[2] = x1;
                    edgeVerts[3] = y1 + bias;
                }
                if (cameraRoll == 32) {
                    edgeVerts[4] = x2;
                    edgeVerts[5] = y2 + bias;
                }
                return 770;
            } else if ((y1 ^ y3) < 0 || y3 == 0) {
                return intersectVertical(3, x2, y2, intersectVertical(2, x1, y1, 0, codes), codes);
            }
        } else if (cameraZ == 0) {
            if (y3 == 0) {
                codes[0] = x1;
                codes[1] = y1;
                codes[2] = x3;
                codes[3] = y3;
                if (cameraPitch == 32) {
                    edgeVerts[0] = x1;
                    edgeVerts[1] = y1 + bias;
                }
                if (cameraZoom == 32) {
                    edgeVerts[4] = x3;
                    edgeVerts[5] = y3 + bias;
                }
                return 769;
            } else if ((y2 ^ y3) < 0 || y2 == 0) {
                return intersectVertical(3, x2, y2, intersectVertical(1, x1, y1, 0, codes), codes);
            }
        } else {
            if (cameraAngle != 0) {
                // No edge is horizontal: test all three edges
                return intersectVertical(3, x2, y2, intersectVertical(2, x1, y1, intersectVertical(1, x1, y1, 0, codes), codes), codes);
            } else if (y3 == 0) {
                codes[0] = x2;
                codes[1] = y2;
                codes[2] = x3;
                codes[3] = y3;
                if (cameraRoll == 32) {
                    edgeVerts[0] = x2;
                    edgeVerts[1] = y2 + bias;
                }
                if (cameraZoom == 32) {
                    edgeVerts[2] = x3;
                    edgeVerts[3] = y3 + bias;
                }
                return 513;
            } else if ((y1 ^ y2) < 0 || y1 == 0) {
                return intersectVertical(2, x1, y1, intersectVertical(1, x1, y1, 0, codes), codes);
            }
        }
        return 0;
    }

    /**
     * Mirror of clipSegmentVertical for the line x = 0, with x and y swapped throughout.
     */
    private static int clipSegmentHorizontal(int x1, int y1, int x2, int y2, int x3, int y3, int[] codes) {
        if (dx1 == 0) {
            if (x1 == 0) {
                codes[0] = x1;
                codes[1] = y1;
                codes[2] = x2;
                codes[3] = y2;
                if (cameraPitch == 32) {
                    edgeVerts[2] = x1 + bias;
                    edgeVerts[3] = y1;
                }
                if (cameraRoll == 32) {
                    edgeVerts[4] = x2 + bias;
                    edgeVerts[5] = y2;
                }
                return 770;
            } else if ((x1 ^ x3) < 0 || x3 == 0) {
                return intersectHorizontal(3, x2, y2, intersectHorizontal(2, x1, y1, 0, codes), codes);
            }
        } else if (dx2 == 0) {
            if (x3 == 0) {
                codes[0] = x1;
                codes[1] = y1;
                codes[2] = x3;
                codes[3] = y3;
                if (cameraPitch == 32) {
                    edgeVerts[0] = x1 + bias;
                    edgeVerts[1] = y1;
                }
                if (cameraZoom == 32) {
                    edgeVerts[4] = x3 + bias;
                    edgeVerts[5] = y3;
                }
                return 769;
            } else if ((x2 ^ x3) < 0 || x2 == 0) {
                return intersectHorizontal(3, x2, y2, intersectHorizontal(1, x1, y1, 0, codes), codes);
            }
        } else {
            if (cameraX3 != 0) {
                return intersectHorizontal(3, x2, y2, intersectHorizontal(2, x1, y1, intersectHorizontal(1, x1, y1, 0, codes), codes), codes);
            } else if (x3 == 0) {
                codes[0] = x2;
                codes[1] = y2;
                codes[2] = x3;
                codes[3] = y3;
                if (cameraRoll == 32) {
                    edgeVerts[0] = x2 + bias;
                    edgeVerts[1] = y2;
                }
                if (cameraZoom == 32) {
                    edgeVerts[2] = x3 + bias;
                    edgeVerts[3] = y3;
                }
                return 513;
            } else if ((x1 ^ x2) < 0 || x1 == 0) {
                return intersectHorizontal(2, x1, y1, intersectHorizontal(1, x1, y1, 0, codes), codes);
            }
        }
        return 0;
    }

    /**
     * Finds where edge id crosses y = 0, starting from the vertex passed in: edges 1 and 2 start
     * at vertex 1, edge 3 at vertex 2. hitX uses truncating integer division. For example, origX
     * 10, origY -4 and edge delta (6, 8) give 10 - 6 * -4 / 8 = 13. The previous result is passed
     * as codes, so the nested calls test edges in the order 1, 2, 3.
     */
    private static int intersectVertical(int id, int origX, int origY, int codes, int[] result) {
        int newX = origX, newY = origY;
        boolean valid = false;

        switch (id) {
            case 1:
                if (cameraY3 == 0) return codes;
                if (dx1 == 0) {
                    hitX = origX;
                } else {
                    hitX = origX - dx1 * origY / cameraY3;
                }
                hitY = 0;
                newX = origX + dx1;
                newY = origY + cameraY3;
                valid = (cameraY3 >= 0 ? cameraY3 : -cameraY3) > (dx1 >= 0 ? dx1 : -dx1);
                break;
            case 2:
                if (cameraZ == 0) return codes;
                if (dx2 == 0) {
                    hitX = origX;
                } else {
                    hitX = origX - dx2 * origY / cameraZ;
                }
                hitY = 0;
                newX = origX + dx2;
                newY = origY + cameraZ;
                valid = (cameraZ >= 0 ? cameraZ : -cameraZ) > (dx2 >= 0 ? dx2 : -dx2);
                break;
            case 3:
                if (cameraAngle == 0) return codes;
                if (cameraX3 == 0) {
                    hitX = origX;
                } else {
                    hitX = origX - cameraX3 * origY / cameraAngle;
                }
                hitY = 0;
                newX = origX + cameraX3;
                newY = origY + cameraAngle;
                valid = (cameraAngle >= 0 ? cameraAngle : -cameraAngle) > (cameraX3 >= 0 ? cameraX3 : -cameraX3);
                break;
        }

        // Steep edges are tested on their y range, flat ones on their x range
        if (valid && (origY == 0 || newY == 0 || (origY ^ newY) < 0)
                || !valid && (hitX == origX || hitX == newX || (hitX - origX ^ newX - hitX) >= 0)) {
            if (computeOutcode(hitX, hitY + bias) == 32) {
                edgeVerts[(id << 1) - 2] = hitX;
                edgeVerts[(id << 1) - 1] = hitY + bias;
            }
            // Once two hits are stored, later crossings are ignored, though edgeVerts is still
            // updated above.
            if (codes > 255) {
                return codes;
            }
            if (codes == 0) {
                result[0] = hitX;
                result[1] = hitY;
                return id;
            }
            // A second hit with the same x as the first is dropped, so a crossing at a vertex
            // shared by two edges is stored once.
            if (result[0] != hitX) {
                result[2] = hitX;
                result[3] = hitY;
                return codes | id << 8;
            }
        }
        return codes;
    }

    /**
     * Mirror of intersectVertical for x = 0: hitY = origY - dy * origX / dx, with the same packing
     * of codes.
     */
    private static int intersectHorizontal(int id, int origX, int origY, int codes, int[] result) {
        int newX = origX, newY = origY;
        boolean valid = false;

        switch (id) {
            case 1:
                if (dx1 == 0) return codes;
                if (cameraY3 == 0) {
                    hitY = origY;
                } else {
                    hitY = origY - cameraY3 * origX / dx1;
                }
                hitX = 0;
                newX = origX + dx1;
                newY = origY + cameraY3;
                valid = (dx1 >= 0 ? dx1 : -dx1) > (cameraY3 >= 0 ? cameraY3 : -cameraY3);
                break;
            case 2:
                if (dx2 == 0) return codes;
                if (cameraZ == 0) {
                    hitY = origY;
                } else {
                    hitY = origY - cameraZ * origX / dx2;
                }
                hitX = 0;
                newX = origX + dx2;
                newY = origY + cameraZ;
                valid = (dx2 >= 0 ? dx2 : -dx2) > (cameraZ >= 0 ? cameraZ : -cameraZ);
                break;
            case 3:
                if (cameraX3 == 0) return codes;
                if (cameraAngle == 0) {
                    hitY = origY;
                } else {
                    hitY = origY - cameraAngle * origX / cameraX3;
                }
                hitX = 0;
                newX = origX + cameraX3;
                newY = origY + cameraAngle;
                valid = (cameraX3 >= 0 ? cameraX3 : -cameraX3) > (cameraAngle >= 0 ? cameraAngle : -cameraAngle);
                break;
        }

        // Flat edges are tested on their x range, steep ones on their y range
        if (valid && (origX == 0 || newX == 0 || (origX ^ newX) < 0)
                || !valid && (hitY == origY || hitY == newY || (hitY - origY ^ newY - hitY) >= 0)) {
            if (computeOutcode(hitX + bias, hitY) == 32) {
                edgeVerts[(id << 1) - 2] = hitX + bias;
                edgeVerts[(id << 1) - 1] = hitY;
            }
            if (codes > 255) {
                return codes;
            }
            if (codes == 0) {
                result[0] = hitX;
                result[1] = hitY;
                return id;
            }
            // The duplicate check here is on y, since every hit on x = 0 has the same x.
            if (result[1] != hitY) {
                result[2] = hitX;
                result[3] = hitY;
                return codes | id << 8;
            }
        }
        return codes;
    }

    public static void drawAnimFrame(int anim, int progress, int x, int y, int transformIndex) {
        // Zero or negative progress draws nothing, and values above 4096 are clamped to the last
        // frame.
        if (progress <= 0) {
            return;
        }
        // progress is given in 1/4096 of the whole animation
        if (progress > 4096) {
            progress = 4096;
        }
        // progress 1..4096 maps onto frames 0..len-1. With 8 frames, 512 gives (4096 - 1) >> 12 =
        // 0, 513 gives 1 and 4096 gives 7. The -1 keeps 4096 from indexing one past the last
        // frame.
        int frame = frameImages[anim].length * progress - 1 >> 12;
        int offset = frame << 1;
        // The header holds two signed byte offsets per frame, x then y, added to the draw
        // position.
        byte[] header = frameHeaders[anim];
        int drawX = x + header[offset];
        int drawY = y + header[offset + 1];
        Image image = frameImages[anim][frame];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), GameData.transforms[transformIndex], drawX, drawY, 20);
    }

    private static void drawSpriteDefault(int id, int x, int y, int mode) {
        drawSprite(id, x, y, false, mode);
    }
}
