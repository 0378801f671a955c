/*
 * Checks the top menu and the screens it leads to. Each test starts the MIDlet through Game, on an
 * empty record store or one seeded with a Save, moves through the menus with keys, and reads
 * screenState, the menu fields and the saved record. A yes/no question is screen 7, and its
 * menuSource tells which job asked it. The default answer goes back without acting; UP moves to
 * the answer that acts.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, each driven by keys from the start of the MIDlet. */
class MenuTest {

    @Test
    void musicQuestionSetsMusicThenTitleThenTopMenu() throws Exception {
        Game game = Game.start();
        // Select on the music question's default answer turns music on and reaches the title
        // (screen 13).
        game.pressTo(Game.FIRE, 13);
        assertEquals(1, game.intOf("musicEnabled"));
        // The renderer's first PNG image is loaded for the title and dropped once the left soft
        // key reaches the top menu; music is not playing at that point.
        Image[] images = (Image[]) Game.field(Game.field(game.screen, "renderer"), "pngImages");
        assertNotNull(images[0]);
        game.pressTo(Game.SOFT_LEFT, 0);
        assertNull(images[0]);
        assertFalse(game.is("musicOn"));

        game = Game.start();
        // DOWN moves to the other answer, and the left soft key answers too, leaving music off.
        game.press(Game.DOWN);
        game.pressTo(Game.SOFT_LEFT, 13);
        assertEquals(0, game.intOf("musicEnabled"));
    }

    @Test
    void playMenuHidesContinueWithoutCampaign() throws Exception {
        Game game = Game.start();
        game.toTopMenu(false);
        game.choose(0, 0, 5);
        // Without a saved campaign the play menu starts on entry 1, and DOWN and UP wrap between
        // entries 1 and 2 only, so Continue is never reached.
        assertEquals(1, game.intOf("menuSelection"));
        game.press(Game.DOWN);
        assertEquals(2, game.intOf("menuSelection"));
        game.press(Game.DOWN);
        assertEquals(1, game.intOf("menuSelection"));
        game.press(Game.UP);
        assertEquals(2, game.intOf("menuSelection"));
        game.pressTo(Game.SOFT_RIGHT, 0);
    }

    @Test
    void textPagesShowScrollAndClose() throws Exception {
        Game game = Game.start();
        game.toTopMenu(false);
        // Each pair is a top-menu entry and the text-page screen it opens; page 25 closes with
        // Back, the others with Select.
        int[][] pages = {{1, 11}, {4, 25}, {5, 26}};
        for (int[] page : pages) {
            game.choose(0, page[0], page[1]);
            assertEquals(0, game.intOf("dialogScroll"));
            game.press(Game.DOWN, Game.DOWN);
            assertEquals(2, game.intOf("dialogScroll"));
            game.press(Game.UP);
            assertEquals(1, game.intOf("dialogScroll"));
            game.pressTo(page[1] == 25 ? Game.SOFT_RIGHT : Game.FIRE, 0);
        }
    }

    @Test
    void highScoreTableShowsAndCloses() throws Exception {
        Game game = Game.start();
        game.toTopMenu(false);
        game.choose(0, 2, 14);
        // Opened from the menu, the table has no row being edited.
        assertEquals(-1, game.intOf("selectedSlot"));
        game.pressTo(Game.FIRE, 0);
    }

    @Test
    void optionsToggleAndClearThroughTheirPrompts() throws Exception {
        Game.Save seeded = new Game.Save();
        seeded.names[0] = "BEST";
        seeded.scores[0] = 900;
        seeded.stars[3] = 2;
        Game game = Game.startWith(seeded);
        game.choose(0, 3, 4);

        // startWith leaves music off, so Select on the first option turns it on.
        game.press(Game.FIRE);
        assertEquals(1, game.intOf("musicEnabled"));
        // The hints toggle is written to the record at once, in each direction.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(0, game.intOf("hintsEnabled"));
        assertEquals(0, game.saved().hints);
        game.press(Game.FIRE);
        assertEquals(1, game.saved().hints);

        // Clear scores asks with menuSource 2; its default answer keeps the seeded 900.
        game.choose(1, 2, 7);
        assertEquals(2, game.intOf("menuSource"));
        game.pressTo(Game.FIRE, 4);
        assertEquals(900, game.saved().scores[0]);
        game.choose(0, 2, 7);
        // Yes clears both the scores and the names, then Select leaves screen 17 for the top menu.
        game.press(Game.UP);
        game.pressTo(Game.FIRE, 17);
        assertArrayEquals(new int[5], game.saved().scores);
        assertEquals("ANON", game.saved().names[0]);
        game.pressTo(Game.FIRE, 0);

        game.choose(0, 3, 4);
        // Clear stars asks with menuSource 5; the stars stay until Yes, which zeroes every entry.
        game.choose(0, 3, 7);
        assertEquals(5, game.intOf("menuSource"));
        assertEquals(2, game.saved().stars[3]);
        game.press(Game.UP);
        game.pressTo(Game.FIRE, 0);
        assertArrayEquals(new byte[51], game.saved().stars);
    }

    @Test
    void quitAsksThenSavesAndEndsTheMidlet() throws Exception {
        Game game = Game.start();
        game.toTopMenu(false);
        game.choose(0, 6, 7);
        // The quit question has menuSource 0; its default answer returns to the menu and writes
        // nothing, so no record exists yet.
        assertEquals(0, game.intOf("menuSource"));
        game.pressTo(Game.FIRE, 0);
        assertNull(game.saved());

        game.choose(0, 6, 7);
        game.press(Game.UP);
        // The left soft key confirms Yes: the MIDlet ends, quitFlag is set and a record is written
        // with no campaign (lastLevel -1).
        game.press(Game.SOFT_LEFT);
        game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000, "the MIDlet to end");
        assertEquals(1, game.intOf("quitFlag"));
        assertEquals(-1, game.saved().lastLevel);
    }
}
