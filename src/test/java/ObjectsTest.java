/*
 * Each test starts a stage through Continue, finds an object by its character id, puts the hero
 * next to it and waits with until for its action, health or collection to change; after every test
 * the in-game menu's Exit returns to the main menu for the next one. The last test instead loads
 * level files into its own LevelManager, outside any stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// The objects in play, each met on a stage that holds it.
public class ObjectsTest {

    /**
     * The y the hero stands at on these stages' floor, the same 172 he starts at.
     */
    static final int F = 172;

    @BeforeClass
    public static void startGame() {
        GameDriver.toMainMenu();
    }

    @After
    public void backToTheMenu() {
        // A test that stopped mid-stage still leaves it; the level file test, which loads no
        // stage, skips this.
        if (GameCanvas.stageLoaded) {
            GameDriver.leave();
        }
    }

    static AnimatedSprite hero() {
        return GameDriver.hero();
    }

    @Test
    public void theAttackTakesAGhostsHealthAndItsTouchHurts() {
        // The ghost starts with health 3; standing 40 to its left is near enough for its touch to
        // take one of the hero's 3 health points.
        GameDriver.play(1);
        final AnimatedSprite ghost = GameDriver.find(26);
        assertEquals(3, ghost.health);
        GameDriver.putHero(ghost.positionX - 40, F);
        assertTrue("the ghost's touch hurts", GameDriver.until(() -> hero().health < 3, 8000));
        assertTrue(Globals.knockedBack || Globals.cooldown > 0);
        // The next attack waits for the knockback and cooldown to end and the hero to stand again
        // in action 2.
        GameDriver.until(() -> !Globals.knockedBack && Globals.cooldown <= 0 && hero().animationId == 2, 5000);
        // Fourteen to the left and facing right (facingSign 1) puts the ghost within reach of the
        // attack sent by key code 53, the '5' key.
        GameDriver.putHero(ghost.positionX - 14, F);
        hero().facingSign = 1;
        GameDriver.press(53);
        assertTrue("the attack takes its health", GameDriver.until(() -> ghost.health < 3, 3000));
        // Up to six more attacks, each after the hero stands again, take the rest of its health;
        // action 0 then marks the ghost dead.
        for (int i = 0; i < 6 && ghost.health > 0; ++i) {
            GameDriver.until(() -> hero().animationId == 2 && Globals.cooldown <= 0, 3000);
            GameDriver.putHero(ghost.positionX - 14, F);
            GameDriver.press(53);
        }
        assertTrue("the ghost dies", GameDriver.until(() -> ghost.animationId == 0, 5000));
    }

    @Test
    public void aBeeChargesHurtsAndFallsWhenItsHealthIsGone() {
        GameDriver.play(1);
        final AnimatedSprite bee = GameDriver.find(25);
        final int startX = bee.positionX;
        // From 150 away the bee is left to patrol until it moves off its start x, then the hero is
        // put 30 before it.
        GameDriver.putHero(startX - 150, F);
        assertTrue("the bee patrols", GameDriver.until(() -> bee.positionX != startX, 5000));
        GameDriver.putHero(bee.positionX - 30, F);
        assertTrue("its touch hurts", GameDriver.until(() -> hero().health < 3, 8000));
        // Health is zeroed directly; an action of 40 or above is the fall, after which the bee
        // returns to action 1 with its health reset to 2.
        bee.health = 0;
        assertTrue("it falls", GameDriver.until(() -> bee.animationId >= 40, 3000));
        assertTrue("and comes back with its health", GameDriver.until(() -> bee.animationId == 1 && bee.health == 2, 8000));
    }

    @Test
    public void spikesComeAndGoAndHurt() {
        GameDriver.play(1);
        final AnimatedSprite spikes = GameDriver.find(24);
        GameDriver.putHero(spikes.positionX - 40, F);
        // Actions 40 and 1 are the risen and sunk spikes, switched on their own timer, so one
        // whole cycle is awaited before the hero stands on them.
        assertTrue("they rise on their timer", GameDriver.until(() -> spikes.animationId == 40, 5000));
        assertTrue("and sink again", GameDriver.until(() -> spikes.animationId == 1, 5000));
        GameDriver.putHero(spikes.positionX, F);
        assertTrue("they hurt", GameDriver.until(() -> hero().health < 3, 8000));
    }

    @Test
    public void theLampSwingsDownWhenPassedAndHurts() {
        // The lamp rests in action 1, swings (40) once the hero comes within 40, hurts him beneath
        // it and returns to 1.
        GameDriver.play(3);
        final AnimatedSprite lamp = GameDriver.find(9);
        assertEquals(1, lamp.animationId);
        GameDriver.putHero(lamp.positionX - 40, F);
        assertTrue("it swings", GameDriver.until(() -> lamp.animationId == 40, 2000));
        GameDriver.putHero(lamp.positionX, F);
        assertTrue("it hurts", GameDriver.until(() -> hero().health < 3, 5000));
        assertTrue("and goes back up", GameDriver.until(() -> lamp.animationId == 1, 8000));
    }

    @Test
    public void theSwitchOpensItsGroupForItsCountAndTheKeyLetsTheExitPass() {
        // Key 5 on the button presses it (action 40) and sets its waitCounter above 90; while that
        // counts down gate 23 stays open (41) and the block of its group shows (1), and when it
        // runs out the gate closes and the button springs back to 1.
        GameDriver.play(2);
        final AnimatedSprite button = GameDriver.find(2);
        final AnimatedSprite gate = GameDriver.find(23);
        final AnimatedSprite block = GameDriver.find(1);
        assertEquals(1, gate.animationId);
        assertEquals(0, block.animationId);
        GameDriver.putHero(button.positionX, F);
        GameDriver.sleep(300);
        GameDriver.press(53);
        assertEquals("pressed", 40, button.animationId);
        assertTrue(button.waitCounter > 90);
        assertTrue("the gate opens", GameDriver.until(() -> gate.animationId == 41, 3000));
        assertTrue("the block of its group comes", GameDriver.until(() -> block.animationId == 1, 3000));
        // walk holds Right until the hero is 30 past the gate's x or stops moving.
        GameDriver.walk(GameDriver.RIGHT, gate.positionX + 30);
        assertTrue("through the gate", hero().positionX > gate.positionX);
        assertTrue("the gate closes when the count runs out", GameDriver.until(() -> gate.animationId == 1, 15000));
        assertEquals(1, button.animationId);

        // Touching the key sets bonusTaken at once; collected turns true only once it has flown to
        // the HUD.
        AnimatedSprite key = GameDriver.find(19);
        GameDriver.putHero(key.positionX, F);
        assertTrue("the key is taken", GameDriver.until(() -> GameCanvas.gameScreen.bonusTaken, 3000));
        assertTrue("and flies to the HUD", GameDriver.until(() -> key.collected, 3000));
    }

    @Test
    public void stopTimeFreezesTrapsForItsSecondsShownInTheHud() {
        GameDriver.play(2);
        final AnimatedSprite clock = GameDriver.find(14);
        final AnimatedSprite fire = GameDriver.find(27);
        GameDriver.putHero(clock.positionX, F);
        assertTrue("taken to the HUD", GameDriver.until(() -> clock.collected && clock.animationId == 42, 5000));
        // The '*' key uses the collected clock: freezeTimer becomes 10 and the HUD countdown
        // starts at 9 or more; over 1.5 seconds the fire's waitCounter and action stay unchanged
        // while the countdown drops below 9, and freezeTimer reaches 0 within 12 seconds.
        GameDriver.press('*');
        assertEquals(10, Globals.freezeTimer);
        assertTrue(GameScreen.countdown >= 9);
        int counter = fire.waitCounter;
        int action = fire.animationId;
        GameDriver.sleep(1500);
        assertEquals("the fire is frozen", counter, fire.waitCounter);
        assertEquals(action, fire.animationId);
        assertTrue("the seconds count down", GameScreen.countdown < 9);
        assertTrue("and time runs again", GameDriver.until(() -> Globals.freezeTimer <= 0, 12000));
    }

    @Test
    public void hidingKeepsEnemiesFromHurting() {
        GameDriver.play(3);
        final AnimatedSprite cloak = GameDriver.find(15);
        GameDriver.putHero(cloak.positionX, F);
        assertTrue(GameDriver.until(() -> cloak.collected && cloak.animationId == 42, 5000));
        // The '#' key uses the cloak and sets cooldown above 90; two seconds on top of a ghost
        // then leave health at 3.
        GameDriver.press('#');
        assertTrue(Globals.cooldown > 90);
        AnimatedSprite ghost = GameDriver.find(26);
        GameDriver.putHero(ghost.positionX, F);
        GameDriver.sleep(2000);
        assertEquals("no harm while hidden", 3, hero().health);
    }

    @Test
    public void theHealthBottleHealsBelowThree() {
        GameDriver.play(1);
        final AnimatedSprite bottle = GameDriver.find(13);
        GameDriver.putHero(bottle.positionX, F);
        GameDriver.sleep(500);
        // Action 1 is the bottle still in place: at health 3 the hero passes over it, and at 2 it
        // heals him to 3 and goes to the HUD.
        assertEquals("not taken at full health", 1, bottle.animationId);
        hero().health = 2;
        assertTrue("taken below three", GameDriver.until(() -> hero().health == 3, 3000));
        assertTrue("and kept in the HUD", GameDriver.until(() -> bottle.collected, 3000));
    }

    @Test
    public void aBlockCarriesTheHeroGivesWayAndComesBack() {
        GameDriver.play(1);
        final AnimatedSprite block = GameDriver.find(1);
        GameDriver.putHero(block.positionX - 40, F);
        GameDriver.walk(GameDriver.RIGHT, block.positionX);
        // Standing on the block puts the hero's y 19 above the block's, so a block at 160 holds
        // him at 141.
        assertEquals("on the block", block.positionY - 16 - 3, hero().positionY);
        // After carrying him a while the block gives way (action 0), the hero drops to F and the
        // block comes back (action 1).
        assertTrue("it gives way", GameDriver.until(() -> block.animationId == 0, 5000));
        assertTrue("the hero falls", GameDriver.until(() -> hero().positionY == F, 3000));
        assertTrue("it comes back", GameDriver.until(() -> block.animationId == 1, 5000));
    }

    @Test
    public void aPushBlockLetsTheHeroLeapAndALedgeBlockHoldsHim() {
        // Up from 30 before the first block gives the leap (action 12); Up from 36 before the mode
        // -2 block gives the hang (action 18) with the hero's y 43 below the block's, and a second
        // Up climbs on top.
        GameDriver.play(5);
        AnimatedSprite push = GameDriver.find(1);
        GameDriver.putHero(push.positionX - 30, F);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.UP);
        assertTrue("the leap", GameDriver.until(() -> hero().animationId == 12, 1000));
        GameDriver.until(() -> hero().animationId == 2, 3000);
        final AnimatedSprite ledge = ledgeBlock();
        GameDriver.putHero(ledge.positionX - 36, F);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.UP);
        assertTrue("hanging from the block", GameDriver.until(() -> hero().animationId == 18, 1000));
        assertEquals(ledge.positionY + 43, hero().positionY);
        GameDriver.press(GameDriver.UP);
        assertTrue("on top of it", GameDriver.until(() -> hero().animationId == 2 && hero().positionY < ledge.positionY, 3000));
    }

    /**
     * The first sprite whose mode is -2, or null; find cannot pick it out since it matches only
     * the character id.
     */
    static AnimatedSprite ledgeBlock() {
        for (int i = 0; i < GameScreen.level.spriteCount; ++i) {
            if (GameScreen.level.sprites[i].mode == -2) {
                return GameScreen.level.sprites[i];
            }
        }
        return null;
    }

    @Test
    public void aHintOpensOnceAndPages() {
        // Walking to x 200 on stage 0 opens a hint (menuVisible); 5 on its last page starts the
        // fade, and walking back to 100 and on to 200 does not open it again.
        GameDriver.play(0);
        GameCanvas canvas = GameCanvas.gameScreen.owner;
        GameDriver.walk(GameDriver.RIGHT, 200);
        assertTrue(canvas.menuVisible);
        GameDriver.press(53);
        assertTrue("5 closes the last page", canvas.fadingOut);
        assertTrue(GameDriver.until(() -> !GameCanvas.gameScreen.owner.menuVisible, 3000));
        GameDriver.walk(GameDriver.LEFT, 100);
        GameDriver.walk(GameDriver.RIGHT, 200);
        assertFalse("not again", canvas.menuVisible);
    }

    @Test
    public void julietCountsAsTheKeyAndAClosedGateKills() {
        GameDriver.play(4);
        // Running into closed gate 23 ends the life and restarts the stage; touching Juliet (36)
        // then sets bonusTaken and opens her message, paged with Down until it closes, after which
        // she is in action 0.
        AnimatedSprite gate = GameDriver.find(23);
        GameDriver.putHero(gate.positionX - 40, F);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The key is held by hand rather than through walk, so the hero keeps running into the
        // gate until Globals.exiting turns true.
        display.keyPressed(GameDriver.RIGHT);
        assertTrue("the closed gate's reach kills", GameDriver.until(() -> Globals.exiting, 3000));
        display.keyReleased(GameDriver.RIGHT);
        GameDriver.waitForPlay();
        final AnimatedSprite juliet = GameDriver.find(36);
        GameDriver.putHero(juliet.positionX, F);
        assertTrue(GameDriver.until(() -> GameCanvas.gameScreen.bonusTaken, 3000));
        GameCanvas canvas = GameCanvas.gameScreen.owner;
        assertTrue("her message", canvas.menuVisible);
        while (canvas.menuVisible) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals("she follows", 0, juliet.animationId);
    }

    @Test
    public void theVenomRisesAndKills() {
        // The venom rises from its start y until it reaches the waiting hero and his life drops
        // below 0; he then stays within 8 of its surface, its y less its height, until the exit
        // restarts the stage at x 40 with life 20.
        GameDriver.play(6);
        final AnimatedSprite venom = GameDriver.find(3);
        final int start = venom.positionY;
        assertTrue("it rises", GameDriver.until(() -> venom.positionY < start - 20, 5000));
        assertTrue("and reaches the hero who waits", GameDriver.until(() -> hero().life < 0, 20000));
        int surface = venom.positionY - venom.getHeight();
        GameDriver.sleep(500);
        assertTrue("he floats on its surface", Math.abs(hero().positionY - surface) <= 8);
        assertTrue(GameDriver.until(() -> Globals.exiting, 5000));
        GameDriver.waitForPlay();
        assertEquals("the stage starts again", 40, hero().positionX);
        assertEquals(20, hero().life);
    }

    // level files read one after another into one level, as the stages are: each object keeps every
    // property it is given, and a map naming other or more tile sheets than the last is read whole
    @Test
    public void levelFilesKeepEveryPropertyAndAreReadWhole() {
        // GameScreen.timer is saved and put back because load uses it as its loop counter, and
        // waitForPlay waits for it to be 0.
        int timer = GameScreen.timer;
        LevelManager level = new LevelManager();
        load(level, "OneSheet");
        assertEquals("the block's kind, given before its last frame", -2, level.sprites[0].mode);
        // With layer 0 set to wrap on both axes, the tile at -64, -32, a whole layer left of and
        // above the origin, lands on cache cell 0, 0, whose tile is 5.
        level.setTileFlags(0, true, true);
        level.setTileAt(0, -64, -32);
        assertEquals("a wrapping layer, a whole layer to the left and above", 5, level.level.cachedTiles[0][0][0]);
        // The second load of ThreeSheets starts from its own three sheets, the first from
        // OneSheet's one; both times the block keeps baseX 8 and mode -2.
        load(level, "ThreeSheets");
        load(level, "ThreeSheets");
        assertEquals(8, level.sprites[0].baseX);
        assertEquals(-2, level.sprites[0].mode);
        GameScreen.timer = timer;
    }

    static void load(LevelManager level, String name) {
        // loadLevel is called once for each timer value 4, 5 and 6, leaving timer at 7 when the
        // loop ends.
        for (GameScreen.timer = 4; GameScreen.timer <= 6; ++GameScreen.timer) {
            level.loadLevel(name);
        }
    }
}
