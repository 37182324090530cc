/*
 * Parses a text thread dump in which each thread starts with a header line like "\"main\" Id=1
 * RUNNABLE". parseThreadMXDump fills allThreads with one map per thread, under the keys
 * threadName, state and traces, and counts threads per group name. The getters then build views
 * from those shared lists, so parsing must come first. getThreadsBasedOnStates caches its result
 * on the first call, so threads parsed after that call never appear in it or in
 * getThreadCountSummary.
 */
package com.calvodex.opmanager.server.diagnostics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadDumpAnalyzer {

	protected List<Map> allThreads;
	protected Map<String, List<Map>> threadsBasedOnStates=null;
	protected Map<String, Integer> threadGroupNamesCount;
	
	public ThreadDumpAnalyzer(){
		allThreads = new ArrayList<Map>();
		threadGroupNamesCount = new HashMap();
	}
	
	public List getAllThreads(){
		return allThreads;
	}
	
	public Map<String, List<Map>> getThreadsBasedOnStates(){
		// Built only once; the cached map is not rebuilt when allThreads grows.
		if(threadsBasedOnStates==null){
			threadsBasedOnStates = new HashMap<String, List<Map>>();
			for(Map threadInfo: allThreads){
				String state = (String)threadInfo.get("state");
				if(threadsBasedOnStates.get(state)==null){
					threadsBasedOnStates.put(state, new ArrayList<Map>());
				}
				threadsBasedOnStates.get(state).add(threadInfo);
			}
		}
		return threadsBasedOnStates;
	}
	
	public Map getThreadCountSummary(){
		Map threadCountSummary = new HashMap();
		// Adds a "TOTAL" entry next to one count per state key.
		threadCountSummary.put("TOTAL", allThreads.size());
		Map<String, List<Map>> statesMap = getThreadsBasedOnStates();
		for(String key: statesMap.keySet()){
			threadCountSummary.put(key, statesMap.get(key).size());
		}
		return threadCountSummary;
	}
	
	public void parseThreadMXDump(String fileName){
		File tdFile = new File(fileName);
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(tdFile));
			Map threadInfo = null;
			StringBuilder traces = null;
			String line= "";
			while((line=br.readLine())!=null){
				// Each line containing "Id=" starts a new thread and flushes the previous one.
				// Lines that come before the first header are skipped.
				if(line.contains("Id=")){
					if(threadInfo!=null && traces!=null){
						threadInfo.put("traces", traces.toString());
						allThreads.add(threadInfo);
					}
					// Assumes the header starts with a quote: "\"main\" Id=1 RUNNABLE" gives the
					// name main; the text from "Id=" splits into "Id=1" and "RUNNABLE", and the
					// second piece is the state.
					String threadName = line.substring(1, line.indexOf("\"",1));
					String state = line.substring(line.indexOf("Id="),line.length()).split(" ")[1].trim();
					threadInfo = new HashMap();
					threadInfo.put("threadName", threadName);
					threadInfo.put("state",state);
					processThreadName(threadName);
					// The leading newline starts each thread's trace text on a fresh line.
					line = "\n"+line;
					traces = new StringBuilder();
				}
				// Blank lines are dropped; each kept line is followed by a newline and a
				// five-space indent.
				if(line.length()>0 && traces!=null){
					traces.append(line.toString()+"\n     ");
				}
			}
			if(threadInfo!=null && traces!=null){
				threadInfo.put("traces", traces.toString());
				allThreads.add(threadInfo);
			}
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		finally{
			if(br!=null){
				try{
					br.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	protected void processThreadName(String threadName){
		String groupName = getGroupName(threadName);
		if(threadGroupNamesCount.containsKey(groupName)){
			threadGroupNamesCount.put(groupName, threadGroupNamesCount.get(groupName)+1);
		}
		else{
			threadGroupNamesCount.put(groupName, 1);
		}
	}
	
	private String getGroupName(String threadName){
		// Splits on "-", "::" or any digit and keeps the first piece, so "pool-3-thread-1" and
		// "Worker12" give "pool" and "Worker"; a name starting with a digit gives "".
		return threadName.split("-|::|\\d")[0].trim();
	}
	
	public Map<String, Integer> getthreadGroupNamesCount(){
		return threadGroupNamesCount;
	}
	
	public Map<String, List<HashMap>> getThreadGroups(){
		Map<String, List<HashMap>> threadGroups = new HashMap<String, List<HashMap>>();
		for(Map currentTInfo: allThreads) {
			String threadName = (String)currentTInfo.get("threadName");
			String groupName = getGroupName(threadName);
			// Every parsed thread was already counted by processThreadName, so this check passes
			// for each of them and the groups match those counts.
			if(threadGroupNamesCount.containsKey(groupName)){
				if(threadGroups.get(groupName)==null){
					threadGroups.put(groupName, new ArrayList<HashMap>());
				}
				threadGroups.get(groupName).add((HashMap)currentTInfo);
			}
		}
		return threadGroups;
	}
	
	
}
