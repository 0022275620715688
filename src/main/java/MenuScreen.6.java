import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Excerpt of the MenuScreen class. This part holds the option menus, the level and record
// displays, and the panel, backdrop and header drawing helpers.
// Members used here that are declared elsewhere in the class:
//   private static void drawSprite(int spriteId, int arg, int x, int y, int anchor)
//   public static final void drawTextAt(String text, int arg, int x, int y, int anchor)
//   private static void drawTextShadow(String text, int arg, int x, int y, int anchor)
//   private static int getTextWidth(String text, int arg)
//   private static String formatTime(int value)
//   private static void popState()
//   private static void drawFooter()
//   private static void drawTitleBanner(int arg)
//   private static void drawGridCell(int arg1, int arg2, int arg3)
//   private static void drawOrbitShaded(int arg1, int arg2, int arg3, boolean flag)
//   private static void drawStatusBar(int arg)
//   private static void drawMarkers(int arg)
//   private static void drawFlagRects(int arg)
//   private static void setScrollPosition(int arg1, int arg2)
//   private static void setScrollOffset(int arg1, int arg2)
//   private static void fillClippedRect(int x, int y, int w, int h)
//   public static void setPendingH()
//   public static void setStateDeferred(int arg1, int arg2)
public final class MenuScreen extends GameCanvas {

    public static final int[] itemImageIds = {
        115, 0, 1, 2
    };
    public static final int[] cycleIndices = {
        0, 1, 2, 97, 3, 4, 5, 6
    };
    public static final int[] buttonKeys = { 60, 61, 62 };
    public static boolean flagD;
    public static int screenState;
    public static boolean stateChanged;
    public static final int[] pageIds = {
        77, 81
    };
    public static boolean debugMode;
    public static long frameTick;
    public static int animFrame2;
    public static Image cursorImage;
    public static Image fontImage;
    public static Image buttonImage;
    public static int[] cursor;
    public static int cursorDelta;
    public static boolean[] dirtyRows;
    public static int[] cursors;
    public static int currentState;
    public static byte[] saveData;
    public static int energy;
    public static int ammo;
    public static int health;
    public static int menuState;
    public static StringBuffer messageBuffer;
    public static int frameCount;
    public static int comboCount;
    public static boolean confirmed;
    public static int[] bestScores;
    public static int[] clearCounts;
    public static int[] levelScores;
    public static String[] names;
    public static boolean isShaking;
    public static int bonusValue;
    public static int currentSlot;
    public static TextRenderer[] sprites;
    public static int bufHeight;
    public static TextRenderer[] menuSprites;
    public static int lastTick;
    public static int actionCount;
    public static Actor player;
    public static int finishTimer;
    public static int targetScore;
    public static int clipX2;
    public static int clipY2;
    public static int clipW;
    public static int clipH;
    public static int iconIndex;
    public static int sampleRate;
    public static int currentTrack;
    public static boolean bonusAvailable;

    /**
     * Runs one frame of a two-entry option menu. It returns true when key 19 is pressed, with the
     * cursor reset to 0. Otherwise it returns whatever navigate reports for the two entries.
     */
    private static boolean handleOptionMenu(int item, int headerId, int labelA, int labelB, boolean flashSelected) {
        // First frame after a state change: start on the first entry and set the scroll target
        // once. The footer id is 80 on screen state 15 and 97 on every other state.
        if (stateChanged) {
            cursor[item] = 0;
            stateChanged = false;
            int footerId = 97;
            if (screenState == 15) {
                footerId = 80;
            }
            setScrollPosition(66, footerId);
            if (flashSelected) {
                drawFlagRects(512);
            }
        }

        if (currentTrack == 11) {
            setPendingH();
        }

        // Clear the band first (y 37, height 103) so the header, panel and labels are drawn over a
        // fresh background each frame.
        GameCanvas.selectColor(0);
        fillClippedRect(0, 37, 132, 103);
        menuSprites[0].setIndex(0);
        drawTextShadow(GameCanvas.getString(headerId), 0, 66, 44, Graphics.HCENTER | Graphics.TOP);
        drawPanel(frameCount, comboCount - 15);

        // Cursor 0 highlights labelB, drawn on top at y 80. Cursor 1 highlights labelA, drawn
        // below at y 99.
        if (cursor[item] == 0) {
            menuSprites[0].setIndex(1);
        } else {
            menuSprites[0].setIndex(0);
        }
        drawSprite(labelB, 0, 66, 80, Graphics.HCENTER | Graphics.TOP);

        if (cursor[item] == 1) {
            menuSprites[0].setIndex(1);
        } else {
            menuSprites[0].setIndex(0);
        }
        drawSprite(labelA, 0, 66, 99, Graphics.HCENTER | Graphics.TOP);

        drawMarkers(3);
        // Rows are 19 px apart (80 and 99), so the marker sits 10 px into the selected row: y 90
        // for cursor 0, y 109 for cursor 1.
        setScrollOffset(66, 80 + cursor[item] * 19 + 10);

        if (GameCanvas.isKeyPressed(19)) {
            cursor[item] = 0;
            return true;
        }
        return navigate(item, 2, true, true);
    }

