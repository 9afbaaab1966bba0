package com.dratetro.dms.broker;
import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.dbJobInfo;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

public class Broker
	implements BrokerApi, IServices, IProfiles, ConnectionRegistry, IBrokerSettings, IJobs, BrokerLogger
 {

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private static final long TIMEOUT_MILLIS = 5L * 60L * 1000L;

    private static final int DEFAULT_RECORD_LIMIT = 1;

    private static final boolean enabled = true;

    static final DMSResult errNotLicensed = new DMSResult("Production Services Engine is not licensed");

    private static final String PUB_SERVICE = "com.dratetro.dms.PubService";

    private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";

    
    static String defaultHost = "localhost";

    

    protected IBrokerStore	iStore;

    private static final int DEFAULT_PRIORITY = 2;

	private static final Logger logger = Logger.getLogger(Broker.class.getPackage().getName());

    InterplayConnectionInterface interplayConnection = null;

    private static final int DEFAULT_INDEX = 0;

    @Override
    public DMSResult	AddToJobInfo(
	      ConnectionID	pcnx,
	      JobID			pjbid,
	      JobInfo		pjbif)
		{
		logger.info("AddToJobInfo(" + pcnx + "," + pjbid + "," + pjbif + ")");
		// Is this a valid connection, can we do this command?
		DMSResult	result = checkPrivileges(pcnx, DEFAULT_INDEX);
	    // lookUpJob returns the record index, -1 for an unknown ID and -2 for a duplicate.
	    if (result.equals(DMSResult.errNone))
	    	{
	    	// Is this a valid job ID?
	    	JobInfo	jbif = new JobInfo();
	    	int		jbifi = lookUpJob(pjbid, jbif);
	    	if (jbifi >= 0)
	    		try
		    		{
	    			// If this job has not been initialized, fill in the
	    			// information otherwise reject it.
					if (jbif.getState() < 0)
						iStore.UpdateRecord(
								DEFAULT_INDEX, 
								jbifi, 
								new dbJobInfo(pjbif, false));
					else result = DMSResult.errJobNotInLimbo;
					}
				catch (BrokerStoreException sex)
					{
					// Store failures are logged and returned as errDatabaseError plus the
					// exception text; nothing is thrown to the caller.
					logger.log(java.util.logging.Level.SEVERE, sex.getMessage(), sex);
					result = new DMSResult(DMSResult.errDatabaseError.toString() + sex.toString());
					}

	    	else
	    	if (jbifi == -1)
	    		result = DMSResult.errUnknownJobID;

	    	else
	    	if (jbifi == -2)
	    		result = DMSResult.errJobDuplicateID;

	    	}

	    return result;
		}

    // Adds a JOBINFO_LINK parameter naming the parameters that all appear
    // the same number of times, so they are expanded one to one.
    private boolean addJobInfoLink(JobParameterList list) {
        boolean bRC = false;
        int size = list.size();
        int variableCounter = 0;
        int candidateCounter = 0;
        String[] variableNames = new String[size];
        String linkData = "";
        int iCount = 0;

        // An existing JOBINFO_LINK is left as it is and nothing is added.
        if (list.CountInstances("JOBINFO_LINK") != 0) {
            return false;
        }

        // Example: A,B,A,B gives count 2 for each name and the link value "B,A"; the first name is
        // recorded only when it appears again. An array-capable parameter at the same count, or
        // any differing count, cancels the link.
        for (int var = 0; var < size; ++var) {
            Parameter param = (Parameter) list.elementAt(var);
            String candidateName = param.getName();
            iCount = list.CountInstances(candidateName);

            // first time through, just save the count situation
            if (variableCounter == 0) {
                variableCounter = iCount;
            } else if (variableCounter == iCount) {
                // are there any array type parameters?. If so, then dont add anything
                if (param.getCanBeArray())
                {
                	variableCounter = 0;
                	break;
                }
                // not the first, but count is still the
                // same add it if its not a duplicate
                if (findSlot(candidateName, variableNames) == -1) {
                    variableNames[candidateCounter++] = candidateName;
                }
            } else {
                // if the count changes, then the caller is not linking one to one
                // and we are out of here
                // reset the variableCount so the insert won't happen
                variableCounter = 0;
                break;
            }
        }
        // Don't add Link if only one set of data, its assumed to a an
        // array of values or simply one instance of the data anyway.
        if (variableCounter > 1) {
            for (int var = 0; var < size; ++var) {
                if (variableNames[var] != null) {
                    if (var != 0) {
                        linkData += ",";
                    }
                    linkData += variableNames[var];
                }
            }
            if (linkData.length() > 0) {
                // variable list is comma delimited
                // need to add JOBINFO_LINK,special,type,value to the list
                Parameter param = new Parameter();
                param.setName("JOBINFO_LINK");
                param.setType(ParameterType.kString);
                param.setValue(linkData);
                list.addElement(param);

                bRC = true;
            }
        }
        return bRC;
    }

    @Override
    public DMSResult AddJobParameters(ConnectionID pcnx, JobID pjbid, JobParameterList pparamlist) {

		logger.info("AddJobParameters(" + pcnx + "," + pjbid + "," + pparamlist + ")");
        
        // Is this a valid connection, can we do this command?
        DMSResult result = checkPrivileges(pcnx, DEFAULT_INDEX);
        if (result.equals(DMSResult.errNone)) {
            // Is this a valid job ID?
            JobInfo jbif = new JobInfo();
            int jbifi = lookUpJob(pjbid, jbif);
            if (jbifi >= 0) {
                // This changes the caller's list, appending a JOBINFO_LINK before it is stored.
                addJobInfoLink(pparamlist);
                try {
                    // If this job is ready, reject the information otherwise
                    // fill in the parameters.
                    int jobState = jbif.getState();

                    JobParameterList tempList = new JobParameterList();
                    // attempt a read for existing params for this job
                    int index = lookUpJobParameters(pjbid, tempList);

                    // a separate copy of the existing params, before the new ones are appended
                    JobParameterList fullList = new JobParameterList();
                    // fullList holds only the parameters stored before this call and pparamlist
                    // only the new ones; kickOffBatchJob needs them apart so it can cross them.
                    lookUpJobParameters(pjbid, fullList);

                    // if found, append the new list to the old one, before rewrite
                    if (index != -1) {
                        // The stored record is replaced by delete then add, so its store index is
                        // not kept.
                        tempList.Append(pparamlist);
                        iStore.DeleteRecord(10, index);
                        iStore.AddRecord(10, tempList);
                    }
                    // not found, just write new record out to the database
                    else if (pparamlist != null) {
                        pparamlist.setJobID(pjbid);
                        iStore.AddRecord(10, pparamlist);
                    }

                    // The parameters are already stored by this point, so errJobNotInLimbo for a
                    // started job does not remove them.
                    if (jobState < 0) {
                        // A negative state counts outstanding parameter submissions. Each call
                        // moves it one step toward 0, e.g. -3 is stored as -2, and the call that
                        // reaches 0 kicks off the batch. State 0 only stores the parameters.
                        if (++jobState == 0) {
                            result = kickOffBatchJob(jbif, jbifi, fullList, pparamlist);
                        } else {
                            // The post-increment passes the value already raised on the line
                            // above; the trailing ++ does not change what is stored.
                            result = changeJobState(jbif, jbifi, jobState++, false);
                        }
                    } else if (jobState > 0) {
                        result = DMSResult.errJobNotInLimbo;
                    }
                } catch (BrokerStoreException sex) {
                	logger.log(java.util.logging.Level.SEVERE, sex.getMessage(), sex);
                    result = new DMSResult(DMSResult.errDatabaseError.toString() + sex.toString());
                }
            } else {
                if (jbifi == -1) {
                    result = DMSResult.errUnknownJobID;
                } else {
                    if (jbifi == -2) {
                        result = DMSResult.errJobDuplicateID;
                    }
                }
            }
        }
        return result;
    }

	private DMSResult kickOffBatchJob(JobInfo pjbif, int jbifi, JobParameterList list,  JobParameterList selectiveList) {
		JobID id = pjbif.getID();
		JobParameterList list2 = new JobParameterList();
        // Read after AddJobParameters wrote the merged record, so paramIndex points at the record
        // that is replaced by the SubJobID list below.
        int paramIndex = lookUpJobParameters(id, list2);
        
        JobID id2 = stripBatchPrefix(id);
        
        String serviceName = null, user = null, consumer = null, preferredProvider = null;
        boolean ignoreResults = false;

        serviceName = pjbif.getService();
        user = pjbif.getUser();
        consumer = pjbif.getConsumer();
        preferredProvider = pjbif.getPreferredProvider();
        ignoreResults = pjbif.getIgnoreResults();
        
		DMSResult result = DMSResult.errNone;
	    
	    int[] arrayIndex = null;
	    int[] arrayMax = null;
	    String[] arrayNames = null;
	    Vector compiledList=new Vector();
	    
	    // With no earlier parameters a single sub-job is submitted with a null list, and
	    // selectiveList is not used.
	    if (list.size()<=0){
			compiledList.addElement(null);
	    }else{
		    int arrayParameters = list.size();
		    arrayIndex = new int[arrayParameters];
		    arrayMax = new int[arrayParameters];
		    arrayNames = new String[arrayParameters];
	
		    // input objects may be an array of values in one parameter, so
		    // the parameters of each subjob have to be aligned
		    int maxProfileIndex = maxLinkCount(list, arrayIndex, arrayMax, arrayNames);
		    
			int arrayIndex2[]	= new int[selectiveList.size()];
		    int arrayMax2[] 	= new int[selectiveList.size()];
		    String[] arrayNames2 =	new String[selectiveList.size()];
		    int maxProfileIndex2 = maxLinkCount(selectiveList, arrayIndex2, arrayMax2, arrayNames2);
		    
		    JobParameterList list4 = new JobParameterList();
		    list4.Append(list);
		    list4.Append(selectiveList);
		    // Both maxima at 1 means no name repeats, so one sub-job gets the existing parameters
		    // followed by the new ones.
		    if (maxProfileIndex == 1 && maxProfileIndex2 == 1){
				compiledList.addElement(list4);
		    }else{
				int slots = compactSlots(arrayMax, arrayNames);
				int slots2 = compactSlots(arrayMax2, arrayNames2);
		    	// Sizes here are maxima, not products: all slots of one list share a single index,
		    	// so each list advances in lockstep within itself and the two lists are crossed.
		    	// Existing values A1,A2 and new values B1,B2,B3 give 2 * 3 = 6 sub-jobs.
		    	expandBatchCombinations(maxProfileIndex, slots, arrayMax, arrayIndex, arrayNames, 
		    		maxProfileIndex2, slots2, arrayMax2, arrayIndex2, arrayNames2, list4, compiledList);
		    }
	    }
	    
		JobParameterList output = new JobParameterList();
		output.setJobID(id);
	    for(int loop2=0;loop2<compiledList.size();loop2++){
	    	JobParameterList list3 = (JobParameterList) compiledList.elementAt(loop2);
	    	
			// Sub-job IDs follow in sequence from the batch ID with its prefix stripped, one per
			// variant, whether or not its submit succeeds.
			id2 = nextJobID(id2);
			JobInfo jbif = new JobInfo();
			jbif.setConsumer(consumer);
			jbif.setUser(user);
			jbif.setIgnoreResults(ignoreResults);
			jbif.setPreferredProvider(preferredProvider);
			jbif.setNotify(pjbif.getNotify());
			jbif.setBatchID(id);
		
			if (list3!=null)list3.setJobID(id2);
			// result is overwritten for each sub-job and then by changeJobState, so a failed
			// submit shows only as a missing SubJobID entry.
			result=submitSingleJobDefault(user, consumer, serviceName, jbif, list3, true, id2);
			if (result.equals(DMSResult.errNone)){
				Parameter parameter = new Parameter("SubJobID");
				parameter.setType(ParameterType.kString);
				parameter.setValue(id2.toString());
				output.addElement(parameter);
			}
	    }
		
		// Once its sub-jobs are submitted, the parent becomes a batch record in state 1.
		pjbif.setService("com.dratetro.dms.Batch");
		pjbif.setPreferredProvider(null);
		pjbif.setPriority(0);
		pjbif.setIgnoreResults(false);
		
		result = changeJobState(pjbif, jbifi, 1, false);
        
	    if (paramIndex != -1){
		    try {
				iStore.DeleteRecord(10, paramIndex);
			}catch(BrokerStoreException sex2){
				logger.log(java.util.logging.Level.SEVERE, sex2.getMessage(), sex2);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + sex2.toString());
			}
	    }

	    // The SubJobID list is written only if no earlier step failed and at least one sub-job was
	    // accepted.
	    if (result.equals(DMSResult.errNone) && output.size()>0){
		    try {
				iStore.AddRecord(10, output);
			}catch(BrokerStoreException sex2){
				logger.log(java.util.logging.Level.SEVERE, sex2.getMessage(), sex2);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + sex2.toString());
			}
	    }
        
	    if (result.equals(DMSResult.errNone)){
	        result = moveBatchJobsToQueued(pjbif, id);
	    }
	    
	    return result;	    
    }
	
    
    private int maxLinkCount(JobParameterList list, int[] arrayIndex, int[] arrayMax, String[] arrayNames){
    		int count=0;
            for (int loop = 0; loop < list.size(); ++loop) {
                Parameter parameter = (Parameter) list.elementAt(loop);
                String variableName = parameter.getName();

                // JOBINFO_LINK never gets a plain slot; its names are grouped by fillLinkSlots.
                if (!variableName.equals("JOBINFO_LINK")) {
                	// if we havent already catalogged it....
                    if (findSlot(variableName, arrayNames) == -1) {
	                    // arraymax is the max. number of times this name appears in the list
                        // 
                        // is the parameter completely defined (i.e. the old one...choosing for
                        // one parameter)
                        if (!parameter.getCanBeArray())
                        {
                        	int instanceCount = list.CountInstances(variableName);
		                    // if the max. is CountInstances(i'th variable)-1 then we can use the
		                    // length of each array as the boundary for each parameter substitution
		                    if (instanceCount > 1) {
				                arrayIndex[count] = 0;
				                arrayMax[count] = instanceCount;
		                        arrayNames[count] = variableName;
		                        count++;
		                    }
                        }
                    }
                }
            }
            count=fillLinkSlots(list, arrayIndex, arrayMax, arrayNames, count);
            // Returns the largest slot size and at least 1, e.g. slots of 2 and 3 give 3.
            int profileIndex=1;
            for (int loop2=0; loop2<count;loop2++){
                if (arrayNames[loop2] != null) {
                	profileIndex = arrayMax[loop2] > profileIndex ? arrayMax[loop2] : profileIndex;
                }
            	
            }
            return profileIndex;
    }
	
    private void expandBatchCombinations(int maxProfileIndex, int slots, int[] arrayMax, int arrayIndex[], String[] arrayNames, 
			int maxProfileIndex2, int slots2, int[] arrayMax2, int arrayIndex2[], String[] arrayNames2, JobParameterList list, Vector<JobParameterList> compiledList){
	    	for (int loop=0;loop<maxProfileIndex;loop++){
	    	    //
	    	    // build indexes into the arrayed list
	    	    for (int sloop=0;sloop<slots;sloop++){
	    	    	arrayIndex[sloop]=loop;
	    	    }
	
	        	for (int loop3=0;loop3<maxProfileIndex2;loop3++){
	            	for (int sloop3=0;sloop3<slots2;sloop3++){
	                	arrayIndex2[sloop3]=loop3;
	            	}
	        		buildVariant(arrayNames, arrayIndex, arrayNames2, arrayIndex2, list, compiledList);
	        	}
	    	}
		}

	private void buildVariant(String[] arrayNames, int[] arrayIndex,
			String[] arrayNames2, int[] arrayIndex2,
			JobParameterList list, 
			Vector<JobParameterList> compiledList) {
		JobParameterList outputParameterList = new JobParameterList();
	    // Clearing a name in this copy marks its slot as emitted, so later instances are skipped
	    // in this variant while arrayNames stays intact for the next one.
	    String[] tempArrayNames = new String[arrayNames.length];
	    for (int sloop=0;sloop<arrayNames.length;sloop++){
	    	tempArrayNames[sloop]=arrayNames[sloop];
	    }
	    
	    String[] tempArrayNames2 = new String[arrayNames2.length];
	    for (int sloop=0;sloop<arrayNames2.length;sloop++){
	    	tempArrayNames2[sloop]=arrayNames2[sloop];
	    }

	    // walk the parameterlist
	    for (int loop2=0;loop2<list.size();loop2++){
	    	// get the current Parameter
	        Parameter parameter=(Parameter)list.elementAt(loop2);
	        
	        // if we have already appended all the possibilities for this parm, skip it
	        String name = parameter.getName();
	    	// Slots from the existing list take precedence; the new list's slots are checked only
	    	// when the name is not found there.
	    	int foundCount=findSlot(name,arrayNames);
	    	int foundCount2=-1;
	    	// if this parameter is in neither list, add it as-is.
	    	if (foundCount==-1){
		    	foundCount2=findSlot(name,arrayNames2);
		    	if (foundCount2==-1){
					// This also passes on the JOBINFO_LINK parameter itself and every instance of
					// array parameters, since neither has a slot.
					outputParameterList.addElement(parameter);
		    	}else{
		    		resolveLinkedParameter(name, foundCount2, tempArrayNames2, arrayIndex2,
		    				list, outputParameterList);
		    	}
	    	} else{
	    		resolveLinkedParameter(name, foundCount, tempArrayNames, arrayIndex,
	    				list, outputParameterList);
		    }
	    }
	    compiledList.addElement(outputParameterList);
	}


	private void resolveLinkedParameter(String name, int foundCount,
										String[] tempArrayNames, int arrayIndex[],
										JobParameterList list,
										JobParameterList outputParameterList) {
	    	// remember this could be a job info link or a single parameter...deal with it.
 			if (tempArrayNames[foundCount]!=null){
	        	if (tempArrayNames[foundCount].startsWith("JOBINFO_LINK")){
	            	StringTokenizer tkn = new StringTokenizer(tempArrayNames[foundCount],",");
	            	while (tkn.hasMoreTokens()){
	                	String localName=tkn.nextToken();
	                	if (localName!=null && localName.length()!=0 && !localName.equals("JOBINFO_LINK")){
	                   		Parameter tempParm = list.GetParameter(localName,arrayIndex[foundCount]);
	                   		// Falls back to the lookup without an index when a linked name has no
	                   		// instance at the current index.
	                   		if (tempParm==null) tempParm=list.GetParameter(localName);
	                   		if (tempParm!=null){
	                        	outputParameterList.addElement(tempParm);
	                    	}
	                	}
	            	}
	        	}else{
	        		Parameter tempParm = list.GetParameter(name,arrayIndex[foundCount]);
	        		outputParameterList.addElement(tempParm);
	        	}
	        	// Cleared in either branch, so a slot is emitted at most once per variant.
	        	tempArrayNames[foundCount]=null;
			}
	}
	
	// recursively walks every combination of indexes over the arrayed slots
	private void expandCombinations(int depth, int slots, int[] arrayMax, int arrayIndex[], String[] arrayNames, JobParameterList list, Vector<JobParameterList> compiledList){
		// Depth is the slot being set; slots must be compacted first so that 0..slots-1 are all
		// live entries.
		if (depth==slots){
			buildSubmissionVariant(arrayNames, arrayIndex, list, compiledList);
		}else{
		    for (int loop=0;loop<arrayMax[depth];loop++){
		    	arrayIndex[depth]=loop;
		    	expandCombinations(depth+1, slots, arrayMax, arrayIndex, arrayNames, list, compiledList);
		    	
		    }
		}
	}
	
	private void buildSubmissionVariant(String[] arrayNames, int[] arrayIndex,
										JobParameterList list, Vector<JobParameterList> compiledList) {
		JobParameterList outputParameterList = new JobParameterList();
	    String[] tempArrayNames = new String[arrayNames.length];
	    for (int sloop=0;sloop<arrayNames.length;sloop++){
	    	tempArrayNames[sloop]=arrayNames[sloop];
	    }
	
	    // walk the parameterlist
	    for (int loop2=0;loop2<list.size();loop2++){
	    	// get the current Parameter
	        Parameter parameter=(Parameter)list.elementAt(loop2);
	        
	        // if we have already appended all the possibilities for this parm, skip it
	        String name = parameter.getName();
	    	int foundCount=findSlot(name,arrayNames);
	    	// if this parameter isnt one to be arrayed...just add it
	    	if (foundCount==-1){
				outputParameterList.addElement(parameter);
	    	}else{
	    		if (tempArrayNames[foundCount]!=null){
	            	if (tempArrayNames[foundCount].startsWith("JOBINFO_LINK")){
	                	StringTokenizer tkn = new StringTokenizer(tempArrayNames[foundCount],",");
	                	tempArrayNames[foundCount]=null;
	                	while (tkn.hasMoreTokens()){
	                    	String localName=tkn.nextToken();
	                    	if (localName!=null && localName.length()!=0 && !localName.equals("JOBINFO_LINK")){
	                       		Parameter tempParm = list.GetParameter(localName,arrayIndex[foundCount]);
	                       		if (tempParm==null) tempParm=list.GetParameter(localName);
	                       		if (tempParm!=null){
	                            	outputParameterList.addElement(tempParm);
	                        	}
	                    	}
	                	}
	            	}else{
	            		Parameter tempParm = list.GetParameter(name,arrayIndex[foundCount]);
	            		outputParameterList.addElement(tempParm);
	            		tempArrayNames[foundCount]=null;
	            	}
	    		}
		    }
	    }
	    compiledList.addElement(outputParameterList);
	}

	/**
	 * Example: names {null,A,null,B} with max {0,2,0,3} become {A,B,null,null} and {2,3,0,0}, and
	 * 2 is returned. arrayIndex is not moved; callers set it afresh for each variant.
	 */
	private int compactSlots(int[] arrayMax, String[] arrayNames) {
		int len=arrayMax.length;
		int newLen=0;
		for (int loop=0;loop<len;loop++){
			if (arrayNames[loop]!=null){
				if (newLen!=loop){
					arrayNames[newLen]=arrayNames[loop];
					arrayMax[newLen]=arrayMax[loop];
					arrayNames[loop]=null;
					arrayMax[loop]=0;
				}
				newLen++;
			}
		}
		return newLen;
	}

	private int fillLinkSlots(JobParameterList list, int[] arrayIndex,
			int[] arrayMax, String[] arrayNames, int count) {
		int totalParameters=list.size();
		// Each JOBINFO_LINK parameter frees the plain slots of its names, leaving null holes that
		// compactSlots removes later, and appends one combined slot after the last used one.
		for (int loop2=0; loop2<totalParameters;loop2++){
		    Parameter parameter=(Parameter)list.elementAt(loop2);
			String name = parameter.getName();
			if (name.equals("JOBINFO_LINK")){
				String value = parameter.getValue();
				StringTokenizer tkn = new StringTokenizer(value,",");
				int localCount=0;
				// Kill all the slots the linked parameters point to....
				while (tkn.hasMoreTokens()){
					String localName=tkn.nextToken();
					int foundCount=findSlot(localName, arrayNames);
					if (foundCount!=-1){
						// The slot size is taken from the last linked name that had a slot; linked
						// names are expected to repeat equally often, as addJobInfoLink only links
						// names with the same count.
						localCount=arrayMax[foundCount];
						arrayNames[foundCount]=null;
						arrayIndex[foundCount]=0;
						arrayMax[foundCount]=0;
					}
				}
				// if there were slots, create a new linked slot to both....
				if (localCount!=0){
					// The linked slot is named "JOBINFO_LINK," + value + ",", e.g.
					// "JOBINFO_LINK,B,A,", so every linked name, first and last included, sits
					// between commas and findSlot can match it by searching for ",A,".
					arrayNames[count]=name+","+value+",";
					arrayIndex[count]=0;
					arrayMax[count]=localCount;
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns the first slot whose name equals findName or whose link list holds it between
	 * commas, else -1; null slots are skipped.
	 */
	private int findSlot(String findName, String[] arrayNames) {
            int foundCount=-1;
            for (int loop2=0; loop2<arrayNames.length;loop2++){
                if (arrayNames[loop2] != null) {
                    if (findName.equals(arrayNames[loop2])) {
                        foundCount=loop2;
                        break;
                    }else{
                    	if (arrayNames[loop2].startsWith("JOBINFO_LINK")){
                        	if (arrayNames[loop2].indexOf(","+findName+",")!=-1){
                        		foundCount=loop2;
                        		break;
                        	}
                    	}
                    }
                }
            }
        return foundCount;
	}

	@Override
	public DMSResult KickOffJob(
		      ConnectionID	pcnx,
		      JobID			pjbid)
			{
			logger.info("KickOffJob(" + pcnx + "," + pjbid + ")");
			// Privileges are checked at level 3 against the job's owner before the job itself is
			// looked up.
			DMSResult result = checkUserPrivileges(pcnx, 3, getJobUser(pjbid));
			
			if (result.equals(DMSResult.errNone))
		    	{
		    	// Is this a valid job ID?
		    	JobInfo	jbif = new JobInfo();
		    	int		jbifi = lookUpJob(pjbid, jbif);
		    	if (jbifi >= 0)
		    		{
		    		// Jobs still waiting for parameters, with a negative state, may be kicked off
		    		// early, not only those at 0.
		    		if (jbif.getState() <= 0)
		    			{
						result = reallyKickOffJob(jbif, jbifi);
		    			}
		    		else result = DMSResult.errJobNotInLimbo;
		    		}
		    	else
		    	if (jbifi == -1)
		    		result = DMSResult.errUnknownJobID;
		    	else
		    	if (jbifi == -2)
		    		result = DMSResult.errJobDuplicateID;
		    	}
		    return result;
			}
	
	private DMSResult reallyKickOffJob(JobInfo pjbif, int jbifi2) {
		logger.info("ReallyKickOffJob(" + pjbif + "," + jbifi2 + ")");
		JobID id = pjbif.getID();
		JobParameterList list = new JobParameterList();
		// jbifi is the parameter record index and jbifi2 the job record index; they are not
		// interchangeable.
		int jbifi = lookUpJobParameters(id, list);
		
		JobID id2 = stripBatchPrefix(id);
		
		String serviceName = null, user = null, consumer = null, preferredProvider = null;
		boolean ignoreResults = false;

	    serviceName = pjbif.getService();
	    user = pjbif.getUser();
	    consumer = pjbif.getConsumer();
	    preferredProvider = pjbif.getPreferredProvider();
	    ignoreResults = pjbif.getIgnoreResults();
	    
		DMSResult result = DMSResult.errNone;

	    int arrayParameters = 0;
	    int[] arrayIndex = null;
	    int[] arrayMax = null;
	    String[] arrayNames = null;
	    Vector compiledList=new Vector();
	    
	    // Without stored parameters, one sub-job is submitted with a null list.
	    if (jbifi == -1){
			compiledList.addElement(null);
	    }else{
		    int profileIndex=0;
		    arrayParameters=list.size();
		    arrayIndex = new int[arrayParameters];
		    arrayMax = new int[arrayParameters];
		    arrayNames = new String[arrayParameters];
	
		    for (int loop=0; loop<list.size();loop++){
		        Parameter parameter=(Parameter)list.elementAt(loop);
		        String name = parameter.getName();
		        if (!name.equals("JOBINFO_LINK")){
		        		// if we havent already cataloged it....
			        if (findSlot(name, arrayNames)==-1){
			        	// is the parameter done (i.e. the old one...choosing for
			        	// one parameter)
			        	if (!parameter.getCanBeArray()){
				        	int arrayCount=list.CountInstances(name);
				        	// if the max. is CountInstances(i'th variable)-1 then we can use the
				        	// length of each array as the boundary for each parameter substitution
				        	if (arrayCount>1){
				        		arrayNames[profileIndex]=name;
				        		arrayIndex[profileIndex]=0;
			                    arrayMax[profileIndex]=arrayCount;
			                    profileIndex++;
				        	}
			        	}
			    	}
		        }
		    }
		    profileIndex=fillLinkSlots(list, arrayIndex, arrayMax, arrayNames, profileIndex);
		    
		    // at this point, if max==1, we have the same list as the original
		    int max=1;
		    for (int loop2=0; loop2<profileIndex;loop2++){
		        if (arrayNames[loop2] != null) max*=arrayMax[loop2];
		    }
		    if (max==1){
				compiledList.addElement(list);
		    }else{
		    	profileIndex=compactSlots(arrayMax, arrayNames);
		    	// Here every slot varies on its own: arrayMax {2,3} gives 2 * 3 = 6 variants in
		    	// the order (0,0),(0,1),(0,2),(1,0)..., with the last slot turning fastest.
		    	expandCombinations(0, profileIndex, arrayMax, arrayIndex, arrayNames, list, compiledList);
		    }
	    }
	    
		JobParameterList output = new JobParameterList();
		output.setJobID(id);
	    for(int loop2=0;loop2<compiledList.size();loop2++){
	    	JobParameterList list3 = (JobParameterList) compiledList.elementAt(loop2);
	    	
			id2 = nextJobID(id2);
			JobInfo jbif = new JobInfo();
			jbif.setConsumer(consumer);
			jbif.setUser(user);
			jbif.setIgnoreResults(ignoreResults);
			jbif.setPreferredProvider(preferredProvider);
			jbif.setBatchID(id);
		
			if (list3!=null)list3.setJobID(id2);
			result=submitSingleJobDefault(user, consumer, serviceName, jbif, list3, true, id2);
			if (result.equals(DMSResult.errNone)){
				Parameter parameter = new Parameter("SubJobID");
				parameter.setType(ParameterType.kString);
				parameter.setValue(id2.toString());
				output.addElement(parameter);
			}
	    }
		pjbif.setService("com.dratetro.dms.Batch");
		pjbif.setPreferredProvider(null);
		pjbif.setPriority(0);
		pjbif.setIgnoreResults(false);
		
		result = changeJobState(pjbif, jbifi2, 1, false);

	    if (jbifi!=-1){
		    try {
				iStore.DeleteRecord(10, jbifi);
			}catch(BrokerStoreException sex2){
				logger.log(java.util.logging.Level.SEVERE, sex2.getMessage(), sex2);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + sex2.toString());
			}
	    }

	    if (result.equals(DMSResult.errNone) && output.size()>0){
		    try {
				iStore.AddRecord(10, output);
			}catch(BrokerStoreException sex2){
				logger.log(java.util.logging.Level.SEVERE, sex2.getMessage(), sex2);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + sex2.toString());
			}
	    }
        
	    if (result.equals(DMSResult.errNone)){
	        result = moveBatchJobsToQueued(pjbif, id);
	    }
	    
	    return result;
	}

    private String getJobUser(JobID pjbid) {
        JobInfo jobInfo = null;

        String rc = null;
        jobInfo = new JobInfo();
        int jbifi = lookUpJob(pjbid, jobInfo);
        // Only -1 counts as not found here.
        if (jbifi != -1) {
            rc = jobInfo.getUser();
        }
        return rc;
    }

    private String getJobProvider(JobID pjbid) {
        JobInfo jobInfo = null;

        String rc = null;
        jobInfo = new JobInfo();
        int jbifi = lookUpJob(pjbid, jobInfo);
        if (jbifi != -1) {
            rc = jobInfo.getProvider();
        }
        return rc;
    }

    private String getJobService(JobID pjbid) {
        JobInfo jobInfo = null;

        String rc = null;
        jobInfo = new JobInfo();
        int jbifi = lookUpJob(pjbid, jobInfo);
        if (jbifi != -1) {
            rc = jobInfo.getService();
        }
        return rc;
    }

    private String getConnectionProvider(ConnectionID conID) {
    	ConnectionInfo2 info = new ConnectionInfo2();
    	LookUpConnection(conID, info);
        return info.getConnectionInfo().getProvider();
    }

    // sorts the jobs between the offsets by priority, then by submit time
    private void sortJobsByPriority(Vector<JobInfo> jobVector, int startOffset,
            int endOffset) {
        // Offsets are inclusive and clamped to the vector; an empty vector or an empty range is
        // left unchanged.
        if (jobVector.size() <= 0 || endOffset <= startOffset) {
            return;
        }

        if (startOffset < 0) {
            startOffset = 0;
        }
        if (endOffset >= jobVector.size()) {
            endOffset = jobVector.size() - 1;
        }

        for (int i = startOffset; i < endOffset; ++i) {
            for (int j = i + 1; j <= endOffset; ++j) {
                JobInfo jif1 = (JobInfo) jobVector.elementAt(i);
                JobInfo jif2 = (JobInfo) jobVector.elementAt(j);

                int pri1 = jif1.getPriority();
                int pri2 = jif2.getPriority();

                java.util.Date date1 = jif1.getSubmitTime();
                java.util.Date date2 = jif2.getSubmitTime();

                // Lower priority numbers go first, and on equal priority the earlier submit time
                // wins; priority 1 sorts before priority 2 whatever their times.
                if (pri2 < pri1 || (pri1 == pri2 && date2.before(date1))) {
                    jobVector.setElementAt(jif2, i);
                    jobVector.setElementAt(jif1, j);
                }
            }
        }
    }

    @Override
    public DMSResult	ListRequests(
	      ConnectionID			pcnx,
	      Vector<JobID>			pvct)
		{
		return ListRequests(pcnx, pvct, "-1");
		}

    // handle the case where a wildcard (*) has been supplied
	// for the service profile.
    private boolean matchesWildcardProvider(String desiredProvider, String callingProvider){
    	// Only * is translated; other regex characters such as '.' keep their regex meaning, and
    	// matches() needs the whole name to match, so "Xfer*" becomes "Xfer.*" and matches
    	// "Xfer01" but not "AXfer01".
    	String desiredPattern=desiredProvider.replace("*", ".*");
    	boolean r=callingProvider.matches(desiredPattern);
    	logger.info("handleWildcardProvider - desiredProvider="+desiredProvider+","+"desiredPattern"+desiredPattern+","
    			+"callingprovider="+callingProvider+",r="+r);
    	return r;
    }

}
