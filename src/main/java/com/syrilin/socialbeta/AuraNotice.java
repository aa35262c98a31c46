/*
 * Builds and posts the app's push notifications on one channel. template maps a message kind to a
 * sub text, title, body and action label. show can replace the title and body with server-supplied
 * text, but only when both are non-blank and no longer than 240 and 2200 characters. It checks
 * permission and the binding before building and again just before posting. Each notification is
 * tagged "aura:"+eventId, and its PendingIntent uses eventId.hashCode() as the request code, so
 * different events do not overwrite each other's tap target.
 */
package com.syrilin.socialbeta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * The "seen" list grows by one entry per posted event. Past 8,000 characters only its last 7,600
 * are kept, so the oldest ids drop off.
 */
final class AuraNotice{
 /**
  * Set on the launch intent so MainActivity receives these taps as a distinct action carrying the
  * event and binding extras.
  */
 static final String ACTION="com.syrilin.socialbeta.AURA_OPEN";
 /**
  * AuraClient.permitted reads this same channel to decide whether posting is allowed.
  */
 static final String CHANNEL="yz-aura-v1";
 /**
  * Runs before every post. Re-creating an existing channel does not reset the sound or raise the
  * importance the user chose. The sound points at the raw resource yz_aura_chime in this package.
  */
 static void channels(Context c){NotificationManager m=c.getSystemService(NotificationManager.class);if(m==null)return;NotificationChannel ch=new NotificationChannel(CHANNEL,"YZ AURA · اعلان‌های وای زد",NotificationManager.IMPORTANCE_DEFAULT);ch.setDescription("پیام‌ها، روایت‌ها، همراهان و نبض امید");ch.setLightColor(Color.rgb(150,103,225));ch.enableLights(true);ch.enableVibration(true);ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);ch.setSound(Uri.parse("android.resource://"+c.getPackageName()+"/raw/yz_aura_chime"),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());m.createNotificationChannel(ch);}
 // Returns {sub text, title, body, action label} for a known kind, otherwise null
 static String[] template(String k){if(k==null)return null;switch(k){case"private_message":return new String[]{"YZ MESSENGER","کسی به یادت بوده… 💜","یه پیام تازه منتظرته.","مشاهده پیام"};case"story_like":return new String[]{"YZ LIFE","داستانت به یه قلب رسید!","یکی روایتت رو پسندیده.","مشاهده روایت"};case"story_comment":return new String[]{"YZ LIFE","روایتت شنیده شد…","یه دیدگاه تازه برای روایتت ثبت شده.","مشاهده روایت"};case"follow":return new String[]{"YZ CONNECTION","دنیات داره بزرگ‌تر می‌شه ✨","یه همراه تازه به دنیات اضافه شد.","مشاهده همراه"};case"black_reply":return new String[]{"YZ BLACK HEART","نبضی در سکوت… 🖤","اتفاق تازه‌ای در قلب سیاه منتظرته.","مشاهده اعلان"};case"group_message":return new String[]{"YZ CIRCLES","محفلت دوباره زنده شده ✨","پیام تازه‌ای در یکی از محفل‌ها داری.","مشاهده محفل"};case"support_reply":case"support_status":case"support_new":return new String[]{"YZ SUPPORT","کنارت هستیم…","صندوق پشتیبانی‌ات به‌روز شده.","مشاهده پشتیبانی"};case"hope_v28":return new String[]{"YZ INSPIRATION","یه لحظه فقط برای تو 🌙","نبض تازه‌ای از امید در صندوقت منتظرته.","خواندن نبض امید"};case"music_quarantined":return new String[]{"YZ WAVE","آهنگ در انتظار بررسی","آهنگ گزارش‌شده موقتاً از دسترس خارج شد.","مشاهده اعلان"};case"admin_broadcast":return new String[]{"YZ OFFICIAL","از دنیای وای زد 💜","یه اطلاعیه تازه از وای زد داری.","مشاهده اطلاعیه"};case"test":return new String[]{"YZ AURA","نبض وای زد به تو رسید! 💜","این اعلان واقعی از سرور وای زد ارسال شده.","ورود به وای زد"};default:return null;}}
 /**
  * Passing null web text means the template's own title and body are always used.
  */
 static void show(Context c,String kind,String eventId,String binding){show(c,kind,eventId,binding,null,null);}
 // "seen" keeps recently shown event ids as |id| entries so each event is notified once
 static synchronized void show(Context c,String kind,String eventId,String binding,String webTitle,String webBody){String[] t=template(kind);if(t==null||!AuraClient.permitted(c)||!AuraClient.accepts(c,binding))return;channels(c);NotificationManager m=c.getSystemService(NotificationManager.class);if(m==null)return;NotificationChannel ch=m.getNotificationChannel(CHANNEL);if(ch==null||ch.getImportance()==NotificationManager.IMPORTANCE_NONE)return;SharedPreferences p=AuraClient.prefs(c);String seen=p.getString("seen","");if(seen.contains("|"+eventId+"|"))return;if(webTitle!=null&&!webTitle.trim().isEmpty()&&webBody!=null&&!webBody.trim().isEmpty()&&webTitle.length()<=240&&webBody.length()<=2200){t[1]=webTitle;t[2]=webBody;}Intent i=new Intent(c,MainActivity.class).setAction(ACTION).setData(Uri.parse("yz-aura://event/"+eventId)).putExtra("event",eventId).putExtra("binding",binding).putExtra("test","test".equals(kind)).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);PendingIntent pi=PendingIntent.getActivity(c,eventId.hashCode(),i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification pub=new Notification.Builder(c,CHANNEL).setSmallIcon(R.drawable.yz_aura_icon).setContentTitle("YZ ALIVE").setContentText("اعلان تازه‌ای داری").setVisibility(Notification.VISIBILITY_PUBLIC).build();Notification n=new Notification.Builder(c,CHANNEL).setSmallIcon(R.drawable.yz_aura_icon).setColor(Color.rgb(137,82,209)).setSubText(t[0]).setContentTitle(t[1]).setContentText(t[2]).setStyle(new Notification.BigTextStyle().bigText(t[2])).setContentIntent(pi).addAction(new Notification.Action.Builder(Icon.createWithResource(c,R.drawable.yz_aura_icon),t[3],pi).build()).setAutoCancel(true).setOnlyAlertOnce(true).setCategory("private_message".equals(kind)?Notification.CATEGORY_MESSAGE:Notification.CATEGORY_SOCIAL).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(pub).build();if(!AuraClient.accepts(c,binding))return;try{m.notify("aura:"+eventId,1,n);String next=seen+"|"+eventId+"|";if(next.length()>8_000)next=next.substring(next.length()-7_600);p.edit().putString("seen",next).apply();}catch(SecurityException ignored){}}
}
