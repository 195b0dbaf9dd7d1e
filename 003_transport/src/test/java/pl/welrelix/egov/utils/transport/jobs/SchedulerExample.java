/*
 * Runs one transport load job from the command line in Quartz's default scheduler. The first
 * argument picks the job class. A job listener counts down a latch once the run ends, whether it
 * succeeds or fails, and main waits on that latch before shutting the scheduler down and stopping
 * the cache manager.
 */
package pl.welrelix.egov.utils.transport.jobs;

import java.util.concurrent.CountDownLatch;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

import pl.welrelix.egov.cache.EGovCacheManager;

/**
 * README example: runs TransportMPKJob (argument legacy) or ISATransportMPKJob (argument isa) once
 * in a Quartz scheduler and waits for it.
 */
public class SchedulerExample {

	public static void main(String[] args) throws Exception {
		// Any argument other than isa picks the legacy job, and with no argument args[0] throws.
		Class<? extends Job> job = "isa".equals(args[0]) ? ISATransportMPKJob.class : TransportMPKJob.class;
		CountDownLatch done = new CountDownLatch(1);
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "done";
			}

			public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException e) {
				System.out.println(job.getSimpleName() + (e == null ? " done" : " failed: " + e));
				done.countDown();
			}
		});
		// A trigger with no schedule fires once, as soon as the scheduler starts.
		scheduler.scheduleJob(JobBuilder.newJob(job).build(), TriggerBuilder.newTrigger().startNow().build());
		scheduler.start();
		done.await();
		// shutdown(true) waits for running jobs to complete before the cache manager is stopped.
		scheduler.shutdown(true);
		EGovCacheManager.getInstance().getCacheManager().stop();
	}
}
