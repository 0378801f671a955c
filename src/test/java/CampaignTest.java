/*
 * Checks the campaign's path from level to level and from one run of the MIDlet to the next. Each
 * test seeds or empties the record store through Game, drives the MIDlet with keys to a given
 * screenState, then reads the game's fields and the saved record back. The screens used are the
 * ones Game's helpers use: 12 is a level in play, 18 the won-level screen, 1 pause, 7 a yes/no
 * question and 14 the high-score table. Game.saved decodes record 1 afresh on each call, so a
 * check that follows a save made without a key press first polls for it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The campaign's flow across levels and runs, each driven by keys from the start of the MIDlet. */
class CampaignTest {

    /** Select ends the name entry of a new high score; the table stays on show. */
    private static void saveName(Game game) {
        game.press(Game.FIRE);
        // selectedSlot goes back to -1 once no row is being edited, which is how the end of the
        // save is seen; tests read the names only after this.
        game.waitFor(() -> game.intOf("selectedSlot") == -1, 2000, "the name to be saved");
    }

    @Test
    void wonLevelShowsResultsThenTheNextLevelAndSavesIt() throws Exception {
        Game game = Game.startCampaign();
        // frameDelay is a static field of the screen class; Game's frames(n) sleeps n times it, so
        // a 10 ms frame shortens the shot and every wait below.
        game.setFrameDelay(10);
        game.winLevel();
        // Select leaves the won-level screen for screen 27, and Back (SOFT_RIGHT) from there
        // starts the next level.
        game.pressTo(Game.FIRE, 27);
        game.pressTo(Game.SOFT_RIGHT, 12);
        assertEquals(2, game.intOf("levelNumber"));
        // The running total after level 1 is 230, and the saved total below must match it.
        assertEquals(30 + 200, game.intOf("totalScore"));
        Game.Save saved = game.saved();
        // Both the level to continue from and the highest level reached move to 2; stars are
        // indexed by level, with index 0 unused by Save.
        assertEquals(2, saved.lastLevel);
        assertEquals(2, saved.maxLevel);
        assertEquals(230, saved.total);
        assertEquals(3, saved.stars[1]);
    }

    @Test
    void chapterPageComesBeforeLevelEleven() throws Exception {
        // Level 10 is saved as both the highest level and the one to continue from, with hints off
        // (third argument 0), so no hint dialog needs closing first.
        Game.Save save = new Game.Save(10, 10, 0);
        Game game = Game.startWith(save);
        game.continueCampaign();
        game.setFrameDelay(10);
        game.winLevel();
        game.pressTo(Game.FIRE, 27);
        // After the results, Select shows screen 21, the chapter page, instead of going straight
        // into level 11; the flag is saved without a further key press, so the test polls the
        // record until it changes from 0.
        game.pressTo(Game.FIRE, 21);
        game.waitFor(() -> game.saved().chapters != 0, 5000, "the chapter flag to be saved");
        assertEquals(1 << 1, game.saved().chapters);
        game.pressTo(Game.FIRE, 12);
        assertEquals(11, game.intOf("levelNumber"));
        // Starting level 11 from the chapter page also records it as the level to continue from.
        assertEquals(11, game.saved().lastLevel);
    }

    @Test
    void finaleFollowsLevelFiftyThenTheHighScoreCheck() throws Exception {
        Game.Save save = new Game.Save(50, 50, 0);
        // The total carried into level 50 makes the expected top score 1000 + 70 + 200 = 1270.
        save.total = 1000;
        Game game = Game.startWith(save);
        game.continueCampaign();
        game.setFrameDelay(10);
        game.winLevel();
        game.pressTo(Game.FIRE, 27);
        // After level 50's results, Select shows the finale (screen 22), and lastLevel is already
        // -1, so no campaign is left to continue.
        game.pressTo(Game.FIRE, 22);
        assertEquals(-1, game.intOf("lastLevel"));
        // The left soft key does not leave the finale: five frames later the screen is still 22,
        // and only Select goes on to the high-score table.
        game.press(Game.SOFT_LEFT);
        game.frames(5);
        assertEquals(22, game.intOf("screenState"));
        game.pressTo(Game.FIRE, 14);
        // The run's score lands in row 0, and that row is open for a name.
        assertEquals(0, game.intOf("selectedSlot"));
        assertEquals(1000 + 70 + 200, ((int[]) game.get("highScores"))[0]);
    }

