package app.bridge;

/** Immutable copy of the values held by a {@link DescriptorBuilder}. */
public final class Descriptor {
  public final DescriptorName name;
  public final Integer version;
  public final DescriptorSchema schema;

  /**
   * A mistyped builder field throws ClassCastException. Null fields copy through as null.
   */
  public Descriptor(DescriptorBuilder builder) {
    this.name = (DescriptorName) builder.name;
    this.version = (Integer) builder.version;
    this.schema = (DescriptorSchema) builder.schema;
  }
}
