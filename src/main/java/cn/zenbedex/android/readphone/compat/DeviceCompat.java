/*
 * Decodes hex strings with a chained XOR and uses them for runtime checks: whether this process
 * holds the permission named by one decoded string, and whether the device runs API level 23 or
 * later.
 */
package cn.zenbedex.android.readphone.compat;

import android.content.Context;
import android.content.pm.PackageManager;

public final class DeviceCompat {
  static {
      decode("4d1b1e020912195e4a01030b100e140e1215547b16141202141808181a0715020e0717181601091215", 116);
      decode("4d5b5e424952591e0a41434b504e544e5255143b5654524254584d5b535f4e4757585641495255", 52);
  }

  public static boolean hasPermission(Context context) {
                // The permission name is decoded on every call; checkPermission tests it against
                // this process's own pid and uid.
                String permission = decode("4d494c505b404b0c18535159425c465c4047063a5142435d495e41474d5c4a41535357", 38);
                if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                      return true;
          return false;
  }

  public static boolean isMarshmallowOrLater(int version) {

          // The answer depends only on the running device's SDK_INT, compared with API level 23.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                return true;}
      return false;
  }
  
  /**
   * 字符串解ze
   *
   * @param ze 要解ze的字符串
   * @param key ze钥
   * @return 解ze后的字符串
   */
  private static String decode(String ze, int key) {
      String result = "";
      try {
          // Two hex digits make one byte, so an odd trailing character is dropped.
          int length = ze.length() / 2;
          char[] hexChars = ze.toCharArray();
          byte[] aesBytes = new byte[length];
          for (int i = 0; i < length; i++) {
              int pos = i * 2;
              aesBytes[i] = (byte) (("0123456789abcdef".indexOf(hexChars[pos]) << 4) | "0123456789abcdef".indexOf(hexChars[pos + 1]));
          }
          // For example, key 0x61 gives key byte 0x01.
          byte keyBytes = (byte) (key ^ 0x60);
          aesBytes[0] = (byte) (aesBytes[0] ^ 0x2c);
          byte tmp = aesBytes[0];
          // Each byte is XORed with the key byte and the previous byte's decoded value, so bytes
          // must be processed left to right.
          for (int i = 1; i < aesBytes.length; i++) {
              aesBytes[i] = (byte) (aesBytes[i] ^ tmp ^ keyBytes);
              tmp = aesBytes[i];
          }
          result = new String(aesBytes, "UTF-8");
      } catch (Exception e) {
          e.printStackTrace();
      }
      return result;
  }


}