    @Test
    void nameEntryEditsTheNewRowAndSavesTheTable() throws Exception {
        Game.Save save = new Game.Save(2, 2, 1);
        save.total = 1000;
        save.names = new String[] {"AAAA", "BBBB", "ANON", "ANON", "ANON"};
        // The total of 1000 ties with BBBB's; the new score goes above the older equal one, so
        // selectedSlot is 1 and BBBB moves down to row 2.
        save.scores = new int[] {2000, 1000, 0, 0, 0};
        Game game = Game.startWith(save);
        game.continueCampaign();
        game.quitLevel(14);
        assertEquals(1, game.intOf("selectedSlot"));

        // Starting from ANON, UP turns A into Z, RIGHT and DOWN turn the second letter N into O,
        // the third RIGHT stays on the fourth letter so UP turns N into M, then two LEFTs and DOWN
        // turn O into P: ZPOM.
        game.press(Game.UP, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP, Game.LEFT, Game.LEFT, Game.DOWN);
        saveName(game);
        Game.Save saved = game.saved();
        assertArrayEquals(new String[] {"AAAA", "ZPOM", "BBBB", "ANON", "ANON"}, saved.names);
        assertArrayEquals(new int[] {2000, 1000, 1000, 0, 0}, saved.scores);
        // Select on the table, with no row being edited, returns to the top menu (screen 0).
        game.pressTo(Game.FIRE, 0);
    }

    @Test
    void continueResumesTheSavedCampaignAndNewGameAsksFirst() throws Exception {
        Game.Save save = new Game.Save(3, 3, 0);
        save.total = 230;
        Game game = Game.startWith(save);
        // With a campaign saved, the play menu opens on entry 0 (Continue); without one it opens
        // on entry 1, as MenuTest checks.
        game.choose(0, 0, 5);
        assertEquals(0, game.intOf("menuSelection"));
        // New game asks first when a campaign is saved (menuSource 6); Select on the default
        // answer returns to the play menu and keeps the campaign.
        game.choose(0, 1, 7);
        assertEquals(6, game.intOf("menuSource"));
        game.pressTo(Game.FIRE, 5);

        // Continue resumes level 3 with the saved total of 230.
        game.choose(0, 0, 12);
        assertEquals(3, game.intOf("levelNumber"));
        assertEquals(230, game.intOf("totalScore"));
        // Quitting opens the table for a name; once it is saved, Select reaches the top menu.
        game.quitLevel(14);
        saveName(game);
        game.pressTo(Game.FIRE, 0);

        game.choose(0, 0, 5);
        game.choose(0, 1, 7);
        // UP moves the question to the other answer; Select then starts training (screen 23), and
        // the left soft key skips its demo to level 1.
        game.press(Game.UP);
        game.pressTo(Game.FIRE, 23);
        game.closeDialogs();
        game.pressTo(Game.SOFT_LEFT, 12);
        assertEquals(1, game.intOf("levelNumber"));
        // The new campaign restarts at level 1 with a zero total, but the highest level reached
        // stays at 3.
        assertEquals(1, game.saved().lastLevel);
        assertEquals(0, game.saved().total);
        assertEquals(3, game.saved().maxLevel);
    }

