/*
 * Renders four home-screen widgets from one JSON blob kept in prefs under "widget". save stores a
 * new blob and calls updateAll, which parses it once, picks the current day and the next prayer,
 * and then fills RemoteViews for every placed instance of each provider class. Each provider's
 * onUpdate calls updateAll, so an update to any one kind redraws all four. WOrbit also arms a
 * repeating alarm through orbitAlarm that re-sends its update broadcast every ten minutes while
 * enabled. Any exception stops the pass and is only printed.
 */
package ly.mawrid.miqat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** The four home-screen widgets.  They all read one precomputed blob from prefs (key
 *  "widget"). */
public class Widgets {
    /**
     * Index i of KEYS lines up with index i of TIMES, NAMES and CELLS. Each day's "t" object needs
     * an array per key: epoch milliseconds at 0, display text at 1, optional iqama text at 3.
     */
    static final String[] KEYS    = {"first","sunrise","dhuhr","asr","maghrib","isha"};
    static final int[] TIMES      = {R.id.wt_first,R.id.wt_sunrise,R.id.wt_dhuhr,R.id.wt_asr,R.id.wt_maghrib,R.id.wt_isha};
    static final int[] NAMES      = {R.id.wn_first,R.id.wn_sunrise,R.id.wn_dhuhr,R.id.wn_asr,R.id.wn_maghrib,R.id.wn_isha};
    static final int[] CELLS      = {R.id.wc_first,R.id.wc_sunrise,R.id.wc_dhuhr,R.id.wc_asr,R.id.wc_maghrib,R.id.wc_isha};

    /** Stores a generated blob as a String and refreshes every widget. */
    static void save(Context c, String blob) {
        // apply writes to disk asynchronously, but with SharedPreferences the in-memory value
        // changes at once, so the updateAll call below already reads the new blob.
        Sched.prefs(c).edit().putString("widget", blob).apply();
        updateAll(c);
    }

