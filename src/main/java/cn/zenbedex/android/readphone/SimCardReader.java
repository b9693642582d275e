package cn.zenbedex.android.readphone;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.zenbedex.android.readphone.phoneinfo.PhoneInfo;

import java.util.HashMap;
import java.util.Map;

public class SimCardReader {

    /**
     * Reads the phone's SIM and network details into a map, from the phone's current values,
     * with the number of active SIMs under "activeSimCount".
     */
    public static Map read(Context context) {
        initCompat();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Map map = buildSimMap(context, new HashMap(), tm);
        map.put("activeSimCount", getActiveSimCount(context));
        return map;
    }

    /**
     * Returns the count as a string; it is "0" on API levels below 22, where the lookup is
     * skipped.
     */
    private static String getActiveSimCount(Context context) {
        int count = 0;
        // subscriptionmanager是安卓5.1加的
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The active-subscription count covers all SIM slots, not only the default one.
            count = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
        }
        return String.valueOf(count);
    }

    private static void initCompat() {
        PhoneInfo.clearCache();
    }

    private static Map buildSimMap(Context context, HashMap map, TelephonyManager tm) {
        // The map argument is not used; the result comes only from PhoneInfo.getPhoneInfo.
        return PhoneInfo.getPhoneInfo(context, tm);
    }
}
