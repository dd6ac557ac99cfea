package org.brileren.puzzleforadults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: the stand-in question server comes up,
 * MainActivity starts from the launcher, opens Game, and what both screens show is printed.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Start has no @BeforeClass, so it starts and stops the shared server itself; finally
        // frees the port even when a step throws.
        PuzzleAppTest.startServer();
        try {
            MainActivity main = PuzzleAppTest.startMain().get();
            System.out.println(ShadowToast.getTextOfLatestToast());
            for (int id : new int[]{R.id.countQuestion, R.id.countanswer, R.id.rightQuest}) {
                System.out.println(PuzzleAppTest.text(main, id));
            }
            Game game = PuzzleAppTest.openGame(main);
            System.out.println(PuzzleAppTest.text(game, R.id.nmquestion) + ": " + PuzzleAppTest.text(game, R.id.question));
        } finally {
            PuzzleAppTest.stopServer();
        }
    }
}