    /**
     * PendingIntent matching ignores extras, so each target gets its own request code (100+req).
     * Otherwise FLAG_UPDATE_CURRENT would make every button share the last "go" value.
     */
    static PendingIntent open(Context c, String go, int req) {
        return PendingIntent.getActivity(c, 100+req,
            new Intent(c, MainActivity.class).putExtra("go", go)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void updateAll(Context c) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            // With no stored blob this parses "{}", leaving days and names null; nKey then stays
            // null, so names is never read for the next prayer.
            JSONObject blob = new JSONObject(Sched.prefs(c).getString("widget", "{}"));
            JSONArray days = blob.optJSONArray("days");
            JSONObject names = blob.optJSONObject("names");
            long now = System.currentTimeMillis();

            // today, by "good until the end of Isha+30"; next upcoming prayer
            JSONObject day = null;
            int dayIdx = -1;
            // Takes the first day whose Isha plus 30 minutes is still ahead, or the last day if
            // none is. Example: Isha at 19:40 keeps today until 20:10; at 20:15 the next day is
            // chosen.
            if (days != null) for (int i=0;i<days.length();i++) {
                JSONObject t = days.getJSONObject(i).getJSONObject("t");
                if (t.getJSONArray("isha").getLong(0) + 30*60000L > now || i==days.length()-1) { day=days.getJSONObject(i); dayIdx=i; break; }
            }
            String nKey=null, nAt="", nIqama=""; long nMs=0;
            // Scans from the chosen day (index 0 if none was found) through later days, taking the
            // first non-sunrise time strictly after now. This relies on KEYS being in
            // chronological order within a day.
            if (days != null) for (int i=Math.max(0,dayIdx); i<days.length(); i++) {
                JSONObject t = days.getJSONObject(i).getJSONObject("t");
                for (String k : KEYS) {
                    if (k.equals("sunrise")) continue;
                    JSONArray a = t.getJSONArray(k);
                    if (a.getLong(0) > now) {
                        // nIqama is empty when index 3 is absent, which blanks the iqama line in
                        // widget 1.
                        nKey=k; nMs=a.getLong(0); nAt=a.getString(1); nIqama=a.optString(3,"");
                        // Dhuhr on a Friday is shown as the Friday prayer
                        if (k.equals("dhuhr") && t.optInt("fri",0)==1) nKey="fri";
                        break;
                    }
                }
                if (nKey!=null) break;
            }
            // A name missing from names falls back to the raw key, such as "fri".
            String nName = nKey==null ? "—" : names.optString(nKey, nKey);
            String hij = day!=null ? day.optString("h","") : "";

            // ── Widget 1: next-prayer countdown ─────────────────────
            for (int id : mgr.getAppWidgetIds(new ComponentName(c, WNext.class))) {
                RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_next);
                v.setTextViewText(R.id.w_name, nName);
                v.setTextViewText(R.id.w_at, nAt.length()>0 ? "الأذان "+nAt : "");
                v.setTextViewText(R.id.w_iq, nIqama.length()>0 ? "الإقامة "+nIqama : "");
                v.setTextViewText(R.id.w_loc, blob.optString("loc","ميقات ليبيا") + (hij.length()>0 ? "  ·  "+hij : ""));
                if (nMs>0) {
                    // Chronometer bases use elapsedRealtime, so the wall-clock target becomes the
                    // remaining milliseconds added to the current uptime. Example: nMs-now = 90000
                    // sets the base 90 s ahead, which displays 01:30 while counting down.
                    v.setChronometer(R.id.w_cd, SystemClock.elapsedRealtime() + (nMs-now), null, true);
                    if (android.os.Build.VERSION.SDK_INT>=24) v.setChronometerCountDown(R.id.w_cd, true);
                }
                v.setOnClickPendingIntent(R.id.w_root, open(c, "", 1));
                mgr.updateAppWidget(id, v);
            }

            // ── Widget 2: the whole day at a glance ─────────────────
            for (int id : mgr.getAppWidgetIds(new ComponentName(c, WDay.class))) {
                RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_day);
                if (day!=null) {
                    v.setTextViewText(R.id.wd_date, day.optString("h","")+"  ·  "+day.optString("g",""));
                    v.setTextViewText(R.id.wd_loc, blob.optString("loc",""));
                    v.setTextViewText(R.id.wd_next, nKey==null ? "" : nName+" بعد");
                    if (nMs>0) {
                        v.setChronometer(R.id.wd_cd, SystemClock.elapsedRealtime() + (nMs-now), null, true);
                        if (android.os.Build.VERSION.SDK_INT>=24) v.setChronometerCountDown(R.id.wd_cd, true);
                    }
                    JSONObject t = day.getJSONObject("t");
                    for (int i=0;i<KEYS.length;i++) {
                        String k=KEYS[i]; long tm=t.getJSONArray(k).getLong(0);
                        // The next prayer can fall on a later day than the one shown, so both time
                        // and key must match before a cell is highlighted. A "fri" key matches the
                        // dhuhr cell.
                        boolean next = tm==nMs && (k.equals(nKey) || ("fri".equals(nKey)&&"dhuhr".equals(k)));
                        // Any time already passed that is not the highlighted one is dimmed.
                        boolean past = tm<now && !next;
                        v.setTextViewText(TIMES[i], t.getJSONArray(k).getString(1));
                        // On a Friday the dhuhr cell shows the "fri" name.
                        v.setTextViewText(NAMES[i], ("dhuhr".equals(k)&&t.optInt("fri",0)==1)? names.optString("fri") : names.optString(k));
                        v.setTextColor(TIMES[i], Color.parseColor(next?"#FFF3CF":(past?"#77748A":"#E8E3D6")));
                        v.setTextColor(NAMES[i], Color.parseColor(next?"#F6D79A":(past?"#5F5D70":"#9C9AA8")));
                        // The cell background is switched through setInt because RemoteViews
                        // cannot call setBackgroundResource directly.
                        v.setInt(CELLS[i], "setBackgroundResource", next?R.drawable.w_pill:R.drawable.w_none);
                    }
                }
                v.setOnClickPendingIntent(R.id.wd_root, open(c, "", 2));
                mgr.updateAppWidget(id, v);
            }

