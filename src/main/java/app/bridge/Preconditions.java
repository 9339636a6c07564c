package app.bridge;

/** Null checks with a caller-supplied message. */
public abstract class Preconditions {
  /**
   * A sanity check to ensure that an object is not null.
   */
  public static void checkNotNull(Object obj, String message) {
    // A null message still throws, just without detail text.
    if (obj == null) {
      throw new NullPointerException(message);
    }
  }
}
