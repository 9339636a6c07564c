package app.bridge;

public abstract class Murmur {

  private static final int C1 = 0xcc9e2d51;
  private static final int C2 = 0x1b873593;

  /** Scrambles a 32-bit key with the Murmur3 mixing constants. */
  public static int mixK(int k) {
    // int overflow wraps modulo 2^32, which the mix relies on. mixK(0) is 0.
    k *= C1;
    k = Integer.rotateLeft(k, 15);
    k *= C2;
    return k;
  }

}