            // ── Widget 3: quick-launch row ──────────────────────────
            for (int id : mgr.getAppWidgetIds(new ComponentName(c, WQuick.class))) {
                RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_quick);
                v.setOnClickPendingIntent(R.id.wq_azkar,  open(c,"azkar",3));
                v.setOnClickPendingIntent(R.id.wq_mushaf, open(c,"mushaf",4));
                v.setOnClickPendingIntent(R.id.wq_listen, open(c,"listen",5));
                v.setOnClickPendingIntent(R.id.wq_qibla,  open(c,"qibla",6));
                v.setTextViewText(R.id.wq_next, nKey==null ? "" : nName+" "+nAt+" · بعد");
                if (nMs>0) {
                    v.setChronometer(R.id.wq_cd, SystemClock.elapsedRealtime() + (nMs-now), null, true);
                    if (android.os.Build.VERSION.SDK_INT>=24) v.setChronometerCountDown(R.id.wq_cd, true);
                }
                v.setOnClickPendingIntent(R.id.wq_top, open(c, "", 7));
                mgr.updateAppWidget(id, v);
            }

            // ── Widget 4: orbit ─────────────────────────────────────
            int[] oids = mgr.getAppWidgetIds(new ComponentName(c, WOrbit.class));
            if (oids.length>0) {
                // These defaults are used whenever the blob lacks coordinates or a time zone
                // offset.
                double lat=blob.optDouble("lat",32.88), lon=blob.optDouble("lon",13.19), tz=blob.optDouble("tz",2);
                // the day whose "first" falls between local midnight and the next one
                double off=3600000.0*tz, dayMs=86400000.0;
                // Local midnight in UTC milliseconds. Example: tz=2 and now at 23:00 UTC on day D
                // is 01:00 local on D+1. floor gives D+1 00:00 UTC, and subtracting 2 h gives D
                // 22:00 UTC, which is local midnight.
                long dayStart=(long)(Math.floor((now+off)/dayMs)*dayMs-off), dayEnd=dayStart+86400000L;
                JSONObject t = null;
                // This day is chosen independently of the Isha-based day above. t stays null when
                // no day's "first" falls inside the window.
                if (days!=null) for (int i=0;i<days.length();i++) {
                    JSONObject o=days.getJSONObject(i).getJSONObject("t");
                    long f=o.getJSONArray("first").getLong(0);
                    if (f>=dayStart && f<dayEnd) { t=o; break; }
                }
                for (int id : oids) {
                    Bundle opt = mgr.getAppWidgetOptions(id);
                    float dens = c.getResources().getDisplayMetrics().density;
                    // Host sizes are in dp. The maximum width and minimum height are used, with
                    // defaults when the options bundle is missing.
                    int wd = opt!=null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,320) : 320;
                    int hh = opt!=null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,150) : 150;
                    if (wd<120) wd=320;   // fall back when the host reports no usable size
                    if (hh<80) hh=150;
                    // cap the bitmap width at 900 px, scaling the height alike
                    float k = Math.min(1f, 900f/(wd*dens));
                    // Floors of 300 by 140 px keep the bitmap drawable even on small reported
                    // sizes.
                    int W=Math.max(300,(int)(wd*dens*k)), H=Math.max(140,(int)(hh*dens*k));
                    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_orbit);
                    v.setImageViewBitmap(R.id.wo_img, Orbit.draw(W, H, lat, lon, tz, now, t, names));
                    v.setTextViewText(R.id.wo_loc, blob.optString("loc","ميقات ليبيا"));
                    v.setTextViewText(R.id.wo_next, nKey==null ? "" : nName+" بعد");
                    if (nMs>0) {
                        v.setChronometer(R.id.wo_cd, SystemClock.elapsedRealtime() + (nMs-now), null, true);
                        if (android.os.Build.VERSION.SDK_INT>=24) v.setChronometerCountDown(R.id.wo_cd, true);
                    }
                    v.setOnClickPendingIntent(R.id.wo_root, open(c,"sim",8));
                    mgr.updateAppWidget(id, v);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Keeps WOrbit fresh with a 10-min inexact alarm while any orbit widget is on the
     *  home screen. */
    static void orbitAlarm(Context c, boolean on) {
        AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent i=new Intent(c, WOrbit.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Using the same request code 77 and an equal intent yields the same PendingIntent, so
        // cancel removes exactly the alarm that was set.
        PendingIntent pi=PendingIntent.getBroadcast(c, 77, i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        if (am==null) return;
        // ELAPSED_REALTIME does not wake the device. The first firing comes ten minutes after
        // arming.
        if (on) am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+600000, 600000, pi);
        else am.cancel(pi);
    }

    public static class WNext extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids){ updateAll(c); }
    }
    public static class WDay extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids){ updateAll(c); }
    }
    public static class WQuick extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids){ updateAll(c); }
    }
    public static class WOrbit extends AppWidgetProvider {
        /**
         * Re-arming on every update replaces the earlier alarm, because the PendingIntent is the
         * same.
         */
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids){ updateAll(c); orbitAlarm(c,true); }
        @Override public void onEnabled(Context c){ orbitAlarm(c,true); }
        @Override public void onDisabled(Context c){ orbitAlarm(c,false); }
        /**
         * A resize redraws the widgets so the orbit bitmap matches the new size.
         */
        @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle opt){ updateAll(c); }
    }
}
