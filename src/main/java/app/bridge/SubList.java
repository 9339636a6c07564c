/*
 * A read-only window of length elements onto another ImmutableListBase, starting at offset. Each
 * index is checked against the window size before being shifted by offset into the backing list,
 * and the backing array is shared.
 */
package app.bridge;

/** A lightweight immutable sublist. */
public final class SubList extends ImmutableListBase {

  public final ImmutableListBase list;
  public final transient int offset;
  public final transient int length;

  public SubList(ImmutableListBase sliced, int fromIndex, int length) {
    this.list = sliced;
    this.offset = fromIndex;
    this.length = length;
  }

  @Override
  public final Object get(int i) {
    // For example, with offset 3 and length 4, get(2) passes the check and returns list.get(5),
    // while get(4) fails the check.
    IndexChecks.checkElementIndex(i, length);
    return list.get(i + offset);
  }

  @Override
  public final ImmutableListBase subList(int fromIndex, int toIndex) {
    IndexChecks.checkPositionIndexes(fromIndex, toIndex, length);
    // Bounds are checked against this window, then both ends are shifted by offset on the backing
    // list.
    return list.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final int size() {
    return length;
  }

  @Override
  public final int internalArrayStart() {
    return list.internalArrayStart() + offset;
  }

  @Override
  public final int internalArrayEnd() {
    // The end is exclusive: backing start + offset + length.
    return list.internalArrayStart() + offset + length;
  }

  @Override
  public final Object[] internalArray() {
    return list.internalArray();
  }
}
