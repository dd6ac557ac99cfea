/*
 * Runs the start screen: it downloads quiz questions into a local SQLite table and shows progress
 * statistics. onCreate creates the tests table through DBHelper, starts getNewQuestion on a
 * background thread and wires buttons to download again, open the quiz screen and reset all
 * answers. getNewQuestion sends the siteId of the newest stored row to the server, inserts each
 * returned object with answerUser 1 and posts the count and toasts back to the UI thread.
 * setQuestion derives the solved count (answerUser not 1) and the correct count (answerUser 2); it
 * reruns on resume and after a reset, so returning from the quiz updates the figures.
 */
package org.brileren.puzzleforadults;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; every method here, including getNewQuestion on its worker thread,
     * opens the database through it.
     */
    DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // permitAll turns off StrictMode's checks on the main thread; getNewQuestion's blocking
        // HTTP runs on a background thread, so a slow server doesn't freeze the screen.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // создаем объект для создания и управления версиями БД
        dbHelper = new DBHelper(this);
        // подключаемся к БД
        dbHelper.getWritableDatabase();

        // The same Runnable is started at launch and again on each download tap, each time on a
        // new thread, because getNewQuestion blocks on network I/O.
        final Runnable download = new Runnable() {
            @Override
            public void run() {
                getNewQuestion();
            }
        };
        new Thread(download).start();

        Button getNewQuestion = (Button) findViewById(R.id.getNewQuestion);
        getNewQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("myLog", "Отримуємо дані з серверу!");
                new Thread(download).start();
            }
        });

        Button startGame = (Button) findViewById(R.id.startGame);
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quiz screen reads the tests table that this activity's DBHelper created.
                Intent intent = new Intent(getApplicationContext(), Game.class);
                startActivity(intent);
            }
        });

        // Downloaded rows start unanswered, so these counts don't wait for getNewQuestion.
        setQuestion();

        // Resets every question to unanswered and recomputes the statistics at once, because
        // onResume does not run while this screen stays in front.
        Button eraseDb = (Button) findViewById(R.id.eraseDb);
        eraseDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eraseDb();
                setQuestion();
            }
        });

    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null), and true
     * when the active one is connected or still connecting.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Runs when the player comes back from the quiz screen, so answers recorded there show up in
     * the counts.
     */
    @Override
    public void onResume() {
        super.onResume();
        setQuestion();
}

    //сбрасываем ответы пользователя
    public void eraseDb(){
        // Setting answerUser back to 1 makes every row eligible for the quiz's random query again;
        // id!=0 matches every row, because the autoincrement ids assigned by the inserts here
        // start at 1.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("answerUser", 1);
        db.update("tests", cv, "id!=0", null);
    }

    //вывод статистики ответов на вопросы
    public void setQuestion(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int countQ;
        //вывод количества отвеченных вопросов
        TextView countAnswer = (TextView) findViewById(R.id.countanswer);
        // answerUser 1 means unanswered, 2 answered correctly and 3 answered wrongly, so rows not
        // equal to 1 are the solved ones.
        Cursor c = db.query("tests", null, "answerUser != ?", new String[]{"1"}, null, null, null);
        countAnswer.setText("Решено вопросов: " + c.getCount());

        //вывод количетсва набранных баллов
        countQ = c.getCount();
        c.close();
        c = db.query("tests", null, "answerUser = ?", new String[]{"2"}, null, null, null);
        TextView rightQuest = (TextView) findViewById(R.id.rightQuest);
        int countRQ = c.getCount();
        c.close();
        // Floats avoid integer division: 7 right of 9 solved gives 77.77..., which rounds to 78%.
        // With nothing solved, 0f/0f is NaN and Math.round(NaN) returns 0, so the text reads 0
        // (0%).
        float posRight = countRQ;
        float posCount = countQ;
        float pos = posRight / posCount * 100;
        rightQuest.setText("Правильно: " + countRQ + " ("+String.valueOf(Math.round(pos))+"%)");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recomputes the statistics whenever a result is delivered back to this activity.
        setQuestion();
    }

    //получаем новые данные с сервера
    public String getNewQuestion() {
        // Runs on a worker thread, so every view change below goes through runOnUiThread. It
        // returns "test" after a processed response, null when offline or on any other status
        // code, and the exception text when anything inside the try throws.
        if (isOnline(getApplicationContext())) {
            Log.d("myLog", "Отримуємо дані з серверу 2!");
            HttpURLConnection conn = null;
            try {
                Log.d("myLog", "Отримуємо дані з серверу 3!");
                //получаем данные с sqlite
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // All rows in local id order: the count is shown first, and the last row supplies
                // the download position.
                Cursor c = db.query("tests", null, null, null, null, null, "id");

                //теги с количеством вопросов
                final TextView countQuestion = (TextView) findViewById(R.id.countQuestion);
                final String count = "Всего вопросов в базе: " + c.getCount();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countQuestion.setText(count);
                    }
                });

                //получаем JSON с сервера
                // отправляем запрос http get
                Log.d("myLog", "Отримуємо дані з серверу 4!");
                // moveToLast lands on the row with the highest local id, the newest insert; on an
                // empty table it returns false and the count check keeps id=0. If that row has
                // siteId 57, the request asks for id=57.
                c.moveToLast();
                Log.d("myLog", "Отримуємо дані з серверу 5! COUNT" + c.getCount());
                URL url = new URL("http://puzzle.example/out.php?id=0");
                if (c.getCount() != 0) {
                    String newUrl = "http://puzzle.example/out.php?id=" + c.getString(c.getColumnIndex("siteId"));
                    url = new URL(newUrl);
                }
                c.close();
                Log.d("myLog", "Отримуємо дані з серверу 5!");
                conn = (HttpURLConnection) url.openConnection();
                Log.d("myLog", "Отримуємо дані з серверу 6!");
                conn.connect();
                Log.d("myLog", "Отримуємо дані з серверу 7!");
                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        Log.d("myLog", "Помилка!!!");
                        // далее ответ обрабатывается так же, как при HTTP_CREATED
                    case HttpURLConnection.HTTP_CREATED:
                        Log.d("myLog", "Отримали!!!");
                        // получаем ответ сервера в виде JSON
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr + "\n");
                        streamReader.close();
                        //переобразуем в строку для преобразования
                        String jsonString = responseStrBuilder.toString();
                        final JSONArray responceJson = new JSONArray(jsonString);

                        // Если появляется сообщение о окончании вопросов
                        // id, siteId, imgSet, imgUrl, img, question, answer, answerUser, answerText;
                        Log.d("myLog", "ДАНІ: " + responceJson.getJSONObject(0).getString("id"));
                        // A first element whose id is -1 means no new questions; an empty array
                        // instead makes getJSONObject(0) throw, and the catch turns that into the
                        // return value.
                        if (Integer.parseInt(responceJson.getJSONObject(0).getString("id")) != -1) {
                            Log.d("myLog", "COUNT ARRAY: " + responceJson.length());
                            for (int i = 0; i < responceJson.length(); i++) {
                                Log.d("myLog", responceJson.getJSONObject(i).getString("question"));
                                ContentValues cv = new ContentValues();
                                // The server's id goes to siteId and its img to imgUrl, while the
                                // local id comes from autoincrement; every row starts with
                                // answerUser 1 so the quiz can draw it.
                                cv.put("siteId", responceJson.getJSONObject(i).getString("id"));
                                cv.put("imgSet", responceJson.getJSONObject(i).getString("imgSet"));
                                cv.put("imgUrl", responceJson.getJSONObject(i).getString("img"));
                                cv.put("question", responceJson.getJSONObject(i).getString("question"));
                                cv.put("answer", responceJson.getJSONObject(i).getString("answer"));
                                cv.put("answerUser", "1");
                                cv.put("answerText", responceJson.getJSONObject(i).getString("answerText"));
                                db.insert("tests", null, cv);
                            }

                            // выводим сколько получили вопросов
                            c = db.query("tests", null, null, null, null, null, "id");
                            final int total = c.getCount();
                            c.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    countQuestion.setText("Всего вопросов в базе: " + total);
                                    Toast.makeText(getApplicationContext(), "Получено " + responceJson.length() + " новых вопросов!", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "К сожалению для Вас нет новых вопросов!", Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.d("myLog", "Все отримано! Більше нічого немає");
                        }
                        break;
                    // Any status other than 200 or 201 ends the download without touching the
                    // table.
                    default:
                        Log.d("myLog", "Отримуємо дані з серверу ERROR!");
                        return null;
                }

            } catch (Exception ex) {
                // A failure anywhere in the try, such as a network error or malformed JSON,
                // returns its description, and the finally block still disconnects.
                return ex.toString();
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ex) {
                        Log.d("myLog", "disconnect error!");
                    }
                }
            }
            return "test";
        } else {
            // Offline path: no query or request is made, only a toast posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Проверьте подключение к интернету!", Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
    }

    /**
     * Holds the schema: onCreate runs only when myDB does not exist yet and creates the tests
     * table both screens use. Since the version stays at 1 and onUpgrade is empty, an existing
     * file's schema is never altered.
     */
    class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("myLog", "--- onCreate database ---");
            // создаем таблицу с полями
            db.execSQL("create table tests ("
                    + "id integer primary key autoincrement,"
                    + "siteId integer,"
                    + "imgSet integer,"
                    + "imgUrl text,"
                    + "img text,"
                    + "question text,"
                    + "answer integer, "
                    + "answerUser integer, "
                    + "answerText text"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
