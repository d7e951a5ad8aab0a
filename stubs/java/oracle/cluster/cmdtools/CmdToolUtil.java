// Stand-in for the cluster stack's command tool runner: runs binDir/exe with the given arguments
// on this node, or on another node over ssh, and hands back the exit status and output lines.
package oracle.cluster.cmdtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.cluster.resources.PrCtMsgID;
import oracle.ops.mgmt.command.CommandResult;

public class CmdToolUtil
{
    private final String exePath;

    public CmdToolUtil(String exe, String binDir, String[] deps)
    {
        exePath = binDir + File.separator + exe;
    }

    public CommandResult executeLocally(String[] args, Map<String, String> env)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(exePath);
        cmd.addAll(Arrays.asList(args));
        return run(cmd, env);
    }

    /**
     * Runs the command on node through ssh; each argument is single-quoted for the remote shell.
     */
    public CommandResult execute(String node, String[] args, Map<String, String> env, boolean unused)
    {
        StringBuilder remote = new StringBuilder(exePath);
        for (String arg : args)
            remote.append(" '").append(arg.replace("'", "'\\''")).append("'");
        return run(Arrays.asList("ssh", node, remote.toString()), env);
    }

    public static void assertDir(String dir, boolean mustExist) throws CmdToolUtilException
    {
        if (mustExist && !new File(dir).isDirectory())
            throw new CmdToolUtilException(PrCtMsgID.CRSCTL_FAIL, new Object[] {dir + " is not a directory"});
    }

    private static CommandResult run(List<String> cmd, Map<String, String> env)
    {
        List<String> lines = new ArrayList<String>();
        try
        {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            if (env != null)
                pb.environment().putAll(env);
            Process p = pb.start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
            {
                for (String line; (line = r.readLine()) != null;)
                    lines.add(line);
            }
            return new CommandResult(p.waitFor() == 0, lines.toArray(new String[0]));
        }
        catch (Exception e)
        {
            lines.add(e.toString());
            return new CommandResult(false, lines.toArray(new String[0]));
        }
    }
}
