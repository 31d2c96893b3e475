/*
 * HMACSHA1KeyFactory is a final KeyFactoryBase subclass that only supplies a name from its string
 * table to the base constructor. All key conversion comes from KeyFactoryBase, and this class adds
 * just optional tracing.
 */
package com.ibm.crypto.hdwrCCA.provider;

public final class HMACSHA1KeyFactory extends KeyFactoryBase
{
  private static final String factoryName;

  /**
   * Stays null unless Debug.getInstance returns a tracer, and the constructor traces only when it
   * is non-null.
   */
  private static Debug debug;

  public HMACSHA1KeyFactory()
  {
    // The name is read from the static table, which is filled when the class initializes, before
    // any instance exists.
    super(HMACSHA1KeyFactory.strings[4]);

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[0]);
  }

  private static String className;
  private static final String[] strings;

  // decodes the obfuscated string table: two blocks, each a run of
  // segments where the char after a segment gives the next segment's length
  static
  {
    String[] as = new String[5];
    int i = 0;
    String s = "";
    int j = "".length();
    int k = 18;
    int n = -1;
    int i1 = 81;
    boolean secondBlock = false;
    while (true) {
      n++;
      char[] chars = s.substring(n, n + k).toCharArray();
      int i5 = 0;
      do {
        int mask;
        switch (i5 % 7) {
          case 0: mask = 37; break;
          case 1: mask = 8; break;
          case 2: mask = 74; break;
          case 3: mask = 80; break;
          case 4: mask = 114; break;
          case 5: mask = 26; break;
          default: mask = 29; break;
        }
        chars[i5] = (char)(chars[i5] ^ (i1 ^ mask));
        i5++;
      } while (i5 < chars.length);
      as[(i++)] = new String(chars).intern();
      if ((n += k) < j) {
        k = s.charAt(n);
        continue;
      }
      if (secondBlock) {
        break;
      }
      secondBlock = true;
      s = "";
      j = "".length();
      k = '2';
      n = -1;
      i1 = 7;
    }
    strings = as;

    // The factory name, tracer and class name are all read from the table just built, so these
    // assignments must follow the decoding loop.
    factoryName = strings[1];
    debug = Debug.getInstance(strings[2]);
    className = strings[3];
  }
}
