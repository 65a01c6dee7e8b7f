// Stand-in for the host's javax.baja API: thrown when work is given to something not running.
package javax.baja.sys;

public class NotRunningException extends RuntimeException
{
}