    @Test
    void levelSelectOffersBeatenLevelsAndKeepsTheBestStars() throws Exception {
        // lastLevel -1 means no campaign, so the play menu's selection starts at 1 and Select
        // level is one DOWN away.
        Game.Save save = new Game.Save(13, -1, 0);
        Game game = Game.startWith(save);
        game.choose(0, 0, 5);
        game.choose(1, 2, 6);
        // The page list has two entries, and DOWN from the second wraps to the first.
        game.press(Game.DOWN);
        assertEquals(1, game.intOf("menuSelection"));
        game.press(Game.DOWN);
        assertEquals(0, game.intOf("menuSelection"));
        // The second page's level list also has two entries, with the same wrap.
        game.choose(0, 1, 2);
        game.press(Game.DOWN);
        assertEquals(1, game.intOf("menuSelection"));
        game.press(Game.DOWN);
        assertEquals(0, game.intOf("menuSelection"));
        // Back returns from the level list to the page list (screen 6).
        game.pressTo(Game.SOFT_RIGHT, 6);

        game.choose(0, 0, 2);
        // Played from level select, a win returns to the level list (screen 2) instead of the
        // results.
        game.choose(0, 1, 12);
        game.setFrameDelay(10);
        game.winLevel();
        game.pressTo(Game.FIRE, 2);
        game.waitFor(() -> game.saved().stars[2] != 0, 5000, "the stars to be saved");
        assertEquals(3, game.saved().stars[2]);
        // Winning an old level leaves the highest level reached at 13.
        assertEquals(13, game.saved().maxLevel);

        game.choose(0, 1, 12);
        // A 2 ms frame runs the level clock past 61 seconds before the second win, which still
        // leaves 3 stars, both in the record and in the game's starRatings.
        game.setFrameDelay(2);
        game.waitFor(() -> game.intOf("elapsedSeconds") > 61, 60000, "61 seconds");
        game.setFrameDelay(10);
        game.winLevel();
        game.pressTo(Game.FIRE, 2);
        assertEquals(3, game.saved().stars[2]);
        byte[] stars = (byte[]) game.get("starRatings");
        assertEquals(3, stars[2]);

        // The same Save, raised to level 50, seeds a new run; selectLevel reaches it on page (50 -
        // 1) / 10 = 4, entry (50 - 1) % 10 = 9.
        save.maxLevel = 50;
        Game all = Game.startWith(save);
        all.selectLevel(50);
        assertEquals(50, all.intOf("levelNumber"));
    }

    @Test
    void savedProgressIsReadBackAtTheNextStart() throws Exception {
        // Level 3 is saved with hints on and chapter bit 1 already set.
        Game.Save save = new Game.Save(3, 3, 1);
        save.chapters = 1 << 1;
        Game game = Game.startWith(save);
        game.continueCampaign();
        game.setFrameDelay(10);
        // With hints on, level 3 opens with dialog 14.
        assertEquals(14, game.intOf("dialogId"));
        game.winLevel();
        game.pressTo(Game.FIRE, 27);
        game.pressTo(Game.FIRE, 12);
        // Level 4 shows dialog 9 some time after the level starts, so the test waits for it.
        game.waitFor(() -> game.is("dialogOpen"), 5000, "the hint");
        assertEquals(9, game.intOf("dialogId"));
        game.closeDialogs();
        // The test pauses, turns hints off with pause entry 2 (the pause screen stays up), then
        // chooses Quit and confirms it with Yes.
        game.pressTo(Game.SOFT_RIGHT, 1);
        game.choose(0, 2, 1);
        game.choose(2, 3, 7);
        game.press(Game.UP);
        game.pressTo(Game.FIRE, 14);
        saveName(game);
        int total = game.intOf("totalScore");

        // restart stops this run and starts the MIDlet again on the same record store, so each
        // value below comes from what this run saved.
        Game next = game.restart();
        assertEquals(4, next.intOf("maxLevel"));
        assertEquals(4, next.intOf("lastLevel"));
        assertEquals(0, next.intOf("hintsEnabled"));
        // The hint bits saved in this run read back as 0x20 | 1 = 33, although the seed had 0.
        assertEquals(0x20 | 1, next.intOf("hintBits"));
        assertEquals(1 << 1, next.intOf("chapterFlags"));
        assertEquals(total, ((int[]) next.get("highScores"))[0]);
        assertEquals(3, ((byte[]) next.get("starRatings"))[3]);
    }
}
