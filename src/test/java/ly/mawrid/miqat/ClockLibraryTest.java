/*
 * Exercises clock calibration and the library section of MainActivity under Robolectric. Results
 * are read back through Sched's shared preferences, the shadow AlarmManager and the on-screen
 * texts that Ui collects. The calibration tests seed an offset under "clkoff", press the calibrate
 * button and wait for the background result. The library tests send a query, check the matching
 * reply and the error reply, and confirm that BrowseActivity rewrites links outside the library's
 * domain to its https home page.
 */
package ly.mawrid.miqat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Runs against the stand-ins that stubs/host starts: chrony on 127.0.0.1:123 and the MCP stand-in on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class ClockLibraryTest {
    /**
     * Built anew for each test instance. am is the shadow used to peek at the next alarm that
     * Sched arms.
     */
    Context c = RuntimeEnvironment.getApplication();
    ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));

    @Test public void calibrationStoresTheOffsetAndRearms() throws Exception {
        MainActivity a = Ui.home("طرابلس", "32.88", "13.19", "2");
        // Seeding a one-hour offset (3,600,000 ms) and calling Sched.next arms an alarm shifted by
        // that hour. A calibration that measures a near-zero offset must then re-arm at a
        // different trigger time.
        Sched.prefs(c).edit().putLong("clkoff", 3_600_000).apply(); Sched.next(c);
        long armed = am.peekNextScheduledAlarm().triggerAtTime;
        Ui.click(a, "معايرة الساعة");
        Ui.until(() -> Ui.texts(a).contains("فرق الساعة"));
        long off = Sched.prefs(c).getLong("clkoff", -1);
        // Takes the text after the label up to the end of its line. The label reads "<offset> ms ·
        // <server>", so stripping the stored offset prefix must leave one entry of Ntp.SRV.
        String shown = Ui.texts(a).split("فرق الساعة ")[1].split("\n")[0];
        assertTrue(shown, java.util.Arrays.asList(Ntp.SRV).contains(shown.replace(off + " ms · ", "")));
        assertTrue(Math.abs(off) < 1000);
        assertNotEquals(armed, am.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void noReachableServerKeepsTheOffsetAndShowsTheError() throws Exception {
        // Ntp.SRV is a shared static array, so its elements are overwritten in place and copied
        // back in finally. This keeps every later test seeing the real servers.
        String[] keep = Ntp.SRV.clone();
        java.util.Arrays.fill(Ntp.SRV, "unreachable.invalid");
        try{
            Sched.prefs(c).edit().putLong("clkoff", 1234).apply();
            MainActivity a = Robolectric.setupActivity(MainActivity.class);
            Ui.click(a, "معايرة الساعة");
            Ui.until(() -> Ui.texts(a).contains("لا اتصال بخوادم الوقت"));
            // A calibration in which no server answers must leave the previously stored 1234 ms
            // offset as it was.
            assertEquals(1234, Sched.prefs(c).getLong("clkoff", 0));
        }finally{ System.arraycopy(keep, 0, Ntp.SRV, 0, keep.length); }
    }

    @Test public void askShowsTheMatchAndAnErrorReply() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.click(a, "المكتبة الشاملة");
        Ui.type(a, "اسأل المكتبة: كلمة أو عبارة", "بالنيات");
        Ui.click(a, "اسأل");
        // The "asking" placeholder disappears once the reply is on screen, so its absence marks
        // completion.
        Ui.until(() -> !Ui.texts(a).contains("جارٍ السؤال"));
        assertTrue(Ui.texts(a), Ui.texts(a).contains("صحيح البخاري، كتاب بدء الوحي: إنما الأعمال بالنيات، وإنما لكل امرئ ما نوى."));
        // A single space triggers the "query is required" error, which is shown behind an error
        // prefix.
        Ui.type(a, "اسأل المكتبة: كلمة أو عبارة", " ");
        Ui.click(a, "اسأل");
        Ui.until(() -> !Ui.texts(a).contains("جارٍ السؤال"));
        assertTrue(Ui.texts(a), Ui.texts(a).contains("خطأ: query is required"));
        Ui.click(a, "تصفّح المكتبة الشاملة");
        assertEquals(BrowseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void browseKeepsShamelaLinksAndFallsBackToTheHomePage(){
        // in and out are aligned by index. https links on the domain or its subdomain load as
        // given, while a foreign host or plain http loads the https home page.
        String[] in = {"https://shamela.ws/book/1", "https://library.shamela.ws/x", "https://example.com/", "http://shamela.ws/"};
        String[] out = {"https://shamela.ws/book/1", "https://library.shamela.ws/x", "https://shamela.ws/", "https://shamela.ws/"};
        for(int i = 0; i < in.length; i++){
            BrowseActivity b = Robolectric.buildActivity(BrowseActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(in[i]))).setup().get();
            assertEquals(out[i], shadowOf(b.web).getLastLoadedUrl());
        }
    }
}
