// Stand-in for the cluster stack's message ids used by the crsctl helper.
package oracle.cluster.resources;

public enum PrCtMsgID
{
    CRSCTL_FAIL("crsctl failed: {0}"),
    CRSCTL_NODE_FAIL("crsctl failed on node {0}: {1}");

    public final String format;

    PrCtMsgID(String format)
    {
        this.format = format;
    }
}
