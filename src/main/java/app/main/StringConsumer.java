/*
 * Raw Consumer that routes a string by kind: kind 0 adds it to a Set target, and any other kind
 * passes it to MainActivity.loadPage. A target or value of the wrong type fails the cast.
 */
package app.main;

import java.util.Set;
import java.util.function.Consumer;

public final class StringConsumer implements Consumer {
  public final int kind;
  public final Object target;

  public StringConsumer(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void accept(Object value) {
    int identifier = this.kind;
    Object owner = this.target;
    switch (identifier) {
      case 0: ((Set) owner).add((String) value); break;
      default: ((MainActivity) owner).loadPage((String) value); break;
    }
  }
}
