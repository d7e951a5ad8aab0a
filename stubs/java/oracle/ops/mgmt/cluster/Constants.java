// Stand-in for the cluster stack's shared constants.
package oracle.ops.mgmt.cluster;

public interface Constants
{
    String LINE_SEPARATOR = System.lineSeparator();
}
