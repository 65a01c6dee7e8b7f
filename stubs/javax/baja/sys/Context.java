// Stand-in for the host's javax.baja API: the context a change is made in.
package javax.baja.sys;

public interface Context
{
}
