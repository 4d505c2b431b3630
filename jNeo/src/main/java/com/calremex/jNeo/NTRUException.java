/*
 * Checked exception used across jNeo that can carry a one-byte status code along with its message.
 * The byte constructor puts the code into the message text and stores it for getCode. The other
 * constructors leave the code at 0, which is the value of NTRU_OK. The constants below are the
 * codes passed to that constructor: 0 to 61 in one group and 100 to 105 in a second.
 */
package com.calremex.jNeo;

public class NTRUException extends Exception {

  /**
   * Only the byte constructor sets this field; every other constructor leaves it at the default 0.
   */
  private byte m_code;

  public NTRUException() {
    super();
  }

  public NTRUException(String message) {
    super(message);
  }

  public NTRUException(byte code) {
    // The message holds only the number and not the constant's name. For example, code 6 gives
    // "EXCEPTION!! (code: 6)", so a reader must look the number up here.
    super("EXCEPTION!! (code: " + code+")");
    m_code = code;
  }

  /**
   * Returns 0 for an exception built with no argument or with a message, so such an exception
   * cannot be told apart from one built with NTRU_OK.
   */
  public byte getCode() {
    return m_code;
  }

  /**
   * Codes are byte values, so any code added here must stay at or below 127.
   */
  public static final byte NTRU_OK              = 0;
  public static final byte NTRU_NOMEMORY        = 1;
  public static final byte NTRU_VERIFYFAIL      = 2;
  public static final byte NTRU_DECRYPTFAIL     = 3;
  public static final byte NTRU_BADBUFPTR       = 4;
  public static final byte NTRU_NULLARG         = 5;
  public static final byte NTRU_BADLENGTH       = 6;
  public static final byte NTRU_BADMODE         = 7;
  public static final byte NTRU_NULLHASHPTR     = 8;
  public static final byte NTRU_NULLSIGPTR      = 9;
  public static final byte NTRU_BADTYPE         = 10;
  public static final byte NTRU_TAMPER          = 11;
  public static final byte NTRU_NULLDATPTR      = 12;
  public static final byte NTRU_NULLDIGPTR      = 13;
  public static final byte NTRU_NULLTXTPTR      = 14;
  public static final byte NTRU_NULLBUFPTR      = 15;
  public static final byte NTRU_HASHLENGTH      = 16;
  public static final byte NTRU_NOSETKEY        = 17;
  public static final byte NTRU_BADSTATE        = 18;
  public static final byte NTRU_HASHOPTION      = 19;
  public static final byte NTRU_NULLCTXPTR      = 20;
  public static final byte NTRU_CTXNOTINIT      = 21;
  public static final byte NTRU_NULLPRVKEYPTR   = 22;
  public static final byte NTRU_NULLPPPTR       = 23;
  public static final byte NTRU_BADPPLEN        = 24;
  /**
   * RandomNumber throws 25 when a seed buffer is null, and 26 when a seed range is empty or runs
   * past the end of its buffer.
   */
  public static final byte NTRU_NULLRNGSEEDPTR  = 25;
  public static final byte NTRU_BADRNGSEEDLEN   = 26;
  public static final byte NTRU_NULLPUBKEYPTR   = 27;
  public static final byte NTRU_NULLPLNTXTPTR   = 28;
  public static final byte NTRU_NULLCPHRTXTPTR  = 29;
  public static final byte NTRU_PLNTXTLEN       = 30;
  public static final byte NTRU_CPHRTXTLEN      = 31;
  /**
   * RandomNumber.getRandom throws this for a negative length or for a range that runs past the
   * output array.
   */
  public static final byte NTRU_BADBUFLEN       = 32;
  public static final byte NTRU_NULLVRSNPTR     = 33;
  public static final byte NTRU_SGNPRVKEYPTR    = 34;
  public static final byte NTRU_SGNPUBKEYPTR    = 35;
  public static final byte NTRU_NULLSETKEYPTR   = 36;
  public static final byte NTRU_INVERSE2FAIL    = 37;
  public static final byte NTRU_INVERSE128BAD   = 38;
  public static final byte NTRU_GETBETTER       = 39;
  public static final byte NTRU_BOUND1AFAIL     = 40;
  public static final byte NTRU_BOUND2AFAIL     = 41;
  public static final byte NTRU_BOUND2BFAIL     = 42;
  public static final byte NTRU_BOUND3FAIL      = 43;
  public static final byte NTRU_SIGNFAIL1       = 44;
  public static final byte NTRU_SIGNFAIL2       = 45;
  public static final byte NTRU_SIGNFAIL3       = 46;
  public static final byte NTRU_SIGNFAIL4       = 47;
  public static final byte NTRU_RETRY           = 48;
  public static final byte NTRU_BOUND1BFAIL     = 49;
  public static final byte NTRU_NORMFAIL        = 50;
  /**
   * RijndaelKey and its length helpers throw this for any strength selector other than the 128
   * selector.
   */
  public static final byte NTRU_BADKEYSTRENGTH  = 51;
  public static final byte NTRU_KEYSIZEMATCH    = 52;
  /**
   * RandomNumber throws this when the hash selector matches none of its three supported
   * algorithms.
   */
  public static final byte NTRU_HASHALG         = 53;
  public static final byte NTRU_NULLITEM        = 54;
  public static final byte NTRU_TYPEMISMATCH    = 55;
  public static final byte NTRU_BADVERSION      = 56;
  public static final byte NTRU_INVALIDTAG      = 57;
  public static final byte NTRU_NULLINITV       = 58;
  public static final byte NTRU_NULLSYMKEYPTR   = 59;
  /**
   * Value 60 precedes NTRU_BADPAD at 61, the last code in the first group.
   */
  public static final byte NTRU_NOTIMPLEMENTED  = 60;
  public static final byte NTRU_BADPAD          = 61;

  /**
   * The second group starts at 100, so the values 62 to 99 are not assigned.
   */
  public static final byte NTRU_SGNKEYINITERR   = 100;
  public static final byte NTRU_ENCKEYINITERR   = 101;
  public static final byte NTRU_KEYSINITERR     = 102;
  public static final byte NTRU_KEYIMPORTERR    = 103;
  public static final byte NTRU_HASHRESETERR    = 104;
  public static final byte NTRU_PARSEERR        = 105;
}
