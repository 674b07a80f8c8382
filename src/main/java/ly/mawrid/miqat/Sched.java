/*
 * Stores a JSON list of timed events in shared preferences and arms one alarm that delivers the
 * soonest upcoming event to AlarmReceiver. save writes the list and calls next. next cancels the
 * previous alarm, picks the next event, lets a stored test event win if it is earlier, and
 * schedules it. It prefers an alarm-clock alarm when exact alarms are allowed. Event times are on
 * the device clock shifted by a stored "clkoff" offset.
 */
package ly.mawrid.miqat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sched {
  static SharedPreferences prefs(Context c){
    return c.getSharedPreferences("miqat", Context.MODE_PRIVATE);
  }

  static boolean canExact(AlarmManager am){
    if(Build.VERSION.SDK_INT>=31){
      // On API 31+ exact alarms need user permission; an error counts as not allowed.
      try{ return am.canScheduleExactAlarms(); }catch(Exception e){ return false; }
    }
    return true;
  }

  /** Store the events and arm the soonest one */
  static void save(Context c, String json){
    prefs(c).edit().putString("events", json).apply();
    next(c);
  }

  /** Arm the soonest upcoming event */
  static void next(Context c){
    try{
      AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
      Intent it=new Intent(c, AlarmReceiver.class);
      PendingIntent pi=PendingIntent.getBroadcast(c,1,it,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
      // An intent and request code that match the scheduled one cancel the previous alarm, so at
      // most one is pending.
      am.cancel(pi);
      JSONArray arr=new JSONArray(prefs(c).getString("events","[]"));
      JSONObject soon=null; long clkoff=prefs(c).getLong("clkoff",0), now=System.currentTimeMillis()+clkoff;
      for(int i=0;i<arr.length();i++){
        JSONObject e=arr.getJSONObject(i);
        // Takes the first event more than a second ahead and stops, which relies on events being
        // sorted by "t"; an event due within a second is skipped.
        if(e.getLong("t")>now+1000){ soon=e; break; }
      }
      // a stored test event competes with the real schedule
      String tj = prefs(c).getString("test", null);
      if(tj!=null){
        JSONObject test=new JSONObject(tj);
        // The test event needs only to be in the future, without the one-second margin.
        if(test.getLong("t")>now && (soon==null || test.getLong("t")<soon.getLong("t"))) soon=test;
      }
      // With nothing upcoming, the alarm stays cancelled.
      if(soon==null) return;
      it.putExtra("ev", soon.toString());
      pi=PendingIntent.getBroadcast(c,1,it,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent show=PendingIntent.getActivity(c,2,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
      // event times include the clock offset; convert back to the device clock for the OS API
      long target=soon.getLong("t") - clkoff;
      // For example, t=100000 with clkoff=3000 fires at device time 97000. Without exact
      // permission, a possibly delayed alarm is used instead.
      if(canExact(am)) am.setAlarmClock(new AlarmManager.AlarmClockInfo(target, show), pi);
      else if(Build.VERSION.SDK_INT>=23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pi);
      else am.set(AlarmManager.RTC_WAKEUP, target, pi);
    }catch(Exception e){ e.printStackTrace(); }
  }
}
