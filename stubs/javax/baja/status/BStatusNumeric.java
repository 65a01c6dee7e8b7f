// Stand-in for the host's javax.baja API: a number with a status.
package javax.baja.status;

public final class BStatusNumeric extends BStatusValue
{
  /** A null value, as a point holds before its first read. */
  public BStatusNumeric() { this(0, BStatus.nullStatus); }

  public BStatusNumeric(double value) { this(value, BStatus.ok); }

  public BStatusNumeric(double value, BStatus status)
  {
    super(status);
    this.value = value;
  }

  public double getValue() { return value; }

  public String toString() { return value + " " + getStatus(); }

  private final double value;
}
