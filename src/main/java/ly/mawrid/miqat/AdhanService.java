/*
 * Runs the adhan or iqama alert as a foreground service. An alarm passes a JSON event in the "ev"
 * extra, and onStartCommand parses it and posts the ongoing notification. It then picks sound,
 * vibration or silence from the event and from the ringer and do-not-disturb state, and plays a
 * clip through play(). Completion, errors, timers, the fade and the stop action all end in
 * finish(), which releases the player, leaves an iqama countdown or a plain notice, and stops the
 * service. Static helpers post reminder and fallback notifications without the service running.
 */
package ly.mawrid.miqat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * يدوّي الأذان/الإقامة مع إقفال الشاشة، ويترك إشعارًا بالإقامة وينبّه مواقيت الصلاة.
 */
public class AdhanService extends Service {
    /**
     * Channel ids: CH_ADHAN carries the ongoing alert, CH_INFO the notices left afterwards, and
     * CH_SUNAN the reminders.
     */
    static final String CH_ADHAN = "adhan_v1";
    static final String CH_SUNAN = "sunan_v1";
    static final String CH_INFO = "info_v1";

    /**
     * Set on each start and cleared at the end of finish(), so stopNow() acts only while an
     * instance is running.
     */
    static AdhanService inst;
    /**
     * vol holds the clip volume last passed to play(), and fadeOut() starts from it.
     */
    MediaPlayer mp; float vol = 1f;
    /**
     * All timers run on the main looper, so a single removeCallbacksAndMessages(null) cancels
     * every pending finish, fade or fade step.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    final Runnable finR = new Runnable(){ public void run(){ finish(); }};

    String title = "ميقات ليبيا", body = "";
    /**
     * iqT is the iqama time in epoch milliseconds, or 0 when the event has none.
     */
    long iqT = 0; String iqName = "";

    @Override public IBinder onBind(Intent i){ return null; }

    /**
     * Registers the three channels on API 26+. Recreating an existing channel id keeps the user's
     * settings, so each entry point calls this before posting. The adhan channel has no sound or
     * vibration because the service produces both itself.
     */
    static void channels(Context ctx){
        if(Build.VERSION.SDK_INT >= 26){
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            NotificationChannel a = new NotificationChannel(CH_ADHAN, "الأذان",
                    NotificationManager.IMPORTANCE_HIGH);
            a.setSound(null, null); a.enableVibration(false);
            a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(a);
            NotificationChannel b = new NotificationChannel(CH_INFO, "تنبيهات المواقيت",
                    NotificationManager.IMPORTANCE_DEFAULT);
            b.setSound(null, null);
            nm.createNotificationChannel(b);
            // قناة السنن والتذكيرات: بلا صوت وباهتزاز قصير
            NotificationChannel s = new NotificationChannel(CH_SUNAN,
                    "السنن والتذكيرات", NotificationManager.IMPORTANCE_DEFAULT);
            s.setSound(null, null);
            s.enableVibration(true);
            // Wait 0 ms, buzz 60 ms, pause 80 ms, buzz 60 ms.
            s.setVibrationPattern(new long[]{0, 60, 80, 60});
            nm.createNotificationChannel(s);
        }
    }

