/*
 * Tests single rules with a real game waiting at its title behind them, since Globals, the item
 * table and GameCanvas's statics are filled by the game's startup. The tests cover line wrapping,
 * image loading, the item table, sprite frames and collision boxes, and hero stats. They also
 * cover enemy defeat and the story and dialog flow that sets GameCanvas.phase and battleState.
 * Several tests change shared state of the live game: phase, battleState, the bag and hero
 * experience.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the game rests on, run beside a game that waits at its title. */
public class RulesTest extends GameHarness {
    @Test
    public void splitsLinesByWidthAndAtLineBreaks() {
        // One pixel wider than five characters, so the first line holds exactly those five and the
        // sixth wraps; the newline then starts a third line.
        int width = Globals.font.stringWidth("西天取经路") + 1;
        String[] lines = Util.splitLines("西天取经路远\n妖魔多", width);
        assertArrayEquals(new String[] {"西天取经路", "远", "妖魔多"}, lines);
        // A leading newline gives an empty first line rather than being dropped.
        assertArrayEquals(new String[] {"", "a"}, Util.splitLines("\na", 100));
    }

    @Test
    public void absentImageIsNull() {
        // MakeData writes no bg0_4.png, as set 0 has no fourth layer, so loading it yields null
        // instead of an exception.
        assertNull(Util.loadImage("/bg/bg0_4.png"));
        assertNotNull(Util.loadImage("/bg/bg1_4.png"));
    }

    @Test
    public void itemTableHoldsTheThirtyThreeItemsById() {
        assertEquals(33, GameCanvas.itemTable.items.length);
        for (int i = 0; i < 33; i++) {
            assertEquals(i, GameCanvas.itemTable.get(i).id);
            assertTrue(GameCanvas.itemTable.get(i).rarity <= 4);
        }
        assertEquals("空", GameCanvas.itemTable.get(0).name);
        // Item 0 is the empty slot and adds nothing to attack or defense.
        assertEquals(0, GameCanvas.itemTable.get(0).attackBonus + GameCanvas.itemTable.get(0).defenseBonus);
    }

    @Test
    public void collisionBoxesFollowTheFrames() {
        // hero2 at 55 has a body from x 45 to 65 and e1 at 95 one from 82 to 108, so the bodies
        // miss; the strike frame's reach, 65 to 105, meets the enemy.
        Animation hero = new Animation("/spx/hero2.sprite", "/spx/hero2.png");
        Animation enemy = new Animation("/spx/e1.sprite", "/spx/e1.png");
        hero.setPosition(55, 242);
        enemy.setPosition(95, 242);
        assertFalse(hero.collidesWith(enemy, 0, 0, 1));
        assertFalse("idle has no reach", hero.collidesWith(enemy, 0, 1, 1));
        // Action 4 plus two steps is frame index 2, the one frame MakeData gives a reach box.
        hero.setAction(4);
        hero.nextFrame();
        hero.nextFrame();
        assertTrue("the strike frame reaches the body", hero.collidesWith(enemy, 0, 1, 1));
        // At 76 the enemy body spans 63 to 89 and the hero's, shifted 6 px in the strike frame, 51
        // to 71, so the bodies overlap.
        enemy.setPosition(76, 242);
        assertTrue(hero.collidesWith(enemy, 0, 0, 1));
        // Frame 3 of action 9 is mid-jump and is written without a body box.
        hero.setAction(9);
        hero.setFrame(3);
        assertFalse("no body in the air", hero.collidesWith(enemy, 0, 0, 1));
    }

    @Test
    public void actionsFinishOnTheirLastFrameAndLoopsGoOn() {
        Animation hero = new Animation("/spx/hero1.sprite", "/spx/hero1.png");
        // Action 4 has four non-looping frames: three steps reach the last frame, and a fourth
        // step finishes it.
        hero.setAction(4);
        for (int i = 0; i < 3; i++) {
            hero.nextFrame();
        }
        assertFalse(hero.isFinished());
        hero.nextFrame();
        assertTrue(hero.isFinished());
        // Setting the action already playing keeps its frame and finished state; setFrame(0) is
        // what restarts it.
        hero.setAction(4);
        assertTrue("the same action goes on", hero.isFinished());
        hero.setFrame(0);
        assertFalse(hero.isFinished());
        // The copy keeps its own action state: changing it leaves the original on action 4.
        Animation copy = new Animation(hero);
        copy.setAction(1);
        assertEquals(4, hero.getAction());
        // Five steps run the four-frame march past its end, which counts as finished even though
        // the action loops.
        for (int i = 0; i < 5; i++) {
            copy.nextFrame();
        }
        assertTrue(copy.isFinished());
        copy.setPosition(10, 242);
        copy.setAction(0);
        hero.setPosition(10, 242);
        hero.setAction(0);
        assertTrue("looping march came back to a frame with a body", copy.collidesWith(hero, 0, 0, 1));
    }

