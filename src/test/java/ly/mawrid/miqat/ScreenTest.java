package ly.mawrid.miqat;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One MainActivity as the mosque screen and another as the phone's remote, inside stubs/host's network namespace. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    Context c = RuntimeEnvironment.getApplication();
    SharedPreferences sp = c.getSharedPreferences("screen", Context.MODE_PRIVATE);

    /**
     * Clicks a remote button and waits for any JSON reply (a "{" on screen), then checks for the
     * expected fragment. until fails after about 15 s.
     */
    static void reply(MainActivity r, String button, String expect) throws Exception {
        Ui.click(r, button);
        Ui.until(() -> Ui.texts(r).contains("{"));
        assertTrue(Ui.texts(r), Ui.texts(r).contains(expect));
    }

    @Test public void remotePairsSendsAndUnpairs() throws Exception {
        MainActivity me = Ui.home("مسجد الصحابة", "32.88", "13.19", "2");
        ActivityController<MainActivity> sc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = sc.get();
        Ui.click(screen, "هذا الجهاز شاشة المسجد");
        try{
            // Polls the screen's server directly until /info answers ok, so the remote is not used
            // before the server is listening.
            Ui.until(() -> ScreenServer.req("127.0.0.1", "GET", "/info", null, null).contains("\"ok\":true"));
            String code = sp.getString("code", null);
            assertTrue(Ui.texts(screen), Ui.texts(screen).contains("رمز الاقتران: " + code));
            Ui.click(me, "التحكم بشاشة المسجد");
            Ui.type(me, "عنوان الشاشة (IP)", "127.0.0.1");
            Ui.type(me, "رمز الاقتران", "000000");   // codes run from 100000
            reply(me, "اقتران", "\"err\":\"code\"");
            // the fifth wrong code draws a new one and holds pairing for a minute
            for(int i = 0; i < 4; i++) ScreenServer.req("127.0.0.1", "POST", "/pair", "{\"code\":\"000000\"}", null);
            Ui.until(() -> Ui.texts(screen).contains("رمز الاقتران: ") && !Ui.texts(screen).contains(code));
            String fresh = sp.getString("code", null);
            // While pairing is held, even the freshly drawn correct code is refused with "wait".
            assertTrue(ScreenServer.req("127.0.0.1", "POST", "/pair", "{\"code\":\"" + fresh + "\"}", null).contains("\"err\":\"wait\""));
            // Dropping pairWait lifts the one-minute hold, so the test can pair at once.
            sp.edit().remove("pairWait").apply();
            Ui.type(me, "رمز الاقتران", fresh);
            reply(me, "اقتران", "\"owner\":true");
            JSONObject paired = new JSONObject(Sched.prefs(c).getString("screen", null));
            assertEquals("127.0.0.1", paired.getString("ip"));
            assertEquals(sp.getString("id", null), paired.getString("id"));
            assertFalse(Ui.texts(screen).contains("رمز الاقتران"));
            // A request with no token is refused with "auth" after pairing.
            assertEquals("{\"ok\":false,\"err\":\"auth\"}", ScreenServer.req("127.0.0.1", "GET", "/cfg", null, null));

            reply(me, "إرسال الإعدادات", "\"ok\":true");
            Ui.until(() -> Ui.texts(screen).contains("مسجد الصحابة"));
            assertTrue(Ui.texts(screen).contains("الفجر "));
            reply(me, "قراءة الإعدادات", "مسجد الصحابة");
            Sched.prefs(c).edit().putLong("clkoff", 2 * 3_600_000).apply();
            reply(me, "ضبط الوقت", "\"ok\":true");
            // The screen's stored offset must match the remote's two-hour clkoff (7,200,000 ms)
            // within 2 s.
            assertEquals(2 * 3_600_000, sp.getLong("toff", 0), 2000);
            // The screen's clock shows the time shifted by that offset, formatted by hm for UTC+2.
            Ui.until(() -> Ui.texts(screen).contains(MainActivity.hm(System.currentTimeMillis() + 2 * 3_600_000, 2)));
            Ui.type(me, "نص الرسالة", "درس بعد صلاة العشاء");
            reply(me, "إرسال الرسالة", "\"ok\":true");
            Ui.until(() -> Ui.texts(screen).contains("درس بعد صلاة العشاء"));
            // until is stored in the screen's shifted clock. Subtracting now and toff leaves the
            // message's lifetime, 5 × 60,000 = 300,000 ms, within 2 s.
            assertEquals(5 * 60_000, new JSONArray(sp.getString("cmds", null)).getJSONObject(0).getLong("until")
                - System.currentTimeMillis() - sp.getLong("toff", 0), 2000);
            reply(me, "مسح الرسائل", "\"ok\":true");
            Ui.until(() -> !Ui.texts(screen).contains("درس بعد صلاة العشاء"));

            // a second phone joins by the owner's invite, and may not invite itself
            reply(me, "دعوة جهاز آخر", "\"ok\":true");
            // The invite puts a new code in the screen's preferences. Pairing with it directly
            // yields a token that is not the owner's.
            JSONObject two = new JSONObject(ScreenServer.req("127.0.0.1", "POST", "/pair",
                new JSONObject().put("code", sp.getString("code", null)).toString(), null));
            assertFalse(two.getBoolean("owner"));
            assertTrue(ScreenServer.req("127.0.0.1", "POST", "/invite", null, two.getString("token")).contains("\"err\":\"owner\""));
            reply(me, "إلغاء الاقتران", "\"ok\":true");
            Ui.until(() -> Sched.prefs(c).getString("screen", null) == null);
            // After unpairing, exactly one token remains and it is marked owner. The remote's old
            // token is then refused.
            JSONArray tokens = new JSONArray(sp.getString("tokens", null));
            assertEquals(1, tokens.length());
            assertTrue(tokens.getJSONObject(0).getBoolean("owner"));
            assertEquals("{\"ok\":false,\"err\":\"auth\"}", ScreenServer.req("127.0.0.1", "GET", "/cfg", null, paired.getString("token")));

            // With the IP field cleared, discovery must list the screen on a 10.87.0.x address and
            // fill the field with it.
            Ui.type(me, "عنوان الشاشة (IP)", "");
            Ui.click(me, "بحث عن الشاشات");
            Ui.until(() -> Ui.texts(me).contains("شاشة ميقات · مسجد الصحابة · 10.87.0."));
            assertTrue(((android.widget.EditText) Ui.view(me, "عنوان الشاشة (IP)")).getText().toString().startsWith("10.87.0."));
        }finally{ sc.destroy(); }
    }
}
