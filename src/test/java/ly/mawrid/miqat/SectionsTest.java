/*
 * Checks that each widget button opens MainActivity on its section, in both a fresh and a running
 * activity. It also checks that the "sim" section redraws when its SeekBar moves. A third test
 * follows the mushaf into "listen": it starts QuranService from the recorded intent and drives it
 * from the listen controls, including recovery after a player error and stopping.
 */
package ly.mawrid.miqat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    /**
     * Depth-first, pre-order search returning the first view of class k, or null when none exists.
     */
    static View first(View v, Class<?> k){
        if(k.isInstance(v)) return v;
        if(v instanceof ViewGroup) for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++){ View f = first(((ViewGroup) v).getChildAt(i), k); if(f != null) return f; }
        return null;
    }

    @Test public void widgetButtonsLandOnTheirSections(){
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int quick = w.createWidgets(Widgets.WQuick.class, R.layout.widget_quick, 1)[0], orbit = w.createWidgets(Widgets.WOrbit.class, R.layout.widget_orbit, 1)[0];
        MainActivity home = Ui.home("طرابلس", "32.88", "13.19", "2");
        // b pairs a widget id with a button id, and go and shows are aligned with it by index. The
        // last button's empty go is the home section, recognised by its save button.
        int[][] b = {{quick, R.id.wq_azkar}, {quick, R.id.wq_mushaf}, {quick, R.id.wq_listen}, {quick, R.id.wq_qibla}, {orbit, R.id.wo_root}, {quick, R.id.wq_top}};
        String[] go = {"azkar", "mushaf", "listen", "qibla", "sim", ""};
        String[] shows = {home.getResources().getStringArray(R.array.azkar)[0], "1. سورة الفاتحة", "تشغيل السورة المختارة",
            "اتجاه القبلة من طرابلس: 109.2° من الشمال", "→ الرئيسية", "حفظ"};
        for(int i = 0; i < b.length; i++){
            w.getViewFor(b[i][0]).findViewById(b[i][1]).performClick();
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The recorded intent is replayed into a fresh activity, which must open on that
            // section and show its marker text.
            MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
            assertEquals(go[i], a.go);
            assertNotNull(shows[i], Ui.find(a.getWindow().getDecorView(), shows[i]));
            // the running activity receives it too
            home.onNewIntent(it); assertEquals(go[i], home.go);
        }
    }

    @Test public void simDrawsTheDayAndTheSeekBarMovesIt(){
        MainActivity a = Ui.home("طرابلس", "32.88", "13.19", "2");
        a.show("sim");
        ImageView img = (ImageView) first(a.getWindow().getDecorView(), ImageView.class);
        SeekBar sb = (SeekBar) first(a.getWindow().getDecorView(), SeekBar.class);
        Drawable d = img.getDrawable(); assertNotNull(d);
        // Moves the bar well away from its current position: to 300 if above 720, else to 1000. As
        // minutes of the day, 300 reads 05:00 and 1000 reads 16:40.
        sb.setProgress(sb.getProgress() > 720 ? 300 : 1000);
        // A new drawable object must replace the old one, not just redraw the same instance.
        assertNotSame(d, img.getDrawable());
        assertTrue(Ui.texts(a).contains(sb.getProgress() == 300 ? "05:00" : "16:40"));
    }

    @Test public void mushafPlaysInListenAndItsControlsReachTheService() throws Exception {
        // Every data source reports a 60 s duration, so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MainActivity a = Ui.home("طرابلس", "32.88", "13.19", "2");
        a.show("mushaf");
        Ui.click(a, "1. سورة الفاتحة");
        // Tapping a surah switches to "listen" and starts QuranService with a JSON extra "j". It
        // holds all 114 track URLs built from the reciter folder plus a three-digit number, such
        // as 001.mp3.
        assertEquals("listen", a.go);
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        JSONObject j = new JSONObject(it.getStringExtra("j"));
        assertEquals(114, j.getJSONArray("urls").length());
        assertEquals("https://qurra.example/afasy/001.mp3", j.getJSONArray("urls").getString(0));
        assertEquals("سورة الفاتحة", j.getJSONArray("titles").getString(0));
        assertEquals(0, j.getInt("idx"));
        // Robolectric only records started services, so the service is built and started by hand
        // from the same intent.
        QuranService s = Robolectric.buildService(QuranService.class, it).create().startCommand(0, 1).get();
        // Idling a second lets the asynchronous prepare finish before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(s.mediaPlayer.isPlaying());
        assertTrue(Ui.texts(a), Ui.texts(a).contains("سورة الفاتحة · يُتلى"));
        Ui.click(a, "التالية");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // idx is zero-based, so "next" from the first surah gives 1.
        assertEquals(1, s.idx);
        assertTrue(Ui.texts(a).contains("سورة البقرة · يُتلى"));
        Ui.click(a, "السرعة ×1.5");
        assertEquals(1.5f, s.speed, 0);
        Ui.click(a, "تشغيل / إيقاف مؤقت");
        assertFalse(s.mediaPlayer.isPlaying());
        // after a player error, play prepares the track again
        shadowOf(s.mediaPlayer).invokeErrorListener(1, 0);
        Ui.click(a, "تشغيل / إيقاف مؤقت");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(s.mediaPlayer.isPlaying());
        // its notice opens listen
        Intent open = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("listen", Robolectric.buildActivity(MainActivity.class, open).setup().get().go);
        Ui.click(a, "إيقاف");
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
