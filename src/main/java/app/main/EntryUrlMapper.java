/*
 * Applies one of six string, record or integer mappings, chosen by the kind fixed at construction.
 * apply casts its input to the type that branch needs, so a wrong input type throws
 * ClassCastException.
 */
package app.main;

import java.net.IDN;
import java.util.Locale;
import java.util.function.Function;

// Mapping functions: host to lower-case ASCII, trimming, the key before
// '=', the fields of a cache entry, and counting set bits.
public final class EntryUrlMapper implements Function {

  public final int kind;

  public EntryUrlMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object input) {
    switch (kind) {
      case 0:
        Object inputText = (String) input;
        Locale locale = Locale.ROOT;
        // Lower-casing with Locale.ROOT before IDN.toASCII keeps the result independent of the
        // device locale: "Example.COM" becomes "example.com".
        inputText = ((String) inputText).toLowerCase(locale);
        String expected1 = IDN.toASCII((String) inputText);
        return expected1;
      case 1:
        return ((String) input).trim();
      case 2:
        inputText = (String) input;
        int index = ((String) inputText).indexOf('=');
        // " a = b" yields "a"; input with no '=' is returned whole and untrimmed.
        Object expected = index >= 0 ? ((String) inputText)
            .substring(0, index)
            .trim() : inputText;
        return expected;
      case 3:
        return ((DownloadRecord) input).file;
      case 4:
        return ((DownloadRecord) input).url;
      default:
        return Integer.bitCount(((Integer) input).intValue());
    }
  }
}
