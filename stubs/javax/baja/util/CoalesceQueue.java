// Stand-in for the host's javax.baja API: a queue in which an item merges with a queued one of
// the same coalesce key.
package javax.baja.util;

public class CoalesceQueue extends Queue
{
  public CoalesceQueue(int maxSize) { super(maxSize); }

  public synchronized void enqueue(Object item)
  {
    if (item instanceof ICoalesceable)
    {
      Object key = ((ICoalesceable)item).getCoalesceKey();
      for (int i = 0; i < items.size(); i++)
      {
        Object queued = items.get(i);
        if (queued instanceof ICoalesceable && ((ICoalesceable)queued).getCoalesceKey().equals(key))
        {
          items.set(i, ((ICoalesceable)queued).coalesce((ICoalesceable)item));
          return;
        }
      }
    }
    super.enqueue(item);
  }
}
