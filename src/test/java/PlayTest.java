/*
 * Checks a level in play: training, aiming, charging, shots, scoring, hints, pickups, pause and
 * time-out. Each test reaches a level through Game, usually with a short frame delay, then reads
 * rows of the game's sprite table and fields of the game logic. Sprite positions, markerX and
 * markerY are fixed point with 8 fractional bits. Game.watch runs its check about every
 * millisecond while a shot rolls, so a check fails on the first frame it sees go wrong. Tests that
 * need exact values for each frame slow the frames to 60 or 100 ms and step with awaitFrames.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Training and the jobs of a level in play, each driven by keys from the start of the MIDlet. */
class PlayTest {

    /**
     * The pixel column is the fixed-point x shifted right by 8, so 5120 gives 5120 / 256 = 20.
     */
    private static int x(int[] sprite) {
        return sprite[1] >> 8;
    }

    private static int y(int[] sprite) {
        return sprite[2] >> 8;
    }

    @Test
    void newGameTrainsWithADemoShotThenPlaysLevelOne() throws Exception {
        Game game = Game.start();
        game.toTopMenu(false);
        game.choose(0, 0, 5);
        game.pressTo(Game.FIRE, 23);
        // Dialog 20 is the training intro; Select closes it and the demo shot plays.
        game.waitFor(() -> game.is("dialogOpen") && game.intOf("dialogId") == 20, 3000, "the training intro");
        game.press(Game.FIRE);
        game.setFrameDelay(10);
        // The demo ends with dialog 18 after linking at least three balls; the 60 s limit covers
        // the whole demo at a 10 ms frame.
        game.waitFor(() -> game.is("dialogOpen") && game.intOf("dialogId") == 18, 60000, "the training result");
        assertTrue(game.intOf("linkedCount") >= 3);
        // Select starts level 1 in campaign mode, and the record then holds lastLevel 1 with a
        // zero total.
        game.pressTo(Game.FIRE, 12);
        assertEquals(1, game.intOf("levelNumber"));
        assertTrue(game.is("campaignMode"));
        assertEquals(1, game.saved().lastLevel);
        assertEquals(0, game.saved().total);
    }

    @Test
    void minusOneSkipsTheTrainingDemo() throws Exception {
        Game game = Game.startCampaign();
        // Skipping the demo leaves no dialog open; liveBalls counts 3 because rows of size 8
        // (pickups) are left out.
        assertFalse(game.is("dialogOpen"));
        assertEquals(1, game.intOf("levelNumber"));
        assertEquals(3, game.liveBalls());

        // 25 frames make one second of the level's clock.
        int elapsed = game.intOf("elapsedSeconds");
        // Two seconds at the default frame delay may move the level clock by at most 3 seconds.
        Game.sleep(2000);
        assertTrue(game.intOf("elapsedSeconds") - elapsed <= 3);
    }

    @Test
    void aimMarkerPlacesTheCueBallOnWallsAndPassesFlagOneWalls() throws Exception {
        Game game = Game.startCampaign();
        game.setFrameDelay(10);

        // Holding LEFT slides the cue ball to the left wall at x 20, on row 128, aimed at angle 0.
        game.holdUntil(Game.LEFT, () -> x(game.cueBall()) == 20);
        assertEquals(128, y(game.cueBall()));
        assertEquals(0, game.intOf("aimAngleCur"));
        // UP moves it along the wall without changing its x or its angle.
        game.holdUntil(Game.UP, () -> y(game.cueBall()) <= 44);
        assertEquals(20, x(game.cueBall()));
        assertEquals(0, game.intOf("aimAngleCur"));

        // The shot runs right into the divider (flag 1) and bounces off it.
        int[] shot = game.cueBall();
        game.shoot(20);
        boolean[] reversed = new boolean[1];
        game.watch(() -> game.intOf("shotPhase") != 2, () -> {
            // The ball must never reach x 112 while the shot rolls; reversed records any check
            // where it still moves (speed > 0) at angle 180.
            assertTrue(x(shot) < 112, "the ball passed the divider: " + x(shot));
            reversed[0] |= shot[5] > 0 && shot[4] == 180;
        });
        assertTrue(reversed[0]);

        // The marker passes the divider and places the cue ball on the right wall instead.
        game.awaitTurn();
        // The next cue ball's row is kept to show that the move to the right wall leaves it
        // unchanged.
        int row = y(game.cueBall());
        game.holdUntil(Game.RIGHT, () -> x(game.cueBall()) == 124);
        // A marker at 120 px or more shows it got past the divider's column.
        assertTrue(game.intOf("markerX") >> 8 >= 120, "the marker stopped at the divider");
        assertEquals(124, x(game.cueBall()));
        assertEquals(row, y(game.cueBall()));
        assertEquals(180, game.intOf("aimAngleCur"));
    }

