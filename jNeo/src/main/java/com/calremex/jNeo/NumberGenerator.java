/*
 * Base class for sources of random bytes and shorts. It adds bounded draws, made by rejection
 * sampling, on top of the two abstract primitives.
 */
package com.calremex.jNeo;

abstract class NumberGenerator {

  public abstract void getBytes(byte[] out, int off, int len) throws NTRUException;

  public abstract byte getChar();
 
  public abstract short getShort();

  public byte getChar(short bound) {
    short result = (short)(0x00FF & getChar());
    while (result >= bound)
      result = (short)(0x00FF & getChar());
    return (byte)result;
  }
  
  public short getShort(short bound) {
    // Bounds below 256 retry single bytes. Larger bounds mask a 16-bit draw to 14, 9 or 15 bits
    // and retry until the value falls below the limit.
    if (bound < 256) {
      short result = (short)(0x00FF & getChar());
      while (result >= bound)
        result = (short)(0x00FF & getChar());
      return result;
    } else {
      while (true) {
        short result = getShort();
        if (bound == 347) {
          result &= 0x3FFF;
          // 16309 is 47 * 347, so accepted values reduce evenly onto 0..346. reduce347 subtracts
          // 23, 12, 6, 3, 1 and 1 multiples of 347; for example, 16308 becomes 346.
          if (result < (short)16309)
            return reduce347(result);
        } else if (bound == 503) {
          result &= 0x01FF;
          if (result < bound)
            return result;
        } else {
          result &= 0x7FFF;
          if (result < bound)
            return result;
        }
      }
    }
  }

  private static final short reduce347(short x) {
    if (x >= 7981) x = (short)(x-7981);
    if (x >= 4164) x = (short)(x-4164);
    if (x >= 2082) x = (short)(x-2082);
    if (x >= 1041) x = (short)(x-1041);
    if (x >= 347)  x = (short)(x-347); 
    if (x >= 347)  x = (short)(x-347);
    return x;
  }
}
