// Stand-in for the host's javax.baja API: the container of a network's tuning policies.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;

public class BTuningPolicyMap extends BComponent
{
}
