/*
 * Builds a map of telephony details for the device: network country, operator name and code, SIM
 * operator name, phone type, network type and software version. getPhoneInfo tries up to four
 * sources in a fixed order, stopping at the first that yields data: a class loaded by name, the
 * TelephonyManager itself on multi-SIM devices, a system-service object, and plain
 * TelephonyManager getters. The reflective sources store one value per SIM slot, joined into a
 * single string. Every literal string is produced at run time by decode. Single-value
 * TelephonyManager reads go through a static cache that all paths share until clearCache is
 * called.
 */
package cn.zenbedex.android.readphone.phoneinfo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.zenbedex.android.readphone.compat.DeviceCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PhoneInfo {

    /**
     * Cache keys passed to cached(); only indices 0 and 4 to 9 are used, each tied to one
     * TelephonyManager getter.
     */
    private static String[] names;

    /**
     * Keys of the returned map, and also method names looked up by invokeString; indices 6 to 11
     * and 15 are used.
     */
    private static String[] keys;
    /**
     * Shared across all calls and paths; holds only non-null results, so a getter returning null
     * is called again every time.
     */
    private static HashMap cache;

    static {
        decode("2b0d08141f040f4858130b0b171a05031555611c38063b330b0b171a050315362e0d0d040015", 46);
        decode("292c22636328212d2835312e657a3129293538272137775a1129293538272137140c2f2f262237171d", 12);
        cache = null;
        names = new String[]{decode("2d786b5e427d7b715c56606160", 86),
                decode("2d6a794f4e7f79787973636f7f5345", 68),
                decode("2d01123322101c09052f2e", 47),
                decode("2d2d3e0d162925290703272a0d1437202838", 3),
                decode("2d293a11003a2833363203073130312d201b1137", 7),
                decode("2d43507b6a5042595c58657e545652545a5c7d6e4d49", 109),
                decode("2d4e5d76675d4f5451556873595b5f595751", 96),
                decode("2d1102342917312c06040006080e2f3c1f1b", 63),
                decode("2d0714213d02040e34280c10", 41),
                decode("2d53406b7a4052494c486e7c5844", 125),
                decode("2d5d4e6879565f7f7c535d4a42595e", 115),
                decode("2d4b587c6449666f40496c6e4140", 101),
                decode("2d392a1c013f050d2c203336190023343c2c", 23)
        };

        cache = new HashMap();

        keys = new String[]{decode("2d796a5f437c7a705d57616061", 87),
                decode("2d3c2f1918292f2e2f253539290513", 18),
                decode("2d17042d30121e416a2e0d1a1202", 57),
                decode("2d2536170634382d210b0a", 11),
                decode("2d293a09122d212d0307232e091033242c3c", 7),
                decode("2d6b784e536d575f7e7261644b5271666e7e", 69),
                decode("2d0b183322180a11141021251312130f02393315", 37),
                decode("2d44577c6d57455e5b5f6279535155535d5b7a694a4e", 106),
                decode("2d24371c0d37253e3b3f0219333135333d3b", 10),
                decode("2d1407312c123429030105030d0b2a391a1e", 58),
                decode("2d1003362a151319233f1b07", 62),
                decode("2d03103b2a1002191c183e2c0814", 45),
                decode("2d2c3f1908272e0e0d222c3b33282f", 2),
                decode("2d45567d6c4b49484d4a5a5c404e63614e4762604f4e", 107),
                decode("2d5f4c68705d727b545d787a5554", 113),
                decode("2d26351405373b2e2212182d3627323733171733253e2225", 8)
        };

    }

    /**
     * Returns a fresh map, never null. The stages run in order and each later one runs only while
     * found is false; the software-version entry is added last whatever stage succeeded.
     */
    public static Map getPhoneInfo(Context context, TelephonyManager telephonyManager) {
        boolean found = true;
        Map map = null;

        // method reflect get phone info
        try {
            // The class is resolved by name, so on devices without it the lookup throws and the
            // catch below moves on to the next stage.
            Class class1 = Class.forName(decode("296c62232368616d6875716e253a7169697578676177371a5169697578676177544c6f6f666277575d", 76));
            Constructor constructor = class1.getConstructor(new Class[]{Context.class});
            Object obj = constructor.newInstance(new Object[]{context});
            map = collectViaReflection(context, telephonyManager, obj, class1);
            // collectViaReflection always puts six entries, so once it returns, the size check
            // passes. Only an exception during lookup, construction or collection leaves found
            // false.
            found = false;
            if (map.size() > 0) {
                found = true;
            }
        } catch (Exception exception) {
            found = false;
        }
        // The multi-SIM stage needs both the version check from DeviceCompat and a phone count of
        // at least two. A single-SIM device skips straight to the next stage.
        if (!found && DeviceCompat.isMarshmallowOrLater(Build.VERSION_CODES.M)) {
            int phoneCount = (Integer) cached(names[0], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getPhoneCount();
                }
            });
            if (phoneCount >= 2) {
                // Here the TelephonyManager is both the target and the class searched.
                // getDeclaredMethod only sees methods declared on that exact runtime class, not
                // inherited ones.
                map = collectViaReflection(context, telephonyManager, telephonyManager, telephonyManager.getClass());
                if (map.size() > 0) {
                    found = true;
                }
            }
        }
        if (!found) {
            try {
                // Only ClassNotFoundException is caught here; other exceptions from this block
                // reach the caller.
                Class class1 = Class.forName(decode("2b50554942595215054e56564a47585e48083c41655b666e56564a47585e486b735050595d48", 115));
                Object obj;
                // When the system service is missing, falls back to a static no-argument factory
                // on the same class. When that factory also returns null, the plain getters below
                // are used.
                if ((obj = context.getSystemService(decode("3a5e41474d7c74585c42", 106))) == null)
                    obj = invokeStatic(null, class1, decode("2d766544557773606d6c", 88));
                map = collectViaReflection(context, telephonyManager, obj, class1);
                // A null obj still produces a full map, because invokeString turns every failed
                // call into its marker. The null test stops such a map from counting as success.
                if (obj != null && map.size() > 0)
                    found = true;
            } catch (ClassNotFoundException classnotfoundexception) {
            }
        }
        if (!found) {
            // Last resort: single values read directly from TelephonyManager, with no per-slot
            // pairs.
            map = collectFromManager(context, telephonyManager);
        }

        String softwareVersion = "";
        // Without the permission, or if the getter throws, the entry is stored as an empty string
        // rather than omitted.
        if (DeviceCompat.hasPermission(context)) {
            try {
                softwareVersion = telephonyManager.getDeviceSoftwareVersion();
            } catch (Throwable throwable) {

            }
        }
        map.put(keys[15], softwareVersion);

        return map;

    }

    /**
     * Fills keys 6 to 11 with one value each. For operator name and code it prefers the slot-0 SIM
     * record and falls back to TelephonyManager only when no record exists.
     */
    private static Map collectFromManager(final Context context, final TelephonyManager telephonyManager) {
        Map map = new HashMap();
        SimRecord simRecord;
        String networkType;

        simRecord = readSimRecord(0, context);
        String networkCountryIso = (String) cached(names[4], new ValueSupplier() {
            public final Object get() {
                return telephonyManager.getNetworkCountryIso();
            }
        });
        map.put(keys[6], networkCountryIso);

        String operatorName, operatorCode;
        if (simRecord != null) {
            operatorName = simRecord.displayName;
            operatorCode = simRecord.carrierCode;
        } else {
            operatorName = (String) cached(names[5], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getNetworkOperatorName();
                }
            });
            operatorCode = (String) cached(names[6], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getNetworkOperator();
                }
            });
        }
        map.put(keys[7], operatorName);
        map.put(keys[8], operatorCode);
        String simOperatorName = "";
        // The SIM operator name is read only for a ready SIM and is otherwise left empty.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            simOperatorName = (String) cached(names[7], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getSimOperatorName();
                }
            });
        }
        map.put(keys[9], simOperatorName);
        // The cached value is an Integer, so unboxing cannot fail. The reflective call below has
        // its result discarded and any failure swallowed, so pt is stored unchanged either way.
        int pt = (Integer) cached(names[8], new ValueSupplier() {
            public final Object get() {
                return telephonyManager.getPhoneType();
            }
        });
        try {
            Class phoneType = Class.forName(decode("290449531208000a1812494606031f140f044354120400094b44050b090b08496f2400151c1e310d0e", 37));
            Method gin = phoneType.getDeclaredMethod(decode("2400", 114),
                    new Class[]{int.class, Object.class});
            gin.invoke(phoneType, 46, new Object[]{pt});
        } catch (Throwable throwable) {
        }
        map.put(keys[10], "" + pt);
        networkType = "";
        // Without the permission the entry is "". With it, a throwing getNetworkType gives 0, so
        // the entry reads "0" rather than being empty.
        if (DeviceCompat.hasPermission(context)) {
            networkType = String.valueOf(cached(names[9], new ValueSupplier() {
                private Integer getNetworkTypeValue() {
                    int networkTypeV = 0;
                    try {
                        networkTypeV = telephonyManager.getNetworkType();
                    } catch (Throwable throwable) {

                    }
                    return networkTypeV;
                }

                @Override
                public final Object get() {
                    return getNetworkTypeValue();
                }
            }));
        }
        map.put(keys[11], networkType);
        return map;
    }

    /**
     * Reads each field for two SIM slots by calling methods named after keys[6] to keys[11] with
     * an int argument, then stores them joined as "slot0<sep>slot1". Slot 0 falls back to cached
     * TelephonyManager getters when the reflective call yields the failure marker; slot 1 has no
     * fallback. Always puts exactly six entries.
     */
    private static Map collectViaReflection(Context context, TelephonyManager telephonyManager, Object obj, Class phoneDescription) {
        Map fields = new HashMap();
        String networkISOForSim0 = "", networkISOForSim1 = "";


        if (decode("29686627276c65696c71756a213e756d6d717c636573331e556d6d717c63657350486b6b6266735359", 72).equals(phoneDescription.getName())
                && DeviceCompat.isMarshmallowOrLater(Build.VERSION_CODES.M))
            telephonyManager.getClass();
        // Default subscription ids 0 and 1 are used when the provider has no record for a slot; a
        // found record replaces them with its own id.
        int subId0 = 0;
        int subId1 = 1;
        SimRecord simRecord0 = readSimRecord(0, context);
        SimRecord simRecord1 = readSimRecord(1, context);
        if (simRecord0 != null)
            subId0 = simRecord0.subId;
        if (simRecord1 != null)
            subId1 = simRecord1.subId;


        networkISOForSim0 = invokeString(obj, phoneDescription, keys[6], new Class[]{int.class}, subId0);
        // Country is the only field that also falls back on an empty string, not just on the
        // failure marker.
        if (decode("67", 0).equals(networkISOForSim0) || "".equals(networkISOForSim0))
            networkISOForSim0 = (String) cached(names[4], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getNetworkCountryIso();
                }
            });
        networkISOForSim1 = invokeString(obj, phoneDescription, keys[6], new Class[]{int.class}, subId1);
        fields.put(keys[6], joinValues(networkISOForSim0, networkISOForSim1));

        String networkOperatorName0 = "", networkOperatorName1 = "";
        decode("67", 100);
        if (simRecord0 != null)
            networkOperatorName0 = simRecord0.displayName;
        else
            networkOperatorName0 = invokeString(obj, phoneDescription, keys[7], new Class[]{int.class}, subId0);
        if (decode("67", 49).equals(networkOperatorName0))
            networkOperatorName0 = (String) cached(names[5], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getNetworkOperatorName();
                }
            });
        if (simRecord1 != null)
            networkOperatorName1 = simRecord1.displayName;
        fields.put(keys[7], joinValues(networkOperatorName0, networkOperatorName1));


        String networkOperator0 = "", networkOperator1 = "";
        decode("67", 114);
        if (simRecord0 != null)
            networkOperator0 = simRecord0.carrierCode;
        else
            networkOperator0 = invokeString(obj, phoneDescription, keys[8], new Class[]{int.class}, subId0);
        if (decode("67", 26).equals(networkOperator0))
            networkOperator0 = (String) cached(names[6], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getNetworkOperator();
                }
            });
        if (simRecord1 != null)
            networkOperator1 = simRecord1.carrierCode;
        fields.put(keys[8], joinValues(networkOperator0, networkOperator1));


        String simOperatorName0 = "", simOperatorName1 = "";
        // Unlike the other fields, the SIM operator name is queried with the literal slot numbers
        // 0 and 1 rather than the subscription ids.
        simOperatorName0 = invokeString(obj, phoneDescription, keys[9], new Class[]{int.class}, 0);
        if (decode("67", 84).equals(simOperatorName0))
            simOperatorName0 = (String) cached(names[7], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getSimOperatorName();
                }
            });
        simOperatorName1 = invokeString(obj, phoneDescription, keys[9], new Class[]{int.class}, 1);

        fields.put(keys[9], joinValues(simOperatorName0, simOperatorName1));

        String phoneType0 = "", phoneType1 = "";
        phoneType0 = invokeString(obj, phoneDescription, keys[10], new Class[]{int.class}, subId0);
        if (decode("67", 66).equals(phoneType0))
            phoneType0 = cached(names[8], new ValueSupplier() {
                public final Object get() {
                    return telephonyManager.getPhoneType();
                }
            }) + "";
        phoneType1 = invokeString(obj, phoneDescription, keys[10], new Class[]{int.class}, subId1);

        fields.put(keys[10], joinValues(phoneType0, phoneType1));

        String networkType0 = "", networkType1 = "";
        // Without the permission both halves stay "", which joinValues turns into marker,
        // separator, marker.
        if (DeviceCompat.hasPermission(context)) {
            networkType0 = invokeString(obj, phoneDescription, keys[11], new Class[]{int.class}, subId0);
            if (decode("67", 117).equals(networkType0))
                networkType0 = cached(names[9], new ValueSupplier() {
                    private Integer getNetworkTypeValue() {
                        int networkTypeV = 0;
                        try {
                            networkTypeV = telephonyManager.getNetworkType();
                        } catch (Throwable throwable) {

                        }
                        return networkTypeV;
                    }

                    @Override
                    public final Object get() {
                        return getNetworkTypeValue();
                    }
                }) + "";
            networkType1 = invokeString(obj, phoneDescription, keys[11], new Class[]{int.class}, subId1);
        }

        fields.put(keys[11], joinValues(networkType0, networkType1));
        return fields;
    }

    /**
     * Calls a no-argument static method by name and returns its result. Any failure, including a
     * missing method, returns null; obj is not used.
     */
    private static Object invokeStatic(Object obj, Class class1, String name) {
        try {
            Method declaredMethod = class1.getDeclaredMethod(name, new Class[0]);
            return declaredMethod.invoke(null, new Object[0]);
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Queries a content provider for the row whose selection matches slot, and reads only the
     * first row. Returns null when there is no row, when the subscription id is zero or negative,
     * or on any exception. The cursor is closed in every case.
     */
    private static SimRecord readSimRecord(int slot, Context context) {
        Uri uri = Uri.parse(decode("296f62797268792d766338726a6a767b646274353f796767646b6a", 79));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, new String[]{decode("153a01", 32), decode("39243a0c0833", 18),
                            decode("235f55696358", 121),
                            decode("291607140f180339251b181c", 56), decode("27727c", 80),
                            decode("27111f", 62)}, decode("39180630340f461f1f1d", 46),
                            new String[]{String.valueOf(slot)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int subId = cursor.getInt(cursor.getColumnIndex(decode("155f64", 69)));
                String label = cursor.getString(cursor.getColumnIndex(decode("233b310d073c", 29)));
                String displayName = cursor.getString(cursor.getColumnIndex(decode("292435263d2a310b17292a2e", 10)));
                int mcc = cursor.getInt(cursor.getColumnIndex(decode("272e20", 12)));
                int mnc = cursor.getInt(cursor.getColumnIndex(decode("270e00", 33)));
                // The carrier code is the mcc digits followed by mnc formatted with the decoded
                // pattern, built in the US locale so digits do not depend on the device locale.
                String carrierCode = mcc + String.format(Locale.US, decode("6f647327", 93), new Object[]{
                        Integer.valueOf(mnc)
                });

                if (subId > 0) {
                    return new SimRecord(subId, label, displayName, carrierCode);
                }
            }
        } catch (Throwable throwable) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the result's string form, "" for an empty result, or a one-character marker when the
     * method returns null or any step throws. Every decode("67", n) yields the same marker for any
     * n, because only the first byte is XORed with the fixed 74. Callers compare against it.
     */
    private static String invokeString(Object obj, Class phoneDescription,
                                       String name, Class parameterTypes[], Object... args) {
        try {
            Method declaredMethod = phoneDescription.getDeclaredMethod(name, parameterTypes);
            Object value = declaredMethod.invoke(obj, args);
            if (value == null)
                return decode("67", 74);
            if (value.toString().isEmpty())
                return "";
            return value + "";

        } catch (Throwable throwable) {
            return decode("67", 41);
        }
    }

    /**
     * Replaces a null or empty side with the same marker invokeString uses, then joins the two
     * sides with a separator. For example, left "A" and right "" give "A", separator, marker, so
     * both slots are always present in the result.
     */
    private static String joinValues(String left, String right) {
        if (left == null || "".equals(left))
            left = decode("67", 111);
        if (right == null || "".equals(right))
            right = decode("67", 2);
        return left + decode("66", 11) + right;
    }

    /**
     * Returns the stored value when the key is present and non-empty; otherwise calls the supplier
     * and stores the result only if it is non-null.
     */
    private static Object cached(String key, ValueSupplier supplier) {
        if (cache.containsKey(key) && !TextUtils.isEmpty(key))
            return cache.get(key);
        Object data = supplier.get();
        if (data != null)
            cache.put(key, data);
        return data;
    }

    /**
     * Forces the next reads to call TelephonyManager again; the cache otherwise lives as long as
     * the class.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Lets cached() defer a TelephonyManager call so that it only runs on a cache miss.
     */
    interface ValueSupplier {
        Object get();
    }

    /**
     * Holds the subscription id, display name and carrier code read from one provider row;
     * readSimRecord builds one only for a subscription id above zero.
     */
    public static final class SimRecord {
        int subId;
        String displayName;
        String carrierCode;

        // label is read from the provider but not kept
        public SimRecord(int subId, String label, String displayName,
                         String carrierCode) {
            super();
            this.subId = subId;
            this.displayName = displayName;
            this.carrierCode = carrierCode;
        }
    }

    /**
     * Each pair of hex digits becomes one byte, and a trailing odd digit is ignored. Byte 0 is
     * XORed with 74; each later byte k is XORed with the already decoded byte k-1 and with
     * codeTime^0x2c. For two bytes b0 and b1 with codeTime t, the outputs are b0^74 and
     * b1^(b0^74)^(t^0x2c). The bytes are then read as UTF-8.
     */
    private static String decode(String codes, int codeTime) {
        try {
            int length = codes.length() / 2;
            char[] chars = codes.toCharArray();
            byte[] data = new byte[length];
            for (int k = 0; k < length; k++) {
                int i = k << 1;
                data[k] = (byte) (("0123456789abcdef".indexOf(chars[i]) << 4) |
                        "0123456789abcdef".indexOf(chars[i + 1]));
            }
            byte last = 74;
            data[0] ^= last;
            for (int k = 1; k < data.length; k++) {
                data[k] ^= ((byte) (data[k - 1] ^ (byte) (codeTime ^ 0x2c)));
            }
            return new String(data,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
