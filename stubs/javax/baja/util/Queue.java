// Stand-in for the host's javax.baja API: a bounded first-in first-out queue for threads.
package javax.baja.util;

import java.util.LinkedList;

public class Queue
{
  public Queue() { this(Integer.MAX_VALUE); }

  public Queue(int maxSize) { this.maxSize = maxSize; }

  /** Adds an item at the end; throws when the queue already holds maxSize items. */
  public synchronized void enqueue(Object item)
  {
    if (items.size() >= maxSize)
      throw new IllegalStateException("Queue full (" + maxSize + ")");
    items.add(item);
    notifyAll();
  }

  /**
   * Takes the first item, waiting up to timeout ms for one (a negative timeout waits without
   * limit); null when none came in time.
   */
  public synchronized Object dequeue(long timeout)
    throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (items.isEmpty())
    {
      if (timeout < 0)
      {
        wait();
        continue;
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        return null;
      wait(left);
    }
    return items.removeFirst();
  }

  public synchronized int size() { return items.size(); }

  public int maxSize() { return maxSize; }

  protected final LinkedList<Object> items = new LinkedList<Object>();
  private final int maxSize;
}
