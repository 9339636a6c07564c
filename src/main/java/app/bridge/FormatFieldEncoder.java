/*
 * Writes a FormatRecord's value under one descriptor named format, which the static block builds
 * once from FieldTag and FieldTagValue(1). a casts both arguments, so a different object or
 * context type raises ClassCastException.
 */
package app.bridge;

import java.io.IOException;
import java.util.HashMap;

public final class FormatFieldEncoder implements ra.d_2 {
  public static final FormatFieldEncoder INSTANCE = new FormatFieldEncoder();
  public static final ra.c_2 FORMAT_DESCRIPTOR;

  static {
    HashMap properties = a4.b0_2.o(FieldTag.class, new FieldTagValue(1));
    FORMAT_DESCRIPTOR = new ra.c_2("format", a4.b0_2.p(properties));
  }

  @Override
  public final void a(Object toEncode, Object ctx) throws IOException {
    FormatRecord format = (FormatRecord) toEncode;
    
    ((ra.e_2) ctx).a(FORMAT_DESCRIPTOR, format.value);
  }
}
