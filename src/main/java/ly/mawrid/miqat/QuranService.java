/*
 * Plays a list of audio URLs in order as a foreground media service, and mirrors its state to a
 * MediaSession and a media-style notification. start sends a "load" intent whose JSON fills the
 * urls, titles and suras arrays and then calls playIdx. After that, commands arrive as action
 * strings from cmd, the notification buttons, session callbacks or audio-focus loss, and all of
 * them pass through handle. The shared state is the static instance plus idx, prepared and
 * wantPlay: prepared is set only by the prepared listener, while wantPlay records the wish to
 * play, so playback begins once preparation ends. update pushes the current state out after each
 * change.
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
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuranService extends Service {
  static final String CHANNEL_ID="quran_v1";
  /**
   * Set in onCreate and onStartCommand and cleared in onDestroy; the static helpers do nothing
   * while it is null.
   */
  static QuranService instance;
  MediaPlayer mediaPlayer; MediaSession mediaSession; AudioManager audioManager;
  WifiManager.WifiLock wifiLock; AudioFocusRequest audioFocusRequest;
  String[] urls=new String[0]; String[] titles=new String[0]; int[] suras=new int[0]; String artist="";
  /**
   * startMs is a one-shot resume offset that the next prepared player consumes. speed carries
   * across loads unless the load JSON gives one.
   */
  int idx=0; boolean prepared=false, wantPlay=false; float speed=1f; int startMs=0;

  static void start(Context c, String json){
    Intent i=new Intent(c, QuranService.class).setAction("load").putExtra("j", json);
    // On API 26+ a service started this way must call startForeground promptly, which
    // onStartCommand does before anything else.
    if(Build.VERSION.SDK_INT>=26) c.startForegroundService(i); else c.startService(i);
  }
  /**
   * Never starts the service, so a command sent before a load or after destroy is dropped.
   */
  static void cmd(Context c, String a){ if(instance!=null){ instance.handle(a); } }
  /** Immediate pause of the running player, if any */
  static void pauseNow(){ if(instance!=null) instance.handle("pause"); }
  @Override public IBinder onBind(Intent i){ return null; }

  /** Snapshot of the player state as JSON for the UI */
  static String state(){
    try {
      JSONObject o = new JSONObject();
      QuranService s = instance;
      o.put("active", s != null);
      if (s != null) {
        o.put("idx", s.idx);
        o.put("artist", s.artist);
        o.put("speed", s.speed);
        // Also reports playing while a play request is still buffering, so the UI does not flicker
        // to paused during preparation.
        o.put("playing", ((s.mediaPlayer != null && s.prepared && s.mediaPlayer.isPlaying()) || (s.wantPlay && !s.prepared)));
        o.put("pos", s.mediaPlayer != null && s.prepared ? s.mediaPlayer.getCurrentPosition() / 1000.0 : 0);
        o.put("dur", s.mediaPlayer != null && s.prepared ? s.mediaPlayer.getDuration() / 1000.0 : 0);
        JSONArray sa=new JSONArray(); for(int v:s.suras) sa.put(v); o.put("suras", sa);
      }
      return o.toString();
    } catch (Exception e) { return "{\"active\":false}"; }
  }

  @Override public void onCreate(){
    super.onCreate(); instance=this;
    if(Build.VERSION.SDK_INT>=26){
      // Low importance with sound off keeps the frequent notify calls from update silent.
      NotificationChannel nc=new NotificationChannel(CHANNEL_ID,"تلاوة القرآن", NotificationManager.IMPORTANCE_LOW);
      nc.setSound(null,null); nc.setShowBadge(false);
      getSystemService(NotificationManager.class).createNotificationChannel(nc);
    }
    audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
    mediaSession=new MediaSession(this,"MiqatQuran");
    // Route the media buttons and session controls to the player
    mediaSession.setCallback(new MediaSession.Callback(){
      @Override public void onPlay(){ handle("play"); }
      @Override public void onPause(){ handle("pause"); }
      @Override public void onSkipToNext(){ handle("next"); }
      @Override public void onSkipToPrevious(){ handle("prev"); }
      @Override public void onStop(){ handle("stop"); }
      @Override public void onSeekTo(long p){ handle("seek:"+p); }
    });
    mediaSession.setActive(true);
    // The lock is acquired in playIdx and released in stopAll or onDestroy. If creation fails it
    // stays null, and each use checks for that.
    try { wifiLock=((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"miqat:q"); } catch(Exception e){}
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId){
    instance=this;
    // Runs before the null and action checks, so every start command meets the foreground
    // requirement even when the intent is null or the load fails.
    startFg();
    if(intent==null) return START_NOT_STICKY;
    String a=intent.getAction();
    if("load".equals(a)){
      try{
        JSONObject j=new JSONObject(intent.getStringExtra("j"));
        JSONArray ua=j.getJSONArray("urls"), ta=j.getJSONArray("titles");
        JSONArray sa=j.optJSONArray("suras");
        // The arrays are sized from urls. A missing title becomes "" and a missing sura becomes 0;
        // for example, 3 urls with 2 titles gives titles[2]="".
        urls=new String[ua.length()]; titles=new String[ua.length()]; suras=new int[ua.length()];
        for(int i=0;i<ua.length();i++){ urls[i]=ua.getString(i); titles[i]=ta.optString(i,""); suras[i]=sa!=null?sa.optInt(i,0):0; }
        artist=j.optString("artist","");
        // Unlike the "speed:" command, this value is taken without clamping.
        speed=(float)j.optDouble("speed",speed); startMs=j.optInt("start",0);
        playIdx(j.optInt("idx",0));
      }catch(Exception e){ e.printStackTrace(); }
    } else if(a!=null){ handle(a); }
    return START_NOT_STICKY;
  }

  void startFg(){
    Notification n=build();
    if(Build.VERSION.SDK_INT>=29) startForeground(79,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(79,n);
  }

  /**
   * Replaces the current player with a fresh one for the clamped index. For example, with 3 urls,
   * i=7 plays index 2 and i=-1 plays index 0.
   */
  void playIdx(int i){
    if(urls.length==0) return;
    idx=Math.max(0,Math.min(urls.length-1,i));
    // The old player must be released before the field is overwritten. Clearing prepared makes
    // handle and update treat the new player as loading.
    releasePlayer(); prepared=false; wantPlay=true;
    try{
      mediaPlayer=new MediaPlayer();
      mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      mediaPlayer.setDataSource(urls[idx]);
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){ public void onPrepared(MediaPlayer mp){
        prepared=true;
        // The seek happens before start, so a resumed track does not play from zero first.
        if(startMs>0){ mp.seekTo(startMs); startMs=0; }
        // Starts only if wantPlay is still set, so a pause during buffering cancels the start. It
        // also needs focus, and speed is applied only after start.
        if(wantPlay && focus()){ mp.start(); applySpeed(); }
        update();
      }});
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){ public void onCompletion(MediaPlayer mp){
        // Advances automatically. On the last track it only clears wantPlay; the player stays
        // prepared, so a later play restarts that finished track.
        if(idx<urls.length-1) playIdx(idx+1); else { wantPlay=false; update(); }
      }});
      // Returning true marks the error as handled, so the completion listener is not called and
      // the list does not auto-advance. The dead player is released, so play prepares it again.
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){ public boolean onError(MediaPlayer mp,int w,int e){ prepared=false; wantPlay=false; releasePlayer(); update(); return true; }});
      mediaPlayer.prepareAsync();
      // Acquired once per streaming session; the isHeld check avoids stacking acquisitions across
      // track changes.
      if(wifiLock!=null && !wifiLock.isHeld()) wifiLock.acquire();
    }catch(Exception e){ e.printStackTrace(); wantPlay=false; releasePlayer(); }
    // Runs on success and failure alike, so the session shows buffering or paused right away.
    update();
  }

  /**
   * Callers run this only while playing or right after start, so a speed change made while paused
   * waits for the next play.
   */
  void applySpeed(){
    try{
      if(Build.VERSION.SDK_INT>=23 && mediaPlayer!=null)
        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
    }catch(Exception ignored){}
  }

  final AudioManager.OnAudioFocusChangeListener focusListener=new AudioManager.OnAudioFocusChangeListener(){ public void onAudioFocusChange(int f){
    // Going through handle also clears wantPlay, so a pending start is cancelled. Focus regain is
    // not handled, so playback does not resume by itself, and duck-type losses keep playing.
    if(f==AudioManager.AUDIOFOCUS_LOSS || f==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) handle("pause");
  }};
  /**
   * Builds the request once and reuses it, so stopAll can abandon that same object. If the request
   * throws, it returns true so playback still proceeds.
   */
  boolean focus(){
    try{
      if(Build.VERSION.SDK_INT>=26){
        if(audioFocusRequest==null) audioFocusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setOnAudioFocusChangeListener(focusListener).build();
        return audioManager.requestAudioFocus(audioFocusRequest)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      } else return audioManager.requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }catch(Exception e){ return true; }
  }

  /**
   * Dispatches action strings. play with no player rebuilds it at idx; otherwise it starts now if
   * prepared, or later via the prepared listener. "speed:3" clamps to 2.0 and "speed:0.25" to 0.5.
   * prev restarts the track after 5 s; otherwise it goes back one track, and at idx 0 it does
   * nothing. A seek value is cast from long to int milliseconds. toggle, next, prev and stop
   * return early because playIdx, the nested handle call or stopAll cover the refresh. Parse
   * errors are swallowed.
   */
  void handle(String a){
    try{
      if("play".equals(a)){ if(mediaPlayer==null){ playIdx(idx); return; } wantPlay=true; if(prepared && focus()){ mediaPlayer.start(); applySpeed(); } }
      else if(a.startsWith("speed:")){ speed=Math.max(0.5f,Math.min(2f,Float.parseFloat(a.substring(6)))); if(mediaPlayer!=null && prepared && mediaPlayer.isPlaying()) applySpeed(); }
      else if("pause".equals(a)){ wantPlay=false; if(mediaPlayer!=null && prepared && mediaPlayer.isPlaying()) mediaPlayer.pause(); }
      else if("toggle".equals(a)){ if(mediaPlayer!=null && prepared && mediaPlayer.isPlaying()) handle("pause"); else handle("play"); return; }
      else if("next".equals(a)){ if(idx<urls.length-1) playIdx(idx+1); return; }
      else if("prev".equals(a)){ if(mediaPlayer!=null && prepared && mediaPlayer.getCurrentPosition()>5000){ mediaPlayer.seekTo(0); update(); } else if(idx>0) playIdx(idx-1); return; }
      else if(a.startsWith("seek:")){ if(mediaPlayer!=null && prepared) mediaPlayer.seekTo((int)Long.parseLong(a.substring(5))); }
      else if("stop".equals(a)){ stopAll(); return; }
    }catch(Exception e){}
    // Also reached after a swallowed exception, so the session and notification always show the
    // latest state.
    update();
  }

  void update(){
    try{
      boolean playing=mediaPlayer!=null && prepared && mediaPlayer.isPlaying();
      // Duration is -1 until prepared, and the title falls back to "" when titles is shorter than
      // idx.
      mediaSession.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, titles.length>idx?titles[idx]:"")
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, mediaPlayer!=null&&prepared? mediaPlayer.getDuration(): -1).build());
      // Shows BUFFERING only while wantPlay is set and no player is prepared; every other
      // non-playing case shows PAUSED.
      mediaSession.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|
          PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|
          PlaybackState.ACTION_SEEK_TO|PlaybackState.ACTION_STOP)
        .setState(playing? PlaybackState.STATE_PLAYING: (wantPlay && !prepared? PlaybackState.STATE_BUFFERING: PlaybackState.STATE_PAUSED),
          mediaPlayer!=null&&prepared? mediaPlayer.getCurrentPosition():0, playing?1f:0f).build());
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(79,build());
    }catch(Exception e){}
  }

  PendingIntent act(String a,int code){
    // Each button gets its own request code, and its action reaches onStartCommand, which forwards
    // it to handle.
    return PendingIntent.getService(this, code, new Intent(this, QuranService.class).setAction(a), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  }

  Notification build(){
    boolean playing=mediaPlayer!=null && prepared && mediaPlayer.isPlaying();
    Notification.Builder b= Build.VERSION.SDK_INT>=26? new Notification.Builder(this,CHANNEL_ID): new Notification.Builder(this);
    // SINGLE_TOP with the "go" extra lets an already open MainActivity receive the request instead
    // of a new copy.
    Intent open=new Intent(this,MainActivity.class).putExtra("go","listen").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The notification is ongoing only while playing, so a paused one can be swiped away; the
    // delete intent then sends "stop". Compact view shows the first three actions.
    b.setSmallIcon(R.mipmap.ic_launcher)
     .setContentTitle(titles.length>idx?titles[idx]:"تلاوة")
     .setContentText(artist)
     .setContentIntent(PendingIntent.getActivity(this,31,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT))
     .setVisibility(Notification.VISIBILITY_PUBLIC)
     .setOngoing(playing).setShowWhen(false)
     .setDeleteIntent(act("stop",36))
     .addAction(new Notification.Action.Builder(null,"السابقة",act("prev",32)).build())
     .addAction(new Notification.Action.Builder(null, playing?"إيقاف مؤقت":"تشغيل", act("toggle",33)).build())
     .addAction(new Notification.Action.Builder(null,"التالية",act("next",34)).build())
     .addAction(new Notification.Action.Builder(null,"إغلاق",act("stop",35)).build())
     .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0,1,2));
    return b.build();
  }

  void releasePlayer(){
    // stop can throw on a player that never finished preparing; the exception is swallowed so
    // release still runs.
    if(mediaPlayer!=null){ try{mediaPlayer.stop();}catch(Exception e){} mediaPlayer.release(); mediaPlayer=null; }
  }
  void stopAll(){
    wantPlay=false; releasePlayer();
    if(wifiLock!=null && wifiLock.isHeld()) wifiLock.release();
    // Focus is abandoned the way it was requested: by request object on API 26+, or by listener
    // before that.
    try{ if(Build.VERSION.SDK_INT>=26 && audioFocusRequest!=null) audioManager.abandonAudioFocusRequest(audioFocusRequest); else if(Build.VERSION.SDK_INT<26) audioManager.abandonAudioFocus(focusListener); }catch(Exception e){}
    // Removing the notification and stopping the service here leads to onDestroy, which releases
    // the session and clears instance.
    stopForeground(true);
    stopSelf();
  }
  @Override public void onDestroy(){
    releasePlayer();
    try{mediaSession.release();}catch(Exception e){}
    if(wifiLock!=null && wifiLock.isHeld()) wifiLock.release();
    instance=null; super.onDestroy();
  }
}
