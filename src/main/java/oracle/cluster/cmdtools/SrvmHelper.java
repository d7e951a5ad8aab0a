/*
 * Runs "crsctl stat resource" with the profile (-f) or runtime (-v) flag and parses its key=value
 * output into one map per resource. It publishes those maps as lookup tables in Global, then
 * writes a cache_last marker record into the matching cache singleton. queryCrs builds the shared
 * static CmdToolUtil from a CRS home and then calls getResourceParamValue. That method
 * dereferences m_cmdtool, so queryCrs (or some other assignment of m_cmdtool) has to run first.
 * The same call can also return the value of one named parameter, found by searching the raw
 * command output.
 */
package oracle.cluster.cmdtools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import oracle.cluster.resources.PrCtMsgID;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.BaseFSCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.TFACLogger;

public class SrvmHelper 
{
    /**
     * Shared command runner, set only by queryCrs; getResourceParamValue throws a
     * NullPointerException while it is still null.
     */
    private static CmdToolUtil    m_cmdtool = null;
    
    /**
     * Executable name is resolved once, at class load, through the native-system factory, so any
     * platform-specific form of the name comes from there.
     */
    static final String CRSCTLUTL        = new SystemFactory().CreateSystem().getExeName("crsctl");
    private static final String EXE_LOC          = "bin";
    
    static final String CRSCTL_COMMAND_STAT        = "stat";
    static final String CRSCTL_ENTITY_RESOURCE     = "resource";
    public static final String CRSCTL_RUNTIME_FLAG = "-v";
    public static final String CRSCTL_PROFILE_FLAG = "-f";
    
    // Dependences
    static final String[] CRSCTLUTL_DEP    = null; 
        
