package app.bridge;

/** Sets the position of the given target. */
public abstract class PositionSetter {
  /**
   * Implementations decide how x and y are read. No range is checked here.
   */
  public abstract void setPosition(n9.v n, float x, float y);
}
