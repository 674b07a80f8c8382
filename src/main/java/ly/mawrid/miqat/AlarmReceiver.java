/*
 * Handles each scheduled alarm by reading its JSON "ev" extra and routing it by "kind". "tick"
 * refreshes widgets, "note" posts a reminder, and any other kind starts AdhanService; if the
 * service cannot start, a direct notification is posted instead. Sched.next() runs after every
 * broadcast, even one with a missing or unparseable event.
 */
package ly.mawrid.miqat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent){
        String ev = intent.getStringExtra("ev");
        if(ev != null){
            try{
                JSONObject e = new JSONObject(ev);
                String kind = e.optString("kind","");
                if("tick".equals(kind)){
                    // تحديث دوري للودجت فقط
                    Widgets.updateAll(ctx);
                } else if("note".equals(kind)){
                    // تذكير: إشعار فقط، ما لم يمضِ على موعده أكثر من 30 دقيقة
                    if(System.currentTimeMillis() - e.getLong("t") < 30*60*1000)
                        AdhanService.noteNotify(ctx, e.optString("title"), e.optString("body"), e.optString("go"));
                } else {
                    // Alerts more than 10 minutes late are dropped; for example, one due 12
                    // minutes ago starts nothing.
                    if(System.currentTimeMillis() - e.getLong("t") < 10*60*1000){
                        Intent svc = new Intent(ctx, AdhanService.class).putExtra("ev", ev);
                        try{
                            if(Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
                            else ctx.startService(svc);
                        }catch(Exception x){
                            // تعذّر بدء الخدمة: خطة بديلة (إشعار + اهتزاز)
                            AdhanService.fallbackNotify(ctx,
                                e.optString("title","ميقات ليبيا"), e.optString("body",""));
                        }
                    }
                }
                // امسح صندوق الاختبار إن شغّلناه الآن
                String test = Sched.prefs(ctx).getString("test", null);
                // A stored test entry is removed once an event at or after its time has fired.
                if(test != null && new JSONObject(test).getLong("t") <= e.getLong("t"))
                    Sched.prefs(ctx).edit().remove("test").apply();
            }catch(Exception e){ e.printStackTrace(); }
        }
        Sched.next(ctx);
    }
}
