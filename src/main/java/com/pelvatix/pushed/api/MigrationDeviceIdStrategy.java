/*
 * Builds a composite device id for migration by joining a legacy identifier and the DeviceIdentity
 * id with a tilde.
 */
package com.pelvatix.pushed.api;

import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.util.DeviceIdentity;

/*
 * a strategy to generate 'a device id' as a ~ separated id.
 *
 * the first part is the first available of the phone MEID, the android id or the
 * wifi mac address; the second part is the device identity id.
 */
final class MigrationDeviceIdStrategy
{
   private static final String fmt = "%s~%s";
   
   public static final String getDeviceId(Context context)
   {
      String old = DeviceIdentity.getPhoneMEID(context);
      
      // TextUtils.isEmpty treats null and "" alike, so each fallback runs when the earlier source
      // gave either. If all three sources are empty, the first part formats as "null" or as
      // nothing, for example "null~abc" or "~abc".
      if (TextUtils.isEmpty(old))
         old = DeviceIdentity.getAndroidID(context);
      if (TextUtils.isEmpty(old))
         old = DeviceIdentity.getWifiMacAddress(context);
      
      return String.format(fmt, old, DeviceIdentity.getId(context));
   }
}
