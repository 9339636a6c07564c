package app.bridge;

public final class WrappedEncoder implements ra.d_2 {
  public static final WrappedEncoder INSTANCE = new WrappedEncoder();

  static {
    a4.b0_2.w(a4.b0_2.o(FieldTag.class,
        a4.b0_2.i(a4.b0_2.o(FieldTag.class, new FieldTagValue(1)), 2)));
  }

  /**
   * Every call throws, so nothing is ever written to ctx.
   */
  @Override
  public final void a(Object toEncode, Object ctx) {
    throw k5.c_2.a(toEncode);
  }
}
