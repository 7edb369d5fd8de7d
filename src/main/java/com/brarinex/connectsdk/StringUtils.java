/*
 * String helpers: lowercase hex encoding of bytes and a check for null or empty.
 */
package com.brarinex.connectsdk;

final class StringUtils {

  public static String toHex(byte[] bytes) {
    if (bytes == null) {
      return null;
    }

    final String HEX_CHAR = "0123456789abcdef";
    final StringBuilder hex = new StringBuilder(2 * bytes.length);
    for (byte aByte : bytes) {
      // Each byte becomes two characters, high nibble first: 0x3F gives "3f", and -1 gives "ff".
      hex.append(HEX_CHAR.charAt((aByte & 0xF0) >> 4)).append(HEX_CHAR.charAt((aByte & 0x0F)));
    }
    return hex.toString();
  }

  public static boolean isEmpty(String value) {
    return value == null || value.equals("");
  }
}