    @Test
    void cueBallMayTouchABallButIsNotPlacedNearAPortalNorAcrossARail() throws Exception {
        // Highest level 4, no campaign, hints on.
        Game.Save save = new Game.Save(4, -1, 1);
        Game game = Game.startWith(save);
        game.selectLevel(2);
        game.setFrameDelay(10);
        game.down(Game.LEFT);
        // While LEFT is held on level 2, the cue ball's x must never be within 4 pixels of 40,
        // checked every millisecond until it reaches x 30 or less.
        game.watch(() -> x(game.cueBall()) <= 30,
                () -> assertTrue(Math.abs(x(game.cueBall()) - 40) >= 5, "placed at " + x(game.cueBall())));
        game.up(Game.LEFT);
        game.quitLevel(0);

        game.selectLevel(3);
        game.closeDialogs();
        // On level 3, once the marker is moved up to row 80 or above, the cue ball sits at x 58.
        game.holdUntil(Game.UP, () -> (game.intOf("markerY") >> 8) <= 80);
        assertEquals(58, x(game.cueBall()));
        game.down(Game.RIGHT);
        game.watch(() -> x(game.cueBall()) == 124, () -> {
            int marker = game.intOf("markerX") >> 8;
            // While the marker is between columns 84 and 116, the cue ball must stay at x 80 or
            // less; only after that does it jump to the right wall at x 124, aimed at 180.
            assertTrue(marker < 84 || marker > 116 || x(game.cueBall()) <= 80, "placed across the rail at " + x(game.cueBall()));
        });
        game.up(Game.RIGHT);
        assertEquals(180, game.intOf("aimAngleCur"));
        game.quitLevel(0);

        // A failed shot rests on the bottom wall; the next cue ball slides up to it, one pixel a
        // frame, and may be placed touching it (8 pixels apart) but not overlapping it.
        game.selectLevel(1);
        game.holdUntil(Game.LEFT, () -> x(game.cueBall()) == 20);
        int[] rest = game.cueBall();
        // A one-frame charge gives a shot too weak to clear anything; rest keeps that ball's row,
        // which stays where it stops.
        game.shoot(1);
        game.awaitTurn();
        // DOWN turns the new cue ball to angle 90, then RIGHT brings it within 32 pixels of rest.
        game.holdUntil(Game.DOWN, () -> game.intOf("aimAngleCur") == 90);
        game.holdUntil(Game.RIGHT, () -> x(game.cueBall()) >= x(rest) - 32);
        // At 60 ms a frame, each press below is held for one frame and released for one, so the
        // marker moves one step at a time until it reaches rest's fixed-point x.
        game.setFrameDelay(60);
        game.awaitFrames(5);
        boolean[] held = (boolean[]) Game.field(game.screen, "keyHeld");
        for (int i = 0; i < 100 && game.intOf("markerX") < rest[1]; i++) {
            game.down(Game.RIGHT);
            // Index 5 of keyHeld belongs to RIGHT, as Game.keyIndex maps it.
            game.waitFor(() -> held[5], 1000, "the key");
            game.awaitFrames(1);
            game.up(Game.RIGHT);
            game.awaitFrames(1);
        }
        // The fixed-point gap of 2048 is 8 pixels and 2304 is 9, so the balls must be at least 8
        // and less than 9 pixels apart on the same row.
        int gap = rest[1] - game.cueBall()[1];
        assertEquals(rest[2], game.cueBall()[2]);
        assertTrue(gap >= 2048 && gap < 2304, "placed " + gap / 256.0 + " pixels from the ball");
    }

