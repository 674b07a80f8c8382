/*
 * Helpers that find views by their text, or by hint for an EditText, through a depth-first search
 * of the decor view. click and type act on the found view. Draining the main looper lets posted UI
 * work run before assertions, and until polls for results from background threads.
 */
package ly.mawrid.miqat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Drives MainActivity's views as a user does: by their words and hints. */
class Ui {
    /**
     * An EditText is matched only by its hint, never by its typed text, so a field keeps being
     * found after text is typed into it. Other TextViews match on exact text.
     */
    static View find(View v, String s){
        if(v instanceof TextView){
            TextView t = (TextView) v;
            if(v instanceof EditText ? s.equals(String.valueOf(t.getHint())) : s.equals(t.getText().toString())) return v;
        }
        if(v instanceof ViewGroup) for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++){
            View f = find(((ViewGroup) v).getChildAt(i), s); if(f != null) return f;
        }
        return null;
    }
    static View view(Activity a, String s){ View v = find(a.getWindow().getDecorView(), s); assertNotNull("no view " + s, v); return v; }
    /**
     * Idling after the click runs any handlers the click posted.
     */
    static void click(Activity a, String s){ view(a, s).performClick(); idle(); }
    /**
     * No idle here; whatever reacts to the new text runs on the next click or idle.
     */
    static void type(Activity a, String hint, String text){ ((EditText) view(a, hint)).setText(text); }
    static void idle(){ shadowOf(Looper.getMainLooper()).idle(); }
    /** Every text on screen, one a line. */
    static String texts(View v){
        StringBuilder b = new StringBuilder();
        if(v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if(v instanceof ViewGroup) for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
    static String texts(Activity a){ return texts(a.getWindow().getDecorView()); }
    /** Waits for a background thread's result to reach the screen. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        // 300 tries 50 ms apart give about 15 s before failing. Each round idles first, so results
        // posted to the main thread are applied before the check.
        for(int i = 0; i < 300; i++){ idle(); if(ok.getAsBoolean()) return; Thread.sleep(50); }
        fail("timed out");
    }
    static MainActivity home(String name, String lat, String lon, String tz){
        MainActivity a = org.robolectric.Robolectric.setupActivity(MainActivity.class);
        type(a, "المكان", name); type(a, "خط العرض", lat); type(a, "خط الطول", lon); type(a, "فرق التوقيت بالساعات", tz);
        type(a, "رابط مجلد القارئ", "https://qurra.example/afasy/");
        click(a, "حفظ");
        return a;
    }
}
