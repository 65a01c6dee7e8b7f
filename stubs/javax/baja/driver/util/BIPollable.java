// Stand-in for the host's javax.baja API: something a poll scheduler polls.
package javax.baja.driver.util;

public interface BIPollable
{
}
