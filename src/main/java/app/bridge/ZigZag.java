package app.bridge;

/** Decoding of integers using ZigZag encoding. */
public abstract class ZigZag {

  /**
   * Maps 0, 1, 2, 3 to 0, -1, 1, -2. The shift is unsigned.
   */
  public static int decode(int n) {
    return (n >>> 1) ^ -(n & 1);
  }

}
