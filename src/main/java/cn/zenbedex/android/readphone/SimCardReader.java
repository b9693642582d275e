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
     * Returns the count as a string; it is "0" on API levels below 22, where the lookup is
     * skipped.
     */
    private static String getActiveSimCount(Context context) {
        int count = 0;
        // subscriptionmanager是安卓5.1加的
        if (Build.VERSION.SDK_INT >= 22) {
            // The active-subscription count covers all SIM slots, not only the default one.
            count = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
        }
        return String.valueOf(count);
    }

    private static void initCompat() {
        PhoneInfo.init();
    }

    private static Map buildSimMap(Context context, HashMap map, TelephonyManager tm) {
        // The map argument is not used; the result comes only from PhoneInfo.collectSimInfo.
        return PhoneInfo.collectSimInfo(context, tm);
    }
}
