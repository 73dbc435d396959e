import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {

    Animation frameSet;
    protected int frameId;
    protected int imageIndex;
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
    public int startFrame;
    public short spriteId;
    public boolean active;
    public byte event;
    public byte facingSign;
    public boolean flipped;
    public byte queued;
    public byte priority;
    public short lastFrame;
    public int lastX;
    public int baseX;
    public int baseY;
    public int animationType;
    public byte facing;
    public byte spriteSet;
    public byte animationRequest;
    public int repeatCount;
    public int repeatInit;
    public short delayStart;
    public byte mode;
    public byte subMode;
    public short timerA;
    public HitBox collider;
    public int spawnCount;
    public int resetTicks;
    public int waitTicks;
    public int pauseCounter;
    public boolean blinking;
    public int idleTicks;
    public boolean inAir;
    public byte jumpPhase;
    public byte sideState;
    public boolean pendingHit;
    public boolean stopped;
    public int targetFrame;
    public int holdTicks;
    public boolean sleeping;
    public boolean locked;
    public int energy;
    public int stepCount;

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
        repeatInit = -1;
        repeatCount = -1;
        this.queued = 0;
        this.lastFrame = 0;
        this.mode = 0;
        this.subMode = 0;
        this.timerA = 0;
        this.delayStart = 0;
        this.priority = 0;
        spawnCount = 0;
        this.collider = new HitBox();
        this.offsetBuffer = new int[4];
        this.resetTicks = 0;
        this.waitTicks = 0;
        this.pauseCounter = 0;
        this.blinking = false;
        this.idleTicks = 0;
        this.inAir = false;
        this.jumpPhase = 0;
        this.sideState = 0;
        this.pendingHit = false;
        this.stopped = false;
        this.targetFrame = -1;
        this.holdTicks = 20;
        this.sleeping = false;
        this.locked = false;
        this.energy = 0;
        this.stepCount = 0;
    }

    public void release() {
        this.frameSet = null;
        this.offsetBuffer = null;
    }

    public void attachFrameSet(Animation frameSet) {
        this.frameSet = frameSet;
        if (this.spriteId == -1) {
            return;
        }
        this.frameId = frameSet.lookupFrame(this.spriteId);
        this.refreshAnimation();
    }

    public void startAnimation(int animSequenceId) {
        this.startFrame = animSequenceId;

        this.elapsedTicks = 0;
        this.frameIndex = 0;
        this.imageIndex = this.frameSet.computeImageIndex(frameId, this.startFrame);
        this.frameDuration = this.frameSet.getDuration(frameId, imageIndex);
        this.frameEnd = this.frameSet.getFrameEnd(frameId, imageIndex);
    }

    public int[] computeAnchors(int index) {
        offsetBuffer[0] = this.positionX + this.frameSet.getOffsetX(this.frameId, imageIndex, frameIndex, index);
        offsetBuffer[1] = this.positionY + this.frameSet.getOffsetY(this.frameId, imageIndex, frameIndex, index);
        offsetBuffer[2] = this.frameSet.getWidth(this.frameId, imageIndex, frameIndex, index);
        offsetBuffer[3] = this.frameSet.getHeight(this.frameId, imageIndex, frameIndex, index);
        if (this.offsetBuffer[2] == 0 || this.offsetBuffer[3] == 0) {
            offsetBuffer[0] += offsetBuffer[2] >> 1;
            offsetBuffer[1] += offsetBuffer[3] >> 1;
        }
        return this.offsetBuffer;
    }

    public int getWidth() {
        return this.frameSet.getWidth(this.frameId, imageIndex, frameIndex, 0);
    }

    public int getHeight() {
        return this.frameSet.getHeight(this.frameId, imageIndex, frameIndex, 0);
    }

    public void paint(Graphics g, int dx, int dy) {
        if (this.animationId < 0) {
            return;
        }
        if (this.event == 0 && Globals.blinkTick % 2 == 0 || this.event != 0) {
            this.frameSet.drawFrame(g, this.positionX - dx, this.positionY - dy, this.frameId, imageIndex, frameIndex);
        }
    }

    public void setSpriteId(short id) {
        this.spriteId = id;
        if (this.frameSet != null) {
            this.frameId = this.frameSet.lookupFrame(this.spriteId);
            this.imageIndex = this.frameSet.computeImageIndex(frameId, this.startFrame);
            this.frameDuration = this.frameSet.getDuration(frameId, imageIndex);
            this.frameEnd = this.frameSet.getFrameEnd(frameId, imageIndex);
        }
    }

    public void refreshAnimation() {
        this.positionX = this.baseX;
        this.positionY = this.baseY;

        if (this.event != 0 || this.repeatCount == -1) {
            this.repeatCount = this.repeatInit;
        }

        this.facingSign = this.facing;
        if (this.collider.bitIndex != -1
                && (GameScreen.tickCount >> this.collider.bitIndex - 1 & 1) == 1) {
            this.animationRequest = 0;
        }
        this.animationId = this.animationRequest;
        this.animationType = this.normalizeType(this.animationRequest);
        if (this.animationType > 1 && this.animationType < 40) {
            this.startAnimation(this.animationType + (this.facingSign >> 1));
        } else {
            this.startAnimation(this.animationType);
        }
    }

    private int normalizeType(int request) {
        if (request == 0) {
            return 0;
        }
        if (request == 1) {
            return 1;
        }
        return request;
    }

    public void update() {
        if (this.animationId < 0) {
            return;
        }
        if (this.animationId == 32 && this.event == 0) {
            if (this.elapsedTicks < 2) {
                this.elapsedTicks++;
            }
            if (pauseCounter < 10) {
                pauseCounter++;
            } else {
                this.elapsedTicks++;
            }
            this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
        } else if (this.animationId == 26 && this.event == 0) {
            this.elapsedTicks++;
            this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
            if (this.elapsedTicks > 8 && this.elapsedTicks <= 11) {
                this.positionX = Globals.dropX;
            }

        } else if (this.animationId == 30 && this.event == 0) {
            if (this.elapsedTicks < 4) {
                this.elapsedTicks++;
            }
            if (this.elapsedTicks <= 3) {
                this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
            } else {
                if (this.holdTicks == -1) {
                    if (pauseCounter == 20) {
                        this.positionX = Globals.homeX;
                        this.positionY = Globals.homeY;

                    } else {
                        if (this.facing == 0 && this.positionY < Globals.homeY + 4) {

                            this.positionY++;
                        } else {
                            this.facing = 1;
                        }

                        if (this.facing == 1 && this.positionY > Globals.homeY) {

                            this.positionY--;
                        } else {
                            this.facing = 0;
                        }
                    }
                } else if (this.holdTicks == -2) {
                    this.positionY = Globals.homeY;
                }
                if (this.repeatCount > 0) {
                    Globals.actionPending = true;
                    GameScreen.activateFlagSprite();
                    this.repeatCount--;
                }
                if (pauseCounter > 0) {
                    pauseCounter--;
                } else {
                    Globals.finished = true;
                }
            }
        } else if (this.animationId == 12) {
            if (Globals.hasTarget) {
                this.elapsedTicks++;
                this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
            }
            if (this.elapsedTicks == 4) {
                GameScreen.checkPlayerCollision();
                if (!Globals.hasTarget) {
                    this.frameIndex = 7;
                }
            }
        } else {
            this.elapsedTicks++;
            this.frameIndex = (byte) (this.elapsedTicks / this.frameDuration);
        }

        if (this.frameIndex >= this.frameEnd) {
            if (this.animationId == 12) {
                if (this.facingSign == 1) {
                    this.positionX += 50;
                } else {
                    this.positionX -= 50;
                }
                Globals.turning = false;
                if (Globals.hasTarget) {
                    this.startAnimation(2 + (this.facingSign >> 1));
                    this.animationId = 2;
                } else {
                    this.startAnimation(38 + (this.facingSign >> 1));
                    this.animationId = 38;
                }

            } else if (this.animationId == 14) {
                if (this.facingSign == 1) {
                    this.positionX += 15;
                } else {
                    this.positionX -= 15;
                }
                this.positionY -= 30;
                Globals.comboCount = 0;
                this.startAnimation(2 + (this.facingSign >> 1));
                this.animationId = 2;
                GameScreen.actionFlags = 0;

            } else if (this.animationId == 20) {
                Globals.comboCount = 0;
                if (this.facingSign == 1) {
                    this.positionX += 10;
                } else {
                    this.positionX -= 13;
                }
                this.positionY -= 54;
                Globals.comboActive = false;

                this.startAnimation(2 + (this.facingSign >> 1));
                this.animationId = 2;

            } else if (this.animationId == 22) {
                this.startAnimation(18 + (this.facingSign >> 1));
                this.animationId = 18;
                Globals.comboCount = 2;
                this.positionY += 54;

            } else if (this.animationId == 32 || this.animationId == 34) {
                if (this.event == 0) {
                    if (pauseCounter < 4 && this.animationId == 34) {
                        pauseCounter++;
                        this.elapsedTicks = 0;
                        this.frameIndex = 0;
                    } else {
                        pauseCounter = 0;
                        waitTicks = 0;
                        this.startAnimation(2 + (this.facingSign >> 1));
                        this.animationId = 2;
                    }

                }

            } else if (this.animationId == 26 && this.event == 0) {
                this.startAnimation(2 + (this.facingSign >> 1));
                this.animationId = 2;

                GameScreen.actionFlags = 0;
            } else if (this.animationId == 24) {
                if (this.event == 26) {
                    this.startAnimation(4 + (this.facingSign >> 1));
                    this.animationId = 4;
                } else {
                    this.pendingHit = false;
                }

            } else
            if (this.animationId == 41 && this.event == 1) {
                this.startAnimation(1);
                this.animationId = 1;

            } else if (this.animationId == 40 && this.event == 1) {
                this.startAnimation(0);
                this.animationId = 0;

                this.waitTicks = 0;
                if (this.mode == -2 && (Globals.comboActive || Globals.comboCount > 1) && !Globals.blocked) {
                    Globals.comboActive = false;
                    if (Globals.comboCount != 127) {
                        Globals.comboCount = 0;
                    }
                }

            } else
            if (this.animationId == 40 && this.event == 23) {
                this.startAnimation(41);
                this.animationId = 41;

            } else if (this.animationId == 42 && this.event == 23) {
                this.startAnimation(1);
                this.animationId = 1;

            } else if (this.animationId == 40 && this.event == 11) {
                this.startAnimation(42);
                this.animationId = 42;

            } else
            if (this.animationId == 40
                    && (this.event == 13 || this.event == 14 || this.event == 15 || this.event == 19)) {
                if (pauseCounter < 1) {
                    pauseCounter++;
                } else {
                    GameScreen.arrangeVisibleSprites();
                }
                this.elapsedTicks = 0;
                this.frameIndex = 0;

            } else
            if (this.animationId == 44
                    && (this.event == 13 || this.event == 14 || this.event == 15 || this.event == 19)) {
                this.startAnimation(42);
                this.animationId = 42;

            } else
            if (this.animationId == 43
                    && (this.event == 13 || this.event == 14 || this.event == 15 || this.event == 19)) {
                this.startAnimation(0);
                this.animationId = 0;

                if (!Globals.actionPending) {
                    this.stopped = false;
                    GameScreen.removeSpriteIndex(this.event);
                    GameScreen.visibleCursor = -1 - 4;
                }
            } else
            if (this.animationId == 41 && this.event == 11) {
                this.startAnimation(0);
                this.animationId = 0;

            } else if (this.animationId == 40 && this.event == 24) {
                this.startAnimation(1);
                this.animationId = 1;
                this.waitTicks = this.resetTicks;

            } else if (this.animationId == 42 && this.event == 9) {
                this.startAnimation(43);
                this.animationId = 43;
                this.waitTicks = this.resetTicks;

            } else if (this.animationId == 41 && this.event == 9 || this.animationId == 40 && this.event == 27) {
                this.startAnimation(1);
                this.animationId = 1;
                this.waitTicks = this.resetTicks;

            } else if (this.animationId == 40 && this.event == 25) {
                this.startAnimation(41);
                this.animationId = 41;

            } else if (this.animationId == 42 && this.event == 25) {
                this.startAnimation(1);
                this.animationId = 1;

                this.repeatCount = this.repeatInit;
                this.holdTicks = 20;

            } else if (this.animationId == 36 && this.event == 26) {
                this.startAnimation(4 + (this.facingSign >> 1));
                this.animationId = 4;

            } else if (this.animationId == 30 && this.event == 26) {
                this.startAnimation(0);
                this.animationId = 0;

            } else {
                this.elapsedTicks = 0;
                this.frameIndex = 0;
            }
        }
    }
}