    @Test
    void selectChargesReleaseShootsAndBallsSlowDownAndBounce() throws Exception {
        Game game = Game.startCampaign();
        game.setFrameDelay(10);

        game.down(Game.FIRE);
        // Holding Select charges the shot (shotPhase 1) until chargeValue reaches 1536.
        game.waitFor(() -> game.intOf("chargeValue") >= 1536, 2000, "charging");
        assertEquals(1, game.intOf("shotPhase"));
        // Pressing LEFT during the charge cancels it: releasing Select then leaves shotPhase 0,
        // resets the charge to 512 and leaves the cue ball at x 58.
        game.press(Game.LEFT);
        game.up(Game.FIRE);
        assertEquals(0, game.intOf("shotPhase"));
        assertEquals(512, game.intOf("chargeValue"));
        assertEquals(58, x(game.cueBall()));

        game.holdUntil(Game.LEFT, () -> x(game.cueBall()) == 20);
        game.holdUntil(Game.UP, () -> y(game.cueBall()) <= 74);
        int[] shot = game.cueBall();
        game.down(Game.FIRE);
        game.awaitFrames(20);
        // Twenty frames of charge give exactly 6656.
        assertEquals(6656, game.intOf("chargeValue"));
        game.up(Game.FIRE);
        game.waitFor(() -> game.intOf("shotPhase") == 2, 2000, "the shot");
        int[] last = {shot[5]};
        boolean[] bounced = new boolean[1];
        // Until the ball stops, its speed (entry 5) must never rise from one check to the next; a
        // bounce is any check where it moves at angle 180 at x 100 or more.
        game.watch(() -> shot[5] == 0, () -> {
            int speed = shot[5];
            assertTrue(speed <= last[0], "speed rose from " + last[0] + " to " + speed);
            last[0] = speed;
            bounced[0] |= speed > 0 && shot[4] == 180 && x(shot) >= 100;
        });
        assertTrue(bounced[0]);
    }

    @Test
    void linkedGroupsScoreByTypeAndSizeAndFailedShotsLeaveTheirBalls() throws Exception {
        // Highest level 11, no hints, so levels 2 to 10 are all on the first page of level select.
        Game.Save save = new Game.Save(11, -1, 0);
        Game game = Game.startWith(save);
        game.setFrameDelay(10);

        game.selectLevel(2);
        // The default aim clears level 2; an event of type 5 in the queue at any check counts as
        // the banner, and the round scores 40.
        game.shoot(20);
        boolean[] banner = new boolean[1];
        game.watch(() -> game.intOf("screenState") != 12, () -> {
            for (int[] event : (int[][]) game.get("eventQueue")) {
                banner[0] |= event[0] == 5;
            }
        });
        assertTrue(banner[0]);
        assertEquals(40, game.intOf("roundScore"));
        game.pressTo(Game.FIRE, 2);

        // Level 9 (entry 8) has a size-2 ball in row 1; clearing the level scores 10 + 75 + 10 =
        // 95.
        game.choose(0, 8, 12);
        assertEquals(2, game.sprites()[1][7]);
        game.winLevel();
        assertEquals(10 + 75 + 10, game.intOf("roundScore"));
        game.pressTo(Game.FIRE, 2);

        game.choose(0, 9, 12);
        // Level 10's row 0 is size 4 and must stay at (58, 88) for the whole shot, compared as x *
        // 1000 + y = 58088; the round scores 50 + 10 + 10 = 70.
        int[] heavy = game.sprites()[0];
        assertEquals(4, heavy[7]);
        game.shoot(20);
        game.watch(() -> game.intOf("screenState") != 12, () -> assertEquals(58 * 1000 + 88, x(heavy) * 1000 + y(heavy)));
        assertEquals(50 + 10 + 10, game.intOf("roundScore"));
        game.pressTo(Game.FIRE, 2);

        game.choose(0, 3, 12);
        // On level 4 a shot from x 30 or less fails: nothing scores, four balls stay live, the
        // shot ball stays in play (state 1), and the next cue ball takes the type targetKind
        // showed at the shot.
        game.holdUntil(Game.LEFT, () -> x(game.cueBall()) <= 30);
        int[] shot = game.cueBall();
        game.shoot(20);
        int hudType = game.intOf("targetKind");
        game.awaitTurn();
        assertEquals(0, game.intOf("roundScore"));
        assertEquals(4, game.liveBalls());
        assertEquals(1, shot[0]);
        assertEquals(hudType, game.cueBall()[6]);
    }

