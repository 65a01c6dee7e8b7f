// Stand-in for the host's javax.baja API: a relative time property value.
package javax.baja.sys;

public final class BRelTime
{
  public static final BRelTime SECOND = make(1000L);

  public static BRelTime make(long millis) { return new BRelTime(millis); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public String toString() { return millis + "ms"; }

  private final long millis;
}
