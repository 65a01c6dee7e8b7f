// Stand-in for the host's javax.baja API: a change to a component, told to its subscribers.
package javax.baja.sys;

public final class BComponentEvent
{
  /** Property changed. */
  public static final int PROPERTY_CHANGED = 0;
  /** Property renamed. */
  public static final int PROPERTY_RENAMED = 3;

  BComponentEvent(int id, Property slot)
  {
    this.id = id;
    this.slot = slot;
  }

  public int getId() { return id; }

  public Property getSlot() { return slot; }

  private final int id;
  private final Property slot;
}
