// Stand-in for the host's javax.baja API: a value with a status.
package javax.baja.status;

public abstract class BStatusValue
{
  protected BStatusValue(BStatus status) { this.status = status; }

  public BStatus getStatus() { return status; }

  private final BStatus status;
}
