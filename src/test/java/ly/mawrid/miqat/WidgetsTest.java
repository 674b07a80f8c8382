/*
 * Creates one instance of each of the four home-screen widgets before any settings exist, then
 * saves Tripoli's settings through the home form. It checks that each widget shows the next prayer
 * named on the home screen, plus the related times, the location or the drawn image. It also
 * checks that every widget's countdown Chronometer is based in the future.
 */
package ly.mawrid.miqat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    static String text(View v, int id){ return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void allFourWidgetsShowTheNextPrayerAndACountdown(){
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int next = w.createWidgets(Widgets.WNext.class, R.layout.widget_next, 1)[0], day = w.createWidgets(Widgets.WDay.class, R.layout.widget_day, 1)[0],
            quick = w.createWidgets(Widgets.WQuick.class, R.layout.widget_quick, 1)[0], orbit = w.createWidgets(Widgets.WOrbit.class, R.layout.widget_orbit, 1)[0];
        // Before any settings are saved, the next-prayer widget shows a dash.
        assertEquals("—", text(w.getViewFor(next), R.id.w_name));
        MainActivity a = Ui.home("طرابلس", "32.88", "13.19", "2");
        // 16 is the length of the "next prayer: " label, colon and space included. The first word
        // after it is the prayer's name.
        String s = Ui.texts(a), name = s.substring(s.indexOf("الصلاة القادمة: ") + 16).split(" ")[0];
        assertEquals(name, text(w.getViewFor(next), R.id.w_name));
        assertTrue(text(w.getViewFor(next), R.id.w_at).startsWith("الأذان "));
        assertTrue(text(w.getViewFor(next), R.id.w_iq).startsWith("الإقامة "));
        assertEquals(name + " بعد", text(w.getViewFor(day), R.id.wd_next));
        assertTrue(text(w.getViewFor(day), R.id.wd_loc).contains("طرابلس"));
        assertTrue(text(w.getViewFor(quick), R.id.wq_next).startsWith(name + " "));
        assertEquals(name + " بعد", text(w.getViewFor(orbit), R.id.wo_next));
        assertNotNull(((ImageView) w.getViewFor(orbit).findViewById(R.id.wo_img)).getDrawable());
        // A Chronometer base later than elapsedRealtime means each widget counts down to the
        // coming prayer.
        for(int[] v : new int[][]{{next, R.id.w_cd}, {day, R.id.wd_cd}, {quick, R.id.wq_cd}, {orbit, R.id.wo_cd}})
            assertTrue(((Chronometer) w.getViewFor(v[0]).findViewById(v[1])).getBase() > SystemClock.elapsedRealtime());
    }
}
