/*
 * Adds no state to RSAKeyHWAttributes; its constructor passes key type and padding unchanged to
 * the superclass constructor.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

public class RSAPSSKeyHWAttributes extends RSAKeyHWAttributes
{
  static final long serialVersionUID = 7990213832833113250L;

  public RSAPSSKeyHWAttributes(byte keyType, byte padding)
    throws InvalidParameterException
  {
    super(keyType, padding);
  }
}
