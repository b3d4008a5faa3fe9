/*
 * Keeps one process-wide list of open activities, with no duplicates, so code can look them up or
 * finish them by exact class. Activities join with saveActivity and leave with removeActivity.
 * getInstant lazily creates the single shared instance under the class lock.
 */
package cn.com.pelrovio.projectk.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

	//=========SINGLETON=========
    public static ActivityManager instant = null;
    //=========VARIABLE=========
    private List<Activity> activitys = new ArrayList<Activity>();
	
    
    //========CONSTRUCTOR==========
    private ActivityManager(){}
    
    //========PUBLIC==========
    public synchronized static ActivityManager getInstant(){
    	if(instant == null){
    		instant = new ActivityManager();
    	}
    	
    	return instant;
    }
    public void saveActivity(Activity act){
    	if(!activitys.contains(act)){
    		activitys.add(act);
    	}
    }
    
    public void removeActivity(Activity act){
    	if(activitys.contains(act)){
    		activitys.remove(act);
    	}
    }
    
    /**
     * Matches the exact runtime class only, so subclasses are left alone, and finishes every
     * matching entry.
     */
    public void finishActivity(Class<?> cls){
    	
    	for(Activity activity : activitys){
    		if(activity.getClass().equals(cls)){
    			activity.finish();
    		}
    	}
    }
    
    /**
     * Returns the last registered activity of that class, or null if none matches.
     */
    public Activity getActivity(Class<?> clas){
	   Activity match = null;
       for(Activity act : activitys){
    	   if(act.getClass().equals(clas)){
    		   match = act;
    	   }
       }
       return match;
    }
    
    public void finishAll(){
    	
    	for(Activity act : activitys){
    		if(act != null && !act.isFinishing())
    		act.finish();
    	}
    	
    }
    
    /**
     * Skips currentAct by reference, so the caller's activity stays open.
     */
    public void finishAll(Activity currentAct){
    	
    	
    	for(Activity act : activitys){
    		if(act != null && !act.isFinishing() && currentAct !=act)
        		act.finish();
    	}
    	
    }
}
