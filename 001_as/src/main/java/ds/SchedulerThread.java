/*
 * Runs a named background loop that keeps calling the subclass's doWorkCycle, logs and pauses
 * after unexpected errors, and stops when interrupted. The static performJobTask is the shared way
 * to run one job. It takes on the job's user and tenant, builds the class named in the job's task
 * column by reflection, and passes the job to EventTask or ScheduledTask. It always ends the
 * impersonation and logs the elapsed time.
 */
package ds;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class SchedulerThread extends Thread implements IConstants {

   private static final String WAIT_AFTER_ERROR = "scheduler.wait_after_error";

   private int    fWaitAfterError;

   /**
    * getSchedulerName is abstract and runs here, before any subclass field initialisers, so
    * implementations must not rely on subclass instance state. The pause after an error is read in
    * seconds and defaults to 10.
    */
   public SchedulerThread() {
      setName(getSchedulerName());
      fWaitAfterError = Integer.parseInt(DataServer.getProperty(WAIT_AFTER_ERROR, "10"));
   }

   // P U B L I C

   public abstract String getSchedulerName();

   /**
    * An InterruptedException from a cycle or from the error pause ends the thread. Any other
    * Throwable, Errors included, is logged, and the loop goes on after fWaitAfterError seconds.
    */
   public void run() {
      DataServer.log("thread started");
      try {
         while (true) {
            try {
               doWorkCycle();
            }
            catch(InterruptedException e) {
               return;
            }
            catch(Throwable e) {
               // keep going after an unforeseeable error
               DataServer.logError(e, "unexpected error");
               try {
                  Thread.sleep(1000 * fWaitAfterError);
               }
               catch(InterruptedException e1) {
                  return;
               }
            }
         }
      }
      finally {
         DataServer.log("thread exiting");
      }
   }

   // P R O T E C T E D

   protected abstract void doWorkCycle() throws InterruptedException, DataServerException;

   protected abstract int processPendingWork() throws DataServerException;

   // S T A T I C

   public static void performJobTask(IRow job, IRow event) throws DataServerException {
      StopWatch       stopWatch = new StopWatch();
      String          task = job.getValue("task");
      String          user = job.getValue("user");
      String          tenantId = job.getValue("ds_tenant");
      LightImpersonate lightImpersonate = new LightImpersonate();
      // start runs inside the try, so stop and the timing log still happen if impersonation,
      // lookup or processing throws; the exception still reaches the caller.
      try {
         lightImpersonate.start(user, tenantId);
         Task     found = lookForATask(task);
         if (found instanceof EventTask)
            ((EventTask)found).process(job, event);
         else
         if (found instanceof ScheduledTask)
            ((ScheduledTask)found).process(job);
         else
            throw new DataServerException("The task specified for this job must be an EventTask or ScheduledTask");
      }
      finally {
         lightImpersonate.stop();
         long elapsed = stopWatch.getElapsedMilliseconds();
         DataServer.log("Task " + task + ": " + elapsed + " millisec");
      }
   }

   // P R I V A T E

   private static Task lookForATask(String task) throws DataServerException {
      if (StringUtil.empty(task))
         throw new DataServerException("Job has no task specified");
      try {
         // The task column must hold a fully qualified class name with a public no-argument
         // constructor. Every reflective failure, and a class that is not a Task, is reported with
         // the same message and without the cause.
         Class<?>          clazz = Class.forName(task);
         Constructor<?>    constructor = clazz.getConstructor();
         return (Task)constructor.newInstance();
      }
      catch(ClassCastException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
      catch(ClassNotFoundException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
      catch(NoSuchMethodException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
      catch(IllegalArgumentException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
      catch(InstantiationException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
      catch(IllegalAccessException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
      catch(InvocationTargetException e) {
         throw new DataServerException("The task specified for the job does not have a valid EventTask class name");
      }
   }
}
