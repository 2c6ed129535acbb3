/*
 * Receives attribution data, merges it into the map given at construction, stores that map as JSON
 * under "deeplinkAttribution", then passes it to AppsFlyerLib. On error it stores the map and
 * forwards the message to AppsFlyerLib.ˏॱ, but only when that listener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
   private AppsFlyerLib ˎ;
   private Map ˋ;
   private WeakReference ॱ;

   AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference reference) {
      this.ˎ = lib;
      this.ˋ = map;
      this.ॱ = reference;
   }

   @Override
   public final void ˊ(Map<String, String> data) {
      // Keys already in the map are overwritten by the incoming values.
      for (String key : data.keySet()) {
         this.ˋ.put(key, data.get(key));
      }

      this.ˋ(this.ˋ);
      AppsFlyerLib.access$3600(this.ˋ);
   }

   @Override
   public final void ˎ(String error) {
      if(AppsFlyerLib.ˏॱ != null) {
         this.ˋ(this.ˋ);
         AppsFlyerLib.ˏॱ.onAttributionFailure(error);
      }

   }

   // Stores the attribution data as JSON under "deeplinkAttribution" while the context is alive
   private void ˋ(Map<String, String> data) {
      if(this.ॱ.get() != null) {
         String json = (new JSONObject(data)).toString();
         AppsFlyerLib.access$1900((Context)this.ॱ.get(), "deeplinkAttribution", json);
      }

   }
}