    private static void drawLevelLabel() {
        // The buffer is created once and emptied on later calls, so no new StringBuffer is made
        // per frame.
        if (messageBuffer == null) {
            messageBuffer = new StringBuffer();
        } else {
            messageBuffer.delete(0, messageBuffer.length());
        }

        messageBuffer.append(Integer.toString(finishTimer));

        // The suffix string is 60, 61 or 62 for values 1 to 3. Every other value, including 0,
        // uses 63.
        switch (finishTimer) {
        case 1:
            messageBuffer.append(GameCanvas.getString(60));
            break;
        case 2:
            messageBuffer.append(GameCanvas.getString(61));
            break;
        case 3:
            messageBuffer.append(GameCanvas.getString(62));
            break;
        default:
            messageBuffer.append(GameCanvas.getString(63));
            break;
        }

        drawTitle(messageBuffer.toString());

        // Blinks while player.state is 0: shown for 10 ticks out of every 20.
        if (player.state == 0 && frameTick % 20L < 10L) {
            menuSprites[0].setIndex(0);
            drawSprite(70, 
                0, 66, 166, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void markConfirmed() {
        confirmed = true;
    }

    /**
     * Sets energy to the total width of all labels with a 5 px gap between neighbours. Each width
     * is read from TextMetrics.lastWidth after that label's setText. Example: widths 30 and 40
     * give 30+5+40+5-5 = 75. An empty array leaves energy at -5.
     */
    private static void layoutLabels(int[] labels, int index) {
        energy = 0;
        for (int i = 0; i < labels.length; i++) {
            String s = GameCanvas.getString(labels[i]);
            menuSprites[index].setText(s, 0, s.length());
            energy += TextMetrics.lastWidth + 5;
        }
        energy -= 5;
    }

    private static void layoutColumn(int[] labels, int index, int item) {
        layoutLabels(labels, index);

        ammo = 0;
        // A row that fits is centred. Example: energy 80 gives health (132-80)/2 = 26 and ammo 0.
        health = (132 - energy) / 2;

        // A row wider than 98 px scrolls with the cursor instead. Example: energy 130 over 3
        // labels gives ammo (130-98)/2 = 16, and cursor 2 gives health 17-32 = -15. This branch
        // divides by labels.length - 1, so it needs at least two labels.
        if (energy > 98) {
            ammo = (energy - 132 + 34) / (labels.length - 1);
            health = 17 - cursor[item] * ammo;
        }
    }

    /**
     * Draws a vertical column right-aligned at x 122. The parameter x is the top y of the first
     * row, and each row is spacing px further down. A cursor of 8 or more shifts the first drawn
     * id to cursor-7. Example: cursor 10 starts at ids[3].
     */
    private static void drawItemRow(int[] ids, int cursor, int x, int spacing) {
        int len = ids.length;
        int first = cursor >= 8 ? cursor - 8 + 1 : 0;

        for (int i = 0; i < len; i++) {
            menuSprites[0].setIndex(0);

            // Entries whose id is 97 are highlighted. When flagD is set, a sprite blinks beside
            // them (10 ticks of every 20).
            if (ids[i] == 97) {
                menuSprites[0].setIndex(1);

                if (flagD && frameTick % 20L < 10L) {
                    sprites[14].drawItemAt(GameCanvas.graphics, 19, 2, x + spacing * i, 0);
                }
            }

            drawSprite(ids[first + i], 
                0, 122, x + spacing * i, Graphics.RIGHT | Graphics.TOP);
            menuSprites[0].setIndex(0);
        }
    }

    /**
     * Same 8-row window as drawItemRow, centred at x 66. The highlight compares the cursor with
     * the row position i.
     */
    private static void drawOptionRow(int[] idsA, int cursorA, int y, int spacing) {
        int lenA = idsA.length;
        int firstA = cursorA >= 8 ? cursorA - 8 + 1 : 0;

        for (int i = 0; i < lenA; i++) {
            menuSprites[0].setIndex(cursorA == i ? 1 : 0);
            drawSprite(idsA[firstA + i], 
                0, 66, y + spacing * i, Graphics.HCENTER | Graphics.TOP);
            menuSprites[0].setIndex(0);
        }
    }

    private static void drawPanel(int t, int y) {
        drawPanelFrame(t, y, false);
    }

    /**
     * Draws buttonImage twice at the same point. The transform-0 copy is right-anchored and the
     * transform-2 copy is left-anchored, so the two halves meet at x t. The vertical anchor is
     * Graphics.VCENTER (2) when compact, otherwise Graphics.TOP (16).
     */
    private static void drawPanelFrame(int t, int y, boolean compact) {
        int vertical = compact ? 2 : 16;
        int imgW = buttonImage.getWidth();
        int imgH = buttonImage.getHeight();

        drawImageRegion(buttonImage, 0, 0, imgW, imgH, 0, t, y, vertical | Graphics.RIGHT);
        drawImageRegion(buttonImage, 0, 0, imgW, imgH, 2, t, y, vertical | Graphics.LEFT);
    }

    /**
     * State 54 draws nothing here. On a full or row-0 redraw, cursorImage is copied into a band
     * whose bottom edge is visibleHeight + lastRow. Every other path ends with the stored clip
     * restored.
     */
    private static void applyClip(int visibleHeight, int cursorRow, int lastRow) {
        if (screenState == 54) {
            return;
        }

        if (stateChanged || dirtyRows[0]) {
            GameCanvas.graphics.setClip(0, visibleHeight - cursorRow + 11, 132, lastRow + cursorRow - 11);
            GameCanvas.graphics.drawImage(cursorImage, 0, 0, 0);
        } else if (cursor[0] == 3) {
            GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
            GameCanvas.graphics.drawImage(cursorImage, 0, 0, 0);
        }
        GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
    }

    /**
     * Black top band of bandHeight px. The bottom band starts bandHeight px above y 176 and runs
     * 10 px further down.
     */
    private static void drawBackdrop(int bandHeight) {
        GameCanvas.graphics.setColor(0);
        fillClippedRect(0, 0, 142, bandHeight);

        fillClippedRect(0, 176 - bandHeight, 132, bandHeight + 10);
    }

    /**
     * Same mirrored two-copy drawing as drawPanelFrame, using fontImage and top-anchored at
     * anchorX.
     */
    private static void drawHeader(int anchorX, int y) {
        int imgW = fontImage.getWidth();
        int imgH = fontImage.getHeight();
        drawImageRegion(fontImage, 0, 0, imgW, imgH, 0, anchorX, y, Graphics.TOP | Graphics.RIGHT);
        drawImageRegion(fontImage, 0, 0, imgW, imgH, 2, anchorX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Three pages, selected by cursor[0] over buttonKeys: 0 is the ranking table, 1 and 2 are two
     * layouts of the selected slot. On entry, outside debug mode, page 0 is skipped when
     * clearCounts[0] is 0.
     */
    private static void updateMenu2() throws Exception {
        if (stateChanged && !debugMode) {
            if (clearCounts[0] == 0) {
                cursor[0] = 1;
            } else {
                cursor[0] = 0;
            }
        }

        // Confirming page 1 or 2 stores the slot's level byte from pairTable (4 entries per slot,
        // entry 2) and defers state (11, 23). Page 2 also loads targetScore. Confirming page 0
        // does nothing.
        if (navigate(0, buttonKeys.length, false, true)) {
            switch (cursor[0]) {
            case 1:
                bonusAvailable = false;
                saveData[1] = (byte)LevelTable.pairTable[currentSlot * 4 + 2];
                menuState = 3;
                setStateDeferred(11, 23);
                return;
            case 2:
                bonusAvailable = false;
                saveData[1] = (byte)LevelTable.pairTable[currentSlot * 4 + 2];
                targetScore = bestScores[Actor.slotIndex(saveData[1])];
                setStateDeferred(11, 23);
                return;
            }
        } else if (GameCanvas.isKeyDown(19)) {
            popState();
            return;
        }

        // Picks the redraw area: the full 132x176 screen on entry, then smaller bands for dirty
        // rows or the current page. Page 0 with nothing dirty gets a 0x0 clip, so only the parts
        // drawn under an explicitly widened clip appear.
        if (stateChanged) {
            clipX2 = 0;
            clipY2 = 0;
            clipW = 132;
            clipH = 176;
        } else if (dirtyRows[0]) {
            clipX2 = 0;
            clipY2 = 30;
            clipW = 132;
            clipH = 146;
        } else if (dirtyRows[1]) {
            clipX2 = 0;
            clipY2 = 56;
            clipW = 132;
            clipH = 107;
        } else if (cursor[0] == 0) {
            clipX2 = 0;
            clipY2 = 0;
            clipW = 0;
            clipH = 0;
        } else if (cursor[0] == 1) {
            clipX2 = 35;
            clipY2 = 50;
            clipW = 57;
            clipH = 50;
        } else if (cursor[0] == 2) {
            clipX2 = 0;
            clipY2 = 46;
            clipW = 55;
            clipH = 40;
        }
        GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);

        int hideY = 0;
        switch (cursor[0]) {
        case 0:
            // Page 0 with no clears is not shown. Moving backwards (cursorDelta -1) lands on page
            // 2, any other move on page 1, and nothing is drawn this frame.
            if (clearCounts[0] == 0) {
                if (cursorDelta == -1) {
                    cursor[0] = 2;
                } else {
                    cursor[0] = 1;
                }
            } else {
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTitleBanner(21);
                drawFooter();
                drawStatusBar(1);
                drawMarkers(1);
            
            	int yOffset = 32;
            	int spriteIndex = 0;
            	int command = buttonKeys[cursor[0]];
            	
            	menuSprites[spriteIndex].setIndex(0);
            	drawSprite(command, 0, 66, yOffset, 17);
            	
            	int frameCount = sprites[14].getItemWidth(0);
            	// The flanking animation advances every 4th frame and wraps at the sprite's frame
            	// count.
            	if (GameCanvas.frameCounter % 4 == 0) {
            		animFrame2 = (animFrame2 + 1) % frameCount;
            	}
            	int bandWidth = getTextWidth(GameCanvas.getString(command), spriteIndex);
            	// The flanking sprites sit 10 px outside the title text. Example: a 40 px title
            	// gives x1 36 and x2 96.
            	int x1 = 66 - (bandWidth >> 1) - 10;
            	int x2 = 66 + (bandWidth >> 1) + 10;
            	
            	// The clip is widened to the full screen so the flanking sprites show even when
            	// the frame clip is smaller, then restored.
            	GameCanvas.graphics.setClip(0, 0, 132, 176);
            	sprites[14].drawItem(GameCanvas.graphics, 0, animFrame2, x1, yOffset, 0);
            	sprites[14].drawItem(GameCanvas.graphics, 0, animFrame2, x2, yOffset, 1);
            	GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
            	
            	// levelScores is used as the index order into names and clearCounts. The rank
            	// shown for position i is names.length - i, so the last position is rank 1.
            	levelScores = GameCanvas.sortedIndices(clearCounts);
            	
            	int iconSize = 10;
            	int x = 5;
            	int y = 65;
            	int index2 = 0;
            	
            	menuSprites[0].setIndex(1);
            	
            	int sp1 = 103;
            	drawSprite(sp1, spriteIndex, x, 45, 20);
            	int sp2 = 104;
            	drawSprite(sp2, spriteIndex, 90, 45, 24);
            	int sp3 = 105;
            	drawSprite(sp3, spriteIndex, 125, 45, 24);
            	
            	if (names != null) {
            		// More than 9 names scroll, with sampleRate kept in 0 to names.length-9. A
            		// scroll key returns at once with dirtyRows[1] still set, so the next frame
            		// redraws only the list band (y 56, height 107).
            		if (names.length > 9) {
            			if (GameCanvas.isKeyPressed(1)) {
            				if (sampleRate > 0) {
            					sampleRate--;
            					dirtyRows[1] = true;
            					return;
            				}
            			} else if (GameCanvas.isKeyPressed(2)) {
            				if (sampleRate < names.length - 9) {
            					sampleRate++;
            					dirtyRows[1] = true;
            					return;
            				}
            			}
            			
            			// The loop covers exactly 9 positions. Example: 12 names with sampleRate 1
            			// draw positions 10 down to 2, which are ranks 2 to 10.
            			index2 = names.length - sampleRate - 9;
                    	
                    	GameCanvas.graphics.setClip(0, 0, 132, 176);
                    	if (sampleRate != 0) {
                    		// Arrow colour alternates with animFrame2: dark when animFrame2 % 10
                    		// is above 4, light otherwise. The up arrow shows when scrolled down,
                    		// the down arrow when more rows lie below.
                    		if (animFrame2 % 10 > 8 / 2) {
                    			GameCanvas.graphics.setColor(0x333333);
                    		} else {
                    			GameCanvas.graphics.setColor(0xaaaaaa);
                    		}
                    		GameCanvas.graphics.fillTriangle(60, 59, 63, 56, 66, 59);
                    	}
                    	if (sampleRate != names.length - 9) {
                    		if (animFrame2 % 10 > 8 / 2) {
                    			GameCanvas.graphics.setColor(0x333333);
                    		} else {
                    			GameCanvas.graphics.setColor(0xaaaaaa);
                    		}
                    		GameCanvas.graphics.fillTriangle(60, 157, 63, 160, 66, 157);
                    	}
                    	GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
            		}
            		
            		for (int i = names.length - 1 - sampleRate; i >= index2; i--) {
            			if (names[levelScores[i]].equals(player.name)) {
            				menuSprites[0].setIndex(1);
            			} else {
            				menuSprites[0].setIndex(0);
            			}
            			
            			drawTextAt(names[levelScores[i]], 
            				0, x, y, 20);

            			drawTextAt(Integer.toString(names.length - i), 
            				0, 90, y, 24);
            			
            			menuSprites[0].setIndex(0);
            			if (names[levelScores[i]].equals(player.name)) {
            				menuSprites[0].setIndex(1);
            			}
            			
            			drawTextAt(Integer.toString(clearCounts[levelScores[i]]), 
            				0, 125, y, 24);
            			menuSprites[0].setIndex(0);
            			
            			y += iconSize;
            		}
            	} else {
            		menuSprites[0].setIndex(0);
            		y = 65;
            		
            		if (GameCanvas.isKeyPressed(1)) {
            			if (sampleRate > 0) {
            				sampleRate--;
            				dirtyRows[1] = true;
            				return;
            			}
            		} else if (GameCanvas.isKeyPressed(2)) {
            			if (sampleRate < 5) {
            				sampleRate++;
            				dirtyRows[1] = true;
            				return;
            			}
            		}
            		
            		index2 = sampleRate;
            		int index = index2 + 10 - 1;
                	
                	GameCanvas.graphics.setClip(0, 0, 132, 176);
                	if (sampleRate != 0) {
                		if (animFrame2 % 10 > 8 / 2) {
                			GameCanvas.graphics.setColor(0x333333);
                		} else {
                			GameCanvas.graphics.setColor(0xaaaaaa);
                		}
                		GameCanvas.graphics.fillTriangle(60, 59, 63, 56, 66, 59);
                	}
                	if (sampleRate != 5) {
                		if (animFrame2 % 10 > 8 / 2) {
                			GameCanvas.graphics.setColor(0x333333);
                		} else {
                			GameCanvas.graphics.setColor(0xaaaaaa);
                		}
                		GameCanvas.graphics.fillTriangle(60, 157, 63, 160, 66, 157);
                	}
                	GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
            		
            		for (int i = index2; i < index; i++) {
            			drawSprite(12 + i, 0, x, y, 20);
            			y += iconSize;
            		}
            		
            		y = 65;
            		for (int i = index2; i < index; i++) {
            			drawTextAt(Integer.toString(0), 
            				0, 59, y, 20);
            			y += iconSize;
            		}
            		
            		menuSprites[0].setIndex(1);
            		
            		y = 65;
            		for (int i = index2; i < index; i++) {
            			drawTextAt(Integer.toString(0), 
            				0, 125, y, 20);
            			y += iconSize;
            		}
            		menuSprites[0].setIndex(0);
            	}
            }
            if (GameCanvas.isKeyPressed(19)) {
                popState();
                return;
            }
            break;
        case 1:
            {
                // When isShaking is set, the selection is restored instead of read, and the flag
                // is cleared so the next frame reads Actor.selectedSlot again.
                if (!isShaking) {
                    currentSlot = Actor.selectedSlot();
                } else {
                    Actor.restoreSelection();
                    isShaking = false;
                }
                int shineColor = 0xffffff;
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTitleBanner(21);
                drawFooter();
                drawStatusBar(1);
                drawMarkers(3);
            
            	int yOffset = 32;
            	int spriteIndex = 0;
            	int command = buttonKeys[cursor[0]];
            	
            	menuSprites[spriteIndex].setIndex(0);
            	drawSprite(command, 0, 66, yOffset, 17);
            	
            	int frameCount = sprites[14].getItemWidth(0);
            	if (GameCanvas.frameCounter % 4 == 0) {
            		animFrame2 = (animFrame2 + 1) % frameCount;
            	}
            	int bandWidth = getTextWidth(GameCanvas.getString(command), spriteIndex);
            	int x1 = 66 - (bandWidth >> 1) - 10;
            	int x2 = 66 + (bandWidth >> 1) + 10;
            	
            	GameCanvas.graphics.setClip(0, 0, 132, 176);
            	sprites[14].drawItem(GameCanvas.graphics, 0, animFrame2, x1, yOffset, 0);
            	sprites[14].drawItem(GameCanvas.graphics, 0, animFrame2, x2, yOffset, 1);
            	GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
            	
            	menuSprites[0].setIndex(0);
            	drawSprite(102, 
            		0, 66, 108, Graphics.HCENTER | Graphics.TOP);
            	menuSprites[0].setIndex(1);
            	// A finishTimer of 0 is shown as the full "14/14". Any other value n is shown as
            	// "n/14".
            	if (finishTimer == 0) {
            		drawTextAt("14/14 ", 
            			0, 66, 120, Graphics.HCENTER | Graphics.TOP);
            	} else {
            		if (messageBuffer == null) {
            			messageBuffer = new StringBuffer();
            		}
            		messageBuffer.delete(0, messageBuffer.length());
            		messageBuffer.append(Integer.toString(finishTimer));
            		messageBuffer.append("/14");
            		drawTextAt(messageBuffer.toString(), 
            			0, 66, 120, Graphics.HCENTER | Graphics.TOP);
            	}
            	
            	menuSprites[0].setIndex(0);
            	drawSprite(99, 
            		0, 2, 144, Graphics.TOP | Graphics.LEFT);
            	drawSprite(100, 
            		0, 2, 132, Graphics.TOP | Graphics.LEFT);
            	menuSprites[0].setIndex(1);

                // Slots 0 to 8 each map to an icon index and a label sprite. The same mapping is
                // repeated in page 2 and must be kept in step with it. Any other slot keeps the
                // previous iconIndex and draws no time.
                switch (currentSlot) {
                case 0:
                    iconIndex = 3;
                    drawSprite(119, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[0]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    iconIndex = 5;
                    drawSprite(120, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[1]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    iconIndex = 8;
                    drawSprite(125, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[2]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    iconIndex = 1;
                    drawSprite(122, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[3]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 4:
                    iconIndex = 0;
                    drawSprite(127, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[4]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 5:
                    iconIndex = 4;
                    drawSprite(123, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[5]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 6:
                    iconIndex = 2;
                    drawSprite(126, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[6]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 7:
                    iconIndex = 7;
                    drawSprite(124, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[7]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 8:
                    iconIndex = 6;
                    drawSprite(121, 
                        0, 130, 132, Graphics.TOP | Graphics.RIGHT);
                    drawTextAt(formatTime(bestScores[8]), 
                        0, 130, 144, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                
                // The icon is centred on x 66 using half its item spacing.
                sprites[19].drawItemAligned(GameCanvas.graphics, 
                        iconIndex, 66 - sprites[19].getItemSpacing(iconIndex) / 2, 59);
                // The dark copy is drawn first, 1 px right and lower, so the two white passes land
                // on top of it.
                drawOrbitShaded(67, 36 + sprites[19].getItemSize(iconIndex) / 3 + 23, 
                        0x303030, false);
                drawOrbitShaded(66, 36 + sprites[19].getItemSize(iconIndex) / 3 + 17, 
                        shineColor, true);
                drawOrbitShaded(66, 36 + sprites[19].getItemSize(iconIndex) / 3 + 15, 
                            shineColor, false);
                
                // Entry 0 of the slot's 4 pairTable entries is the name sprite. Entry 2 is the
                // level byte saved on confirm.
                drawSprite(LevelTable.pairTable[currentSlot * 4 + 0], 
                    0, 66, 42, Graphics.HCENTER | Graphics.TOP);
                
                if (GameCanvas.isKeyPressed(19)) {
                    popState();
                    return;
                }
                break;
            }
        case 2:
            {
                if (!isShaking) {
                    currentSlot = Actor.selectedSlot();
                } else {
                    Actor.restoreSelection();
                    isShaking = false;
                }
                int shineColor = 0xffffff;
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTitleBanner(21);
                drawFooter();
                drawStatusBar(1);
            
            	int x = 5;
            	int y = 60;
                
            	drawSprite(LevelTable.pairTable[currentSlot * 4 + 0], 
            		0, 5, y + 55, Graphics.LEFT | Graphics.TOP);
            	drawMarkers(3);
            	menuSprites[0].setIndex(1);
            	
            	// Same slot table as page 1, plus one grid cell per slot at x 125.
            	switch (currentSlot) {
            	case 0:
            		iconIndex = 3;

            		drawTextAt(formatTime(bestScores[0]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(0, 0, 125);
            		drawSprite(119, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 1:
            		iconIndex = 5;

            		drawTextAt(formatTime(bestScores[1]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(3, 0, 125);
            		drawSprite(120, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 2:
            		iconIndex = 8;

            		drawTextAt(formatTime(bestScores[2]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(2, 0, 125);
            		drawSprite(125, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 3:
            		iconIndex = 1;

            		drawTextAt(formatTime(bestScores[3]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(5, 0, 125);
            		drawSprite(122, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 4:
            		iconIndex = 0;

            		drawTextAt(formatTime(bestScores[4]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(1, 0, 125);
            		drawSprite(127, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 5:
            		iconIndex = 4;
            		
            		drawTextAt(formatTime(bestScores[5]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(4, 0, 125);
            		drawSprite(123, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 6:
            		iconIndex = 2;
            		
            		drawTextAt(formatTime(bestScores[6]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(7, 0, 125);
            		drawSprite(126, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 7:
            		iconIndex = 7;
            		
            		drawTextAt(formatTime(bestScores[7]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(8, 0, 125);
            		drawSprite(124, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	case 8:
            		iconIndex = 6;

            		drawTextAt(formatTime(bestScores[8]), 
            			0, 132 - x - 5, y - 1, Graphics.RIGHT | Graphics.TOP);
            		drawGridCell(6, 0, 125);
            		drawSprite(121, 
            			0, 132 - x - 1, y + 19, Graphics.RIGHT | Graphics.TOP);
            		break;
            	}
            	
            	if (finishTimer == 0) {
            		drawTextAt("14/14", 
            			0, 132 - x - 5, y + 39, Graphics.RIGHT | Graphics.TOP);
            	} else {
            		if (messageBuffer == null) {
            			messageBuffer = new StringBuffer();
            		}
            		messageBuffer.delete(0, messageBuffer.length());
            		messageBuffer.append(Integer.toString(finishTimer));
            		messageBuffer.append("/14");
            		drawTextAt(messageBuffer.toString(), 
            			0, 132 - x - 5, y + 39, Graphics.RIGHT | Graphics.TOP);
            	}

                sprites[19].drawItemAligned(GameCanvas.graphics, 
                        iconIndex, x, y);

                drawOrbitShaded(x + sprites[19].getItemSpacing(iconIndex) / 2 + 1, 
                        y + sprites[19].getItemSize(iconIndex) / 2 + 8, 0x303030, false);
                drawOrbitShaded(x + sprites[19].getItemSpacing(iconIndex) / 2, 
                        y + sprites[19].getItemSize(iconIndex) / 2 + 2, shineColor, true);
                drawOrbitShaded(x + sprites[19].getItemSpacing(iconIndex) / 2, 
                        y + sprites[19].getItemSize(iconIndex) / 2, shineColor, false);
                
                menuSprites[0].setIndex(0);
                drawSprite(25, 
                    0, 132 - x, y - 11, Graphics.RIGHT | Graphics.TOP);
                drawSprite(100, 
                    0, 132 - x, y + 9, Graphics.RIGHT | Graphics.TOP);
                drawSprite(102, 
                    0, 132 - x, y + 29, Graphics.RIGHT | Graphics.TOP);
                
                int yOffset = 32;
                int spriteIndex = 0;
                int command = buttonKeys[cursor[0]];
                
                menuSprites[spriteIndex].setIndex(0);
                drawSprite(command, 0, 66, yOffset, 17);
                
                int frameCount = sprites[14].getItemWidth(0);
                if (GameCanvas.frameCounter % 4 == 0) {
                    animFrame2 = (animFrame2 + 1) % frameCount;
                }
                int bandWidth = getTextWidth(GameCanvas.getString(command), spriteIndex);
                int x1 = 66 - (bandWidth >> 1) - 10;
                int x2 = 66 + (bandWidth >> 1) + 10;
                
                GameCanvas.graphics.setClip(0, 0, 132, 176);
                sprites[14].drawItem(GameCanvas.graphics, 0, animFrame2, x1, yOffset, 0);
                sprites[14].drawItem(GameCanvas.graphics, 0, animFrame2, x2, yOffset, 1);
                GameCanvas.graphics.setClip(clipX2, clipY2, clipW, clipH);
                
                if (GameCanvas.isKeyPressed(19)) {
                    popState();
                    return;
                }
                break;
            }
        }
        // Reached only when no early return happened. A return on a scroll key or back key leaves
        // stateChanged and dirtyRows[1] set for the next frame. dirtyRows[0] is not cleared here.
        if ((stateChanged || dirtyRows[0]) || dirtyRows[1]) {
            stateChanged = false;
            dirtyRows[1] = false;
        }
    }

    /**
     * Two 1 px orange rules at y 88 and 99, with the label centred between them at y 95.
     */
    private static void drawTitleBar(int labelId) {
        GameCanvas.graphics.setColor(0xf07808);
        fillClippedRect(0, 88, 132, 1);
        fillClippedRect(0, 99, 132, 1);
        drawSprite(labelId, 
            0, 66, 95, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Same layout as drawTitleBar, but for a ready-made string instead of a sprite id.
     */
    private static void drawTitle(String label) {
        GameCanvas.graphics.setColor(0xf07808);
        fillClippedRect(0, 88, 132, 1);
        fillClippedRect(0, 99, 132, 1);
        drawTextAt(label, 
            0, 66, 95, Graphics.HCENTER | Graphics.VCENTER);
    }
}
