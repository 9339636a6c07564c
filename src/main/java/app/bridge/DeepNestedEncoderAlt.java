/*
 * Same shape as the deep encoder: a always throws what k5.c_2.a returns for the object. The static
 * block runs an a4.b0_2 chain nested five levels, using FieldTagValue(1) and then 2 to 5, and
 * keeps no result.
 */
package app.bridge;

public final class DeepNestedEncoderAlt implements ra.d_2 {
  public static final DeepNestedEncoderAlt INSTANCE = new DeepNestedEncoderAlt();

  static {
    a4.b0_2.w(a4.b0_2.o(FieldTag.class,
        a4.b0_2.i(a4.b0_2.o(FieldTag.class,
            a4.b0_2.i(a4.b0_2.o(FieldTag.class,
                a4.b0_2.i(a4.b0_2.o(FieldTag.class,
                    a4.b0_2.i(a4.b0_2.o(FieldTag.class, new FieldTagValue(1)), 2)), 3)), 4)), 5)));
  }

  @Override
  public final void a(Object toEncode, Object ctx) {
    throw k5.c_2.a(toEncode);
  }
}
