/*
 * Runs the main menu. Six animated item sprites appear one after another and then idle with a
 * small rectangular sway, while the selected item's label slides out of a strip image and the
 * previous one retracts. init builds the sprites once and keeps them in static fields; update
 * advances the intro, the sway, the sprite animations and the label widths each tick; paint draws
 * them; handleKey moves the selection and, on confirm, sets GameCanvas.nextState. The items use
 * character 11, whose sequence 40 leads into 42 in AnimatedSprite.update, and reaching 42 marks an
 * item as having appeared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    static GameCanvas game;
    public static Image wordImage;
    public static Image iconImage;
    /**
     * -1 until all six items have appeared, then 0 to 5; handleKey ignores selection keys while it
     * is -1.
     */
    public static int selectedIndex;
    /**
     * Item whose label is being retracted; -1 before the first move.
     */
    public static int previousIndex;
    public static AnimatedSprite[] items;
    public static Animation frameSet;
    public static short[] itemTypes = new short[]{11};

    public MenuScreen(GameCanvas g) {
        this.game = g;
        this.game.logoImage = null;
        this.game.titleImage = null;
    }

    public void onExit() {
    }

    /**
     * Can run every time the menu is entered. The null checks make the images and sprites load
     * only once, because they live in static fields.
     */
    public void init() {
        // When returning from a stage, the game screen's resources are released and the menu music
        // is rewound before the menu loads.
        if (game.stageLoaded) {
            game.gameScreen.releaseResources();
            game.gameScreen = null;
            game.menuMusic.rewind();
            game.stageLoaded = false;
        }
        if (wordImage == null) {
            wordImage = game.imageLoader.loadImage("word");
        }
        game.skipIntro = false;
        if (game.backImage == null) {
            game.backImage = game.imageLoader.loadImage(GameConstants.menuSpriteNames[1]);
        }

        // First build only: the intro state is reset here, so later calls to init keep the current
        // selection.
        if (frameSet == null) {
            currentItem = 0;
            shownWidth = 0;
            widthLeft = wordImage.getWidth();
            frameSet = new Animation();
            items = new AnimatedSprite[6];

            int len = 6;
            for (int i = 0; i < len; i++) {
                items[i] = new AnimatedSprite((short) 11);
            }
            // The frame data must be initialised before attachFrameSet, which looks frames up and
            // calls refreshAnimation. refreshAnimation moves each item to its base fields, which
            // are still 0 at that point, so the positions are set again below.
            frameSet.init(1, itemTypes);
            for (int i = 0; i < len; i++) {
                items[i].attachFrameSet(frameSet);
                items[i].startAnimation(0);
                items[i].animationId = 0;
                // facingSign is the item's starting phase in the four-phase sway of stepItem.
                items[i].facingSign = GameConstants.menuItemSwayPhases[i];
                items[i].characterId = 11;
                items[i].baseX = GameConstants.menuItemPositions[i * 2];
                items[i].positionX = items[i].baseX;
                items[i].baseY = GameConstants.menuItemPositions[i * 2 + 1];
                items[i].positionY = items[i].baseY;
            }
            selectedIndex = -1;
            previousIndex = -1;
        }
    }

    /**
     * Always returns -1.
     */
    public int update() {
        // Menu music starts only while sound is on, the music is not already in state 1, and the
        // pending state is -4.
        if (game.soundOn && game.musicState != 1) {
            if (GameCanvas.nextState == -4) {
                game.menuMusic.play(true);
                game.musicState = 1;
            }
        }
        // Intro: currentItem names the item now appearing. An idle item (sequence 0) is started on
        // 40, and once AnimatedSprite.update moves it to 42, the next item starts. After the
        // sixth, selection begins at item 0 and currentItem goes to 7, so this block stops
        // running.
        if (currentItem < 6) {
            if (items[currentItem].animationId == 0) {
                items[currentItem].startAnimation(40);
                items[currentItem].animationId = 40;
            }
            if (items[currentItem].animationId == 42) {
                currentItem++;
            }
        } else if (currentItem == 6) {
            selectedIndex = 0;
            currentItem++;
        }

        for (int i = 0; i < 6; i++) {
            if (items[i].animationId == 42) {
                // Items that have appeared sway, except the selected one, which sways only if it
                // is also previousIndex and shownWidth equals the full strip width.
                if (i != selectedIndex || (i == previousIndex && shownWidth == wordImage.getWidth())) {
                    stepItem(i, GameConstants.menuItemSwayLeft[i]);
                }
            }
            items[i].update();
        }

        // Labels move 10 pixels per tick: for a label width of 45, shownWidth goes 10, 20, 30, 40
        // and is then clamped to 45, while widthLeft drops by 10 and stops at 0.
        if (selectedIndex != -1) {
            if (shownWidth < GameConstants.menuLabelWidths[selectedIndex]) {
                shownWidth += 10;
            }
            if (shownWidth > GameConstants.menuLabelWidths[selectedIndex]) {
                shownWidth = GameConstants.menuLabelWidths[selectedIndex];
            }
            if (previousIndex > -1) {
                if (widthLeft > 0) {
                    widthLeft -= 10;
                }
            }
            if (widthLeft <= 0) {
                widthLeft = 0;
            }
        }
        return -1;
    }

    /**
     * Moves one item by one pixel along a 4-by-4 rectangle next to its base, with facingSign as
     * the phase: 1 moves x away from baseX, 2 moves y to baseY + 4, 3 moves x back to baseX, and 4
     * moves y back to baseY. flag 0 swings right first; any other flag swings left. A phase ends
     * only on exact equality with its bound, so the item must start on the path, as init ensures
     * by placing it at its base.
     */
    public void stepItem(int index, int flag) {
        if (flag == 0) {
            if (items[index].facingSign == 1 && items[index].positionX < items[index].baseX + 4) {
                items[index].positionX++;
            } else if (items[index].facingSign == 1 && items[index].positionX == items[index].baseX + 4) {
                items[index].facingSign = 2;
            }
            if (items[index].facingSign == 3 && items[index].positionX > items[index].baseX) {
                items[index].positionX--;
            } else if (items[index].facingSign == 3 && items[index].positionX == items[index].baseX) {
                items[index].facingSign = 4;
            }
        } else {
            if (items[index].facingSign == 3 && items[index].positionX < items[index].baseX) {
                items[index].positionX++;
            } else if (items[index].facingSign == 3 && items[index].positionX == items[index].baseX) {
                items[index].facingSign = 4;
            }
            if (items[index].facingSign == 1 && items[index].positionX > items[index].baseX - 4) {
                items[index].positionX--;
            } else if (items[index].facingSign == 1 && items[index].positionX == items[index].baseX - 4) {
                items[index].facingSign = 2;
            }
        }
        if (items[index].facingSign == 2 && items[index].positionY < items[index].baseY + 4) {
            items[index].positionY++;
        } else if (items[index].facingSign == 2 && items[index].positionY == items[index].baseY + 4) {
            items[index].facingSign = 3;
        }
        if (items[index].facingSign == 4 && items[index].positionY > items[index].baseY) {
            items[index].positionY--;
        } else if (items[index].facingSign == 4 && items[index].positionY == items[index].baseY) {
            items[index].facingSign = 1;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);

        // The background is centred; >> 1 halves the leftover space on each axis.
        g.drawImage(game.backImage, (KeyMapper.screenWidth - game.backImage.getWidth()) >> 1, (KeyMapper.screenHeight - game.backImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 6; i++) {
            items[i].paint(g, 0, 0);
        }

        // wordImage holds seven label rows of equal height. Row n is drawn n row heights higher,
        // so it sits at positionY - 15 inside the clip. Items 0, 1 and 5 show their label to the
        // left of positionX - getWidth(), and the clip starts shownWidth pixels further left, so
        // the label grows leftward as shownWidth rises. The x offset assumes each label is centred
        // in its row.
        if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 5) {

            g.setClip(items[selectedIndex].positionX - items[selectedIndex].getWidth() - shownWidth,
                    items[selectedIndex].positionY - 15, GameConstants.menuLabelWidths[selectedIndex], wordImage.getHeight() / 7);
            g.drawImage(wordImage,
                    items[selectedIndex].positionX - items[selectedIndex].getWidth() - (GameConstants.menuLabelWidths[selectedIndex] + ((wordImage.getWidth() - GameConstants.menuLabelWidths[selectedIndex]) >> 1)),

                    items[selectedIndex].positionY - 15 - selectedIndex * (wordImage.getHeight() / 7), Graphics.TOP | Graphics.LEFT);
        } else if (selectedIndex == 2 || selectedIndex == 3 || selectedIndex == 4) {
            // Items 2, 3 and 4 show their label to the right of positionX + getWidth(), in a clip
            // shownWidth wide, so the label grows rightward.
            g.setClip(items[selectedIndex].positionX + items[selectedIndex].getWidth(),
                    items[selectedIndex].positionY - 15, shownWidth, wordImage.getHeight() / 7);
            g.drawImage(wordImage,
                    items[selectedIndex].positionX + items[selectedIndex].getWidth() - ((wordImage.getWidth() - GameConstants.menuLabelWidths[selectedIndex]) >> 1),
                    items[selectedIndex].positionY - 15 - selectedIndex * (wordImage.getHeight() / 7), Graphics.TOP | Graphics.LEFT);

        }

        // The previous label is drawn the same way but with widthLeft, so it shrinks as widthLeft
        // falls to 0.
        if (previousIndex == 0 || previousIndex == 1 || previousIndex == 5) {
            g.setClip(items[previousIndex].positionX - items[previousIndex].getWidth() - widthLeft,
                    items[previousIndex].positionY - 15, GameConstants.menuLabelWidths[previousIndex], wordImage.getHeight() / 7);
            g.drawImage(wordImage,
                    items[previousIndex].positionX - items[previousIndex].getWidth() - (GameConstants.menuLabelWidths[previousIndex] + ((wordImage.getWidth() - GameConstants.menuLabelWidths[previousIndex]) >> 1)),

                    items[previousIndex].positionY - 15 - previousIndex * (wordImage.getHeight() / 7), Graphics.TOP | Graphics.LEFT);
        } else if (previousIndex == 2 || previousIndex == 3 || previousIndex == 4) {
            g.setClip(items[previousIndex].positionX + items[previousIndex].getWidth(),
                    items[previousIndex].positionY - 15, widthLeft, wordImage.getHeight() / 7);
            g.drawImage(wordImage,
                    items[previousIndex].positionX + items[previousIndex].getWidth() - ((wordImage.getWidth() - GameConstants.menuLabelWidths[previousIndex]) >> 1),
                    items[previousIndex].positionY - 15 - previousIndex * (wordImage.getHeight() / 7), Graphics.TOP | Graphics.LEFT);
        }

        Collision.drawSoftkey(g, game.buttonImage, GameText.softkeyLabels[0], 1);
    }

    /**
     * Codes 2 and 8 step the selection down and up, wrapping between 0 and 5; the new label
     * restarts at width 0 and the old one at full width. For example, from item 0, code 2 selects
     * item 5 and makes item 0 the previous one.
     */
    public void handleKey(int code) {
        switch (code) {
            case 2:
                if (selectedIndex > -1) {
                    previousIndex = selectedIndex;
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = 5;
                    }
                    shownWidth = 0;
                    widthLeft = GameConstants.menuLabelWidths[previousIndex];
                }
                break;

            case 3:
                // Code 3 has an effect only while a stage is loaded.
                if (game.stageLoaded) {
                    GameCanvas.nextState = -5;
                }

                break;
            case 8:
                if (selectedIndex > -1) {
                    previousIndex = selectedIndex;
                    if (selectedIndex < 5) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    shownWidth = 0;
                    widthLeft = GameConstants.menuLabelWidths[previousIndex];
                }

                break;
            case 10:
                // Confirm works only after the intro, and only once the selected label is fully
                // shown.
                if (selectedIndex > -1 && shownWidth == GameConstants.menuLabelWidths[selectedIndex]) {
                    switch (selectedIndex) {
                        case 0:
                            game.showPrologue = true;
                            game.resumed = false;
                            game.currentStage = 0;
                            GameCanvas.nextState = -12;
                            break;

                        case 1:
                            game.showPrologue = false;
                            GameCanvas.nextState = -15;
                            break;

                        case 2:
                            GameCanvas.nextState = -11;
                            break;

                        case 3:
                            GameCanvas.nextState = -8;
                            break;

                        case 4:
                            GameCanvas.nextState = -10;
                            break;

                        case 5:
                            if (!game.stageLoaded) {
                                GameCanvas.nextState = -7;
                            } else {
                                // With a stage loaded, the current state is stored in savedState
                                // before the switch.
                                game.savedState = GameCanvas.currentState;
                                GameCanvas.nextState = -6;
                            }
                            break;
                    }

                }
                break;
        }
    }

    public void onRelease(int code) {
    }

    /**
     * Current width of the label being revealed for selectedIndex.
     */
    public static int shownWidth;
    /**
     * Remaining width of the label being retracted for previousIndex.
     */
    public static int widthLeft;
    /**
     * Index of the item whose intro is running; 6 means all items have appeared and 7 that
     * selection has started.
     */
    public static int currentItem;
}