    /**
     * With ongoing true it builds the foreground alert on CH_ADHAN with a stop action; with false
     * it builds the dismissible notice on CH_INFO. Both use the title and body fields filled by
     * onStartCommand.
     */
    Notification build(boolean ongoing){
        Notification.Builder b = (Build.VERSION.SDK_INT>=26) ? new Notification.Builder(this, ongoing?CH_ADHAN:CH_INFO)
                                                             : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body)
         .setContentIntent(pi).setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC).setShowWhen(true);
        if(ongoing){
            // The stop button and swiping the notification away both send the "stop" action back
            // to onStartCommand, which calls finish().
            Intent st = new Intent(this, AdhanService.class).setAction("stop");
            PendingIntent spi = PendingIntent.getService(this, 4, st,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            b.setOngoing(true).addAction(new Notification.Action.Builder(null,"إيقاف",spi).build())
             .setDeleteIntent(spi);
            if(Build.VERSION.SDK_INT<26) b.setPriority(Notification.PRIORITY_MAX);
        } else { b.setAutoCancel(true); }
        return b.build();
    }

    /**
     * Every return is START_NOT_STICKY, so the system does not restart the service with a null
     * intent.
     */
    @Override public int onStartCommand(Intent intent,int f,int startId){
        inst = this;
        channels(this);
        // A stop request is handled before parsing, so it never overwrites the title or iqama
        // fields.
        if(intent != null && "stop".equals(intent.getAction())){ finish(); return START_NOT_STICKY; }

        String ev = intent==null?null:intent.getStringExtra("ev");
        JSONObject e = null;
        // If ev is missing or not valid JSON, e stays null and the fields keep their earlier
        // values.
        try{
            e = new JSONObject(ev);
            title = e.optString("title","ميقات ليبيا");
            body = e.optString("body","");
            iqT = e.optLong("iq",0);
            iqName = e.optString("iqName","");
        }catch(Exception x){}

        // This runs before the null check because a service launched with startForegroundService
        // must enter the foreground promptly, even when it is about to stop.
        if(Build.VERSION.SDK_INT >= 29)
            startForeground(77, build(true), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(77, build(true));

        if(e == null){ finish(); return START_NOT_STICKY; }
        JSONObject snd = e.optJSONObject("snd");
        // With no "snd" object the alert vibrates; otherwise "t" selects asset, file, vibrate or
        // silent.
        String type = snd==null?"vibrate":snd.optString("t","vibrate");
        // This local shadows the field; play() stores it in the field for fadeOut().
        double vol = e.optDouble("vol",0.85);
        boolean renotify = e.optBoolean("ring",false);

        // احترام الوضع الصامت وأوضاع عدم الإزعاج
        if(renotify){
            try{
                AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
                int rm = am.getRingerMode();
                // Below API 23 there is no interruption filter, so the code treats everything as
                // allowed.
                int filter = Build.VERSION.SDK_INT>=23
                        ? ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).getCurrentInterruptionFilter()
                        : NotificationManager.INTERRUPTION_FILTER_ALL;
                // A silent ringer forces silence. A vibrate ringer, or any do-not-disturb filter
                // above INTERRUPTION_FILTER_ALL, turns sound into vibration but never undoes
                // silence. Example: type "asset" with the ringer on vibrate becomes "vibrate".
                if(rm==AudioManager.RINGER_MODE_SILENT) type="silent";
                else if(rm==AudioManager.RINGER_MODE_VIBRATE || filter>NotificationManager.INTERRUPTION_FILTER_ALL)
                    if(!"silent".equals(type)) type="vibrate";
            }catch(Exception x){}
        }

        // Vibration-only alerts get the longer 500/500/800 ms pattern; alerts with sound get a
        // short double buzz.
        if(!"silent".equals(type)) vibrate(("vibrate".equals(type))
                ? new long[]{0,500,250,500,250,800} : new long[]{0,300,200,300});

        if(!"silent".equals(type) && !"vibrate".equals(type)) QuranService.pauseNow();

        // snd is non-null here because without it the type defaults to "vibrate". Alerts without
        // audio end through finR after 4 s.
        if("asset".equals(type)||"file".equals(type))
            play(type, snd.optString("p"), snd.optDouble("from",0), snd.optDouble("to",0), (float)vol);
        else h.postDelayed(finR, 4000);
        return START_NOT_STICKY;
    }

    /**
     * Repeat index -1 plays the pattern once; any failure is ignored.
     */
    void vibrate(long[] pattern){
        try{
            Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            if(Build.VERSION.SDK_INT>=26) v.vibrate(VibrationEffect.createWaveform(pattern,-1));
            else v.vibrate(pattern,-1);
        }catch(Exception x){}
    }

    /**
     * from and to are seconds into the clip. Example: from 5 and to 65 seeks to 5000 ms and starts
     * the fade 60000 ms later. When to <= from, the clip plays to its end and onCompletion calls
     * finish(). Any exception ends the alert after 3 s.
     */
    void play(String type, String path, double from, double to, float vol){
        try{
            // A clip still playing from an earlier start gives way to this one.
            h.removeCallbacksAndMessages(null); releasePlayer();
            mp = new MediaPlayer(); this.vol = vol;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            if("asset".equals(type)){
                // An asset sits inside the package file, so it is opened by offset and length. Its
                // descriptor is closed once setDataSource has taken it.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try{ mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
                finally{ afd.close(); }
            } else {
                // The path is relative to the app's internal files directory; a missing file ends
                // the alert silently after 3 s.
                File f = new File(getFilesDir(), path);
                if(!f.exists()){ h.postDelayed(finR, 3000); return; }
                FileInputStream fis = new FileInputStream(f);
                try{ mp.setDataSource(fis.getFD()); }
                finally{ fis.close(); }
            }
            mp.setVolume(vol, vol);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){ public void onCompletion(MediaPlayer m){ finish(); }});
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){ public boolean onError(MediaPlayer m,int w,int x){ finish(); return true; }});
            mp.prepare();
            if(from > 0) mp.seekTo((int)(from*1000));
            mp.start();
            if(to > from) h.postDelayed(fadeR, (long)((to-from)*1000));
        }catch(Exception x){
            x.printStackTrace();
            h.postDelayed(finR, 3000);
        }
    }

    final Runnable fadeR = new Runnable(){ public void run(){ fadeOut(); }};
    void fadeOut(){
        // The volume drops by 0.1 every 60 ms from the clip's volume, reaching 0 after at most ten
        // steps (roughly 0.6 s). Then it calls finish().
        final float[] v = {vol};
        // v is a one-element array so the repeating runnable can change it. The null check ends
        // the loop once finish() or a new play() has released the player.
        h.post(new Runnable(){ public void run(){
            v[0] -= 0.1f;
            if(mp == null) return;
            if(v[0] <= 0){ finish(); return; }
            try{ mp.setVolume(v[0], v[0]); }catch(Exception ex){}
            h.postDelayed(this, 60);
        }});
    }

    /**
     * stop() can throw in the idle or error state, so it is guarded; release() still runs and mp
     * is cleared, so repeat calls do nothing.
     */
    void releasePlayer(){
        if(mp != null){
            try{ mp.stop(); }catch(Exception e){}
            mp.release(); mp = null;
        }
    }

    /**
     * Cancelling the handler first keeps finR and fade steps from running after the player is
     * gone.
     */
    void finish(){
        h.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        try{
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            long now = System.currentTimeMillis();
            // With the iqama more than 30 s away, fixed id 78 shows a countdown to iqT that times
            // out when iqT arrives. Example: iqT = now + 600000 counts down from 10:00 and is
            // removed after 600000 ms.
            if(iqT > now + 30000){
                Notification.Builder b = (Build.VERSION.SDK_INT>=26)?new Notification.Builder(this,CH_INFO):new Notification.Builder(this);
                PendingIntent pi = PendingIntent.getActivity(this, 5, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                b.setSmallIcon(R.mipmap.ic_launcher)
                 .setContentTitle("الإقامة" + (iqName.length()>0? " · صلاة "+iqName : ""))
                 .setContentText(title)
                 .setContentIntent(pi).setWhen(iqT).setShowWhen(true)
                 .setUsesChronometer(true).setAutoCancel(true).setOnlyAlertOnce(true);
                if(Build.VERSION.SDK_INT>=24) b.setChronometerCountDown(true);
                if(Build.VERSION.SDK_INT>=26) b.setTimeoutAfter(iqT - now);
                nm.notify(78, b.build());
            } else {
                // Otherwise a dismissible notice repeats the alert text, with an id of now %
                // 100000 so it differs between calls.
                nm.notify((int)(now % 100000), build(false));
            }
        }catch(Exception e){}
        // Clearing inst makes stopNow() a no-op until the next start.
        stopSelf(); inst = null;
    }

    /** إشعار تذكيري في قناة السنن والتذكيرات. */
    static void noteNotify(Context ctx, String title, String body, String go){
        try{
            channels(ctx);
            Notification.Builder b = (Build.VERSION.SDK_INT>=26)
                    ? new Notification.Builder(ctx, CH_SUNAN)
                    : new Notification.Builder(ctx);
            Intent i = new Intent(ctx, MainActivity.class)
                    .putExtra("go", go==null?"":go)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // رمز فريد لكل إشعار حتى لا يُلغي واحد الآخر
            int rc = (int)(System.currentTimeMillis() % 9000) + 200;
            // rc falls in 200–9199, away from the fixed request codes 3–6 used elsewhere in this
            // class.
            PendingIntent pi = PendingIntent.getActivity(ctx, rc, i,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // The notification id, seconds modulo 4000 plus 5000, falls in 5000–8999, apart from
            // ids 77 and 78.
            b.setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle(title).setContentText(body)
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setContentIntent(pi).setAutoCancel(true)
             .setVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int)(System.currentTimeMillis()/1000 % 4000) + 5000, b.build());
        }catch(Exception e){}
    }

    /** خطة بديلة حين يتعذّر بدء خدمة الواجهة:
     *  إشعار في قناة الأذان + اهتزاز. */
    static void fallbackNotify(Context ctx, String title, String body){
        try{
            // The adhan channel has vibration disabled, so the vibration below is issued directly.
            channels(ctx);
            Notification.Builder b = (Build.VERSION.SDK_INT>=26)
                    ? new Notification.Builder(ctx, CH_ADHAN)
                    : new Notification.Builder(ctx);
            PendingIntent pi = PendingIntent.getActivity(ctx, 6, new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body)
             .setContentIntent(pi).setAutoCancel(true)
             .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int)(System.currentTimeMillis()%100000), b.build());
            Vibrator v = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if(Build.VERSION.SDK_INT>=26) v.vibrate(VibrationEffect.createWaveform(new long[]{0,500,250,500},-1));
            else v.vibrate(new long[]{0,500,250,500},-1);
        }catch(Exception e){}
    }

    /**
     * Ends the current alert from outside the service; does nothing when no instance is running.
     */
    static void stopNow(){ if(inst != null) inst.finish(); }
}
