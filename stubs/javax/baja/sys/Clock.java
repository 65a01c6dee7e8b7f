// Stand-in for the host's javax.baja API: the host's clock.
package javax.baja.sys;

public final class Clock
{
  /** Monotonic milliseconds. */
  public static long ticks() { return System.nanoTime() / 1000000L; }
}
