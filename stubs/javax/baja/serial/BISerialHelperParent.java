// Stand-in for the host's javax.baja API: the owner of a serial helper, told to reopen its port.
package javax.baja.serial;

public interface BISerialHelperParent
{
  public void reopenPort();
}
