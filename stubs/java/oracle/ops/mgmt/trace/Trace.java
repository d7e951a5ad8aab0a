// Stand-in for the cluster stack's trace facility: writes to standard error when SRVM_TRACE is true.
package oracle.ops.mgmt.trace;

public class Trace
{
    private static final boolean ENABLED = "true".equalsIgnoreCase(System.getenv("SRVM_TRACE"));

    public static void out(String msg)
    {
        if (ENABLED)
            System.err.println("[SRVM] " + msg);
    }
}
