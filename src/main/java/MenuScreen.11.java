import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas
{
    public static boolean keepRunning = false;
    /**
     * Four entries, matching the 0 to 3 wrap in state 17.
     */
    public static final int[] languageTextIds = {115, 0, 1, 2};
    public static final int[] mainMenuItems = {0, 1, 2, 3, 4, 5, 6};
    public static final int[] difficultyTextIds = {83, 84, 85};
    /**
     * mainMenuItems with 97 inserted at index 3; this list is used only when Igp.available is
     * true.
     */
    public static final int[] mainMenuItemsWithIgp = {0, 1, 2, 97, 3, 4, 5, 6};
    /**
     * The order matches the row switch in state 27 and the cursor[0] checks in state 28.
     */
    public static final int[] pauseMenuTextIds = {3, 7, 5, 4, 8, 9};
    public static final int[] optionTitleIds = {77, 81};
    public static final int[] confirmItems;
    public static final int[] soundItems;
    public static final int[] startItems;
    public static int[] igpKeyMap;
    public static final int[] cheatSequence;
    public static Image overlayImage;
    public static int[] unlockedTracks;
    public static int[] unlockedCars;
    public static final int[] extraTextIds;
    public static boolean firstLaunch;
    public static boolean pausePending;
    public static int state;
    public static int prevState;
    public static int returnState;
    public static int pausedState;
    public static byte subState;
    public static boolean stateEntered;
    public static boolean debugMode;
    public static boolean freshEntry;
    /**
     * Zeroed every race frame until the finish, so after the finish it counts frames since.
     */
    public static long frameTick;
    public static int arrowFrame;
    public static int stepTime;
    public static int splashTimer;
    /**
     * -1 means no car to unlock.
     */
    public int unlockedCarIndex = -1;
    public static Image bgImage;
    public static Image headerImage;
    public static Image cursorImage;
    public static Image resultPanelImage;
    public static Image splashImage;
    public static Image rewardImage;
    public static Image gameOverImage;
    public static Image carRewardImage;
    public static boolean wonRace;
    public static int slideOffset;
    public static Image menuImage;
    public static Image carImage;
    public static Image trophyImage;
    public static String defaultName;
    /**
     * Slot 0 is the list menus, slot 1 the yes/no dialogs, slot 2 the reset confirmation.
     */
    public static int[] cursor;
    public static boolean screenDrawn;
    public static boolean[] dirtyRows;
    public static int[] savedCursor;
    public static int raceCount;
    public static int opponentCount;
    public static byte[] selections;
    public static int menuTop;
    public static int menuBottom;
    public static int menuLeft;
    public static int menuRight;
    public static int menuSpacing;
    public static int gameMode;
    public static int difficulty;
    public static int totalRaceTime;
    public static int menuCount;
    public static boolean raceFinished;
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int[] carSpriteIds;
    public static boolean soundOn;
    public static int[] bestLapTimes;
    public static int[] bestRaceTimes;
    public static int[] trackPoints;
    public static int[] trackRanking;
    public static String[] driverNames;
    public static int[] driverPoints;
    public static int[] driverWins;
    public static int[] driverPositions;
    public static boolean[] tracksCompleted;
    public static int statRaces;
    public static int statWins;
    public static int statPodiums;
    public static int statLaps;
    public static boolean newChampionship;
    public static boolean awaitingReward;
    /**
     * -1 means none, which keeps the current car selection in state 60.
     */
    public static int lastUnlockedCar;
    public static int menuOffset;
    public static int menuLimit;
    public static boolean championshipDone;
    public static int finalPosition;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int currentTrack;
    public static int eventFlags;
    public static int engineRevs;
    public static int replayMode;
    public static Sprite[] sprites;
    public static int respawnTimer;
    public static int hudHeight;
    public static int lapFlashTimer;
    public static int hintTimer;
    public static Sprite[] menuSprites;
    public static int slowMotionTimer;
    public static boolean slowMotion;
    public static int progress;
    public static int loadSubStep;
    public static boolean confirmChoice;
    public static boolean introShown;
    public static int cameraDistance;
    public static int cameraPitch;
    public static int cameraRoll;
    public static int cameraTilt;
    public static int introSegment;
    public static int introOffset;
    public static int playerLateral;
    public static int introLateral;
    public static int introSpeed;
    public static int horizonAngle;
    public static int introHeight;
    public static int introAnchor;
    public static int trackLength;
    public static int[] segmentCurves;
    public static int[] segmentHeights;
    public static int[] horizonLevels;
    public static int horizonBase;
    public static int heading;
    public static int horizonY;
    public static int cameraHeight;
    public static int headingScale;
    public static int skyScroll;
    public static int skyY;
    public static int skyOffset;
    public static Car player;
    public static Car[] cars;
    public static int timeTrialLap;
    public static int sequenceTimer;
    public static int sequenceStep;
    public static int lightsY;
    public static int totalLaps;
    public static int cheatProgress;
    public static boolean cheatMode;
    public static int tickCount;
    public static int[] lapTimes;
    public static int overlayMode;
    public static int totalDistance;
    public static int anchorX;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean resultsShown;
    public static String playerName;
    public static int savedDifficulty;
    public static boolean retryTimeTrial;
    public static int retryLap;
    public static boolean abortRace;
    public static int rewardType;
    public static byte[][] soundData;
    public static int languageIndex;
    public static boolean canStartChampionship;
    public static boolean musicPending;
    public static int minCameraDistance;
    public static int introBackOffset;

    public final void a()
        throws Exception
    {
        // The frame is advanced before the step time is read, so stepTime reflects this frame.
        updateFrame();
        if (debugMode)
        {
            // Debug mode uses a constant step instead of the measured frame time, so every frame
            // advances the simulation by the same amount.
            stepTime = 341;
        } else
        {
            stepTime = toSeconds(GameCanvas.frameTime);
        }
        // Pausing is possible from the race states
        if (state >= 54 && state <= 57 && !raceFinished && (debugMode || isKeyPressed(18) && state != 56))
        {
            // The race state is remembered so that state 26 can return to it.
            pausedState = state;
            setState(27);
            // Keys are cleared so the pause key is not read again by the pause menu.
            resetKeys();
        }
        switch (state)
        {
            case -1:
                GameCanvas.exitApp();
                break;

            case 0:
                // Shutdown runs over three frames: a black screen, then the save, then exit unless
                // keepRunning is set.
                if (subState == 0)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    subState++;
                } else
                if (subState == 1)
                {
                    saveRecords();
                    subState++;
                } else
                if (!keepRunning)
                {
                    setState(-1);
                }
                break;

            case 1:
                fillClippedRect(0, 0, 132, 176);
                // Assets load on the second frame; the first frame only clears the screen.
                if (subState == 1)
                {
                    initGame();
                    openPack("/6");
                    loadEntity(15, false);
                    sprites[15].prepare(0, 0, -1, -1);
                    sprites[15].buildCache();
                    loadEntity(14, false);
                    sprites[14].prepare(0, 0, -1, -1);
                    closePack();
                    setState(2);
                    subState = 3;
                }
                subState++;
                break;

            case 2:
            {
                if (subState == 0)
                {
                    GameCanvas.graphics.setColor(16777215);
                    fillClippedRect(0, 0, 132, 176);
                    splashTimer = 0;
                    subState++;
                }

                // While the splash animation runs (splashTimer below 20), progress is pulled back
                // to 0, so no loading step runs. The first step runs on the 21st frame. Steps 8 to
                // 13 do nothing, and the final block runs when progress reaches 14, on about the
                // 34th frame.
                if (splashTimer < 20)
                {
                    progress = 0;
                }

                splashTimer++;
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                Car.drawSpriteProgress(sprites[15], 0, 66, 88, splashTimer, 20);
                // Loading is spread over several frames
                switch (progress)
                {
                    case 1:
                        try
                        {
                            loadRecords();
                        }
                        catch (Exception exception)
                        {
                            // If the stored records cannot be read, defaults are created and
                            // written straight away so the next launch finds valid data.
                            initRms();
                            saveRecords();
                        }
                        break;

                    case 2:
                        GameCanvas.loadPackData("/1", 0, 1);
                        break;

                    case 3:
                        openPack("/4");
                        break;

                    case 4:
                        loadFonts();
                        break;

                    case 5:
                        closePack();
                        break;

                    case 6:
                        openPack("/7");
                        break;

                    case 7:
                        splashImage = loadImage(18);
                        break;

                    default:
                        break;
                }
                if (progress <= 13)
                {
                    progress++;
                } else
                if (splashTimer > 20)
                {
                    // Settings and the text pack are applied before the name lookup, because
                    // defaultName comes from the loaded strings.
                    applySettings();
                    GameCanvas.loadTextPack("/TEXT", 2);
                    defaultName = GameCanvas.getString(4);
                    openPack("/4");
                    initCutsceneEntity();
                    closePack();
                    // The game passes through loading state 10 before reaching state 12.
                    setStateDeferred(10, 12);
                    sprites[14].setOrigin(0, 0);
                }
                break;
            }

            case 4:
            {
                resetGameState();
                resetInput();
                GameCanvas.debugLog("initializing IGPs");
                // Clearing the flag and saving straight away makes the first-launch path run only
                // once across sessions.
                firstLaunch = false;
                saveRecords();
                // Table indexed by GameCanvas action number, giving the code passed to Igp.update.
                // Code 0 matches the default in state 6, meaning nothing is forwarded.
                igpKeyMap = new int[20];
                igpKeyMap[0] = 0;
                igpKeyMap[1] = 21;
                igpKeyMap[2] = 32;
                igpKeyMap[3] = 23;
                igpKeyMap[4] = 24;
                igpKeyMap[5] = 25;
                igpKeyMap[6] = 1;
                igpKeyMap[7] = 2;
                igpKeyMap[8] = 3;
                igpKeyMap[9] = 4;
                igpKeyMap[10] = 5;
                igpKeyMap[11] = 6;
                igpKeyMap[12] = 7;
                igpKeyMap[13] = 8;
                igpKeyMap[14] = 9;
                igpKeyMap[15] = 10;
                igpKeyMap[16] = 0;
                igpKeyMap[17] = 11;
                igpKeyMap[18] = 25;
                igpKeyMap[19] = 26;
                int igpLanguage = 0;
                // This maps the game's language index to the Igp language index, swapping the
                // pairs 1/2, 3/4 and 5/6. Indexes outside 0 to 6 fall back to 0.
                switch (languageIndex)
                {
                case 0:
                    igpLanguage = 0;
                    break;

                case 1:
                    igpLanguage = 2;
                    break;

                case 2:
                    igpLanguage = 1;
                    break;

                case 3:
                    igpLanguage = 4;
                    break;

                case 4:
                    igpLanguage = 3;
                    break;

                case 5:
                    igpLanguage = 6;
                    break;

                case 6:
                    igpLanguage = 5;
                    break;

                default:
                    break;
                }
                Igp.init("", igpLanguage);
                changeState(0, false);
                if (gameMode == 0)
                {
                    setState(6);
                }
                break;
            }

            case 6:
            {
                int igpAction = 0;
                // State 6 needs igpKeyMap, which only state 4 fills. If several mapped actions are
                // pressed, the highest index wins. Each one is cleared so it is not resent next
                // frame.
                for (int key = 0; key != igpKeyMap.length; key++)
                {
                    if (GameCanvas.isActionPressed(key))
                    {
                        igpAction = igpKeyMap[key];
                        GameCanvas.clearAction(key);
                    }
                }

                // Actions 18 and 19 override the table. Action 18 also clears action 5.
                if (GameCanvas.isActionPressed(18))
                {
                    igpAction = 25;
                    GameCanvas.clearAction(5);
                    GameCanvas.clearAction(18);
                } else
                if (GameCanvas.isActionPressed(19))
                {
                    igpAction = 26;
                    GameCanvas.clearAction(19);
                }
                Igp.paint(GameCanvas.graphics);
                // When Igp.update reports true, the game returns to the main menu through loading
                // state 10. musicPending restarts the music there.
                if (Igp.update(igpAction))
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                    loadIntroScreen();
                    setStateDeferred(10, 14);
                    musicPending = true;
                }
                break;
            }

            case 8:
                if (subState == 0)
                {
                    clearScreen();
                    subState++;
                } else
                if (subState == 1)
                {
                    subState++;
                } else
                if (subState == 2)
                {
                    GameCanvas.loadTextPack("/TEXT", 2);
                    subState++;
                } else
                if (subState == 3)
                {
                    setStateDeferred(9, 16);
                }
                // The bar shows subState out of 4 steps.
                drawProgressBar(10, 142, subState, 4, false);
                break;

            case 10:
                if (freshEntry)
                {
                    progress = 0;
                    loadSubStep = 0;
                    stateEntered = false;
                }
                // The background is repainted only on entry or in debug mode. Coming from the
                // splash, the splash sprite is redrawn at frame 19 of 20 so the image does not
                // change under the progress bar.
                if (stateEntered || debugMode)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    if (prevState == 2)
                    {
                        Car.drawSpriteProgress(sprites[15], 0, 66, 88, 19, 20);
                    }
                }
                drawProgressBar(10, 142, progress, 29, true);
                if (runStateStep())
                {
                    // The splash sprite is dropped once loading ends; nothing after state 2 uses
                    // slot 15.
                    sprites[15] = null;
                    resumeState();
                }
                break;

            case 11:
                if (returnState == 24)
                {
                    clearAndDrawPanel();
                } else
                {
                    clearScreen();
                }
                // This state lasts two frames: it draws, then resumes on the second.
                if (subState == 1)
                {
                    resetInput();
                    resumeState();
                } else
                {
                    subState++;
                }
                break;

            case 12:
                if (debugMode)
                {
                    cursor[0] = 0;
                }
                if (stateEntered)
                {
                    stateEntered = false;
                    cursor[0] = 0;
                    setScrollPosition(66, 79);
                    menuSprites[0].setPalette(0);
                }
                // Rows are 17 pixels apart from y 79. Example: cursor 1 gives y 96.
                setScrollOffset(cursorX, 79 + cursor[0] * 17);
                dirtyRows[0] = false;
                if (navigate(0, 2, true, true))
                {
                    // On this prompt the second choice turns sound on. State 37 uses the opposite
                    // order, with choice 0 meaning on.
                    soundOn = cursor[0] == 1;
                    setState(13);
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(0);
                sprites[14].drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
                drawHeader(cursorX, cursorY - 5);
                menuSprites[0].setPalette(1);
                drawTextAt(GameCanvas.getString(67), 0, 66, 55, 17);
                drawChoiceList(startItems, cursor[0], 79, 17);
                drawMarkers(2);
                break;

            case 13:
                if (stateEntered)
                {
                    stateEntered = false;
                }
                if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                {
                    setState(14);
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawMenuBackground();
                drawTitleScreen();
                // The prompt is drawn only in the second half of each 2-second cycle, so it blinks
                // once per 2 seconds.
                if (GameCanvas.currentTimeMs % 2000 > 1000)
                {
                    drawOptionRowAt(66, 121);
                }
                if (frameTick == 1L || debugMode)
                {
                    selectAndStart(12);
                }
                drawFrame();
                break;

            case 14:
            {
                if (musicPending || debugMode)
                {
                    musicPending = false;
                    selectAndStart(12);
                }
                int[] menuItems;
                if (Igp.available)
                {
                    menuItems = mainMenuItemsWithIgp;
                } else
                {
                    menuItems = mainMenuItems;
                }
                // Cheat code input
                if (isKeyPressed(cheatSequence[cheatProgress]))
                {
                    GameCanvas.debugLog("CHEAT: cheat state #" + cheatProgress);
                    cheatProgress++;
                } else
                if (GameCanvas.getPressedKey() != -1)
                {
                    cheatProgress = 0;
                }
                if (cheatProgress == cheatSequence.length)
                {
                    cheatProgress = 0;
                    cheatMode = !cheatMode;
                    GameCanvas.setColor(34816);
                    fillClippedRect(2, 2, 6, 8);
                    GameCanvas.setColor(16777215);
                    fillClippedRect(8, 2, 6, 8);
                    GameCanvas.setColor(16711680);
                    fillClippedRect(14, 2, 6, 8);
                    if (cheatMode)
                    {
                        GameCanvas.drawString("cheat mode on", 22, 2, 0);
                    } else
                    {
                        GameCanvas.drawString("cheat mode off", 22, 2, 0);
                    }
                    GameCanvas.debugLog("CHEAT: cheat mode is " + (cheatMode ? "activated" : "deactivated"));
                    // Leaving the case here skips menu drawing and navigation for the frame, so
                    // the on/off banner stays on screen.
                    break;
                }
                if (cheatMode)
                {
                    if (GameCanvas.isKeyHeld(9))
                    {
                        // Cheat unlocks need unlockedCars to hold at least 9 entries and
                        // unlockedTracks at least 14.
                        unlockedCars[4] = 1;
                        unlockedCars[1] = 1;
                        unlockedCars[5] = 1;
                        unlockedCars[8] = 1;
                        unlockedCars[3] = 1;
                        unlockedCars[2] = 1;
                        unlockedCars[0] = 1;
                        unlockedCars[7] = 1;
                        unlockedCars[6] = 1;
                    }
                    if (GameCanvas.isKeyHeld(7))
                    {
                        unlockedTracks[1] = 1;
                        unlockedTracks[0] = 1;
                        unlockedTracks[3] = 1;
                        unlockedTracks[2] = 1;
                        unlockedTracks[4] = 1;
                        unlockedTracks[5] = 1;
                        unlockedTracks[6] = 1;
                        unlockedTracks[7] = 1;
                        unlockedTracks[9] = 1;
                        unlockedTracks[8] = 1;
                        unlockedTracks[10] = 1;
                        unlockedTracks[11] = 1;
                        unlockedTracks[13] = 1;
                        unlockedTracks[12] = 1;
                    }
                }
                // Without an entry or dirty row, only a 20x8 area at (2, 76) is repainted each
                // frame. Entering repaints the whole screen; a dirty row repaints the band from y
                // 28 to 143.
                if (!stateEntered && !dirtyRows[0])
                {
                    clipX = 2;
                    clipY = 76;
                    clipWidth = 20;
                    clipHeight = 8;
                } else
                {
                    if (freshEntry)
                    {
                        if (Igp.available)
                        {
                            startLevel(28);
                        } else
                        {
                            startLevel(0);
                        }
                        cursor[0] = 0;
                        slideOffset = 132;
                        setScrollPosition(66, 29);
                        GameCanvas.loadTextPack("/TEXT", 0);
                    }
                    if (stateEntered)
                    {
                        clipX = 0;
                        clipY = 0;
                        clipWidth = 132;
                        clipHeight = 176;
                    } else
                    if (dirtyRows[0])
                    {
                        clipX = 0;
                        clipY = 28;
                        clipWidth = 132;
                        clipHeight = 115;
                    }
                    menuSprites[0].setPalette(0);
                }
                GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                drawMenuBackdrop();
                // Rows are 14 pixels apart from y 29. Example: cursor 2 puts the highlight at y
                // 57.
                cursorY = 29 + cursor[0] * 14;
                applyClip(cursorY, 9, 14);
                drawItemRow(menuItems, cursor[0], 34, 14);
                if (stateEntered)
                {
                    drawFooter();
                }
                if (stateEntered)
                {
                    drawStatusBar(116);
                }
                if (stateEntered || dirtyRows[0])
                {
                    drawHeader(cursorX, cursorY);
                }
                if (stateEntered)
                {
                    drawMarkers(2);
                }
                setScrollOffset(cursorX, 29 + cursor[0] * 14);
                if (stateEntered || dirtyRows[0])
                {
                    if (dirtyRows[0])
                    {
                        slideOffset = 0;
                    }
                    // The menu slides in by keeping two thirds of the offset each frame: 132, 88,
                    // 58, 38, 25, 16, 10, 6, 4, 2, 1, 0. That is 11 frames before the redraw flags
                    // clear. A dirty row sets the offset to 0 so it settles in one frame.
                    slideOffset = slideOffset * 2 / 3;
                    if (slideOffset <= 0)
                    {
                        stateEntered = false;
                        dirtyRows[0] = false;
                    }
                }
                if (navigate(0, menuItems.length, true, true))
                {
                    // Selecting item 1 copies the stored player name onto the current car, if one
                    // exists.
                    if (cursor[0] == 1 && player != null)
                    {
                        player.driverName = playerName;
                    }
                    changeState(cursor[0], true);
                }
                break;
            }

            case 15:
                if (debugMode || stateEntered)
                {
                    cursor[1] = 0;
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                }
                drawMarkers(3);
                if (handleOptionMenu(1, 72, 69, 68, true))
                {
                    changeState(cursor[1], true);
                }
                break;

            case 16:
                releaseMenuSprites();
                break;

            case 17:
            {
                if (stateEntered)
                {
                    if (freshEntry)
                    {
                        cursor[0] = 0;
                    }
                    stateEntered = false;
                    dirtyRows[0] = false;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(21);
                drawStatusBar(4);
                int textId = languageTextIds[cursor[0]];
                menuSprites[0].setPalette(0);
                drawLevelLabel();
                drawMarkers(1);
                menuSprites[0].setPalette(0);
                drawSprite(textId, 0, 66, 35, 17);
                // The arrows advance one animation frame every 4 frames and wrap at the sprite's
                // frame count.
                int arrowFrames = sprites[14].getFrameCount(0);
                if (GameCanvas.frameCount % 4 == 0)
                {
                    arrowFrame = (arrowFrame + 1) % arrowFrames;
                }
                int textWidth = getTextWidth(GameCanvas.getString(textId), 0);
                // Each arrow sits 10 pixels beyond half the text width. Example: text 40 wide
                // gives arrows at x 36 and 96.
                int leftArrowX = 66 - (textWidth >> 1) - 10;
                int rightArrowX = 66 + (textWidth >> 1) + 10;
                sprites[14].drawAnimFrame(GameCanvas.graphics, 0, arrowFrame, leftArrowX, 35, 0);
                sprites[14].drawAnimFrame(GameCanvas.graphics, 0, arrowFrame, rightArrowX, 35, 1);
                if (GameCanvas.keyStates[3] < 0)
                {
                    // The cursor wraps over 0 to 3, matching the 4 entries of languageTextIds.
                    cursor[0]--;
                    if (cursor[0] < 0)
                    {
                        cursor[0] = 3;
                    }
                }
                if (GameCanvas.keyStates[4] < 0)
                {
                    cursor[0]++;
                    if (cursor[0] == 4)
                    {
                        cursor[0] = 0;
                    }
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;
            }

            case 18:
                drawHelpScreen();
                break;

            case 23:
                musicPending = true;
                introShown = false;
                selections[2] = 0;
                // Every race set up here starts with 3 laps.
                totalLaps = 3;
                clearAndDrawPanel();
                loadSubStep = 0;
                progress = 0;
                setState(24);
                break;

            case 24:
                if (subState == 0)
                {
                    if (loadSubStep == 0 && bgImage != null)
                    {
                        loadSubStep = 3;
                    }
                    if (loadSubStep == 0)
                    {
                        openPack("/7");
                        loadSubStep++;
                    } else
                    if (loadSubStep == 1)
                    {
                        loadSubStep++;
                    } else
                    if (loadSubStep == 2)
                    {
                        loadSubStep++;
                    } else
                    if (loadSubStep == 3)
                    {
                        subState++;
                        loadSubStep = 0;
                    }
                    loadSubStep = 0;
                    progress = 0;
                    resetInput();
                    clearAndDrawPanel();
                } else
                {
                    // On entry, menu images are released before the race assets load.
                    if (stateEntered)
                    {
                        bgImage = null;
                        headerImage = null;
                        cursorImage = null;
                        clearAndDrawPanel();
                        stateEntered = false;
                    }
                    // The bar shows progress out of 32 load steps.
                    drawProgressBar(10, 142, progress, 32, false);
                    if (runLoadStep())
                    {
                        carImage = null;
                        closePack();
                        showMenuScreen();
                    }
                }
                break;

            case 25:
                if (subState == 0)
                {
                    loadIntroScreen();
                }
                clearScreen();
                // The first frame loads the intro screen; the second releases race resources and
                // returns to the main menu through loading.
                if (subState == 1)
                {
                    releaseResources();
                    setStateDeferred(10, 14);
                } else
                {
                    subState++;
                }
                break;

            case 26:
                // In debug mode, resuming goes straight back to the pause menu.
                if (debugMode)
                {
                    setState(27);
                } else
                {
                    setState(pausedState);
                }
                break;

            case 27:
            {
                if (debugMode)
                {
                    drawTrack();
                    drawFlagRects(512);
                }
                if (frameTick == 1L)
                {
                    resetGameState();
                }
                if (stateEntered)
                {
                    menuSprites[0].setPalette(0);
                    cursor[0] = 0;
                    drawTrack();
                    GameCanvas.loadTextPack("/TEXT", 1);
                    drawFlagRects(512);
                }
                GameCanvas.setColor(0);
                if (stateEntered || dirtyRows[0])
                {
                    fillClippedRect(0, 0, 132, 176);
                }
                menuSprites[0].setPalette(0);
                int rowShift = 1;
                // The shift binds after the subtraction: (176 - 17 * 6) >> 1 = 37. Adding 1 and
                // subtracting rowShift leaves 37, so the rows sit at y 37, 54, 71, 88, 105 and
                // 122, centred on the 176-pixel screen.
                int top = (176 - 17 * pauseMenuTextIds.length >> 1) + 1 - rowShift;
                menuSprites[0].setPalette(0);
                if (dirtyRows[0] || stateEntered)
                {
                    for (int row = 0; row < pauseMenuTextIds.length; row++)
                    {
                        menuSprites[0].setPalette(0);
                        if (row == cursor[0])
                        {
                            drawPanelFrame(66, top + 17 * row - 2, true);
                            menuSprites[0].setPalette(1);
                        }
                        int suffixId = -1;
                        if (row == 2)
                        {
                            // Only row 2 gets a suffix, chosen from soundOn, so its label is built
                            // from two strings instead of one sprite.
                            suffixId = soundOn ? 14 : 10;
                        }
                        if (suffixId == -1)
                        {
                            drawSprite(pauseMenuTextIds[row], 0, 66, top + 17 * row, 3);
                        } else
                        {
                            drawTextAt(GameCanvas.getString(pauseMenuTextIds[row]) + GameCanvas.getString(suffixId), 0, 66, top + 17 * row, 3);
                        }
                    }
                }
                if (stateEntered || dirtyRows[0])
                {
                    drawIconRow(3, true);
                }
                if (stateEntered || dirtyRows[0])
                {
                    stateEntered = false;
                    dirtyRows[0] = false;
                }
                if (navigate(0, pauseMenuTextIds.length, true, true))
                {
                    switch (cursor[0])
                    {
                    case 0:
                        setState(26);
                        break;

                    case 1:
                        setState(28);
                        break;

                    case 2:
                        // toggleSetting's return value becomes the redraw flag, so the sound row
                        // is repainted only when it reports a change.
                        dirtyRows[0] = toggleSetting(0);
                        if (soundOn)
                        {
                            playTrack(5);
                        }
                        break;

                    case 3:
                        setState(30);
                        break;

                    // Rows 1, 4 and 5 all go to confirm state 28, which reads cursor[0] to decide
                    // what to do. The confirm dialog therefore must not change cursor[0].
                    case 4:
                        setState(28);
                        break;

                    case 5:
                        setState(28);
                        break;

                    default:
                        break;
                    }
                }
                if (isKeyPressed(19))
                {
                    setState(26);
                    cursor[0] = 0;
                }
                break;
            }

            case 28:
                if (debugMode)
                {
                    cursor[1] = 0;
                    GameCanvas.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                }
                GameCanvas.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                if (handleOptionMenu(1, 15, 17, 16, true))
                {
                    if (cursor[1] == 1)
                    {
                        raceFinished = false;
                        if (gameMode == 3)
                        {
                            timeTrialLap = 0;
                        }
                        // cursor[0] still holds the pause-menu row, because the confirm dialog
                        // uses cursor[1]. Row 4 returns to the main menu, row 5 exits, and row 1
                        // goes back to the race menu.
                        if (cursor[0] == 4)
                        {
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            releaseResources();
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                        } else
                        if (cursor[0] == 5)
                        {
                            setState(0);
                        } else
                        if (cursor[0] == 1)
                        {
                            replayMode = 0;
                            player.rank = 0;
                            showMenuScreen();
                            cursor[0] = 0;
                        }
                    } else
                    {
                        setState(27);
                    }
                }
                break;

            case 29:
                if (debugMode)
                {
                    cursor[1] = 0;
                }
                if (stateEntered)
                {
                    drawTrack();
                }
                if (handleOptionMenu(1, 38, 17, 16, true))
                {
                    if (cursor[1] == 1)
                    {
                        showMenuScreen();
                    } else
                    {
                        setState(25);
                    }
                }
                break;

            case 30:
                if (stateEntered)
                {
                    if (freshEntry)
                    {
                        cursor[1] = 0;
                    }
                    dirtyRows[1] = true;
                    stateEntered = false;
                }
                GameCanvas.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawSprite(56, 0, 66, 79, 3);
                drawMarkers(1);
                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0)
                {
                    // Left or right flips between the two choices.
                    cursor[1] = 1 - cursor[1];
                    dirtyRows[1] = true;
                }
                if (isKeyPressed(19))
                {
                    restoreState();
                }
                break;

            case 32:
                gameMode = 0;
                // A new championship uses 7 opponents and starts at race 1.
                opponentCount = 7;
                raceCount = 1;
                newChampionship = true;
                changeState(0, false);
                break;

            case 33:
            case 39:
                if (stateEntered)
                {
                    if (stateEntered)
                    {
                        if (freshEntry)
                        {
                            cursor[0] = 0;
                        }
                        dirtyRows[0] = true;
                    }
                    drawMenuBackground();
                    drawFlagRects(81);
                    menuSprites[0].setPalette(0);
                    screenDrawn = true;
                    stateEntered = false;
                }
                drawTextList(confirmItems, true);
                if (navigate(0, confirmItems.length, false, true))
                {
                    // Any choice other than the first counts as confirmation.
                    confirmChoice = cursor[0] != 0;
                    changeState(cursor[0], true);
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;

            case 36:
                if (stateEntered || dirtyRows[0])
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                    drawFlagRects(1);
                    menuSprites[0].setPalette(0);
                    drawSprite(93, 0, 66, 10, 17);
                    drawOptionRowAt(66, 34);
                    // Rows step by the font line height plus 8. Example: a line height of 10 gives
                    // y 18 and 36.
                    int lineY = 0 + (FontInfo.lineHeight + 8);
                    drawSprite(76, 0, 6, lineY, 20);
                    drawSprite(94, 0, 6, lineY + (FontInfo.lineHeight + 8), 20);
                    drawSprite(73, 0, 66, 185, 17);
                    int footerY = 185 + (FontInfo.lineHeight + 2);
                    menuSprites[0].setPalette(0);
                    drawSprite(74, 0, 47, footerY, 24);
                    menuSprites[0].setPalette(0);
                    drawSprite(75, 0, 47, footerY + (FontInfo.lineHeight + 2), 24);
                    sprites[carSpriteIds[selections[0]]].drawFrame(GameCanvas.graphics, 1, 111, 131, 0);
                    screenDrawn = true;
                    dirtyRows[0] = false;
                    stateEntered = false;
                }
                if (GameCanvas.getLastKeyCode() != -1)
                {
                    setState(14);
                }
                break;

            case 37:
                if (stateEntered)
                {
                    if (stateEntered && freshEntry)
                    {
                        // Choice 0 means sound on, so the cursor starts on the current setting.
                        cursor[0] = soundOn ? 0 : 1;
                    }
                    drawMenuBackground();
                    menuSprites[0].setPalette(1);
                    drawSprite(77, 0, 66, 7, 17);
                    stateEntered = false;
                }
                drawTextList(soundItems, true);
                if (navigate(0, soundItems.length, false, true))
                {
                    soundOn = cursor[0] == 0;
                    popState();
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;

            case 40:
                if (debugMode)
                {
                    cursor[2] = 0;
                }
                if (handleOptionMenu(2, 72, 69, 68, true))
                {
                    if (cursor[2] == 1)
                    {
                        resetGame();
                        applySettings();
                        saveRecords();
                    }
                    setState(16);
                }
                break;

            case 45:
            case 65:
                // && binds first: this reads as (canStartChampionship && gameMode == 0) ||
                // gameMode == 1. Every other case goes to state 60.
                if (canStartChampionship && gameMode == 0 || gameMode == 1)
                {
                    drawBackdrop();
                } else
                {
                    setState(60);
                }
                break;

            case 46:
                difficulty = 1;
                drawBackdrop();
                gameMode = 2;
                break;

            case 49:
                updateTrackSelect();
                break;

            case 54:
                Car.updateMode = 1;
                if (!raceFinished)
                {
                    // frameTick is zeroed every frame until the race ends, so after the finish it
                    // counts frames since finishing. The blinking prompts use it: frameTick % 20 <
                    // 10 shows them for 10 of every 20 frames.
                    frameTick = 0L;
                }
                // Once set, raceFinished stays true. With totalLaps 3, the race ends when
                // player.lap reaches 4.
                raceFinished = raceFinished || player.lap > totalLaps;
                if (raceFinished)
                {
                    totalDistance += (player.lap - 1) * trackLength + player.segment;
                }
                if (slowMotionTimer > 0)
                {
                    // The slow-motion timer counts down by the unscaled step. Only the simulation
                    // step is divided, so 341 becomes 113 while it lasts.
                    slowMotionTimer -= stepTime;
                    if (slowMotionTimer > 0 && !raceFinished)
                    {
                        stepTime /= 3;
                        slowMotion = true;
                    } else
                    {
                        slowMotionTimer = 0;
                        // Leaving slow motion forces a full redraw on the next frame.
                        stateEntered = true;
                        slowMotion = false;
                    }
                }
                if (!raceFinished)
                {
                    // Lap and race times add the raw frame time, not stepTime, so slow motion does
                    // not stretch recorded times. lapTimes is indexed by lap number, so it needs
                    // more than totalLaps entries.
                    lapTimes[player.lap] += GameCanvas.frameTime;
                    totalRaceTime += GameCanvas.frameTime;
                } else
                {
                    // After the finish, stateEntered is held true so the results screen redraws
                    // every frame.
                    stateEntered = true;
                }
                updateCars(stepTime);
                updateSpeed();
                updateParticles();
                drawTrack();
                if (overlayMode == 1)
                {
                    drawOverlay();
                }
                if (Car.raceState != 5)
                {
                    renderGame();
                } else
                {
                    drawCenteredLabel(20);
                    drawMarkers(2);
                }
                if (cheatMode)
                {
                    // Cheat: move the player to first place
                    if (GameCanvas.isKeyHeld(9))
                    {
                        raceFinished = true;
                        // cars is ordered by position. The player is swapped into slot 0 and the
                        // displaced car takes the player's old index as its rank.
                        for (int index = 0; index < cars.length; index++)
                        {
                            if (cars[index] == player)
                            {
                                Car swapped = cars[0];
                                cars[0] = cars[index];
                                cars[index] = swapped;
                                swapped.rank = index;
                            }
                        }
                        player.rank = 0;
                    }
                    // Cheat: move the player to last place
                    if (GameCanvas.isKeyHeld(7))
                    {
                        raceFinished = true;
                        // The same swap, this time into the last slot. The loop later meets the
                        // player again in the last slot and swaps it with itself, which leaves the
                        // ranks consistent. If both cheat keys are held, last place wins.
                        for (int index = 0; index < cars.length; index++)
                        {
                            if (cars[index] == player)
                            {
                                Car swapped = cars[cars.length - 1];
                                cars[cars.length - 1] = cars[index];
                                cars[index] = swapped;
                                swapped.rank = index;
                            }
                        }
                        player.rank = cars.length - 1;
                    }
                }
                if (raceFinished)
                {
                    // The sound check keeps the finish sounds from being reloaded every frame.
                    // Once slot 11 is filled the pack is not reopened. Time trial never loads
                    // them.
                    if (gameMode != 3 && soundData[11] == null)
                    {
                        openPack("/5");
                        ensureSoundLoaded(9);
                        ensureSoundLoaded(10);
                        ensureSoundLoaded(11);
                        ensureSoundLoaded(5);
                        closePack();
                    }
                    GameCanvas.graphics.setColor(0);
                    // Only the top 30 and bottom 14 pixel bands are blanked, so the track stays
                    // visible behind the results.
                    fillClippedRect(0, 0, 132, 30);
                    fillClippedRect(0, 162, 132, 14);
                    if (gameMode != 3 && !resultsShown && replayMode == 0)
                    {
                        drawResultFrame(21);
                        // The finish jingle plays only while finishTimer is still running, or in
                        // debug mode. Mode 1 counts only first place (rank 0) as a win; mode 0
                        // counts any podium place (rank below 3).
                        if ((player.finishTimer > 0 || debugMode) && gameMode != 2)
                        {
                            if (gameMode == 1)
                            {
                                selectAndStart(player.rank == 0 ? 9 : 10);
                            }
                            if (gameMode == 0)
                            {
                                selectAndStart(player.rank < 3 ? 9 : 10);
                            }
                        }
                    }
                    // The continue prompt appears once finishTimer reaches 0. Any of the listed
                    // keys sets resultsShown, which moves modes 0 and 1 on to their standings
                    // pages.
                    if (player.finishTimer == 0 && gameMode != 3 && !resultsShown)
                    {
                        if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                        {
                            resultsShown = true;
                            if (gameMode == 2 && player.finishTimer == 0)
                            {
                                progress = 0;
                                loadSubStep = 0;
                                replayMode = 0;
                                resetGameState();
                                releaseResources();
                                GameCanvas.graphics.setColor(0);
                                fillClippedRect(0, 0, 132, 176);
                                loadIntroScreen();
                                setStateDeferred(10, 14);
                            }
                            // Returning here skips tickCount, frameTick, the key state update and
                            // the frame flush for this frame.
                            return;
                        }
                        if (frameTick % 20L < 10L)
                        {
                            menuSprites[0].setPalette(0);
                            drawSprite(70, 0, 66, 166, 17);
                        }
                    }
                    if (gameMode == 1 && player.finishTimer == 0 && resultsShown)
                    {
                        selectAndStart(11);
                        replayMode = 0;
                        Car.computeStandings();
                        int lineY = 20;
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 30);
                        loadSubStep = 0;
                        drawImageRegion(resultPanelImage, 0, 0, resultPanelImage.getWidth(), resultPanelImage.getHeight(), 0, 0, 6, 20);
                        drawImageRegion(resultPanelImage, 0, 0, resultPanelImage.getWidth(), resultPanelImage.getHeight(), 2, resultPanelImage.getWidth(), 6, 20);
                        menuSprites[0].setPalette(1);
                        drawSprite(68, 0, 66, 10, 17);
                        drawSprite(66, 0, 10, 24, 20);
                        drawSprite(67, 0, 95, 24, 20);
                        lineY += 12;
                        menuSprites[0].setPalette(0);
                        for (int index = 0; index < driverNames.length; index++)
                        {
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setPalette(1);
                            }
                            drawTextAt(driverNames[index], 0, 5, lineY, 20);
                            drawNumberedLabel(driverPositions[index], 0, 90, lineY, 20);
                            lineY += 8;
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setPalette(0);
                            }
                        }
                        for (int index = 0; index < driverNames.length; index++)
                        {
                            // A win is recorded only while awaitingReward is set. Mode 1 sets it
                            // in state 59, and picking the reward clears it, so the reward car is
                            // chosen once per race.
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] == 1 && awaitingReward)
                            {
                                wonRace = true;
                            } else
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] != 1 && awaitingReward)
                            {
                                wonRace = false;
                                awaitingReward = true;
                                finalPosition = driverPositions[index];
                            }
                        }

                        if (frameTick % 20L < 10L)
                        {
                            menuSprites[0].setPalette(0);
                            drawSprite(70, 0, 66, 166, 17);
                        } else
                        {
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 162, 132, 14);
                        }
                        if (wonRace && awaitingReward)
                        {
                            // pickRewardCar may return -1. The branches below split on that and on
                            // wonRace to choose the screen that follows.
                            unlockedCarIndex = Car.pickRewardCar();
                            awaitingReward = false;
                        }
                        if (unlockedCarIndex != -1 && wonRace && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            releaseResources();
                            openPack("/7");
                            rewardImage = loadImage(34);
                            trophyImage = loadImage(32);
                            closePack();
                            // The pack is closed twice here after a single openPack.
                            closePack();
                            resetKeys();
                            resetGameState();
                            rewardType = 0;
                            setState(63);
                        } else
                        if (!wonRace && unlockedCarIndex != -1 && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            resetKeys();
                            rewardType = 3;
                            resetGameState();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                        } else
                        if (unlockedCarIndex == -1 && wonRace && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            openPack("/7");
                            fillClippedRect(0, 0, 132, 176);
                            rewardImage = loadImage(34);
                            trophyImage = loadImage(32);
                            closePack();
                            resetKeys();
                            rewardType = 2;
                            resetGameState();
                            setState(63);
                        } else
                        if (!wonRace && unlockedCarIndex == -1 && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            resetKeys();
                            rewardType = 3;
                            resetGameState();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                        } else
                        if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                        {
                            resetGameState();
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            setStateDeferred(10, 14);
                            break;
                        }
                    } else
                    if (gameMode == 0 && player.finishTimer == 0 && resultsShown)
                    {
                        selectAndStart(11);
                        timeTrialLap = 0;
                        championshipDone = true;
                        // championshipDone is checked before the current track is marked complete.
                        // On the first standings frame the current track therefore does not count
                        // yet; from the next frame on it does, since both lines run every frame.
                        for (int index = 0; index < tracksCompleted.length; index++)
                        {
                            if (!tracksCompleted[index])
                            {
                                championshipDone = false;
                            }
                        }

                        replayMode = 0;
                        tracksCompleted[currentTrack] = true;
                        // Standings and the unlock pick run only while newChampionship is set.
                        // State 32 sets it and this block clears it.
                        if (newChampionship)
                        {
                            Car.computeStandings();
                            Car.updateChampionship();
                            unlockedCarIndex = Car.pickUnlockedCar();
                            newChampionship = false;
                        }
                        int lineY = 20;
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 30);
                        loadSubStep = 0;
                        drawImageRegion(resultPanelImage, 0, 0, resultPanelImage.getWidth(), resultPanelImage.getHeight(), 0, 0, 6, 20);
                        drawImageRegion(resultPanelImage, 0, 0, resultPanelImage.getWidth(), resultPanelImage.getHeight(), 2, resultPanelImage.getWidth(), 6, 20);
                        menuSprites[0].setPalette(1);
                        drawSprite(68, 0, 66, 10, 17);
                        drawSprite(67, 0, 5, 24, 20);
                        drawSprite(66, 0, 46, 24, 20);
                        drawSprite(69, 0, 100, 24, 20);
                        lineY += 12;
                        menuSprites[0].setPalette(0);
                        for (int index = 0; index < driverNames.length; index++)
                        {
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setPalette(1);
                            }
                            drawNumberedLabel(driverPositions[index], 0, 25, lineY, 24);
                            drawTextAt(driverNames[index], 0, 30, lineY, 20);
                            menuSprites[0].setPalette(1);
                            drawTextAt(Integer.toString(driverPoints[index]), 0, 127, lineY, 24);
                            menuSprites[0].setPalette(0);
                            lineY += 8;
                            if (driverNames[index].equals(player.driverName))
                            {
                                menuSprites[0].setPalette(0);
                            }
                        }

                        for (int index = 0; index < driverNames.length; index++)
                        {
                            // In championship mode any podium position, 1 to 3, counts as a win; 4
                            // and below does not.
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] >= 1 && driverPositions[index] <= 3)
                            {
                                wonRace = true;
                                finalPosition = driverPositions[index];
                            } else
                            if (driverNames[index].equals(player.driverName) && driverPositions[index] >= 4)
                            {
                                wonRace = false;
                                finalPosition = driverPositions[index];
                            }
                        }

                        if (frameTick % 20L < 10L)
                        {
                            menuSprites[0].setPalette(0);
                            drawSprite(70, 0, 66, 166, 17);
                        }
                        if (unlockedCarIndex != -1 && !championshipDone && wonRace && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            // The unlocked car is stored in memory only here; it is persisted by
                            // whatever saveRecords call comes next.
                            unlockedCars[unlockedCarIndex] = 1;
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            openPack("/7");
                            rewardImage = loadImage(34);
                            carRewardImage = loadImage(35);
                            trophyImage = loadImage(32);
                            closePack();
                            drawTitleBanner(21);
                            closePack();
                            resetKeys();
                            rewardType = 0;
                            resetGameState();
                            setState(63);
                        } else
                        if (unlockedCarIndex == -1 && wonRace && !championshipDone && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            openPack("/7");
                            fillClippedRect(0, 0, 132, 176);
                            rewardImage = loadImage(34);
                            carRewardImage = loadImage(35);
                            trophyImage = loadImage(32);
                            drawTitleBanner(21);
                            closePack();
                            resetKeys();
                            rewardType = 1;
                            resetGameState();
                            setState(63);
                        }
                        if (championshipDone)
                        {
                            // After the last track, isChampionshipWon picks between the trophy
                            // path and the game-over image. Both paths reset the championship and
                            // allow a new one to start from track 0.
                            if (Car.isChampionshipWon() && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                            {
                                if (unlockedCarIndex != -1 && wonRace)
                                {
                                    unlockedCars[unlockedCarIndex] = 1;
                                }
                                resetGameState();
                                GameCanvas.graphics.setColor(0);
                                fillClippedRect(0, 0, 132, 176);
                                Car.resetChampionship();
                                releaseResources();
                                openPack("/7");
                                rewardImage = loadImage(37);
                                trophyImage = loadImage(32);
                                closePack();
                                currentTrack = 0;
                                canStartChampionship = true;
                                closePack();
                                resetKeys();
                                rewardType = 2;
                                resetGameState();
                                setState(63);
                            } else
                            if (!Car.isChampionshipWon() && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                            {
                                if (unlockedCarIndex != -1 && wonRace)
                                {
                                    unlockedCars[unlockedCarIndex] = 1;
                                }
                                Car.resetChampionship();
                                releaseResources();
                                GameCanvas.graphics.setColor(0);
                                openPack("/7");
                                fillClippedRect(0, 0, 132, 176);
                                gameOverImage = loadImage(38);
                                trophyImage = loadImage(32);
                                currentTrack = 0;
                                canStartChampionship = true;
                                closePack();
                                resetKeys();
                                rewardType = 3;
                                resetGameState();
                                setState(63);
                            }
                        } else
                        if (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                        {
                            resetGameState();
                            releaseResources();
                            GameCanvas.graphics.setColor(0);
                            fillClippedRect(0, 0, 132, 176);
                            loadIntroScreen();
                            // While tracks remain, the game returns through loading state 10 to
                            // state 32 for the next race.
                            setStateDeferred(10, 32);
                            break;
                        }
                    } else
                    if (gameMode == 3 && player.finishTimer == 0)
                    {
                        replayMode = 0;
                        drawTimeTrialResult();
                        if (player.finishTimer == 0 && (isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2)))
                        {
                            retryTimeTrial = true;
                            // The retry restarts at the lap before the one just reached. Example:
                            // timeTrialLap 3 gives retryLap 2.
                            retryLap = timeTrialLap - 1;
                            gameMode = 0;
                            showMenuScreen();
                            break;
                        }
                    }
                }
                stateEntered = false;
                if (abortRace)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 132, 176);
                    abortRace = false;
                    player.rank = 0;
                    carImage = null;
                    showMenuScreen();
                    cursor[0] = 0;
                }
                break;

            case 56:
            {
                // The timer only runs from step 1 on, so step 0's setup frame adds no time.
                if (sequenceStep >= 1)
                {
                    sequenceTimer += stepTime;
                }
                Car.updateAll(stepTime);
                int lightFrame = -1;
                // Start sequence: camera fly-in followed by the start lights
                switch (sequenceStep)
                {
                case 0:
                    Car.introDuration = 271;
                    sprites[1].drawFrame(GameCanvas.graphics, 10, 0, 0, 0);
                    engineRevs = 8192000;
                    sequenceTimer = 0;
                    player.finishTimer = 0;
                    player.velocity = 0;
                    Car.updateMode = 1;
                    sequenceStep++;
                    introSegment = player.segment;
                    // The fly-in starts introBackOffset units behind the player, with 1024 units
                    // per segment. Example: offset 200 and back offset 300 gives -100, which
                    // becomes 924 in the previous segment. Only one segment is stepped back, so a
                    // back offset above offset + 1024 would leave introOffset negative.
                    introOffset = player.segmentOffset - introBackOffset;
                    if (introOffset < 0)
                    {
                        introOffset += 1024;
                        introSegment--;
                        // Stepping back from segment 0 wraps to the last segment of the track.
                        if (introSegment < 0)
                        {
                            introSegment += trackLength;
                        }
                    }
                    cameraDistance = 841;
                    cameraTilt = 0;
                    playerLateral = player.lateralPos;
                    introAnchor = anchorX;
                    Car.introStep = 0;
                    drawTrack();
                    break;

                case 1:
                {
                    // The camera closes in by 5 units per frame from 841. Example: with
                    // minCameraDistance 641 the fly-in takes 40 frames before the lights appear.
                    cameraDistance -= 5;
                    // The heading is the base angle plus the current segment's curve, scaled by
                    // how far into the segment the player is (offset / 1024), minus twice the
                    // camera pitch.
                    int angle = horizonAngle + (segmentCurves[player.segment] * player.segmentOffset >> 10) - (cameraPitch << 1);
                    int previousHeading = heading;
                    heading = GameCanvas.wrapAngle(angle) % 360 * headingScale;
                    int weightedSum = 0;
                    int weightTotal = 0;
                    int scale = GameCanvas.fixedFactor(cameraHeight);
                    // This is a weighted average of the heights of the five segments ahead.
                    // Segment +1 gets weight 5 and segment +5 gets weight 1, so weightTotal is
                    // always 15 and the nearest segments dominate the horizon.
                    for (int back = 0; back < 5; back++)
                    {
                        weightedSum += GameCanvas.fixedMul(GameCanvas.toFixed(segmentHeights[(introSegment + 5 - back) % trackLength]), scale) * (back + 1);
                        weightTotal += back + 1;
                    }
                    int averageHeight = GameCanvas.fromFixed(weightedSum / weightTotal);
                    horizonY = horizonLevels[5] - cameraHeight - averageHeight + horizonBase;
                    // The shift applies after the subtraction, so the sky scrolls by half of the
                    // heading change.
                    skyScroll += heading - previousHeading >> 1;
                    skyY = horizonY + skyOffset;
                    if (cameraDistance < minCameraDistance)
                    {
                        cameraDistance = minCameraDistance;
                    }
                    player.startSignal = 0;
                    if (cameraDistance <= minCameraDistance)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                        Car.updateMode = 1;
                    }
                    break;
                }

                case 2:
                    lightFrame = 0;
                    // The lights drop 20 pixels per frame and stop at y 75.
                    lightsY += 20;
                    if (lightsY > 75)
                    {
                        lightsY = 75;
                    }
                    if (sequenceTimer > 4096)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 3:
                    drawSprite(58, 0, 66, 88, 17);
                    lightFrame = 1;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 4:
                    lightFrame = 1;
                    sequenceStep++;
                    break;

                case 5:
                    drawSprite(58, 0, 66, 88, 17);
                    lightFrame = 2;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 6:
                    lightFrame = 2;
                    sequenceStep++;
                    break;

                case 7:
                    drawSprite(58, 0, 66, 88, 17);
                    lightFrame = 3;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 8:
                    lightFrame = 3;
                    sequenceStep++;
                    break;

                case 9:
                    drawSprite(58, 0, 66, 88, 17);
                    lightFrame = 4;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        // Adding 2 moves from step 9 straight to step 11, so step 10 is skipped in
                        // this flow.
                        sequenceStep += 2;
                    }
                    break;

                case 10:
                    drawSprite(58, 0, 66, 88, 17);
                    cameraDistance = minCameraDistance;
                    lightFrame = 6;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 11:
                    lightFrame = 6;
                    sequenceStep++;
                    break;

                case 12:
                    // The player may move only from step 12; step 1 holds startSignal at 0 during
                    // the fly-in.
                    player.startSignal = 1;
                    lightFrame = 5;
                    if (sequenceTimer > 6553)
                    {
                        sequenceTimer = 0;
                        sequenceStep++;
                    }
                    break;

                case 13:
                    lightFrame = 5;
                    sequenceStep++;
                    break;

                case 14:
                    lightFrame = -1;
                    if (abortRace)
                    {
                        setState(54);
                        // Returning here skips the end-of-frame bookkeeping for this frame.
                        return;
                    }
                    setState(54);
                    eventFlags |= 0x80;
                    break;

                default:
                    break;
                }
                // A beep sounds on the first frame of steps 3, 5, 7 and 9. The timer was zeroed
                // when the step was entered, so one frame later it equals stepTime exactly. Even
                // steps last one frame each, so the check lands on the frame after the odd step
                // begins.
                if (sequenceStep >= 3 && sequenceStep <= 9 && sequenceTimer == stepTime && sequenceStep % 2 == 1)
                {
                    progress++;
                    playTrack(2);
                }
                // The go sound fires once, on the first frame of step 12. Step 9 zeroes the timer
                // and jumps to 11; one frame later step 11 moves to 12 with the timer at stepTime.
                if (sequenceStep == 12 && sequenceTimer == stepTime)
                {
                    progress = 100;
                    playTrack(3);
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawTrack();
                if (overlayMode == 1)
                {
                    drawOverlay();
                }
                if (lightFrame != -1)
                {
                    sprites[13].drawFrame(GameCanvas.graphics, lightFrame, 66, lightsY, 0);
                }
                if (abortRace)
                {
                    GameCanvas.loadTextPack("/TEXT", 2);
                    clearAndDrawPanel();
                    drawProgressBar(10, 142, 32, 32, false);
                }
                // Skipping the start sequence
                if (GameCanvas.keyStates[5] > 0)
                {
                    if (abortRace)
                    {
                        // An aborted race returns before the end-of-frame counters, key update and
                        // flush run.
                        return;
                    }
                    cameraDistance = minCameraDistance;
                    player.advance(stepTime);
                    // approach moves at most stepTime * 3 per frame, so the rev change scales with
                    // frame time.
                    engineRevs = approach(engineRevs, 77824000, stepTime * 3);
                    setState(54);
                    resetKeys();
                } else
                {
                    engineRevs = approach(engineRevs, 8192000, stepTime * 3);
                }
                // The flag depends on whether the revs reached the threshold before step 8. Both
                // branches OR into eventFlags, so neither bit is ever cleared here.
                if (sequenceStep < 8 && engineRevs >= 73728000)
                {
                    eventFlags |= 0x40;
                } else
                {
                    eventFlags |= 0x80;
                }
                if (abortRace)
                {
                    return;
                }
                break;
            }

            case 57:
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                // The respawn counts down by stepTime, so its length follows the simulated step,
                // not the number of frames.
                respawnTimer -= stepTime;
                if (respawnTimer < 0)
                {
                    player.placeAt(player.lap, player.segment, player.segmentOffset, player.lateralPos, 0);
                    // The player is stepped back one segment (1024 units) at a time until it no
                    // longer collides. The loop ends only once a free position is found.
                    while (isPlayerColliding())
                    {
                        player.stepBack(1024);
                    }
                    Car.cameraOffsetX = 0;
                    Car.cameraOffsetY = 0;
                    cameraRoll = 0;
                    playerLateral = player.lateralPos;
                    player.spinning = false;
                    player.airborne = false;
                    player.crashTimer = 0;
                    Car.resetCamera();
                    resumeState();
                }
                break;

            case 58:
                GameCanvas.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                GameCanvas.graphics.setColor(267386880);
                GameCanvas.drawString("To be implemented", 66, 88, 3);
                drawMarkers(1);
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;

            case 59:
                // Setting awaitingReward lets the results screen in state 54 pick a reward for a
                // mode 1 win.
                awaitingReward = true;
                gameMode = 1;
                changeState(0, false);
                break;

            case 60:
                // -1 means no car has been unlocked yet, and the current selection is kept.
                if (lastUnlockedCar != -1)
                {
                    selections[0] = (byte) lastUnlockedCar;
                }
                startRace();
                break;

            case 61:
                if (stateEntered || debugMode)
                {
                    cursor[0] = 0;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawMarkers(3);
                stateEntered = false;
                if (handleOptionMenu(1, 78, 79, 80, true))
                {
                    if (cursor[1] == 1)
                    {
                        // Best times and completed tracks are cleared for 9 entries.
                        // tracksCompleted may be null here, so it is checked.
                        for (int index = 0; index < 9; index++)
                        {
                            bestRaceTimes[index] = 0;
                            bestLapTimes[index] = 0;
                            if (tracksCompleted != null)
                            {
                                tracksCompleted[index] = false;
                            }
                        }

                        statWins = 0;
                        statPodiums = 0;
                        statLaps = 0;
                        statRaces = 0;
                        if (driverPositions != null)
                        {
                            for (int index = 0; index < driverPositions.length; index++)
                            {
                                driverPositions[index] = index;
                            }
                        }
                        if (driverWins != null)
                        {
                            for (int index = 0; index < driverWins.length; index++)
                            {
                                driverWins[index] = 0;
                            }
                        }
                        if (trackPoints != null)
                        {
                            for (int index = 0; index < trackPoints.length; index++)
                            {
                                trackPoints[index] = 0;
                            }
                        }
                        initLevelTimes();
                        initBestLaps();
                        canStartChampionship = true;
                        lastUnlockedCar = -1;
                        currentTrack = 0;
                        // Resetting the records keeps this flag
                        boolean savedFirstLaunch = firstLaunch;
                        initRms();
                        firstLaunch = savedFirstLaunch;
                        saveRecords();
                    }
                    resumeState();
                }
                break;

            case 62:
                if (handleOptionMenu(1, 78, 79, 80, true))
                {
                    if (cursor[1] == 1)
                    {
                        // This loop writes 14 entries into each driver array without null checks,
                        // so all three must exist and hold at least 14 entries.
                        for (int index = 0; index < 14; index++)
                        {
                            driverPositions[index] = index;
                            driverWins[index] = 0;
                            trackPoints[index] = 0;
                        }

                        lastUnlockedCar = -1;
                        currentTrack = 0;
                        // Rankings are rebuilt from the cleared points so they agree with them.
                        trackRanking = GameCanvas.computeRanks(trackPoints);
                    }
                    if (Igp.available)
                    {
                        startLevel(28);
                    } else
                    {
                        startLevel(0);
                    }
                    saveRecords();
                    setState(14);
                }
                break;

            case 63:
                if (debugMode)
                {
                    return;
                }
                if (GameCanvas.currentTimeMs % 2000 > 1000)
                {
                    menuSprites[0].setPalette(0);
                    drawSprite(70, 0, 66, 237, 17);
                } else
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 136, 132, 40);
                }
                paintResultPanel();
                if (debugMode)
                {
                    return;
                }
                switch (gameMode)
                {
                case 0:
                    if (debugMode || isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                    {
                        releaseImages();
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 176);
                        loadIntroScreen();
                        // In championship mode the game goes back through loading to the next race
                        // (32), or to state 18 once the championship is done.
                        if (!championshipDone)
                        {
                            setStateDeferred(10, 32);
                        } else
                        {
                            setStateDeferred(10, 18);
                        }
                    }
                    break;

                case 1:
                    if (debugMode || isKeyPressed(17) || isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(19) || isKeyPressed(18) || isKeyPressed(5) || isKeyPressed(7) || isKeyPressed(4) || isKeyPressed(9) || isKeyPressed(13) || isKeyPressed(3) || isKeyPressed(15) || isKeyPressed(1) || isKeyPressed(2))
                    {
                        releaseImages();
                        releaseResources();
                        GameCanvas.graphics.setColor(0);
                        fillClippedRect(0, 0, 132, 176);
                        loadIntroScreen();
                        setStateDeferred(10, 14);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 64:
                if (stateEntered)
                {
                    cursor[0] = difficulty;
                    stateEntered = false;
                }
                if (canStartChampionship)
                {
                    GameCanvas.graphics.setColor(0);
                    fillClippedRect(0, 0, 132, 176);
                    drawFooter();
                    drawTitleBanner(21);
                    drawStatusBar(101);
                    drawHeader(cursorX, cursorY);
                    int rowY = 34;
                    for (int row = 0; row < difficultyTextIds.length; row++)
                    {
                        menuSprites[0].setPalette(cursor[0] == row ? 1 : 0);
                        drawSprite(difficultyTextIds[row], 0, 66, rowY, 17);
                        rowY += 14;
                        menuSprites[0].setPalette(0);
                    }

                    drawMarkers(3);
                    setScrollOffset(cursorX, 29 + cursor[0] * 14);
                    // Difficulty follows the cursor every frame. savedDifficulty keeps the choice
                    // for the case where the menu is bypassed.
                    difficulty = cursor[0];
                    savedDifficulty = cursor[0];
                    if (navigate(0, difficultyTextIds.length, true, true))
                    {
                        changeState(cursor[0], true);
                    }
                    if (isKeyPressed(19))
                    {
                        popState();
                    }
                } else
                {
                    // When no championship can start, the last saved difficulty is restored and
                    // the race setup is skipped.
                    difficulty = savedDifficulty;
                    setState(60);
                }
                break;

            case 66:
            {
                if (stateEntered)
                {
                    cursor[0] = difficulty;
                    stateEntered = false;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(21);
                drawStatusBar(101);
                drawHeader(cursorX, cursorY);
                int rowY = 34;
                for (int row = 0; row < difficultyTextIds.length; row++)
                {
                    menuSprites[0].setPalette(cursor[0] == row ? 1 : 0);
                    drawSprite(difficultyTextIds[row], 0, 66, rowY, 17);
                    rowY += 14;
                    menuSprites[0].setPalette(0);
                }

                drawMarkers(3);
                setScrollOffset(cursorX, 29 + cursor[0] * 14);
                difficulty = cursor[0];
                if (navigate(0, difficultyTextIds.length, true, true))
                {
                    changeState(cursor[0], true);
                    // The chosen difficulty is stored before the cursor is zeroed for the next
                    // menu.
                    difficulty = cursor[0];
                    cursor[0] = 0;
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;
            }

            case 67:
            {
                if (stateEntered)
                {
                    cursor[0] = difficulty;
                    stateEntered = false;
                }
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, 132, 176);
                drawFooter();
                drawTitleBanner(21);
                drawStatusBar(101);
                drawHeader(cursorX, cursorY);
                int rowY = 34;
                for (int row = 0; row < difficultyTextIds.length; row++)
                {
                    menuSprites[0].setPalette(cursor[0] == row ? 1 : 0);
                    drawSprite(difficultyTextIds[row], 0, 66, rowY, 17);
                    rowY += 14;
                    menuSprites[0].setPalette(0);
                }

                drawMarkers(3);
                setScrollOffset(cursorX, 29 + cursor[0] * 14);
                difficulty = cursor[0];
                if (navigate(0, difficultyTextIds.length, true, true))
                {
                    changeState(cursor[0], true);
                }
                if (isKeyPressed(19))
                {
                    popState();
                }
                break;
            }

            default:
                break;
        }
        // Counters, key update and flush run only when no case returned early.
        tickCount++;
        frameTick += 1L;
        GameCanvas.updateKeyStates();
        GameCanvas.flushFrame();
        latchPendingInput();
    }
}
