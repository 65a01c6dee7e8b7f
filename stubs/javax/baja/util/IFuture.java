// Stand-in for the host's javax.baja API: the future result of posted work.
package javax.baja.util;

public interface IFuture
{
}
