/*
 * Tests SimCardReader.read on a Robolectric phone whose telephony, subscription and
 * content-resolver state each test sets through shadows. setUp clears PhoneInfo's cache and seeds
 * the country, operator name and operator code that act as the network values. Most checks look
 * for a value anywhere in the returned map rather than under a key; activeSimCount is read by key.
 * SimRecords serves as the content resolver's cursor and answers each query with the row stored
 * for the slot named in its first selection argument.
 */
package cn.zenbedex.android.readphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.zenbedex.android.readphone.phoneinfo.PhoneInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SimCardReaderTest {

    private Application context;
    private TelephonyManager telephonyManager;

    @Before
    public void setUp() {
        // PhoneInfo keeps read values until clearCache is called, as the caching test shows, so
        // clearing here stops one test's values from leaking into the next.
        PhoneInfo.clearCache();
        context = RuntimeEnvironment.getApplication();
        telephonyManager = context.getSystemService(TelephonyManager.class);
        // These three network values are what the record tests expect to find when no usable SIM
        // record is present.
        shadowOf(telephonyManager).setNetworkCountryIso("zz");
        shadowOf(telephonyManager).setNetworkOperatorName("Home Net");
        shadowOf(telephonyManager).setNetworkOperator("00101");
    }

    @Test
    public void readsSingleSimPhone() {
        shadowOf(telephonyManager).setSimOperatorName("Home SIM");
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);

        Map map = SimCardReader.read(context);

        assertTrue(map.containsValue("zz"));
        assertTrue(map.containsValue("Home Net"));
        assertTrue(map.containsValue("00101"));
        assertTrue(map.containsValue("Home SIM"));
        // The phone type shows up as the decimal string of the TelephonyManager constant.
        assertTrue(map.containsValue(String.valueOf(TelephonyManager.PHONE_TYPE_CDMA)));

        // Once the SIM is absent, the SIM operator name is no longer in the map.
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(SimCardReader.read(context).containsValue("Home SIM"));
    }

    @Test
    public void networkTypeAndSoftwareVersionNeedPhoneStatePermission() {
        String networkType = String.valueOf(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephonyManager).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephonyManager).setDeviceSoftwareVersion("sv-42");

        // Before READ_PHONE_STATE is granted, neither value is read. After it is granted, both
        // are.
        Map map = SimCardReader.read(context);
        assertFalse(map.containsValue(networkType));
        assertFalse(map.containsValue("sv-42"));

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        map = SimCardReader.read(context);
        assertTrue(map.containsValue(networkType));
        assertTrue(map.containsValue("sv-42"));
    }

    @Test
    public void simRecordOfFirstSlotGivesOperatorNameAndCode() {
        // A slot-0 row with subscription id 3 replaces the network name with its display name. It
        // also joins mcc 310 and mnc 260 into the code "310260", which takes the place of "00101".
        shadowOf(context.getContentResolver()).setCursor(new SimRecords().put(0, 3, "Record Net", 310, 260));

        Map map = SimCardReader.read(context);

        assertTrue(map.containsValue("Record Net"));
        assertTrue(map.containsValue("310260"));
        assertFalse(map.containsValue("Home Net"));
    }

    @Test
    public void simRecordWithoutPositiveIdOrWithoutRowIsPassedOver() {
        // One record fails because id 0 is not positive. The other fails because it exists only
        // for slot 1, so the slot-0 query gets an empty cursor.
        SimRecords idZero = new SimRecords().put(0, 0, "Record Net", 310, 260);
        SimRecords otherSlotOnly = new SimRecords().put(1, 4, "Record Net", 310, 260);
        for (SimRecords records : new SimRecords[]{idZero, otherSlotOnly}) {
            shadowOf(context.getContentResolver()).setCursor(records);

            Map map = SimCardReader.read(context);

            assertTrue(map.containsValue("Home Net"));
            assertTrue(map.containsValue("00101"));
            assertFalse(map.containsValue("Record Net"));
        }
    }

    @Test
    public void dualSimPhoneJoinsBothSlots() {
        shadowOf(telephonyManager).setPhoneCount(2);

        Map map = SimCardReader.read(context);
        // The second slot has no country: a placeholder stands in for it after the separator.
        assertFalse(map.containsValue("zz"));
        // endsWith("") holds for any string. This therefore asks only for a value that starts with
        // "zz" and is at least four characters long, which leaves room for the separator and the
        // placeholder.
        assertTrue(hasValue(map, "zz", "", "zz".length() + 2));

        shadowOf(context.getContentResolver()).setCursor(new SimRecords()
                .put(0, 3, "Net A", 310, 260).put(1, 4, "Net B", 311, 480));
        map = SimCardReader.read(context);
        // Requiring at least 11 characters forces something to sit between "Net A" and "Net B", so
        // the separator must be present.
        assertTrue(hasValue(map, "Net A", "Net B", "Net ANet B".length() + 1));
        assertTrue(hasValue(map, "310260", "311480", "310260311480".length() + 1));
    }

    @Test
    public void countsActiveSims() {
        // With no active subscriptions, the count is still present, as "0".
        assertEquals("0", SimCardReader.read(context).get("activeSimCount"));

        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        assertEquals("2", SimCardReader.read(context).get("activeSimCount"));
    }

    @Test
    public void phoneInfoKeepsCachedValuesUntilClearedWhileReadIsCurrent() {
        // The first call fills the cache with "zz", so the later change to "yy" is not seen until
        // the cache is cleared.
        PhoneInfo.getPhoneInfo(context, telephonyManager);
        shadowOf(telephonyManager).setNetworkCountryIso("yy");
        assertTrue(PhoneInfo.getPhoneInfo(context, telephonyManager).containsValue("zz"));

        PhoneInfo.clearCache();
        assertTrue(PhoneInfo.getPhoneInfo(context, telephonyManager).containsValue("yy"));

        shadowOf(telephonyManager).setNetworkCountryIso("xx");
        // read reports "xx" even though PhoneInfo cached "yy" just before, so read does not hand
        // back the stale cache.
        assertTrue(SimCardReader.read(context).containsValue("xx"));
    }

    /** Whether a value starts with first, ends with second and is at least minLength long. */
    private static boolean hasValue(Map map, String first, String second, int minLength) {
        for (Object value : map.values()) {
            // String.valueOf lets null and non-string values be compared as text too.
            String text = String.valueOf(value);
            if (text.startsWith(first) && text.endsWith(second) && text.length() >= minLength)
                return true;
        }
        return false;
    }

    /** The SIM records that the content resolver answers with: one row for the slot asked for. */
    private static class SimRecords extends RoboCursor {
        /**
         * Rows are keyed by the slot as a string because it is matched against the query's string
         * selection arguments.
         */
        private final Map<String, Object[]> rows = new HashMap<>();

        SimRecords put(int slot, int subId, String displayName, int mcc, int mnc) {
            // The row values are ordered as subscription id, two labels, display name, mcc and
            // mnc.
            rows.put(String.valueOf(slot), new Object[]{subId, "label", "label", displayName, mcc, mnc});
            return this;
        }

        @Override
        public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                             String sortOrder) {
            super.setQuery(uri, projection, selection, selectionArgs, sortOrder);
            // Column names come from the caller's projection, so the row values are matched to
            // columns by position.
            setColumnNames(Arrays.asList(projection));
            Object[] row = rows.get(selectionArgs[0]);
            // A slot with no stored row gets an empty result rather than an error.
            setResults(row == null ? new Object[0][] : new Object[][]{row});
        }
    }
}
