/*
 * Encodes bytes as Base64 text prefixed with the {b64} marker and decodes only input carrying that
 * marker.
 */
package com.torrotro.deployit.cli.util;

import org.apache.commons.codec.binary.Base64;

public class Base64Coder {

   public static final String IDENTIFIER = "{b64}";

   public String identifier() {
      return IDENTIFIER;
   }

   public byte[] decode(byte[] encodedBytes) {
      // The bytes become a String in the platform default charset before the prefix is checked.
      String encodedString = new String(encodedBytes);
      if (encodedString.startsWith(IDENTIFIER)) {
         return Base64.decodeBase64(encodedString.substring(IDENTIFIER.length()).getBytes());
      }
      throw new RuntimeException("byte[] was not encoded with " + IDENTIFIER + " unable to decode!");
   }

   public byte[] encode(byte[] toEncode) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(IDENTIFIER);
      // Three input bytes give four Base64 characters, so the output is 9 bytes including the
      // 5-byte prefix.
      buffer.append(new String(Base64.encodeBase64(toEncode)));
      return buffer.toString().getBytes();
   }
}