    @Test
    public void heroStatsComeFromLevelAndEquipment() {
        // Weapon 6 (如意金箍棒, attack 26) and armor 8 (锁子黄金甲, defense 12) from the item table add
        // exactly those bonuses once updateStats runs.
        Hero hero = new Hero(2, 55, 242, 1);
        int attack = hero.attack;
        int defense = hero.defense;
        hero.weapon = 6;
        hero.armor = 8;
        hero.updateStats();
        assertEquals(attack + 26, hero.attack);
        assertEquals(defense + 12, hero.defense);
        int maxHp = hero.maxHp;
        // Level 1 needs 50 experience: 49 falls short, one more levels up with 0 carried over, and
        // maxHp then equals that of a hero built at level 2.
        hero.addExperience(49);
        assertEquals(1, hero.level);
        hero.addExperience(1);
        assertEquals(2, hero.level);
        assertEquals(0, hero.experience);
        assertTrue(hero.maxHp > maxHp && hero.attack > attack + 26);
        assertEquals(new Hero(2, 0, 0, 2).maxHp, hero.maxHp);
    }

    @Test
    public void heroDiesAtZeroAndHealsUpToMax() {
        Hero hero = new Hero(3, 55, 242, 1);
        // Healing stops at maxHp; onHit floors an overkill hit at 0, marks the hero dead and
        // starts a revive timer, and a dead hero cannot be healed.
        hero.hp -= 30;
        hero.heal(1000);
        assertEquals(hero.maxHp, hero.hp);
        hero.hp -= hero.maxHp + 40;
        hero.onHit();
        assertEquals(0, hero.hp);
        assertTrue(hero.dead);
        assertTrue(hero.reviveTimer > 0);
        hero.heal(50);
        assertEquals("the dead are not healed", 0, hero.hp);
    }

    @Test
    public void enemyIsDefeatedOnceAndGivesExperience() throws Exception {
        // The row follows MakeData's enemy layout: kind 1, 60 hp, experience 30, drop item 17 with
        // chance 100, so the drop is certain; the experience is checked on heroes[1].
        Enemy enemy = new Enemy(new int[] {1, 60, 10, 2, 0, 1, 30, 17, 100}, 300);
        int bag = Globals.bagCount;
        int experience = GameCanvas.heroes[1].experience;
        assertFalse(enemy.isDefeated());
        enemy.hp = 0;
        assertTrue(enemy.isDefeated());
        assertTrue(enemy.dead && enemy.dying && enemy.showingDrop);
        assertEquals("柴刀", enemy.drop.name);
        assertEquals(bag + 1, Globals.bagCount);
        assertEquals(17, Globals.bagItems[bag]);
        assertEquals(experience + 30, GameCanvas.heroes[1].experience);
        // Checking a defeated enemy again does not grant the drop a second time.
        assertTrue(enemy.isDefeated());
        assertEquals("only the first time", bag + 1, Globals.bagCount);
    }

    @Test
    public void storyRunsCommandsInOrderWaitsAndHolds() throws Exception {
        // Stage 1's event 4 is remove(5), a dialog, then item(3): the dialog sets phase 2 and
        // battleState 6 and stops update before item runs, -3 does not close it and -5 does, and
        // the next update adds item 3.
        StoryScript script = new StoryScript();
        script.loadStage(1);
        script.gotoEvent((byte) 4);
        int bag = Globals.bagCount;
        GameCanvas.phase = 0;
        script.update(canvas);
        assertEquals("the dialog waits", 2, GameCanvas.phase);
        assertEquals(6, GameCanvas.battleState);
        assertEquals(bag, Globals.bagCount);
        DialogBox dialog = (DialogBox) get("dialog");
        dialog.handleDialogKey(-3);
        assertEquals(2, GameCanvas.phase);
        dialog.handleDialogKey(-5);
        assertEquals(0, GameCanvas.phase);
        assertEquals(0, GameCanvas.battleState);
        script.update(canvas);
        assertEquals(3, Globals.bagItems[bag]);
        assertEquals("an event that ran out holds", 1, GameCanvas.phase);
        GameCanvas.phase = 0;
        // An id past stage 1's six events also holds at phase 1.
        script.gotoEvent((byte) 40);
        script.update(canvas);
        assertEquals(1, GameCanvas.phase);
    }

    @Test
    public void dialogPagesThenLetsTheGameGoOn() throws Exception {
        DialogBox dialog = new DialogBox();
        GameCanvas.phase = 2;
        GameCanvas.battleState = 6;
        // Four lines make two pages here: 53 turns the page and keeps the dialog up, and -22 on
        // the last page lets the game go on.
        dialog.setDialog((byte) 0, 0, 0, "唐三藏", "一\n二\n三\n四");
        dialog.handleDialogKey(53);
        assertEquals("a second page", 2, GameCanvas.phase);
        assertEquals(6, GameCanvas.battleState);
        dialog.handleDialogKey(-22);
        assertEquals(0, GameCanvas.phase);
        assertEquals(0, GameCanvas.battleState);
    }
}
