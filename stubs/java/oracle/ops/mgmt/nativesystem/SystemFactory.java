// Stand-in for the cluster stack's platform factory: names executables for this platform.
package oracle.ops.mgmt.nativesystem;

public class SystemFactory
{
    public NativeSystem CreateSystem()
    {
        return new NativeSystem();
    }

    public static class NativeSystem
    {
        public String getExeName(String name)
        {
            return System.getProperty("os.name").toLowerCase().contains("windows") ? name + ".exe" : name;
        }
    }
}
