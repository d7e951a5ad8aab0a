// Stand-in for the cluster stack's utilities: joins lines with a separator.
package oracle.ops.util;

public class Utils
{
    public static String getString(String[] lines, String separator)
    {
        return lines == null ? "" : String.join(separator, lines);
    }
}