    /**
     * Runs "crsctl stat resource" for the given resource and refreshes the
     * CRS profile or runtime data held in Global.
     * 
     * @param nodename node to run crsctl on, or null to run it locally
     * @param rname resource name
     * @param param parameter whose value is returned, or null
     * @param runtimeProfile CRSCTL_PROFILE_FLAG or CRSCTL_RUNTIME_FLAG
     * @return the parameter value, "" if it is not found, or null for an unknown flag
     * @throws CmdToolUtilException if crsctl fails and reports an error
     */
    public static String getResourceParamValue ( String nodename, String rname, String param, String runtimeProfile) throws CmdToolUtilException
    {
        // Used only to pick the cache singleton for the cache_last marker and to log its identity
        // hash; the parsed records themselves go to Global.
        BaseFSCache     throwaway_cache = null;
        CommandResult   result;
        
        // Holds the cache type name chosen below; later branches compare against this text instead
        // of re-checking the flag.
        StringBuilder db_type = new StringBuilder();
        
        // Distinguish between profile (or static) cache, and runtime cache type.
        if (runtimeProfile.equals (SrvmHelper.CRSCTL_PROFILE_FLAG))
        {
            throwaway_cache = ProfileFSCache.getInstance ();
            db_type.append("ProfileFSCache");
            Global.setDbUtProfilelDone(false);
        }
        else if (runtimeProfile.equals (SrvmHelper.CRSCTL_RUNTIME_FLAG))
        {
            throwaway_cache = RuntimeFSCache.getInstance ();
            db_type.append("RuntimeFSCache");
            Global.setDbUtlRuntimeDone(false);
        }
        else
            return null;
        
        // Arguments in order: stat resource <rname> <flag>; any other flag has already returned
        // null without running crsctl or touching Global.
        String[] cmd = {
                SrvmHelper.CRSCTL_COMMAND_STAT,
                SrvmHelper.CRSCTL_ENTITY_RESOURCE,
                rname, 
                runtimeProfile /* [-f | -v] */        
        };
        
        String[] dblines = null;
        String paramvalue = "";
        // Profile records are keyed 'TYPE|NAME' in this hash and also listed by TYPE and under
        // 'all'. Runtime records are listed by 'TYPE|NAME' only. All of these are built locally
        // and swapped into Global after parsing.
        HashMap dbutlcrsprofilehash = new HashMap();
        HashMap<String,List<Map>> dbutlcrsprofilelist, dbutlcrsruntimelist;
        dbutlcrsprofilelist = new HashMap<String,List<Map>>();
        dbutlcrsruntimelist = new HashMap<String,List<Map>>();

        // A null node runs crsctl on the local host; otherwise it runs on the named node.
        if (nodename == null)
            result= m_cmdtool.executeLocally(cmd, null);
        else
            result= m_cmdtool.execute(nodename, cmd, null, false);
        
        // An exception is raised only when the failed command returned at least one line. Those
        // lines are joined without separators into the message, and the node-specific message is
        // used when a node was given.
        if (result.getBooleanResult () == false)
        {
            String[] str = result.getResultString ();
            if (str != null && str.length > 0)
            {
                StringBuilder err = new StringBuilder ("");
                int len = str.length;
                for (int i=0; i<len; i++)
                    err.append (str[i]);
                Trace.out("m_cmdtool.execute failed : " +err.toString());                   
                if (nodename == null)
                    throw new CmdToolUtilException(PrCtMsgID.CRSCTL_FAIL, new Object[] {err.toString()});
                else
                    throw new CmdToolUtilException (PrCtMsgID.CRSCTL_NODE_FAIL, new Object[] {nodename, err.toString ()});
            }
        }
        
        String [] stdout_data = result.getResultString ();
        // Load the cache, if the command executed successfully.
        
        String data_str = "";
        String data_str2 = "";
        String name_value="";
        String type_value="";
        int pos;
        boolean dbutlcrsdonecondition= false;
        // Accumulates one resource's attributes. A ConcurrentHashMap rejects null keys and values,
        // but every value put here comes from substring or from the NAME/TYPE strings, none of
        // which is null.
        Map<String, Object> record_content = new ConcurrentHashMap<String, Object>();
        HashMap<String, Object> crsutlRecord;
        
        for (String crsctl_out: stdout_data)
        {
           
            // indexOf gives -1 when a line has no '=', so after the increment pos is 0 for such a
            // line and otherwise points just past '='. For example, 'STATE=ONLINE' gives pos 6,
            // key 'STATE' and value 'ONLINE'. A line without '=', such as a blank line, closes the
            // current record, so a record is stored only when such a line follows it.
            pos = crsctl_out.indexOf ("=");
            pos++;
            
            // simple key=value lines; any other line ends the current record
            if (pos > 0)
            {   
               
                // first part of key=value
                data_str = crsctl_out.substring (0, pos-1);
                // second part of value
                data_str2 = crsctl_out.substring (pos);
                
                // NAME and TYPE are held apart, in any letter case, and added under uppercase keys
                // when the record closes. They are not reset between records, so a record with no
                // NAME or TYPE line keeps the previous record's value.
                if(data_str.equalsIgnoreCase("NAME"))
                {
                    name_value=data_str2;
                }
                else if (data_str.equalsIgnoreCase("TYPE"))//for getting type
                {
                    type_value=data_str2;
                }
                else if(null != data_str && data_str.length() > 0)
                {
                    // A line starting with '=' yields an empty key and is skipped by the length
                    // check.
                    record_content.put(data_str, data_str2);
                }
                
            }
            else
                dbutlcrsdonecondition=true;
            
            //for creating dbutlcrsprofile list      
            if(dbutlcrsdonecondition==true)
            {
                //---Matcher for removing (ora.asmgroup)  ------ 
                try{
                    // Strips a trailing '(ora.asmgroup)' and keeps the text before it, so
                    // 'r1(ora.asmgroup)' becomes 'r1'. The unescaped dot in the pattern matches
                    // any character.
                    final Pattern pattern = Pattern.compile("(.*?)\\(ora.asmgroup\\)");
                    final java.util.regex.Matcher matcher = pattern.matcher(name_value);
                    if (matcher.find())
                        name_value=matcher.group(1);
                  }catch(Exception e1){}

                record_content.put("NAME",name_value);
                record_content.put("TYPE", type_value);
                
                //------ Record_content map with same val as crsutl object.  ------
                
                try{
                    // Copied because record_content is cleared at the end of this block; the
                    // stored maps keep their values.
                    crsutlRecord = new HashMap<String,Object>(record_content);
                    if(db_type.toString().equalsIgnoreCase("ProfileFSCache"))
                    {
                        
                        String key_file;
                        // For example, TYPE 't1' and NAME 'r1' give the hash key 't1|r1'. A later
                        // record with the same pair replaces the earlier one in the hash, while
                        // the lists below keep both.
                        key_file=type_value+"|"+name_value;

                        //Profile File Keyset
                        dbutlcrsprofilehash.put(key_file, crsutlRecord);
                        
                        // Each profile record is appended both to the 'all' list and to the list
                        // for its TYPE, so the same map object sits in two lists.
                        String final_key=type_value;
                        TFACLogger.logger.debug("SrvmHelper alive profile key "+key_file);  
                        //Profile Keyset List
                        if(dbutlcrsprofilelist.containsKey("all"))
                        {
                            List<Map> tmp_list;
                            tmp_list=dbutlcrsprofilelist.get("all");
                            tmp_list.add(crsutlRecord);
                        }
                        else
                        {
                            List<Map> list_crsutl= new ArrayList<Map>();
                            list_crsutl.add(crsutlRecord);
                            dbutlcrsprofilelist.put("all", list_crsutl);  
                        }                      
                        
                        
                        if(dbutlcrsprofilelist.containsKey(final_key))
                        {
                           List<Map> tmp_list;
                           tmp_list=dbutlcrsprofilelist.get(final_key);
                           tmp_list.add(crsutlRecord);
                           //the list is returned reference so no need to put again
                           
                        }
                        else
                        {
                            List<Map> list_crsutl= new ArrayList<Map>();
                            list_crsutl.add(crsutlRecord);
                            dbutlcrsprofilelist.put(final_key,list_crsutl);
                            TFACLogger.logger.debug("SrvmHelper alive profile putting recordType "+final_key);  
                        }    
                            
                    }
                    else if (db_type.toString().equalsIgnoreCase("RuntimeFSCache"))
                    {
                        // Runtime records are grouped by 'TYPE|NAME'; a resource reported more
                        // than once gets a list of several maps.
                        String final_key=type_value+"|"+name_value;
                        if(dbutlcrsruntimelist.containsKey(final_key))
                        {
                           List<Map> tmp_list;
                           tmp_list=dbutlcrsruntimelist.get(final_key);
                           tmp_list.add(crsutlRecord);
                        }
                        else
                        {
                            List<Map> list_crsutl= new ArrayList<Map>();
                            list_crsutl.add(crsutlRecord);
                            dbutlcrsruntimelist.put(final_key, list_crsutl);
                            TFACLogger.logger.debug("SrvmHelper alive runtime putting key "+final_key);  
                        }                          
                    }
                    TFACLogger.logger.debug("SrvmHelper alive indexedFields succeeded for cache type " + db_type +
                                ". Record : " + crsutlRecord.entrySet());
                }
                catch(Exception e){
                    TFACLogger.logger.error("SrvmHelper exception indexedFields failed for cache type " + db_type +
                                ". Record (" + record_content.entrySet() + ")");
                    e.printStackTrace();
                }  
                record_content.clear();
                
                dbutlcrsdonecondition=false;
            }// if done condition            
           
        }//stdout for
        // Drops the attributes of a trailing record that no closing line followed; that record is
        // added to no list.
        record_content.clear();
        try
        {
            // The Global fields are replaced by the newly built maps rather than merged, so
            // resources missing from this run disappear from them. The profile path sets both the
            // hash and the list; the runtime path sets only the runtime list.
            if(db_type.toString().equalsIgnoreCase("ProfileFSCache"))
            {
                Global.dbUtlCrsProfileHash=dbutlcrsprofilehash;
                Global.dbUtlCrsProfileList=dbutlcrsprofilelist;
                TFACLogger.logger.debug("SrvmHelper updating Global.dbUtlCrsProfileList.");  
            }                 
            else if (db_type.toString().equalsIgnoreCase("RuntimeFSCache"))
            {
                Global.dbUtlCrsRuntimeList=dbutlcrsruntimelist;
                TFACLogger.logger.debug("SrvmHelper updating Global.dbUtlCrRuntimesList.");  
            }     
           
            TFACLogger.logger.debug("SrvmHelper deleteAllDocuments() succeeded for cache type "+db_type);
            TFACLogger.logger.debug("SrvmHelper cache uid "+System.identityHashCode(throwaway_cache));
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("SrvmHelper deleteAllDocuments() failed for cache type "+db_type);
        }
        
        // The lookup searches the raw output, not the parsed records, and the result stays "" when
        // param is empty or no line matches.
        if (param != null && param.length () > 0)      // just a param call
        {
            String hc = Utils.getString (stdout_data, Constants.LINE_SEPARATOR);
            // find the line that starts with param=
            final Pattern pattern = Pattern.compile("(?m)^(" + Pattern.quote(param) + "=.*)");
            final java.util.regex.Matcher matcher = pattern.matcher(hc);
            if (matcher.find() && matcher.group(1) != null)
            {
                Trace.out("Resource " + rname + " parameter info '" + matcher.group(1) + "'");
                // The limit of 2 keeps any further '=' in the value, so 'X=a=b' returns 'a=b'.
                dblines = matcher.group(1).split("=", 2);
                if (dblines != null && dblines.length > 1)
                    paramvalue = dblines[1];
            }
            else 
                Trace.out("Could not find the Resource " + rname + " parameter " + param + " info on " + nodename);
        }
        //------------------ adding the cache_last marker record ------------------     
        try{
            // record_content is empty here, so the marker carries only data_type and
            // record_content, both 'cache_last'. It is indexed into the profile or runtime
            // singleton chosen at the start, and a failure is only logged.
            crsutlRecord = new HashMap<String,Object>(record_content);
            crsutlRecord.put("data_type", "cache_last");
            crsutlRecord.put("record_content", "cache_last");
            
            TFADbUtlHelper.indexFields(crsutlRecord, throwaway_cache);
            TFACLogger.logger.debug("SrvmHelper alive cache_last succeeded for cache type "+db_type+". Record : " + crsutlRecord.entrySet());
        }
        catch(Exception e){
            TFACLogger.logger.error("SrvmHelper exception cache_last failed for cache type "+db_type+
                            ". Record (" + record_content.entrySet() + ")");
            e.printStackTrace();
        }
        
            
        //------------------ Code for debugging CRS Profile ------------------
        List<Map> tmp_list;
        int list_size;
        // Debug output only: logs each key with its list size and changes no state.
        if(db_type.toString().equalsIgnoreCase("ProfileFSCache") && Global.dbUtlCrsProfileList!=null)
        {
            TFACLogger.logger.debug("SrvmHelper dbUtlCrsProfileList keyset:");
            for (String s2 : Global.dbUtlCrsProfileList.keySet()) 
            {
                tmp_list=Global.dbUtlCrsProfileList.get(s2);
                list_size=tmp_list.size();
                TFACLogger.logger.debug("SrvmHelper profile keyset key : "+s2+". List Size : "+list_size);
            }
        }         
        if(db_type.toString().equalsIgnoreCase("RuntimeFSCache") && Global.dbUtlCrsRuntimeList!=null)
        {
            TFACLogger.logger.debug("SrvmHelper dbUtlCrsRuntimeList keyset:");
            for (String s3 : Global.dbUtlCrsRuntimeList.keySet())
            {
            tmp_list=Global.dbUtlCrsRuntimeList.get(s3);
            list_size=tmp_list.size();    
            TFACLogger.logger.debug("SrvmHelper runtime keyset key : "+s3+". List Size : "+list_size);
            }
            
        }
       
        return paramvalue;
    }
    public static void main(String args[]) throws Exception {
    }
            
    /**
     * Does nothing when crshome is null. resource is passed as the flag, with an empty resource
     * name and no parameter, so only CRSCTL_PROFILE_FLAG or CRSCTL_RUNTIME_FLAG load anything.
     */
    public static void queryCrs(String crshome, String resource) throws Exception
    {
        if ( crshome == null )
            return;

        CmdToolUtil.assertDir(crshome, true);
        // crsctl is looked up under <crshome>/bin.
        String crsutbin = crshome + File.separator + EXE_LOC;
        // Replaces the shared runner on every call, so later getResourceParamValue calls use the
        // most recent CRS home.
        m_cmdtool = new CmdToolUtil(CRSCTLUTL, crsutbin, CRSCTLUTL_DEP);
        getResourceParamValue(null,"", null,resource);
    }
    
    
    
}
