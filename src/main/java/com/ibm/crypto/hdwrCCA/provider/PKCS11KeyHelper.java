/*
 * Reads two vendor-defined attributes from the PKCS#11 object behind a PKCS11Key: a boolean flag
 * and a label. Both readers fall back to a default, false or null, when the key has no object or
 * the attribute read throws PKCS11Exception. The label gets a suffix from the messages table
 * appended to it. Tracing goes through the shared static debug object, which is set up together
 * with className in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

final class PKCS11KeyHelper {

    private final static String logTag;

    private static Debug debug = null;
    private static String className = null;

    /**
     * The high bit 0x80000000 marks these as vendor-defined attribute types in the PKCS#11
     * standard.
     */
    final static int ATTR_FLAG = 0x80000006;
    final static int ATTR_LABEL = 0x80000009;

    /**
     * All members are static, so no instances are needed.
     */
    private PKCS11KeyHelper() {
    }

    static boolean getFlag(PKCS11Key key) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    messages[5], key);
        }

        // Autoboxed default, returned unchanged when there is no object or the read fails.
        Boolean flag = false;

        PKCS11Object o = key.getObject();
        if (o != null) {
            try {
                // The attribute value is cast to Boolean, and a PKCS11Exception is swallowed so
                // the default is kept.
                flag = (Boolean) (o.getAttributeValue (ATTR_FLAG));
            }
            catch (PKCS11Exception p11e) {
            } // return default value
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[3],
                flag);
        }

        return flag;
    }

    static String getKeyLabel(PKCS11Key key) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    messages[0], key);
        }

        // Stays null when the key has no object or the read fails.
        String label = null;

        PKCS11Object o = key.getObject();
        if (o != null) {
            try {
                // A suffix from messages[2] is appended; by Java string concatenation, a null
                // attribute value would appear as the text "null".
                label = "" + (String)(o.getAttributeValue(ATTR_LABEL)) + messages[2];
            }
            catch (PKCS11Exception p11e) {
            } // return default value
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[7],
                label);
        }
 
        return label;
    }

private static final String[] messages;
// Decodes the class's string table.
static
{
  // Eight slots, filled by the same segment-and-XOR scheme as BlockPadding's table but with its
  // own key and cycle values.
  String[] s = new String[8];
  int i = 0;

  String s1 = "";

  int k = s1.length();
  int partLen = 17;
  int l = -1;
  int key = 33;
  boolean secondPass = false;

  while(true)
  {
    char ac[] = s1.substring(l += 1, l + partLen).toCharArray();
    int j = 0;
    do
    {
      ac[j] = (char)(ac[j] ^ (key ^ (
                j % 7 == 0 ? 50 :
                j % 7 == 1 ? 48 :
                j % 7 == 2 ? 30 :
                j % 7 == 3 ? 42 :
                j % 7 == 4 ? 56 :
                j % 7 == 5 ? 96 :
                64)));
      j++;
    } while(j < ac.length);

    s[i++] = new String(ac).intern();
    l += partLen;
    if(l < k)
    {
      partLen = s1.charAt(l);
      continue;
    }
    // The second pass decodes another source string with segment length 9 and key 117 and keeps
    // filling the same array.
    if(!secondPass)
    {
      s1 = "";

      k = s1.length();
      partLen = 9;
      l = -1;
      key = 117;
      secondPass = true;
      continue;
    }
    break;
  }
  messages = s;
  // logTag, debug and className all read from the decoded table, so they must stay after the
  // assignment to messages.
  logTag = messages[4];
  debug = Debug.getInstance(messages[6]);
  className = messages[1];
}
}
