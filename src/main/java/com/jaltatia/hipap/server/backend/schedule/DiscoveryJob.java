/*
 * Quartz job that starts a discovery run for the schedule kept in its job data. It gives the
 * schedule a fresh UUID, hands a DiscoveryService built on that schedule to the discovery worker,
 * and registers the service in the shared running-task map under the UUID.
 */
package com.jaltatia.hipap.server.backend.schedule;

import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.DiscoveryService;
import com.jaltatia.hipap.server.backend.workthread.DiscoveryWorkThread;
import com.jaltatia.hipap.server.db.model.Schedule;

import java.util.UUID;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DiscoveryJob extends AbstractJob {
	private Logger logger = LoggerFactory.getLogger(DiscoveryJob.class);

	public DiscoveryJob() {
		super();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		
		Schedule schedule = (Schedule) data.get("schedule");
		
		// A new UUID on each firing gives every run of the same schedule its own key in
		// runningTaskMap.
		schedule.setUuid(UUID.randomUUID().toString());
		
		DiscoveryService discoveryHandler = new DiscoveryService(schedule);
		
		DiscoveryWorkThread.getInstance().execute(discoveryHandler);
		
		// The handler is added to the map only after it has been handed to the worker, so it may
		// already be running when the entry appears.
		DeviceService.runningTaskMap.put(schedule.getUuid(), discoveryHandler);
		
	}

}
