package ds;

import as.View;
import as.ViewFactory;

@SuppressWarnings("serial")
public abstract class ScheduledTask extends Task {

   protected static final String  TASK_FAILED = "View task failed.";

   protected View fView;

   // P U B L I C

   public abstract void process(IRow job) throws QueryException;

   // P R O T E C T E D

   protected void initView(String viewId) throws QueryException {
      fView = new ViewFactory().getViewById(viewId);
      if (fView == null)
         throw new QueryException(TASK_FAILED + " View not found.");
   }
}
