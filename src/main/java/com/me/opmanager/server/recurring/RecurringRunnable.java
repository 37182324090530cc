/*
 * Singleton that polls for due recurring triggers on a single-thread scheduler named
 * "Recurring_Notification_Scheduler". Each run fetches the due RecurringObjects from
 * RecurringDBUtil and runs each one as a RecurringTriggerAction on a temporary thread pool. For
 * every result flagged for rescheduling, it writes back a new next trigger time. resume creates
 * the scheduler and starts polling only when none is registered, and suspend stops and deregisters
 * it; isAlive follows these two calls.
 */
package com.me.opmanager.server.recurring;

import com.adventnet.management.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class RecurringRunnable implements Runnable
{

   /**
    * Volatile so the unsynchronized null check in getInstance sees a fully built instance.
    */
   private static volatile RecurringRunnable runnable = null;
   private static final long SCHEDULE_INTERVAL = 10000L;

   /**
    * Upper bound on pool threads per poll: twice the number of processors.
    */
   private static final int WORKER_COUNT = Runtime.getRuntime().availableProcessors() * 2;

   private Scheduler scheduler = null;

   public static boolean isAlive;

   private RecurringRunnable()
   {
      // Only forces creation of the topology observer, whose constructor registers it for manage
      // updates.
      com.me.opmanager.server.recurring.RecurringTopoObserver.getInstance();
   }

   public static RecurringRunnable getInstance()
   {
      if(runnable == null)
      {
         synchronized (RecurringRunnable.class) {
            runnable = ((runnable == null) ? new RecurringRunnable():runnable);
         }
      }

      return runnable;
   }

   private void createScheduler()
   {
      scheduler = Scheduler.createScheduler("Recurring_Notification_Scheduler", 1);
      scheduler.start();
      // The first poll runs 500 ms after the scheduler starts; later polls are scheduled by run.
      scheduler.scheduleTask(this, System.currentTimeMillis() + 500);
      isAlive = true;
   }

   @Override
   public void run()
   {
      Scheduler current = scheduler;
      try
      {
         trigger();
      }
      finally
      {
         // The next run is scheduled only after trigger() returns, so runs never overlap; it is
         // scheduled even if trigger() throws, on the scheduler this run started from.
         current.scheduleTask(this, System.currentTimeMillis() + SCHEDULE_INTERVAL);
      }
   }

   private void trigger()
   {
      List<RecurringObject> queueList = RecurringDBUtil.getInstance().getQueueList(System.currentTimeMillis());

      if(queueList.isEmpty())
      {
         return;
      }

      // The pool size is the smaller of the due count and WORKER_COUNT: with 8 processors the cap
      // is 16, so 5 due objects get 5 threads.
      int worker_count = queueList.size() > WORKER_COUNT ? WORKER_COUNT : queueList.size();

      ExecutorService executor = Executors.newFixedThreadPool(worker_count, new RecurringThreadFactory());

      List<Callable<RecurringObject>> callables = new ArrayList<Callable<RecurringObject>>(queueList.size());

      Iterator<RecurringObject> itr = queueList.iterator();


      while(itr.hasNext())
      {
         callables.add(new RecurringTriggerAction(itr.next()));
      }

      try
      {
         // invokeAll blocks until every action finishes, and returns the futures in the order of
         // the callables.
         List<Future<RecurringObject>> results = executor.invokeAll(callables);

         for (Future<RecurringObject> result : results)
         {
            try {
               RecurringObject ro = result.get();

               // The next trigger time is measured from when the poll finishes, not from the
               // previous scheduled time.
               if(ro.getReschedule())
               {
                  RecurringDBUtil.getInstance().updateNextTriggerTime(ro.getTriggerId(), System.currentTimeMillis() + ro.getTriggerInterval(), ro.getTriggerCount());
               }
            } catch (ExecutionException eex) {
               eex.printStackTrace();
            }
         }

         executor.shutdown();
      }
      catch (InterruptedException iex) {}
   }

   /**
    * Stops the scheduler held in the field, but, unlike suspend, does not deregister it or reset
    * isAlive.
    */
   public void stopThis()
   {
      if(scheduler != null)
      {
         scheduler.stopThis();
         scheduler.cleanUp();
      }
   }

   protected void suspend()
   {
      Scheduler recurringSch = Scheduler.getScheduler("Recurring_Notification_Scheduler");

      if(recurringSch != null)
      {
         // The scheduler is stopped so no further polls run; resume creates a new one.
         recurringSch.stopThis();
         recurringSch.cleanUp();
         recurringSch.deregisterThisScheduler("Recurring_Notification_Scheduler");
         isAlive = false;
      }
   }

   /**
    * Creates a scheduler only when none is registered under the name, so repeated calls do not
    * start a second polling loop.
    */
   protected void resume()
   {
      Scheduler recurringSch = Scheduler.getScheduler("Recurring_Notification_Scheduler");

      if(recurringSch == null)
      {
         createScheduler();
      }
   }

   class RecurringThreadFactory implements ThreadFactory
   {
      public Thread newThread(Runnable r) {
         // Each worker name includes the creation time, so threads from different polls can be
         // told apart.
         return new Thread(r, "Recurring_Worker_Thread_" + new Date());
      }
   }

}
