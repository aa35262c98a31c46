/*
 * Handles Firebase token refreshes by forcing re-registration. It shows data messages tagged
 * "aura1" only when their binding and event id pass the checks.
 */
package com.syrilin.socialbeta;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class AuraService extends FirebaseMessagingService{
 @Override public void onNewToken(String token){AuraClient.sync(this,true);}
 /**
  * Non-test kinds need a preview whose kind matches. A null preview shows nothing, while a thrown
  * error falls back to template text.
  */
 @Override public void onMessageReceived(RemoteMessage m){Map<String,String> d=m.getData();if(!"aura1".equals(d.get("yz"))||!AuraClient.accepts(this,d.get("binding"))||!AuraClient.uuid(d.get("event"))||!AuraClient.permitted(this))return;String k=d.get("kind"),e=d.get("event"),b=d.get("binding");if("test".equals(k)){AuraNotice.show(this,k,e,b);return;}if(AuraNotice.template(k)==null)return;try{JSONObject p=AuraClient.preview(this,e,b);if(p!=null&&k.equals(p.optString("kind")))AuraNotice.show(this,k,e,b,p.optString("title"),p.optString("body"));}catch(Exception ignored){AuraNotice.show(this,k,e,b);}}
}
