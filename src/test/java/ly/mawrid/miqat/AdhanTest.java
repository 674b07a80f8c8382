package ly.mawrid.miqat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    Context c = RuntimeEnvironment.getApplication();
    ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before public void media(){ ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0)); }

    /** Fires the armed alarm and returns the AdhanService start it made, or null. */
    Intent fire(){
        am.fireAlarm(am.peekNextScheduledAlarm()); Ui.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test public void homeArmsTheSoonestEventAndTheAdhanPlaysThenLeavesTheIqamaCountdown() throws Exception {
        Ui.home("طرابلس", "32.88", "13.19", "2");
        JSONArray ev = new JSONArray(Sched.prefs(c).getString("events", null)), adhan = new JSONArray();
        long now = System.currentTimeMillis(); JSONObject soon = null;
        for(int i = 0; i < ev.length(); i++){
            JSONObject e = ev.getJSONObject(i);
            if(soon == null && e.getLong("t") > now + 1000) soon = e;
            if(e.getString("kind").equals("adhan") && e.getLong("t") > now + 1000) adhan.put(e);
        }
        assertEquals(soon.getLong("t"), am.peekNextScheduledAlarm().triggerAtTime);
        // only the adhan events of that save: the soonest of them rings
        Sched.save(c, adhan.toString());
        Intent svc = fire();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        JSONObject e = new JSONObject(svc.getStringExtra("ev"));
        assertEquals(adhan.getJSONObject(0).toString(), e.toString());
        assertEquals("adhan.ogg", e.getJSONObject("snd").getString("p"));
        ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1);
        AdhanService s = sc.get();
        assertEquals(e.getString("title"), shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(s.mp.isPlaying());
        shadowOf(s.mp).invokeCompletionListener();
        assertNull(s.mp);
        Notification iq = shadowOf(nm).getNotification(78);
        assertEquals("الإقامة · صلاة " + e.getString("iqName"), iq.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void tryAdhanRingsInTenSecondsAndStopEndsIt() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.click(a, "تجربة الأذان");
        long t = new JSONObject(Sched.prefs(c).getString("test", null)).getLong("t");
        assertEquals(10_000, t - System.currentTimeMillis(), 1000);
        assertEquals(t, am.peekNextScheduledAlarm().triggerAtTime);
        Intent svc = fire();
        assertNull(Sched.prefs(c).getString("test", null));
        AdhanService s = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
        assertTrue(s.mp.isPlaying());
        Ui.click(a, "إيقاف الأذان");
        assertNull(s.mp); assertNull(AdhanService.inst);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // the notice's stop action
        s = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
        Intent stop = shadowOf(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        s.onStartCommand(stop, 0, 2);
        assertNull(s.mp);
    }

    @Test public void reminderOpensAzkarAndOldAdhanIsDroppedAndTickRefreshesWidgets() throws Exception {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(c));
        int id = w.createWidgets(Widgets.WNext.class, R.layout.widget_next, 1)[0];
        Ui.home("طرابلس", "32.88", "13.19", "2");
        JSONArray ev = new JSONArray(Sched.prefs(c).getString("events", null));
        JSONObject note = null, tick = null, adhan = null;
        for(int i = 0; i < ev.length(); i++){ JSONObject e = ev.getJSONObject(i);
            if(e.getString("kind").equals("note") && note == null) note = e;
            if(e.getString("kind").equals("tick") && tick == null) tick = e;
            if(e.getString("kind").equals("adhan") && adhan == null) adhan = e; }
        new AlarmReceiver().onReceive(c, new Intent().putExtra("ev", note.put("t", System.currentTimeMillis()).toString()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("أذكار الصباح", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("azkar", a.go);
        assertTrue(Ui.texts(a).contains(a.getResources().getStringArray(R.array.azkar)[0]));

        new AlarmReceiver().onReceive(c, new Intent().putExtra("ev", adhan.put("t", System.currentTimeMillis() - 11*60000).toString()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        new AlarmReceiver().onReceive(c, new Intent().putExtra("ev", adhan.put("t", System.currentTimeMillis() - 9*60000).toString()));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Sched.prefs(c).edit().putString("widget", Sched.prefs(c).getString("widget", "").replace("طرابلس", "مصراتة")).apply();
        new AlarmReceiver().onReceive(c, new Intent().putExtra("ev", tick.toString()));
        assertTrue(((TextView) w.getViewFor(id).findViewById(R.id.w_loc)).getText().toString().startsWith("مصراتة"));
    }

    @Test public void aSecondClipReplacesTheFirstAndFadesFromItsOwnVolume() throws Exception {
        Intent svc = new Intent(c, AdhanService.class).putExtra("ev", "{\"title\":\"الأذان\",\"vol\":0.5,\"snd\":{\"t\":\"asset\",\"p\":\"adhan.ogg\",\"to\":2}}");
        ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1);
        MediaPlayer first = sc.get().mp;
        sc.startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2010));
        assertEquals(0.4f, shadowOf(sc.get().mp).getLeftVolume(), 0.01f);
    }

    @Test public void bootRearmsTheSoonestEvent(){
        Ui.home("طرابلس", "32.88", "13.19", "2");
        long t = am.peekNextScheduledAlarm().triggerAtTime;
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(am.peekNextScheduledAlarm().operation);
        assertNull(am.peekNextScheduledAlarm());
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.getPackageName())); Ui.idle();
        assertEquals(t, am.peekNextScheduledAlarm().triggerAtTime);
    }
}
