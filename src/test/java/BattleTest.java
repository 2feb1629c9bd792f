/*
 * Plays stage 1 through GameHarness. The tests run in name order because each continues from the
 * state the previous one left. The first goes from the menu into battle and holds the script; the
 * middle ones drive four-beat commands and check movement, damage, drops, equipment and saving;
 * the last ones load a save and start over after a game over.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1 with its script held, played command by command. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    static Hero hero(int i) {
        return GameCanvas.heroes[i];
    }

    static Enemy enemy() {
        return GameCanvas.enemies[0];
    }

    static String hint() throws Exception {
        Field lines = DialogBox.class.getDeclaredField("lines");
        lines.setAccessible(true);
        // Reads DialogBox's private wrapped lines and returns the first, which is what a hint
        // bubble shows.
        return ((String[]) lines.get(get("dialog")))[0];
    }

    /**
     * Sends one command, waits until it starts (battleState leaves 0) or is dropped (inputCount
     * 0), then until battleState is 0 again, so each call ends with the battle idle.
     */
    static void play(int... digits) throws Exception {
        command(digits);
        waitFor(() -> GameCanvas.battleState != 0 || num("inputCount") == 0);
        waitFor(() -> GameCanvas.battleState == 0);
    }

    /**
     * Repeats the march command until scrollX stops falling while an enemy is present; for
     * example, -100 followed by -100 again ends the loop.
     */
    static void marchUntilBlocked() throws Exception {
        int scroll;
        do {
            scroll = GameCanvas.scrollX;
            play(4, 4, 4, 6);
        } while (GameCanvas.scrollX < scroll || GameCanvas.enemies.length == 0);
    }

    @Test
    public void a_newGameGoesThroughDifficultyLoadingAndTitle() throws Exception {
        // Two confirms from screen 2 reach screen 6. There, -2 shows the beat window 230 with its
        // text wrapped at 200 px, and -1 then confirm leaves 250.
        waitScreen(2);
        keys(-5, -5);
        assertEquals(6, num("screenState"));
        keys(-2);
        assertEquals(230, num("beatWindow"));
        assertArrayEquals(Util.splitLines("困难节奏模式，需要很强的节奏感！", 200), (String[]) get("textLines"));
        keys(-1, -5);
        assertEquals(250, num("beatWindow"));
        waitFor(() -> ((Animation) get("progressSprite")).getAction() == 1);
        waitScreen(12);
        keys(-5);
        assertEquals(8, num("screenState"));
        assertEquals(3, GameCanvas.musicPlayer.currentTrack);
        // After the script's first message, forcing phase 1 and battleState 0 holds the script, so
        // the later tests drive the battle alone.
        waitFor(() -> GameCanvas.battleState == 6);
        GameCanvas.phase = 1;
        GameCanvas.battleState = 0;
    }

    @Test
    public void b_commandsMarchRetreatJumpAndFillPower() throws Exception {
        play(4, 4, 6, 6);
        assertEquals("酱油不足！", hint());
        assertEquals(0, num("powerLevel"));
        play(4, 4, 4, 6);
        // One march takes scrollX from 0 to -100, and 6, 4, 6, 4 brings it back to 0.
        assertEquals(-100, GameCanvas.scrollX);
        play(6, 4, 6, 4);
        assertEquals(0, GameCanvas.scrollX);
        command(4, 4, 2, 2);
        waitFor(() -> hero(0).sprite.getAction() == 9);
        waitFor(() -> GameCanvas.battleState == 0);
        assertEquals(3, num("powerLevel"));
        command(4);
        // Moving startTime 280 back puts the next key off the beat, which clears the half-entered
        // command and shows a hint.
        GameCanvas.startTime = System.currentTimeMillis() - 280;
        keys(-3);
        assertEquals("an off-beat key clears the command", 0, num("inputCount"));
        assertTrue(GameCanvas.hintActive);
    }

    @Test
    public void c_attackHitsForAttackMinusDefenseAtLeastOne() throws Exception {
        marchUntilBlocked();
        assertEquals(4, num("powerLevel"));
        enemy().maxHp = 1000;
        enemy().hp = 1000;
        // 1000 hp and defense 0 let the attack land without killing; the loss must be a multiple
        // of 4.
        enemy().defense = 0;
        play(6, 6, 4, 6);
        int lost = enemy().maxHp - enemy().hp;
        assertTrue(lost > 0 && GameCanvas.effectCount > 0);
        assertEquals(0, lost % 4);
        int hp = enemy().hp;
        // Defense 999 keeps each hit at the floor of 1, and the total loss must lie between 1 and
        // 4.
        enemy().defense = 999;
        play(6, 6, 4, 6);
        assertTrue(hp - enemy().hp >= 1 && hp - enemy().hp <= 4);
        hp = enemy().hp;
        enemy().bossType = 1;
        play(6, 6, 4, 6);
        assertEquals("an invulnerable boss takes nothing", hp, enemy().hp);
        enemy().vulnerable = true;
        play(6, 6, 4, 6);
        assertTrue(enemy().hp < hp);
        enemy().bossType = 0;
    }

    @Test
    public void d_skillUsesFourBottlesForTwiceAttackMinusDefense() throws Exception {
        Enemy enemy = enemy();
        enemy.canMove = false;
        // Subtracting scrollX puts the enemy's sprite at screen x 200, and canMove false keeps it
        // there.
        enemy.x = 200 - GameCanvas.scrollX;
        enemy.defense = 4;
        int hp = enemy.hp;
        play(4, 4, 6, 6);
        assertEquals(0, num("powerLevel"));
        int lost = hp - enemy.hp;
        assertTrue(lost > 0);
        // The skill spends all power, and each hit takes 2*attack - 4; attack 20, for example,
        // takes 36.
        assertEquals(0, lost % (2 * hero(0).attack - 4));
        enemy.canMove = true;
    }

    @Test
    public void e_enemiesStrikeTheFrontHeroAndHeroesReviveButTheMonk() throws Exception {
        // Hero 1 is hurt first while hero 0 stays whole; a revive timer cut to 5 brings hero 1
        // back soon, at full hp.
        waitFor(() -> hero(1).hp < hero(1).maxHp);
        assertEquals(hero(0).maxHp, hero(0).hp);
        hero(1).hp = 0;
        hero(1).onHit();
        hero(1).reviveTimer = 5;
        waitFor(() -> !hero(1).dead);
        assertEquals(hero(1).maxHp, hero(1).hp);
    }

    @Test
    public void f_defeatedEnemyDropsItemPotionAndExperience() throws Exception {
        Field random = Util.class.getDeclaredField("random");
        random.setAccessible(true);
        // A Random that always returns 0 makes Util.chance true for any positive percent, so the
        // drop is certain.
        random.set(null, new Random() {
            public int nextInt(int n) {
                return 0;
            }
        });
        int bag = Globals.bagCount;
        int experience = hero(1).experience + 50 * (hero(1).level - 1);
        Enemy enemy = enemy();
        enemy.hp = 1;
        enemy.defense = 0;
        play(6, 6, 4, 6);
        assertTrue(enemy.dead);
        assertTrue(enemy.showingDrop);
        // The drop goes into the bag at the index that was free before the kill.
        assertEquals(enemy.drop.id, Globals.bagItems[bag]);
        assertTrue(hero(1).experience + 50 * (hero(1).level - 1) > experience);
        Vector potions = (Vector) get("pickups");
        waitFor(() -> potions.size() == 1);
        hero(0).hp -= 40;
        // A march after the potion appears picks it up and restores at least part of hero 0's lost
        // 40 hp.
        play(4, 4, 4, 6);
        assertEquals(0, potions.size());
        assertTrue(hero(0).hp > hero(0).maxHp - 40);
    }

    @Test
    public void g_equipmentSwapsItemsAndChangesStats() throws Exception {
        GameCanvas.addItem(6);
        GameCanvas.addItem(3);
        GameCanvas.addItem(24);
        int attack = hero(1).attack;
        keys(-22, -3);
        assertEquals(9, num("screenState"));
        assertEquals(1, num("menuCursor"));
        keys(-5);
        Vector candidates = (Vector) get("candidateItems");
        for (int i = 0; i < candidates.size(); i++) {
            Item item = (Item) candidates.elementAt(i);
            // The weapon list offers only slot 0 items that anyone or role 2 may wear.
            assertTrue(item.slot == 0 && (item.owner == 0 || item.owner == 2));
        }
        while (((Item) candidates.elementAt(num("listCursor"))).id != 6) {
            keys(-2);
        }
        int bag = Globals.bagCount;
        keys(-5);
        assertTrue((Boolean) get("itemChanged"));
        assertEquals(6, hero(1).weapon);
        // Item 6 adds 26 attack over the empty slot, and the last bag entry becomes id 0, the slot
        // given back.
        assertEquals(attack + 26, hero(1).attack);
        assertEquals("the empty slot went into the bag", 0, Globals.bagItems[bag - 1]);
        keys(-5, -1, -5);
        // The clothes list holds a single candidate, which ends up worn as armor 24.
        assertEquals(1, candidates.size());
        keys(-5);
        assertEquals(24, hero(1).armor);
        keys(-5, -21);
        assertEquals(8, num("screenState"));
    }

    @Test
    public void h_systemMenuSavesLoadsAndShowsTheBag() throws Exception {
        keys(-21, -5);
        assertTrue((Boolean) get("savedPopup"));
        assertEquals(1, RecordStore.openRecordStore(Globals.recordStoreName, false).getNumRecords());
        keys(-5, -21);
        int scroll = GameCanvas.scrollX;
        play(6, 4, 6, 4);
        // A move and a weapon change made after saving are both undone by the load.
        hero(1).weapon = 0;
        keys(-21, -2, -5);
        assertTrue((Boolean) get("confirmingLoad"));
        keys(-5);
        assertEquals(scroll, GameCanvas.scrollX);
        assertEquals(6, hero(1).weapon);
        keys(-21, -2, -5);
        assertEquals(11, num("screenState"));
        assertEquals(Math.min(5, Globals.bagCount), num("visibleRows"));
        keys(-2);
        assertEquals(1, num("itemCursor"));
        keys(-21, -2, -5);
        assertEquals(5, num("screenState"));
        keys(-21, -2, -5);
        assertEquals(3, num("screenState"));
        keys(-21, -2, -5);
        assertTrue((Boolean) get("confirmingReturn"));
        keys(-5);
        waitScreen(2);
    }

    @Test
    public void i_continueRestoresTheSavedGame() throws Exception {
        set("menuCursor", 1);
        keys(-5);
        waitScreen(12);
        keys(-5);
        assertEquals(8, num("screenState"));
        assertEquals(1, GameCanvas.phase);
        assertEquals(6, hero(1).weapon);
        assertEquals(24, hero(1).armor);
        assertEquals(-1, num("triggerId"));
    }

    @Test
    public void j_gameOverWhenTheMonkDiesThenANewGameStartsAfresh() throws Exception {
        hero(0).hp = 0;
        hero(0).onHit();
        // Hero 0's death ends the game with track 2 and heroDead set; a new game from the menu
        // then starts afresh with two level 1 heroes, an empty bag and scroll 0.
        waitFor(() -> GameCanvas.battleState == 6);
        assertEquals(2, GameCanvas.musicPlayer.currentTrack);
        assertTrue((Boolean) get("heroDead"));
        keys(-5);
        waitScreen(2);
        assertEquals(0, GameCanvas.musicPlayer.currentTrack);
        set("menuCursor", 0);
        keys(-5, -5);
        waitScreen(12);
        assertEquals(2, GameCanvas.heroes.length);
        assertEquals(1, hero(1).level);
        assertEquals(0, hero(1).weapon);
        assertEquals(0, Globals.bagCount);
        assertEquals(0, GameCanvas.scrollX);
    }
}
