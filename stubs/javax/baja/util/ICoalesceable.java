// Stand-in for the host's javax.baja API: a queued item that may merge with one of the same key.
package javax.baja.util;

public interface ICoalesceable
{
  public Object getCoalesceKey();

  /** Merges the given newer item into this queued one; returns the item to keep queued. */
  public ICoalesceable coalesce(ICoalesceable c);
}
