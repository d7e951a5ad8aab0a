// Stand-in for the cluster stack's command tool exception: a message id with its arguments.
package oracle.cluster.cmdtools;

import java.text.MessageFormat;

import oracle.cluster.resources.PrCtMsgID;

public class CmdToolUtilException extends Exception
{
    public CmdToolUtilException(PrCtMsgID msgId, Object[] args)
    {
        super(msgId.name() + ": " + MessageFormat.format(msgId.format, args));
    }
}
