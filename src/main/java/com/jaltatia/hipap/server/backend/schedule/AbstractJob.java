/*
 * Base for Quartz jobs that need exclusive use of devices: startJob polls the scheduler every
 * waitTime milliseconds until the listed devices are free, and endJob frees them.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.backend.util.ThreadUtil;

import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public abstract class AbstractJob implements Job {
	
	public void startJob(List<Long> deviceIDs){
		while(!ServerTaskScheduler.getInstance().devicesAreFree(deviceIDs))
			ThreadUtil.sleep(waitTime);
	}	
	
	public static final int waitTime = 5000;
	
	public void endJob(List<Long> deviceIDs){
		ServerTaskScheduler.getInstance().freeDevice(deviceIDs);
	}		

}
