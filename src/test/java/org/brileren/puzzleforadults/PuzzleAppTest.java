/*
 * Drives the app under Robolectric against a local HTTP question server, which a class-level hook
 * starts on a free loopback port while pointing the JVM's HTTP proxy settings at it so the app's
 * requests land there. Helpers launch MainActivity from the launcher intent and pump the main
 * looper until the download's toast appears, open Game through its start button, and read view
 * text, visibility and rows of the tests table. Each test then checks what the screens show and
 * what the database stores after downloading, answering, reloading or erasing. The server is
 * shared by the whole class and stopped once after the last test.
 */
package org.brileren.puzzleforadults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import questionserver.QuestionServer;

/** What the app does, run as the launcher starts it, against the stand-in question server. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleAppTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound address on
        // the next lines.
        server = QuestionServer.start(0);
        // With the proxy host and port set, plain HTTP URLs opened through java.net go to this
        // server, which serves the path the app requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        // A delay of zero closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Asserting the launch intent's target makes a manifest change that moves the launcher away
     * from MainActivity fail here; setup() runs create, start and resume, then the wait lets the
     * first download finish and show its toast.
     */
    static ActivityController<MainActivity> startMain() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        awaitToasts(1);
        return controller;
    }

    /** Waits for the download's toast, running what its thread hands to the main thread. */
    static void awaitToasts(int count) {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, and returns without
        // failing if the count is never reached, leaving that to later assertions; idling the main
        // looper runs what the download thread posted, which is how its toast appears.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the interruption into a test failure, since the method declares no checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    static Game openGame(MainActivity main) {
        main.findViewById(R.id.startGame).performClick();
        // The click only records the intent; taking it here gives the Game built below the same
        // extras MainActivity put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Game.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Game.class, intent).setup().get();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static long rows(MainActivity main) {
        return DatabaseUtils.queryNumEntries(main.dbHelper.getReadableDatabase(), "tests");
    }

    /** Answers the question on screen with the given button, checks what Game shows and stores. */
    static boolean answer(Game game, int button) {
        // The number view shows "вопрос №" then the question's id, so stripping the prefix leaves
        // the id that selects its row.
        String id = text(game, R.id.nmquestion).replace("вопрос №", "");
        game.findViewById(button).performClick();
        Cursor c = game.dbHelper.getReadableDatabase().rawQuery(
                "select answer, answerText, answerUser from tests where id = ?", new String[]{id});
        c.moveToFirst();
        // A stored answer of 1 means yes: pressing yes on answer 1, or no on answer 0, gives true
        // == true or false == false, so the choice counts as right.
        boolean right = (c.getInt(0) == 1) == (button == R.id.yes);
        // answerUser becomes 2 for a right answer and 3 for a wrong one; 1 marks a question still
        // unanswered, as the later queries expect.
        assertEquals(right ? 2 : 3, c.getInt(2));
        assertEquals(right ? "ВЕРНО!!!" : "НЕ ВЕРНО!!!", text(game, R.id.question));
        assertEquals("ответ №" + id, text(game, R.id.nmquestion));
        assertEquals(c.getString(1), text(game, R.id.answer));
        assertTrue(shown(game, R.id.next) && shown(game, R.id.answer) && !shown(game, R.id.yes));
        // Moving on here lets the next call start from a fresh question screen.
        game.findViewById(R.id.next).performClick();
        return right;
    }

    @Test
    public void startDownloadsEveryQuestionUnanswered() {
        // Records the thread that asks the server: a slow server must not block the main thread.
        final List<Thread> askers = new ArrayList<>();
        // Kept both to delegate each lookup to and to restore afterwards.
        final ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Each URL the app opens passes through select on the thread that opens it, so the
                // first entry shows which thread did the fetch.
                askers.add(Thread.currentThread());
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        MainActivity main;
        try {
            main = startMain().get();
        } finally {
            // Restoring in finally keeps the recording selector from outliving this test even if
            // the start fails.
            ProxySelector.setDefault(proxies);
        }
        assertNotEquals(Looper.getMainLooper().getThread(), askers.get(0));
        // The first download into an empty database brings all five questions, none answered yet,
        // so the share right is 0%.
        assertEquals("Всего вопросов в базе: 5", text(main, R.id.countQuestion));
        assertEquals("Получено 5 новых вопросов!", ShadowToast.getTextOfLatestToast());
        assertEquals("Решено вопросов: 0", text(main, R.id.countanswer));
        assertEquals("Правильно: 0 (0%)", text(main, R.id.rightQuest));
    }

    @Test
    public void getNewQuestionAsksFromLastSiteId() {
        MainActivity main = startMain().get();
        // The server has nothing past the highest stored id and answers with its -1 marker, so the
        // app toasts that nothing is new and the row count stays at 5.
        main.findViewById(R.id.getNewQuestion).performClick();
        awaitToasts(2);
        assertEquals("К сожалению для Вас нет новых вопросов!", ShadowToast.getTextOfLatestToast());
        assertEquals(5, rows(main));
    }

    @Test
    public void withoutNetworkNothingIsRequestedAndGameHasNoQuestion() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat itself as offline: it toasts, requests
        // nothing, and Game finds no question to show.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = startMain().get();
        assertEquals("Проверьте подключение к интернету!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(main));
        Game game = openGame(main);
        assertTrue(shown(game, R.id.successAllQuestions) && !shown(game, R.id.yes) && !shown(game, R.id.no));
    }

    @Test
    public void startGameOpensGameWithQuestionAndBanner() {
        Game game = openGame(startMain().get());
        String id = text(game, R.id.nmquestion).replace("вопрос №", "");
        Cursor c = game.dbHelper.getReadableDatabase().rawQuery(
                "select question from tests where id = ? and answerUser = 1", new String[]{id});
        assertTrue(c.moveToFirst());
        assertEquals(c.getString(0), text(game, R.id.question));
        assertTrue(shown(game, R.id.yes) && shown(game, R.id.no) && !shown(game, R.id.successAllQuestions));
        LinearLayout admob = game.findViewById(R.id.admob);
        // Game puts the banner in as the first child of the admob layout.
        assertTrue(admob.getChildAt(0) instanceof AdView);
    }

    @Test
    public void answeringEveryQuestionEndsTheQuiz() {
        Game game = openGame(startMain().get());
        int right = 0;
        // Two of the five stored answers are yes, so one yes and four no give right and wrong.
        int[] buttons = {R.id.yes, R.id.no, R.id.no, R.id.no, R.id.no};
        for (int button : buttons) {
            right += answer(game, button) ? 1 : 0;
        }
        // At least one right and one wrong answer show that both outcomes were reached.
        assertNotEquals(0, right);
        assertNotEquals(buttons.length, right);
        assertTrue(shown(game, R.id.successAllQuestions));
        assertTrue(!shown(game, R.id.yes) && !shown(game, R.id.no) && !shown(game, R.id.later));
    }

    @Test
    public void statisticsFollowAnswersAndResetClearsThem() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        Game game = openGame(main);
        int right = (answer(game, R.id.yes) ? 1 : 0) + (answer(game, R.id.no) ? 1 : 0);
        // Pausing and resuming brings the main screen back as after returning from Game, before
        // its counts are read.
        controller.pause().resume();
        assertEquals("Решено вопросов: 2", text(main, R.id.countanswer));
        // With two answers each right one is worth 50%, so one right reads "Правильно: 1 (50%)".
        assertEquals("Правильно: " + right + " (" + right * 50 + "%)", text(main, R.id.rightQuest));

        main.findViewById(R.id.eraseDb).performClick();
        assertEquals("Решено вопросов: 0", text(main, R.id.countanswer));
        assertEquals("Правильно: 0 (0%)", text(main, R.id.rightQuest));
        // Erasing keeps all five questions and marks every one unanswered again.
        assertEquals(5, DatabaseUtils.queryNumEntries(main.dbHelper.getReadableDatabase(), "tests", "answerUser = 1"));
    }
}
