/*
 * Holds one sprite's position, its animation playback and many per-character game fields, and
 * reads frame timing, sizes and offsets from a shared Animation. A sprite is bound with
 * attachFrameSet, which looks up its frame and calls refreshAnimation to reset position, health
 * and the starting sequence from the base fields. startAnimation then picks a sequence and resets
 * its tick counters. Each game tick, update advances elapsedTicks and derives frameIndex from
 * frameDuration; when frameIndex reaches frameEnd it moves to a follow-up sequence chosen by
 * animationId and characterId, often changing position or static flags on Globals and GameScreen.
 * paint draws the current frame relative to a view offset.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {

    /**
     * Shared frame data. attachFrameSet must set it before startAnimation, computeAnchors,
     * getWidth, getHeight or paint, all of which dereference it; release sets it back to null.
     */
    Animation frameSet;
    protected int frameId;
    protected int imageIndex;
    /**
     * Four-slot result of computeAnchors (x, y, width, height). The same array is reused on every
     * call, so a caller that keeps it sees it overwritten by the next call.
     */
    protected int[] offsetBuffer;
    private int reserved;
    public int positionX;
    public int positionY;
    public short pendingState;
    public short subFrame;
    public byte animationId;
    public byte loopCount;
    public byte direction;
    public short elapsedTicks;
    public short frameDuration;
    public int frameEnd;
    public short frameIndex;
    /**
     * Sequence number last passed to startAnimation; setSpriteId reuses it to rebuild imageIndex
     * for a new sprite id.
     */
    public int startFrame;
    public short spriteId;
    public boolean active;
    public byte characterId;
    public byte facingSign;
    public boolean flipped;
    public byte queued;
    public byte speed;
    public short lastFrame;
    public int lastX;
    public int baseX;
    public int baseY;
    public int animationType;
    public byte facing;
    public byte spriteSet;
    public byte animationRequest;
    public int health;
    public int initialHealth;
    public short delayStart;
    public byte mode;
    public byte groupId;
    public short patrolRange;
    public HitBox collider;
    public int spawnCount;
    public int waitTicks;
    public int waitCounter;
    public int pauseCounter;
    public boolean blinking;
    public int idleTicks;
    public boolean inAir;
    public byte jumpPhase;
    public byte sideState;
    public boolean pendingHit;
    public boolean collected;
    public int hudSlot;
    public int life;
    public boolean sleeping;
    public boolean locked;
    public int energy;
    public int patrolDistance;
    public boolean triggered;
    public int effectX;
    public int effectY;

    /**
     * Sets defaults. A health of -1 is the value refreshAnimation treats as not yet set, and life
     * starts at 20.
     */
    public AnimatedSprite(short id) {
        this.spriteId = id;
        this.elapsedTicks = 0;
        this.frameIndex = 0;
        this.active = false;
        this.flipped = false;
        this.queued = 0;
        this.lastX = -1;
        this.loopCount = 0;
        this.direction = 0;
        this.animationRequest = 0;
        this.facing = -1;
        initialHealth = -1;
        health = -1;
        this.queued = 0;
        this.lastFrame = 0;
        this.mode = 0;
        this.groupId = 0;
        this.patrolRange = 0;
        this.delayStart = 0;
        this.speed = 0;
        spawnCount = 0;
        this.collider = new HitBox();
        this.offsetBuffer = new int[4];
        this.waitTicks = 0;
        this.waitCounter = 0;
        this.pauseCounter = 0;
        this.blinking = false;
        this.idleTicks = 0;
        this.inAir = false;
        this.jumpPhase = 0;
        this.sideState = 0;
        this.pendingHit = false;
        this.collected = false;
        this.hudSlot = -1;
        this.life = 20;
        this.sleeping = false;
        this.locked = false;
        this.energy = 0;
        this.patrolDistance = 0;
    }

    /**
     * Drops the frame data and the anchor buffer; after this, any method that reads either field
     * throws NullPointerException.
     */
    public void release() {
        this.frameSet = null;
        this.offsetBuffer = null;
    }

    public void attachFrameSet(Animation frameSet) {
        this.frameSet = frameSet;
        // With spriteId -1 only the frame data is stored: there is no frame lookup and no
        // refreshAnimation, so frameId and the sequence keep their earlier values.
        if (this.spriteId == -1) {
            return;
        }
        this.frameId = frameSet.lookupFrame(this.spriteId);
        this.refreshAnimation();
    }

    /**
     * Resets playback to tick 0 and frame 0 of the given sequence and reloads the image, the
     * duration and the frame count. It does not set animationId, so callers set that themselves
     * right after, as update and MenuScreen do.
     */
    public void startAnimation(int animSequenceId) {
        this.startFrame = animSequenceId;

        this.elapsedTicks = 0;
        this.frameIndex = 0;
        this.imageIndex = this.frameSet.computeImageIndex(frameId, this.startFrame);
        this.frameDuration = this.frameSet.getDuration(frameId, imageIndex);
        this.frameEnd = this.frameSet.getFrameEnd(frameId, imageIndex);
    }

    /**
     * Fills offsetBuffer with box index of the current frame: x and y offset from
     * positionX/positionY, then width and height.
     */
    public int[] computeAnchors(int index) {
        offsetBuffer[0] = this.positionX + this.frameSet.getOffsetX(this.frameId, imageIndex, frameIndex, index);
        offsetBuffer[1] = this.positionY + this.frameSet.getOffsetY(this.frameId, imageIndex, frameIndex, index);
        offsetBuffer[2] = this.frameSet.getWidth(this.frameId, imageIndex, frameIndex, index);
        offsetBuffer[3] = this.frameSet.getHeight(this.frameId, imageIndex, frameIndex, index);
        // When either size is zero, the point moves by half of each size: width 0 and height 10
        // leave x unchanged and add 5 to y.
        if (this.offsetBuffer[2] == 0 || this.offsetBuffer[3] == 0) {
            offsetBuffer[0] += offsetBuffer[2] >> 1;
            offsetBuffer[1] += offsetBuffer[3] >> 1;
        }
        return this.offsetBuffer;
    }

    /**
     * Width of box 0 of the current frame; getHeight reads the same box.
     */
    public int getWidth() {
        return this.frameSet.getWidth(this.frameId, imageIndex, frameIndex, 0);
    }

    public int getHeight() {
        return this.frameSet.getHeight(this.frameId, imageIndex, frameIndex, 0);
    }

    public void paint(Graphics g, int dx, int dy) {
        // A negative animationId hides the sprite.
        if (this.animationId < 0) {
            return;
        }
        // Character 0 is drawn only while Globals.cooldown is even; every other character is
        // always drawn. dx and dy are subtracted, so they act as a view origin.
        if (this.characterId == 0 && Globals.cooldown % 2 == 0 || this.characterId != 0) {
            this.frameSet.drawFrame(g, this.positionX - dx, this.positionY - dy, this.frameId, imageIndex, frameIndex);
        }
    }

    /**
     * Unlike startAnimation, this keeps elapsedTicks and frameIndex and rebuilds only the image,
     * duration and frame count for the same startFrame. Without frame data only the id is stored,
     * and attachFrameSet does the lookup later.
     */
    public void setSpriteId(short id) {
        this.spriteId = id;
        if (this.frameSet != null) {
            this.frameId = this.frameSet.lookupFrame(this.spriteId);
            this.imageIndex = this.frameSet.computeImageIndex(frameId, this.startFrame);
            this.frameDuration = this.frameSet.getDuration(frameId, imageIndex);
            this.frameEnd = this.frameSet.getFrameEnd(frameId, imageIndex);
        }
    }

    /**
     * Returns the sprite to its spawn state from the base fields and restarts the requested
     * sequence.
     */
    public void refreshAnimation() {
        this.positionX = this.baseX;
        this.positionY = this.baseY;

        // Once its health is set, character 0 keeps it across a refresh; other characters always
        // go back to initialHealth.
        if (this.characterId != 0 || this.health == -1) {
            this.health = this.initialHealth;
        }

        this.facingSign = this.facing;
        // Reads bit bitIndex - 1 of the tick count, because the shift binds looser than the minus.
        // For example, bitIndex 3 with tickCount 4 gives (4 >> 2) & 1 = 1, so the request falls
        // back to 0.
        if (this.collider.bitIndex != -1
                && (GameScreen.tickCount >> this.collider.bitIndex - 1 & 1) == 1) {
            this.animationRequest = 0;
        }
        this.animationId = this.animationRequest;
        this.animationType = this.normalizeType(this.animationRequest);
        // Types 2 to 39 come in facing pairs. facingSign >> 1 adds 1 for facingSign 2 or 3, 0 for
        // 0 or 1, and -1 for -1 because the shift keeps the sign, so request 2 with facingSign 2
        // starts sequence 3.
        if (this.animationType > 1 && this.animationType < 40) {
            this.startAnimation(this.animationType + (this.facingSign >> 1));
        } else {
            this.startAnimation(this.animationType);
        }
    }

    /**
     * Every branch returns request, so the result always equals the input.
     */
    private int normalizeType(int request) {
        if (request == 0) {
            return 0;
        }
        if (request == 1) {
            return 1;
        }
        return request;
    }

    /**
     * Advances one tick. Most sequences use frameIndex = elapsedTicks / frameDuration, so with
     * duration 3, ticks 0 to 2 show frame 0 and ticks 3 to 5 show frame 1. The cases below change
     * how the tick counter moves for character 0 and for sequence 12.
     */
    public void update() {
        if (this.animationId < 0) {
            return;
        }
        // Sequence 32 of character 0 runs for two ticks, holds while pauseCounter climbs to 10,
        // then runs on. Starting from pauseCounter 0, elapsedTicks goes 1, 2, stays at 2 for ticks
        // 3 to 10 and reaches 3 on tick 11.
        if (this.animationId == 32 && this.characterId == 0) {
            if (this.elapsedTicks < 2) {
                this.elapsedTicks++;
            }
            if (pauseCounter < 10) {
                pauseCounter++;
            } else {
                this.elapsedTicks++;
            }
            this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
        } else if (this.animationId == 26 && this.characterId == 0) {
            this.elapsedTicks++;
            this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
            // During ticks 9 to 11 of sequence 26, the x position is pinned to Globals.attackX.
            if (this.elapsedTicks > 8 && this.elapsedTicks <= 11) {
                this.positionX = Globals.attackX;
            }

        } else if (this.animationId == 30 && this.characterId == 0) {
            // Sequence 30 of character 0 plays only its first frames: elapsedTicks stops at 4 and
            // frameIndex freezes once it passes 3, after which the logic below runs on every tick.
            if (this.elapsedTicks < 4) {
                this.elapsedTicks++;
            }
            if (this.elapsedTicks <= 3) {
                this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
            } else {
                // With life -1 the sprite bobs between landY and landY + 4, using facing as the
                // direction (0 moves y up, 1 moves it down). facing flips on the tick the bound is
                // reached, and the second test can step back within that same tick. The snap to
                // landX/landY happens only on a tick where pauseCounter is exactly 20.
                if (this.life == -1) {
                    if (pauseCounter == 20) {
                        this.positionX = Globals.landX;
                        this.positionY = Globals.landY;

                    } else {
                        if (this.facing == 0 && this.positionY < Globals.landY + 4) {

                            this.positionY++;
                        } else {
                            this.facing = 1;
                        }

                        if (this.facing == 1 && this.positionY > Globals.landY) {

                            this.positionY--;
                        } else {
                            this.facing = 0;
                        }
                    }
                } else if (this.life == -2) {
                    // With life -2, y is pinned to landY without bobbing.
                    this.positionY = Globals.landY;
                }
                // Health drains by one per tick until it reaches 0, with actionPending set and one
                // consumeHealthItem call on each of those ticks.
                if (this.health > 0) {
                    Globals.actionPending = true;
                    GameScreen.consumeHealthItem();
                    this.health--;
                }
                // On the same ticks, pauseCounter counts down by one; once it is 0,
                // Globals.exiting is set on every following tick.
                if (pauseCounter > 0) {
                    pauseCounter--;
                } else {
                    Globals.exiting = true;
                }
            }
        } else if (this.animationId == 12) {
            // Sequence 12 advances only while Globals.grounded holds. If ground is lost,
            // elapsedTicks stays at 4, so checkGrounded runs on every tick until ground is found.
            if (Globals.grounded) {
                this.elapsedTicks++;
                this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
            }
            if (this.elapsedTicks == 4) {
                GameScreen.checkGrounded();
                if (!Globals.grounded) {
                    // Forcing frame 7 lets the end-of-sequence test below fire on this same tick
                    // whenever frameEnd is 7 or less.
                    this.frameIndex = 7;
                }
            }
        } else {
            this.elapsedTicks++;
            this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
        }

        // End of sequence: each branch picks the follow-up from animationId and characterId. Each
        // startAnimation call is followed by setting animationId, because startAnimation leaves it
        // alone, and facing pairs again add facingSign >> 1.
        if (this.frameIndex >= this.frameEnd) {
            // Sequence 12 ends with a 50-pixel move in x (positive for facingSign 1, negative
            // otherwise) and goes to sequence 2 if grounded, else to 38.
            if (this.animationId == 12) {
                if (this.facingSign == 1) {
                    this.positionX += 50;
                } else {
                    this.positionX -= 50;
                }
                Globals.pushReady = false;
                if (Globals.grounded) {
                    this.startAnimation(2 + (this.facingSign >> 1));
                    this.animationId = 2;
                } else {
                    this.startAnimation(38 + (this.facingSign >> 1));
                    this.animationId = 38;
                }

            } else if (this.animationId == 14) {
                // Sequence 14 ends 15 pixels along the facing and 30 up, back in sequence 2 with
                // moveMode and actionFlags cleared.
                if (this.facingSign == 1) {
                    this.positionX += 15;
                } else {
                    this.positionX -= 15;
                }
                this.positionY -= 30;
                Globals.moveMode = 0;
                this.startAnimation(2 + (this.facingSign >> 1));
                this.animationId = 2;
                GameScreen.actionFlags = 0;

            } else if (this.animationId == 20) {
                Globals.moveMode = 0;
                // Sequence 20 ends with x changed by +10 for facingSign 1 or -13 otherwise, 54
                // pixels up and hanging cleared, in sequence 2.
                if (this.facingSign == 1) {
                    this.positionX += 10;
                } else {
                    this.positionX -= 13;
                }
                this.positionY -= 54;
                Globals.hanging = false;

                this.startAnimation(2 + (this.facingSign >> 1));
                this.animationId = 2;

            } else if (this.animationId == 22) {
                // Sequence 22 leads into 18 with moveMode 2 and moves 54 pixels down, the reverse
                // of the vertical step at the end of 20.
                this.startAnimation(18 + (this.facingSign >> 1));
                this.animationId = 18;
                Globals.moveMode = 2;
                this.positionY += 54;

            } else if (this.animationId == 32 || this.animationId == 34) {
                if (this.characterId == 0) {
                    // Sequence 34 replays from frame 0 while pauseCounter is below 4, so starting
                    // from 0 it plays five times in all. Sequence 32, or the last pass of 34,
                    // clears both counters and returns to sequence 2.
                    if (pauseCounter < 4 && this.animationId == 34) {
                        pauseCounter++;
                        this.elapsedTicks = 0;
                        this.frameIndex = 0;
                    } else {
                        pauseCounter = 0;
                        waitCounter = 0;
                        this.startAnimation(2 + (this.facingSign >> 1));
                        this.animationId = 2;
                    }

                }

            } else if (this.animationId == 26 && this.characterId == 0) {
                this.startAnimation(2 + (this.facingSign >> 1));
                this.animationId = 2;

                GameScreen.actionFlags = 0;
            } else if (this.animationId == 24) {
                // Character 26 goes on to sequence 4 of its facing pair; other characters only
                // clear pendingHit.
                if (this.characterId == 26) {
                    this.startAnimation(4 + (this.facingSign >> 1));
                    this.animationId = 4;
                } else {
                    this.pendingHit = false;
                }

            } else
            if (this.animationId == 41 && this.characterId == 1) {
                this.startAnimation(1);
                this.animationId = 1;

            } else if (this.animationId == 40 && this.characterId == 1) {
                this.startAnimation(0);
                this.animationId = 0;

                this.waitCounter = 0;
                // The end of sequence 40 for character 1 in mode -2 releases the hang and, unless
                // moveMode is 127, resets moveMode. This happens only when knockedBack is not set.
                if (this.mode == -2 && (Globals.hanging || Globals.moveMode > 1) && !Globals.knockedBack) {
                    Globals.hanging = false;
                    if (Globals.moveMode != 127) {
                        Globals.moveMode = 0;
                    }
                }

            } else
            if (this.animationId == 40 && this.characterId == 23) {
                this.startAnimation(41);
                this.animationId = 41;

            } else if (this.animationId == 42 && this.characterId == 23) {
                this.startAnimation(1);
                this.animationId = 1;

            } else if (this.animationId == 40 && this.characterId == 11) {
                this.startAnimation(42);
                this.animationId = 42;

            } else
            if (this.animationId == 40
                    && (this.characterId == 13 || this.characterId == 14 || this.characterId == 15 || this.characterId == 19)) {
                // For characters 13, 14, 15 and 19, sequence 40 loops. While pauseCounter is below
                // 1, an end only increments it; each later end calls cycleHudItems.
                if (pauseCounter < 1) {
                    pauseCounter++;
                } else {
                    GameScreen.cycleHudItems();
                }
                this.elapsedTicks = 0;
                this.frameIndex = 0;

            } else
            if (this.animationId == 44
                    && (this.characterId == 13 || this.characterId == 14 || this.characterId == 15 || this.characterId == 19)) {
                this.startAnimation(42);
                this.animationId = 42;

            } else
            if (this.animationId == 43
                    && (this.characterId == 13 || this.characterId == 14 || this.characterId == 15 || this.characterId == 19)) {
                this.startAnimation(0);
                this.animationId = 0;

                // The HUD slot is released only when no action is pending; otherwise collected
                // stays set.
                if (!Globals.actionPending) {
                    this.collected = false;
                    GameScreen.compactHudSlots(this.characterId);
                    GameScreen.visibleCursor = -5;
                }
            } else
            if (this.animationId == 41 && this.characterId == 11) {
                this.startAnimation(0);
                this.animationId = 0;

            } else if (this.animationId == 40 && this.characterId == 24) {
                this.startAnimation(1);
                this.animationId = 1;
                // Returning to sequence 1 reloads waitCounter from waitTicks; characters 9 and 27
                // below do the same.
                this.waitCounter = this.waitTicks;

            } else if (this.animationId == 42 && this.characterId == 9) {
                this.startAnimation(43);
                this.animationId = 43;
                this.waitCounter = this.waitTicks;

            } else if (this.animationId == 41 && this.characterId == 9 || this.animationId == 40 && this.characterId == 27) {
                this.startAnimation(1);
                this.animationId = 1;
                this.waitCounter = this.waitTicks;

            } else if (this.animationId == 40 && this.characterId == 25) {
                this.startAnimation(41);
                this.animationId = 41;

            } else if (this.animationId == 42 && this.characterId == 25) {
                this.startAnimation(1);
                this.animationId = 1;

                // When sequence 42 ends, character 25 gets its health back to initialHealth and
                // its life back to 20.
                this.health = this.initialHealth;
                this.life = 20;

            } else if (this.animationId == 36 && this.characterId == 26) {
                this.startAnimation(4 + (this.facingSign >> 1));
                this.animationId = 4;

            } else if (this.animationId == 30 && this.characterId == 26) {
                this.startAnimation(0);
                this.animationId = 0;

            } else {
                // Any other pair loops: the same sequence restarts from frame 0 without reloading
                // its image data.
                this.elapsedTicks = 0;
                this.frameIndex = 0;
            }
        }
    }
}
