package cn.zenbedex.android.readphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: Robolectric plays the phone, with a few values of its own, and the map that
 * SimCardReader.read gives back is printed. Run it with: mvn -q test -Dtest=ReadPhoneExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadPhoneExample {

    @Test
    public void readPhone() {
        Application context = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        // Values set on the shadow are what SimCardReader.read sees from the TelephonyManager.
        // Only these six are set here, so all other fields keep Robolectric's defaults.
        shadowOf(telephonyManager).setNetworkCountryIso("cn");
        shadowOf(telephonyManager).setNetworkOperatorName("Example Mobile");
        shadowOf(telephonyManager).setNetworkOperator("46000");
        shadowOf(telephonyManager).setSimOperatorName("Example SIM");
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // The map is printed as it comes back, so both its keys and values show in the output.
        System.out.println(SimCardReader.read(context));
    }
}
