// Stand-in for the host's javax.baja API: the status flags of a value or component.
package javax.baja.status;

public final class BStatus
{
  public static final int DISABLED = 1;
  public static final int FAULT = 2;
  public static final int DOWN = 4;
  public static final int NULL = 8;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus nullStatus = new BStatus(NULL);

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isNull() { return (bits & NULL) != 0; }

  public String toString()
  {
    if (bits == 0)
      return "{ok}";
    String[] names = { "disabled", "fault", "down", "null" };
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < names.length; i++)
      if ((bits & (1 << i)) != 0)
        sb.append(sb.length() == 0 ? "{" : ",").append(names[i]);
    return sb.append('}').toString();
  }

  private final int bits;
}
