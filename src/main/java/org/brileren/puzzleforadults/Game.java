/*
 * Runs the quiz screen: shows one randomly chosen unanswered question at a time from the local
 * tests table and records the player's verdict. newQuestion queries a row whose answerUser is 1
 * and binds the yes, no and later buttons to closures over that open cursor. Each answer handler
 * writes answerUser 2 for a correct guess or 3 for a wrong one, then arms the next button, which
 * closes the cursor and calls newQuestion again. When no unanswered row remains, the choice
 * buttons hide and the completion message shows.
 */
package org.brileren.puzzleforadults;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Game extends Activity {

    /**
     * Shared by every answer on this screen; the only key ever put is answerUser, so each put
     * replaces the previous question's value before the update runs.
     */
    ContentValues cv = new ContentValues();
    DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        //показываем рекламу
        AdView adview = new AdView(this);
        // The banner is created in code, placed into the admob LinearLayout from the layout, and
        // then loads with a default request.
        adview.setAdSize(AdSize.SMART_BANNER);
        adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
        layout.addView(adview);
        AdRequest adreq = new AdRequest.Builder().build();
        adview.loadAd(adreq );

        // The first question appears as soon as the screen is built; later ones come from the
        // later and next handlers.
        newQuestion();

    }

    //новый вопрос
    public void newQuestion(){
        // Each call resets the screen to question mode: answer text and next are hidden and yes
        // and no are shown, so a next listener left from the previous question can't be tapped
        // until a new answer sets it.
        Log.d("myLog","newQuestion");

        final TextView nmquestion = (TextView) findViewById(R.id.nmquestion);
        final TextView question = (TextView) findViewById(R.id.question);
        question.setTextColor(Color.BLACK);
        final TextView answer = (TextView) findViewById(R.id.answer);
        final Button later = (Button) findViewById(R.id.later);
        final Button yes = (Button) findViewById(R.id.yes);
        final Button no = (Button) findViewById(R.id.no);
        final Button next = (Button) findViewById(R.id.next);
        final TextView successView = (TextView) findViewById(R.id.successAllQuestions);

        answer.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        later.setVisibility(View.INVISIBLE);
        yes.setVisibility(View.VISIBLE);
        no.setVisibility(View.VISIBLE);

        // Uses the same database name and version as MainActivity's helper; this helper's onCreate
        // is empty, so the table must already have been created there before this screen opens.
        // One helper serves every question of this screen.
        if (dbHelper == null) dbHelper = new DBHelper(this);
        // getWritableDatabase returns the helper's already-open database on repeat calls, so
        // calling it once per question does not reopen the file.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // рандомно выводим вопрос с ответом user'a = 1
        //id, siteId, imgSet, imgUrl, img, question, answer, answerUser, answerText;
        final Cursor c = db.query("tests", null, "answerUser = ?", new String[]{"1"}, null, null, "RANDOM() limit 1");
        // With ORDER BY RANDOM() LIMIT 1 the cursor holds at most one row, so moveToLast is true
        // exactly when some row still has answerUser 1; with 3 of 40 rows unanswered, one of those
        // 3 is drawn.
        if (c.moveToLast()) {
            yes.setVisibility(View.VISIBLE);
            later.setVisibility(View.INVISIBLE);
            no.setVisibility(View.VISIBLE);
            successView.setVisibility(View.INVISIBLE);

            Log.d("myLog", c.getString(c.getColumnIndex("id")));
            nmquestion.setText("вопрос №" + c.getString(c.getColumnIndex("id")));
            question.setText(c.getString(c.getColumnIndex("question")));

            // Skips without recording anything: the row keeps answerUser 1 and may be drawn again.
            // The cursor is closed because newQuestion opens a fresh one.
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    c.close();
                    newQuestion();
                }
            });

            // A yes is correct when the stored answer column is 1. Either outcome writes the
            // verdict to the row matched by its local id, replaces the question text with the
            // verdict, shows answerText and swaps the choice buttons for next.
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nmquestion.setText("ответ №" + c.getString(c.getColumnIndex("id")));
                    answer.setText(c.getString(c.getColumnIndex("answerText")));
                    later.setVisibility(View.GONE);
                    yes.setVisibility(View.GONE);
                    no.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                    answer.setVisibility(View.VISIBLE);

                    //сравниваем отвечал правильно или нет?
                    if (Integer.parseInt(c.getString(c.getColumnIndex("answer"))) == 1) {
                        cv.put("answerUser", 2);
                        db.update("tests", cv, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
                        question.setText("ВЕРНО!!!");
                    } else {
                        cv.put("answerUser", 3);
                        db.update("tests", cv, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
                        question.setText("НЕ ВЕРНО!!!");
                    }

                    // переходим к следующему вопросу
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            c.close();
                            newQuestion();
                        }
                    });

                }
            });

            // Mirrors the yes handler with the test inverted: a no is correct when answer is 0, so
            // any other value, such as 1, writes 3.
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cv.clear();
                    nmquestion.setText("ответ №" + c.getString(c.getColumnIndex("id")));
                    answer.setText(c.getString(c.getColumnIndex("answerText")));
                    later.setVisibility(View.GONE);
                    yes.setVisibility(View.GONE);
                    no.setVisibility(View.GONE);
                    next.setVisibility(View.VISIBLE);
                    answer.setVisibility(View.VISIBLE);

                    //сравниваем отвечал правильно или нет?
                    if (Integer.parseInt(c.getString(c.getColumnIndex("answer"))) == 0) {
                        cv.put("answerUser", 2);
                        db.update("tests", cv, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
                        question.setText("ВЕРНО!!!");
                    } else {
                        cv.put("answerUser", 3);
                        db.update("tests", cv, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
                        question.setText("НЕ ВЕРНО!!!");
                    }

                    // переходим к следующему вопросу
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            c.close();
                            newQuestion();
                        }
                    });
                }
            });
        }else{
            // Reached when no row has answerUser 1, including an empty table; answer and next were
            // already hidden by the reset above, so only the completion message is left.
            later.setVisibility(View.INVISIBLE);
            yes.setVisibility(View.INVISIBLE);
            no.setVisibility(View.INVISIBLE);
            successView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the same myDB file at version 1; onCreate here would run only if this screen opened
     * the file first, and onUpgrade never runs for a file already at version 1.
     */
    class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
