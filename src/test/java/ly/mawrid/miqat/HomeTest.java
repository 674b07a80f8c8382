/*
 * Fills the home form with Tripoli's settings and checks what saving writes. It expects a "widget"
 * JSON blob holding seven days of strictly ordered prayer times, home-screen lines that match day
 * 0, and an "events" list sorted by time with fixed counts per kind. A second test checks that a
 * blank or non-numeric field refuses the save and writes neither "cfg" nor "events".
 */
package ly.mawrid.miqat;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void tripoliSettingsGiveSixOrderedTimesBlobAndEvents() throws Exception {
        MainActivity a = Ui.home("طرابلس", "32.88", "13.19", "2");
        assertTrue(Ui.texts(a), Ui.texts(a).contains("حُفظت الإعدادات"));
        JSONObject blob = new JSONObject(Sched.prefs(a).getString("widget", null));
        JSONArray days = blob.getJSONArray("days");
        assertEquals(7, days.length());
        assertEquals("طرابلس", blob.getString("loc"));
        for(int d = 0; d < 7; d++){
            JSONObject t = days.getJSONObject(d).getJSONObject("t"); long last = 0;
            // Each key's array holds epoch milliseconds at index 0 and the formatted time at index
            // 1. The times must rise strictly in Widgets.KEYS order.
            for(String k : Widgets.KEYS){ long ms = t.getJSONArray(k).getLong(0); assertTrue(k, ms > last); last = ms; }
            assertEquals(2, t.getJSONArray("sunrise").length());
            assertEquals(4, t.getJSONArray("asr").length());
        }
        JSONObject t0 = days.getJSONObject(0).getJSONObject("t");
        String dhuhr = t0.getJSONArray("dhuhr").getString(1);
        // Solar noon at longitude 13.19 is about 52.8 minutes before 13:00 local time at UTC+2.
        // That gives about 13:07, and the yearly shift of up to about a quarter of an hour keeps
        // dhuhr within 12:xx or 13:xx.
        assertTrue(dhuhr, dhuhr.startsWith("12:") || dhuhr.startsWith("13:"));
        String screen = Ui.texts(a);
        // Each home line joins the Arabic name to its time with two spaces.
        for(int i = 0; i < 6; i++) assertTrue(screen.contains(MainActivity.AR[i] + "  " + t0.getJSONArray(Widgets.KEYS[i]).getString(1)));
        assertTrue(screen.contains("الصلاة القادمة: "));
        JSONArray ev = new JSONArray(Sched.prefs(a).getString("events", null));
        int adhan = 0, note = 0, tick = 0;
        for(int i = 0; i < ev.length(); i++){
            JSONObject e = ev.getJSONObject(i);
            if(i > 0) assertTrue(e.getLong("t") >= ev.getJSONObject(i-1).getLong("t"));
            switch(e.getString("kind")){ case "adhan": adhan++; break; case "note": note++; break; case "tick": tick++; break; }
        }
        // Over seven days, 35 adhans is 5 a day, 14 notes is 2 a day and 42 ticks is 6 a day.
        assertEquals(35, adhan); assertEquals(14, note); assertEquals(42, tick);
    }

    @Test public void emptyOrNonNumericFieldIsRefused(){
        MainActivity a = Ui.home("طرابلس", "", "13.19", "2");
        assertTrue(Ui.texts(a).contains("أدخل رقمًا في: خط العرض"));
        // Latitude is corrected, so the second refusal must name the time-zone field, which now
        // holds a letter.
        Ui.type(a, "خط العرض", "32.88"); Ui.type(a, "فرق التوقيت بالساعات", "ب");
        Ui.click(a, "حفظ");
        assertTrue(Ui.texts(a).contains("أدخل رقمًا في: فرق التوقيت بالساعات"));
        assertNull(Sched.prefs(a).getString("cfg", null));
        assertNull(Sched.prefs(a).getString("events", null));
    }
}
