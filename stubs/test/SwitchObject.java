/* Stand-in for the host framework's SwitchObject: a device of the switch kind (SwitchObject table
   where the schema has it). */
package test;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

public class SwitchObject extends OpManagerObject
{
    private static final long serialVersionUID = 1L;
}
