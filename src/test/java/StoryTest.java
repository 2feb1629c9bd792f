/*
 * Plays stages 1 to 6 in one running game, each test resuming where the one before stopped, in
 * name order. playUntil drives the game as a player would. It pages dialogs and the stage screen
 * and keeps living heroes at full hp. It plays the pattern a waiting attack asks for, attacks a
 * live enemy within 80 px of the second hero, and otherwise marches. The assertions follow
 * MakeData's story commands: distance triggers, the hazards flag, boss vulnerability, drops,
 * heroes joining, stage changes and the result.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The six stages' scripts, played through as a player plays them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {
    static boolean attackActive() throws Exception {
        return (Boolean) get("attackActive");
    }

    static Enemy boss(int kind) {
        for (Enemy enemy : GameCanvas.enemies) {
            if (enemy != null && enemy.kind == kind) {
                return enemy;
            }
        }
        return null;
    }

    /**
     * Plays until the condition holds: pages dialogs, plays a required command, attacks an enemy
     * in the way and marches otherwise. The heroes are kept at full hp.
     */
    static void playUntil(Condition condition) throws Exception {
        // Five minutes for one playUntil call, against 20 s for waitFor.
        long end = System.currentTimeMillis() + 300000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            int screen = num("screenState");
            // Screen 12 comes between stage loading and battle, as in toBattle; -5 goes on.
            if (screen == 12) {
                keys(-5);
            } else if (screen == 8 && GameCanvas.battleState == 6) {
                keys(-5);
            } else if (screen == 8 && GameCanvas.battleState == 0 && (GameCanvas.phase != 2 || attackActive())) {
                for (Hero hero : GameCanvas.heroes) {
                    if (hero != null) {
                        // Dead heroes stay at 0 and the living are refilled to maxHp, so the run
                        // cannot be lost.
                        hero.hp = hero.dead ? 0 : hero.maxHp;
                    }
                }
                int[] digits = {4, 4, 4, 6};
                if (attackActive()) {
                    byte[] pattern = (byte[]) get("currentPattern");
                    for (int i = 0; i < 4; i++) {
                        // Maps the pattern's codes back to digits: 2 to 4 (left), 4 to 6 (right),
                        // and anything else to 2 (up).
                        digits[i] = pattern[i] == 2 ? 4 : pattern[i] == 4 ? 6 : 2;
                    }
                } else {
                    for (Enemy enemy : GameCanvas.enemies) {
                        // An enemy's screen x is its x plus scrollX, which goes negative as the
                        // party advances; an enemy within 80 px of hero 1 swaps the march 4-4-4-6
                        // for the attack 6-6-4-6.
                        if (enemy != null && !enemy.dead && enemy.x + GameCanvas.scrollX < GameCanvas.heroes[1].x + 80) {
                            digits = new int[] {6, 6, 4, 6};
                        }
                    }
                }
                command(digits);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void a_openingDialogPagesThenATutorialWaitsForItsCommand() throws Exception {
        toBattle();
        waitFor(() -> GameCanvas.battleState == 6);
        assertEquals(2, GameCanvas.phase);
        // Keys during the opening dialog are not counted as beat input.
        keys(-3, -4);
        assertEquals("the battle waits", 0, num("inputCount"));
        for (int page = 0; page < 3; page++) {
            waitFor(() -> GameCanvas.battleState == 6);
            keys(-5);
        }
        waitFor(() -> attackActive());
        assertEquals(0, num("attackType"));
        waitFor(() -> GameCanvas.phase == 2);
        // The first tutorial attack, type 0, asks for the march, so the attack pattern leaves
        // scrollX at 0; the march then moves the party 100 px.
        command(6, 6, 4, 6);
        Thread.sleep(300);
        assertEquals("a wrong command does not pass", 0, GameCanvas.scrollX);
        assertTrue(attackActive());
        command(4, 4, 4, 6);
        waitFor(() -> GameCanvas.battleState == 6);
        assertFalse(attackActive());
        assertEquals(-100, GameCanvas.scrollX);
    }

    @Test
    public void b_distanceTriggersJumpToTheirEvents() throws Exception {
        // Stage 1's event 0 ends with trigger(250, 1), and the trigger distance reads 250 once it
        // is registered.
        playUntil(() -> num("triggerId") == 1);
        waitFor(() -> num("triggerDistance") == 250);
        // Event 1's retreat tutorial is attack type 2, reached only after 250 px of progress;
        // hazards stay off until event 2 runs hazards(1).
        playUntil(() -> attackActive() && num("attackType") == 2);
        assertTrue(-GameCanvas.scrollX >= 250);
        assertFalse((Boolean) get("hazardsActive"));
        playUntil(() -> num("triggerId") == 3);
        assertTrue("the wind and the umbrella started", (Boolean) get("hazardsActive"));
    }

    @Test
    public void c_bossTakesNoDamageUntilTheScriptMakesItVulnerable() throws Exception {
        // Type 3 is the charge tutorial in event 3, after target(5, 4); vulnerable() runs only
        // after that attack, so the kind-5 boss still has full hp when it ends.
        playUntil(() -> attackActive() && num("attackType") == 3);
        Enemy boss = boss(5);
        assertFalse(boss.vulnerable);
        playUntil(() -> !attackActive());
        assertEquals(boss.maxHp, boss.hp);
        waitFor(() -> boss.vulnerable);
        playUntil(() -> boss(5) == null);
        // Kind 5 drops item 2 at chance 100, and event 4 then adds item 3.
        assertEquals("its drop", 2, boss.drop.id);
        playUntil(() -> Globals.bagItems[Globals.bagCount - 1] == 3);
    }

    @Test
    public void d_theGoalSetsOffFireworksAndTheNextStage() throws Exception {
        // Fireworks come first; the stage switch waits until pendingAction is back at -1, then
        // loading (screen 7) brings up stage 2.
        playUntil(() -> (Boolean) get("fireworksActive"));
        waitFor(() -> num("pendingAction") == -1);
        playUntil(() -> num("screenState") == 7);
        assertEquals(2, num("stage"));
        waitScreen(12);
        keys(-5);
        assertEquals(8, num("screenState"));
    }

    @Test
    public void e_heroesJoinInOrderWithTheirItems() throws Exception {
        // Stage 2's hero(3) grows the party to three with role 3, followed by item(9); stage 3's
        // hero(4) adds the fourth.
        playUntil(() -> GameCanvas.heroes.length == 3 && GameCanvas.heroes[2] != null);
        assertEquals(3, GameCanvas.heroes[2].role);
        waitFor(() -> Globals.bagItems[Globals.bagCount - 1] == 9);
        playUntil(() -> GameCanvas.heroes.length == 4 && GameCanvas.heroes[3] != null);
        assertEquals(3, num("stage"));
        assertEquals(4, GameCanvas.heroes[3].role);
    }

    @Test
    public void f_allSixStagesEndInTheResultAndTheMainMenu() throws Exception {
        // Track 1 is the result music started by stage 6's result(); the game then returns to the
        // main menu with track 0.
        playUntil(() -> GameCanvas.musicPlayer.currentTrack == 1);
        assertEquals(6, num("stage"));
        waitScreen(2);
        assertEquals(0, GameCanvas.musicPlayer.currentTrack);
    }
}
