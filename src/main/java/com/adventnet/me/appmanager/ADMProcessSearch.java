package com.adventnet.me.appmanager;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * This Util uses the APM process tree map loaded by ADMXMLHandler and searches the Process Details
 * by using Command name and Command line strings.
 */
public class ADMProcessSearch {

    /**
     * Each element is a Vector with the command line at index 0 and the command name at index 2;
     * returns distinct types in first-seen order.
     */
    public static List<String> searchProcessOutput(Vector listOfProcess){
        List<String> resultTypes = new ArrayList<>();

        //Loads the process search XML data on first use and returns the Map which is kept in memory.
        TreeMap<String, HashMap<String, String>> processMap = ADMXMLHandler.getProcessMap();
        OpManagerLogger.printLog(4,"processMap ADMProcessSearch::::::::::::::"+processMap);

        for(int i=0;i<listOfProcess.size();i++){
            Vector processDetails = (Vector) listOfProcess.get(i);
            OpManagerLogger.printLog(4,"processDetails vector: "+processDetails);
            String name = (String) processDetails.get(2);
            String commandLine = (String) processDetails.get(0);
            // Names match the map only by exact key, so a command name absent from the XML yields
            // nothing.
            if(processMap.containsKey(name)){
                HashMap<String,String> processSearchMap = processMap.get(name);
                OpManagerLogger.printLog(4,"processSearchMap - "+processSearchMap);
                for(Iterator<String> iter = processSearchMap.keySet().iterator();iter.hasNext();) {
                    String key = iter.next();
                    String type = processSearchMap.get(key);
                    // Plain substring test: key "java" matches any command line containing "java".
                    if (key.equals(name) || commandLine.contains(key)) {
                        resultTypes.add(type);
                    }
                }
            }
        }
        // A type found on several processes is reported once.
        List<String> uniqueList = resultTypes.stream().distinct().collect(Collectors.toList());
        OpManagerLogger.printLog(4,"[ADMProcessSearch] Search All processes - resultTypes:"+uniqueList);
        return uniqueList;
    }

}
