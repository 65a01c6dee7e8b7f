// Stand-in for the host's javax.baja API: whether a proxy point can be written.
package javax.baja.driver.point;

public final class BReadWriteMode
{
  public static final BReadWriteMode readonly = new BReadWriteMode("readonly");
  public static final BReadWriteMode readWrite = new BReadWriteMode("readWrite");

  private BReadWriteMode(String tag) { this.tag = tag; }

  public String toString() { return tag; }

  private final String tag;
}