    @Test
    void touchingTheForbiddenBallUndoesTheShotAndALevelIsWonWithOnlyItLeft() throws Exception {
        Game.Save save = new Game.Save(9, -1, 0);
        Game game = Game.startWith(save);
        game.setFrameDelay(10);
        game.selectLevel(8);
        // Copies of rows 0 to 3 are taken before any shot; row 2 has type 0.
        int[][] before = new int[4][];
        for (int i = 0; i < 4; i++) {
            before[i] = game.sprites()[i].clone();
        }
        assertEquals(0, before[2][6]);

        // On the right wall the aim is 90; the launch x is kept to check that the cue ball is put
        // back there.
        game.holdUntil(Game.RIGHT, () -> x(game.cueBall()) >= 117);
        assertEquals(90, game.intOf("aimAngleCur"));
        int launchX = game.cueBall()[1];
        game.shoot(20);
        // stateReset shows that the type-0 ball was touched; after the turn, rows 0 to 2 are back
        // where they were and live, the cue ball is back at its launch x in row 3, and nothing
        // scored.
        game.waitFor(() -> game.is("stateReset"), 10000, "the forbidden ball to be touched");
        game.awaitTurn();
        assertEquals(0, game.intOf("shotPhase"));
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i][1], game.sprites()[i][1]);
            assertEquals(before[i][2], game.sprites()[i][2]);
            assertEquals(1, game.sprites()[i][0]);
        }
        assertEquals(launchX, game.cueBall()[1]);
        assertEquals(3, game.intOf("activeSprite"));
        assertEquals(0, game.intOf("roundScore"));

        game.quitLevel(0);
        // A fresh level 8, played with the default shot, is won with only the type-0 ball left
        // live.
        game.selectLevel(8);
        game.winLevel();
        assertEquals(1, game.liveBalls());
        assertEquals(0, game.sprites()[2][6]);
    }

    @Test
    void hintDialogsShowOnFirstSightWhileHintsAreOn() throws Exception {
        // With hints off in the record, level 7 opens with no dialog and no hint bits.
        Game.Save save = new Game.Save(8, -1, 0);
        Game game = Game.startWith(save);
        game.setFrameDelay(10);
        game.selectLevel(7);
        game.frames(20);
        assertFalse(game.is("dialogOpen"));
        assertEquals(0, game.intOf("hintBits"));

        // Pause entry 2 turns hints on, then entry 0 resumes the level.
        game.pressTo(Game.SOFT_RIGHT, 1);
        game.choose(0, 2, 1);
        assertEquals(1, game.intOf("hintsEnabled"));
        game.choose(2, 0, 12);
        game.winLevel();
        game.pressTo(Game.FIRE, 2);

        // Level 4 now shows dialog 9; the '5' key maps to the same keyHeld index as Select in
        // Game.keyIndex but does not close it, and the level clock stays still for 60 frames while
        // it is open.
        game.choose(0, 3, 12);
        assertTrue(game.is("dialogOpen"));
        assertEquals(9, game.intOf("dialogId"));
        int elapsed = game.intOf("elapsedSeconds");
        game.press('5');
        game.frames(60);
        assertTrue(game.is("dialogOpen"));
        assertEquals(elapsed, game.intOf("elapsedSeconds"));
        // Select closes the dialog without starting a charge.
        game.press(Game.FIRE);
        assertFalse(game.is("dialogOpen"));
        assertEquals(0, game.intOf("shotPhase"));
    }

    @Test
    void pickupAppearsAfterTwentyFiveSecondsAndPaysOutWhenTouched() throws Exception {
        Game game = Game.startCampaign();
        game.setFrameDelay(4);

        // A shot made within the first 25 seconds leaves no pickup.
        game.holdUntil(Game.LEFT, () -> x(game.cueBall()) <= 30);
        game.shoot(20);
        game.awaitTurn();
        assertTrue(game.intOf("elapsedSeconds") <= 25);
        assertEquals(0, game.intOf("pickupCount"));

        // After 26 seconds, the next shot from x 40 or more ends with one pickup at (100, 58),
        // compared as x * 1000 + y = 100058, and a dialog about it.
        game.waitFor(() -> game.intOf("elapsedSeconds") > 26, 60000, "26 seconds");
        game.holdUntil(Game.RIGHT, () -> x(game.cueBall()) >= 40);
        game.shoot(20);
        game.awaitTurn();
        assertEquals(1, game.intOf("pickupCount"));
        int[] pickup = null;
        for (int[] sprite : game.sprites()) {
            if (sprite[0] != 0 && sprite[7] == 8) {
                pickup = sprite;
            }
        }
        assertEquals(100 * 1000 + 58, x(pickup) * 1000 + y(pickup));
        // The pickup's type entry picks which payout is checked at the end.
        int kind = pickup[6];
        assertTrue(game.is("dialogOpen"));
        // Slow frames from here, so the pickup (150 frames to live) is still there for the shot.
        game.setFrameDelay(100);
        game.closeDialogs();

        // From x 99 or more the shot runs up through the pickup.
        game.holdUntil(Game.RIGHT, () -> x(game.cueBall()) >= 99);
        // Frame by frame, the ball that collects the pickup still moves its full step that frame.
        int[] ball = game.cueBall();
        game.shoot(20);
        int y = ball[2];
        // y holds the ball's fixed-point row from the frame before the pickup was collected, so y
        // - ball[2] is its last step.
        for (int frame = 0; frame < 100 && game.intOf("pickupCount") == 1; frame++) {
            y = ball[2];
            game.awaitFrames(1);
            Game.sleep(40);
        }
        // That step must be at least the ball's speed entry.
        assertTrue(y - ball[2] >= ball[5], "the ball stopped at the pickup: " + (y - ball[2]) + " < " + ball[5]);
        game.setFrameDelay(4);
        game.awaitTurn();
        assertEquals(0, game.intOf("pickupCount"));
        // Kinds 0 to 2 add 10 * (kind + 1) seconds, so 10, 20 or 30; kind 3 lengthens the guide to
        // 176; any other kind sets the magnet going.
        if (kind <= 2) {
            game.waitFor(() -> game.intOf("bonusTime") != 0, 5000, "the seconds to be added");
            assertEquals(10 * (kind + 1), game.intOf("bonusTime"));
        } else if (kind == 3) {
            assertEquals(176, game.intOf("guideLength"));
        } else {
            assertTrue(game.intOf("magnetState") > 0);
        }
    }

    @Test
    void pauseMenuResumesTogglesAndQuitsRecordingTheCampaignScore() throws Exception {
        // Level 2 is saved as the campaign, with hints on and a total of 500.
        Game.Save save = new Game.Save(2, 2, 1);
        save.total = 500;
        Game game = Game.startWith(save);
        game.continueCampaign();
        assertEquals(2, game.intOf("levelNumber"));
        game.frames(30);

        game.pressTo(Game.SOFT_RIGHT, 1);
        int elapsed = game.intOf("elapsedSeconds");
        // menuItems is read only once, yet its labels are checked after each toggle, so the game
        // changes this same array.
        String[][][] items = (String[][][]) game.get("menuItems");
        assertEquals("MUSIC OFF", items[1][1][0]);
        // Entry 1 reads MUSIC OFF while music is off; Select turns music on and the label to MUSIC
        // ON, and a second Select turns music off again.
        game.choose(0, 1, 1);
        assertEquals("MUSIC ON", items[1][1][0]);
        game.press(Game.FIRE);
        assertEquals(0, game.intOf("musicEnabled"));
        // Entry 2 turns hints off and saves the change at once.
        game.choose(1, 2, 1);
        assertEquals("HINTS OFF", items[1][2][0]);
        assertEquals(0, game.saved().hints);
        // Fifty paused frames leave the level clock where it was.
        game.frames(50);
        assertEquals(elapsed, game.intOf("elapsedSeconds"));
        game.choose(2, 0, 12);
        assertEquals(4, game.liveBalls());

        // Hiding the canvas pauses the level (screen 1); showing it again keeps the pause.
        game.hide();
        game.waitForScreen(1, 2000);
        game.show();
        // Quit asks with menuSource 1; the default answer stays paused, while Yes goes to the
        // table with the saved 500 in row 0, open for a name.
        game.choose(0, 3, 7);
        assertEquals(1, game.intOf("menuSource"));
        game.pressTo(Game.FIRE, 1);
        game.choose(0, 3, 7);
        game.press(Game.UP);
        game.pressTo(Game.FIRE, 14);
        assertEquals(500, ((int[]) game.get("highScores"))[0]);
        assertEquals(0, game.intOf("selectedSlot"));
    }

    @Test
    void timeOutOffersARetryThenEndsTheCampaignOrReturnsToTheList() throws Exception {
        // Highest level 2, no campaign, hints on.
        Game.Save save = new Game.Save(2, -1, 1);
        Game game = Game.startWith(save);
        game.newCampaign();
        // A 1 ms frame runs level 1's clock out to the time-out screen, 19.
        game.setFrameDelay(1);
        game.waitForScreen(19, 60000);
        // Select opens a question with menuSource 3; its default answer replays level 1 with more
        // than 100 on timeLeft.
        game.pressTo(Game.FIRE, 7);
        assertEquals(3, game.intOf("menuSource"));
        game.pressTo(Game.FIRE, 12);
        assertEquals(1, game.intOf("levelNumber"));
        assertTrue(game.intOf("timeLeft") > 100);

        game.waitForScreen(19, 60000);
        game.pressTo(Game.FIRE, 7);
        // The other answer ends the campaign on screen 20 and then reaches the top menu; level 1
        // stays saved as lastLevel.
        game.press(Game.DOWN);
        game.pressTo(Game.FIRE, 20);
        game.pressTo(Game.FIRE, 0);
        assertEquals(1, game.saved().lastLevel);

        // From level select, the same answer returns to the level list (screen 2) instead.
        game.selectLevel(1);
        game.waitForScreen(19, 60000);
        game.pressTo(Game.FIRE, 7);
        game.press(Game.DOWN);
        game.pressTo(Game.FIRE, 2);
    }

    @Test
    void aFullTableEndsTheLevelOnItsOwnPage() throws Exception {
        // Level 49 is saved as the campaign with hints off, and it starts with 63 live balls.
        Game.Save save = new Game.Save(49, 49, 0);
        Game game = Game.startWith(save);
        game.continueCampaign();
        game.setFrameDelay(10);
        assertEquals(63, game.liveBalls());
        game.holdUntil(Game.LEFT, () -> x(game.cueBall()) == 20);
        // A one-frame charge from the left wall; afterwards the cue ball is row 63 of the sprite
        // table.
        game.shoot(1);
        game.awaitTurn();

        // Frame by frame, the last slot's ball is turned against the right wall and left there
        // that frame, like any other ball.
        assertEquals(63, game.intOf("activeSprite"));
        game.holdUntil(Game.UP, () -> y(game.cueBall()) <= 110);
        int[] ball = game.cueBall();
        game.setFrameDelay(100);
        game.shoot(20);
        // At 100 ms a frame, the loop checks once a frame until the angle leaves 0; by then the
        // ball is at angle 180 at x 124.
        for (int frame = 0; frame < 100 && ball[4] == 0; frame++) {
            game.awaitFrames(1);
            Game.sleep(40);
        }
        assertEquals(180, ball[4]);
        assertEquals(124, x(ball));
        game.setFrameDelay(10);
        game.awaitTurn();
        // After the turn the level ends on screen 24, and Select goes to the top menu.
        game.waitForScreen(24, 5000);
        game.pressTo(Game.FIRE, 0);
    }
}
