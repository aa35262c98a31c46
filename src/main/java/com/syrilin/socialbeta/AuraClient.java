/*
 * Ties push delivery to the web session that is currently signed in. The session cookie is reduced
 * to a SHA-256 fingerprint. register sends a Firebase token and a random device id to the server,
 * then stores the returned binding id, the fingerprint and the expiry in private preferences.
 * bound and accepts compare that stored state with the live cookie before anything is shown. sync
 * and test both queue their work on one single-thread executor, so registrations and test requests
 * run one after another, and busy and lastAttempt throttle sync.
 */
package com.syrilin.socialbeta;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AuraClient{
 /**
  * Used both as the cookie lookup URL and as the prefix for paths such as "register", "preview"
  * and "test".
  */
 static final String BASE="https://social.example/api/v1/android-aura/";
 private static final ExecutorService EXEC=Executors.newSingleThreadExecutor();
 /**
  * Guarded by the class lock: sync sets it and the worker's finally block clears it, so at most
  * one sync is queued or running.
  */
 private static boolean busy=false;
 /**
  * Unforced syncs starting within 15 s of this are dropped: an attempt at 0 ms blocks a call at
  * 10,000 ms but allows one at 15,000 ms.
  */
 private static long lastAttempt=0L;
 static SharedPreferences prefs(Context c){return c.getSharedPreferences("yz-aura-v1",Context.MODE_PRIVATE);}
 /**
  * A channel that has not been created yet counts as permitted; only a channel the user set to
  * IMPORTANCE_NONE refuses.
  */
 static boolean permitted(Context c){NotificationManager m=c.getSystemService(NotificationManager.class);if(m==null||!m.areNotificationsEnabled()||(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED))return false;NotificationChannel ch=m.getNotificationChannel(AuraNotice.CHANNEL);return ch==null||ch.getImportance()!=NotificationManager.IMPORTANCE_NONE;}
 static String cookie(){try{return CookieManager.getInstance().getCookie(BASE);}catch(Exception e){return null;}}
 // SHA-256 hex of the yz_session cookie value, or "" when absent or malformed
 static String fingerprint(String cookie){if(cookie==null)return "";for(String p:cookie.split(";")){String v=p.trim();if(v.startsWith("yz_session=")){v=v.substring(11);if(v.matches("[A-Za-z0-9_-]{43}")){try{return hex(MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8)));}catch(Exception e){return "";}}else return "";}}return "";}
 /**
  * x&255 maps a signed byte to 0..255, so -1 prints "ff"; a 32-byte digest gives 64 characters.
  */
 private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
 /**
  * Only lowercase hex matches, so an uppercase UUID is rejected everywhere this check is used.
  */
 static boolean uuid(String v){return v!=null&&v.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");}
 /**
  * Reuses a stored 64-hex id, otherwise creates one from 32 random bytes. It is committed
  * synchronously and throws if the write fails, so register stops instead of sending an id that
  * was not saved.
  */
 private static synchronized String device(Context c){SharedPreferences p=prefs(c);String v=p.getString("device","");if(!v.matches("[a-f0-9]{64}")){byte[] raw=new byte[32];new SecureRandom().nextBytes(raw);v=hex(raw);if(!p.edit().putString("device",v).commit())throw new IllegalStateException("device store");}return v;}
 /**
  * Keeps device, lastSuccess and seen, and cancels every notification the app has posted.
  */
 static void clearBinding(Context c){SharedPreferences p=prefs(c);if(!p.getString("binding","").isEmpty()){p.edit().remove("binding").remove("session").remove("expires").apply();NotificationManager m=c.getSystemService(NotificationManager.class);if(m!=null)m.cancelAll();}}
 static boolean bound(Context c){SharedPreferences p=prefs(c);String fp=fingerprint(cookie());return!fp.isEmpty()&&fp.equals(p.getString("session",""))&&uuid(p.getString("binding",""))&&p.getLong("expires",0)>System.currentTimeMillis();}
 /**
  * A message carrying an older binding after re-registration fails the equality check and is
  * refused.
  */
 static boolean accepts(Context c,String binding){return uuid(binding)&&bound(c)&&binding.equals(prefs(c).getString("binding",""));}
 private static final class HttpFailure extends Exception{final int status;HttpFailure(int s){status=s;}}
 /**
  * Redirects are not followed, so any 3xx becomes an HttpFailure. Preview uses 3.5 s timeouts and
  * test reads for up to 28 s. The body is read with an 8 KiB cap (8*1024), and the call throws
  * unless "ok" is true and "data" is present.
  */
 private static JSONObject request(String path,String cookie,JSONObject body)throws Exception{URL u=new URL(BASE+path);HttpsURLConnection c=(HttpsURLConnection)u.openConnection();try{c.setInstanceFollowRedirects(false);c.setConnectTimeout("preview".equals(path)?3500:10000);c.setReadTimeout("preview".equals(path)?3500:"test".equals(path)?28000:15000);c.setUseCaches(false);c.setRequestMethod("POST");c.setRequestProperty("Cookie",cookie);c.setRequestProperty("Origin","https://social.example");c.setRequestProperty("Content-Type","application/json");c.setDoOutput(true);byte[] raw=body.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(raw.length);try(OutputStream o=c.getOutputStream()){o.write(raw);}int code=c.getResponseCode();if(code!=200)throw new HttpFailure(code);try(InputStream in=c.getInputStream()){JSONObject r=new JSONObject(new String(BundleVerifier.readBound(in,8*1024L),StandardCharsets.UTF_8));if(!r.optBoolean("ok"))throw new IllegalStateException("response");return r.getJSONObject("data");}}finally{c.disconnect();}}
 /**
  * Refusals and HTTP errors return null, while other exceptions propagate. The session is checked
  * again after the request, so a reply arriving after a logout or account switch is dropped.
  */
 static JSONObject preview(Context c,String event,String binding)throws Exception{if(!accepts(c,binding)||!uuid(event))return null;String cookie=cookie(),fp=fingerprint(cookie);if(fp.isEmpty()||!fp.equals(prefs(c).getString("session","")))return null;try{JSONObject r=request("preview",cookie,new JSONObject().put("event",event).put("binding",binding));return accepts(c,binding)&&fp.equals(fingerprint(cookie()))?r:null;}catch(HttpFailure e){return null;}}
 // Skips the server round trip when a fresh binding was stored within the last 15 minutes, unless forced
 private static boolean register(Context c,boolean force)throws Exception{String cookie=cookie(),fp=fingerprint(cookie);if(fp.isEmpty()){clearBinding(c);return false;}if(!fp.equals(prefs(c).getString("session","")))clearBinding(c);if(!permitted(c))return false;if(!force&&bound(c)&&System.currentTimeMillis()-prefs(c).getLong("lastSuccess",0)<15*60_000L)return true;FirebaseMessaging fm=FirebaseMessaging.getInstance();if(!fm.isAutoInitEnabled())fm.setAutoInitEnabled(true);String token=Tasks.await(fm.getToken(),15,TimeUnit.SECONDS);if(token==null||token.length()<20||token.length()>4096)return false;JSONObject r=request("register",cookie,new JSONObject().put("device",device(c)).put("token",token));String b=r.getString("binding");long exp=Instant.parse(r.getString("expiresAt")).toEpochMilli();if(!uuid(b)||exp<=System.currentTimeMillis()||!fp.equals(fingerprint(cookie()))||!permitted(c))return false;return prefs(c).edit().putString("binding",b).putString("session",fp).putLong("expires",exp).putLong("lastSuccess",System.currentTimeMillis()).commit();}
 /**
  * force skips the 15 s throttle but not busy. A 401 clears the binding, and any other failure is
  * silently ignored.
  */
 static synchronized void sync(Context c,boolean force){Context a=c.getApplicationContext();if(busy||(!force&&System.currentTimeMillis()-lastAttempt<15_000L))return;busy=true;lastAttempt=System.currentTimeMillis();EXEC.execute(()->{try{register(a,force);}catch(HttpFailure e){if(e.status==401)clearBinding(a);}catch(Exception e){}finally{synchronized(AuraClient.class){busy=false;}}});}
 interface Result{void done(boolean ok);}
 /**
  * The callback runs exactly once on the executor thread. ok is true only when the forced
  * registration succeeded and the server answered "accepted": true.
  */
 static void test(Context c,Result r){Context a=c.getApplicationContext();EXEC.execute(()->{boolean ok=false;try{if(register(a,true)){String cookie=cookie();if(bound(a))ok=request("test",cookie,new JSONObject().put("device",device(a))).optBoolean("accepted");}}catch(Exception e){}r.done(ok);});}
}
