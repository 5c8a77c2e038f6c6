package as;

import ds.DataServer;
import ds.DataServerException;
import ds.Duration;
import ds.IConstants;
import ds.IRow;
import ds.Job;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.TableDescriptor;

import org.json.JSONException;

/**
 * <p>
 * A class implementing the generation of default
 * elements for an automatically generated scorecard item
 *
 */
public class ScorecardTrend implements IAppConstants, IConstants
{
    private ScorecardView fScorecardView;
    
    /** the scheduled job that maintains the trend data in an explore data source table */

    private IRow fJob;
    
    /** the track trend task associated with the trend data */
    
    private IRow fTask;
    
    /** the explore data source table containing the trend data */
    
    private TableDescriptor fTable;

    /** input view for the time line chart showing the last 30 periods */
    
    private View fInputView;
    
    /** position index of the input view among the scorecard's input views */
    
    private int fInputViewNumber;

    /** specifies the natural frequency of the data, which also controls the time line period (eg. months for monthly data) */
    
    private String fScheduleFrequency;

    /**
     * @param scorecardView the scorecard view being generated with a natural trend
     * @param job the job that generates the trended data
     * @param taskId the track trend task that maintains the trend data
     * @throws QueryException
     */
    public ScorecardTrend(ScorecardView scorecardView, IRow job, String taskId) throws QueryException
    {
        fScorecardView = scorecardView;
        fJob = job;
        // The task supplies the stored name of the trend table.
        fTask = Query.querySingleRow("as_view_track_trend_task", taskId);
    }
    
    /**
     * The order matters. The job runs fill the table before it is looked up. The frequency is
     * needed for the view's filter. The view must be registered before the items refer to its
     * number.
     */
    public void generate() throws DataServerException, JSONException
    {
        runTheJobTwice();
        locateTheTrendTable();
        determineScheduleFrequency();
        createTimelineInputView();
        addTimelineInputViewToScorecard();
        generateSparkline();
        generateSecondaryIndicator();
        generateUpDown();
    }
    
    private void runTheJobTwice() throws DataServerException
    {
        // run the job twice this should cause 2 rows of latest values to insert into the table 
    
        Job.runNow(fJob);
        
        // give enough time for the date of the trend table to change for the second row of data
        
        try
        {
            // An interrupt aborts generation before the second run.
            Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
            throw new QueryException(e);
        }
        
        Job.runNow(fJob);
    }
    
    private void locateTheTrendTable() throws DataServerException
    {
        String tableName = fTask.getValue("actual_table_name");
        
       	// Generation fails here when there is no explore data source.
       	String exploreDataSourceId = new ExploreDataSource().getExploreDataSourceId(false);
        if (exploreDataSourceId == null)
        {
            throw new QueryException("Could not locate the explore data source");
        }
        
        fTable = DataServer.getTableDescriptor(exploreDataSourceId, tableName);
    }
    
    private void determineScheduleFrequency() throws QueryException
    {
        IRow schedule = Query.querySingleRow("ds_schedule", fJob.getValue("schedule"));
        if (schedule == null)
        {
            throw new QueryException("Could not locate the schedule for job: " + fJob.getUniqueId());
        }
        
        // Only "monthly" and "weekly" change the period. Any other repeat value gives days.
        fScheduleFrequency = schedule.getValue("repeat");
    }
    
    private void createTimelineInputView() throws DataServerException, JSONException
    {
        IRow scorecardViewRow = fScorecardView.getViewRow();
        
        String viewName = ScorecardView.makeInputViewName("Trend of " + scorecardViewRow.getValue("name"));
        String viewLabel = ScorecardView.makeInputViewLabel("Trend of " + scorecardViewRow.getValue("label"));

        IRow inputViewRow = new ViewCreator().createInitialViewForTable(fTable, viewName, viewLabel, false);
        fInputView = new ViewFactory().getView(inputViewRow);
        
        // force the input view to a chart view.
        
        fInputView.updateViewType("chart");

        // create the time line chart as the input view
        
        IRow chart = fInputView.getChart();
        
    	// The chart is a timeline. all_data_points is set to false.
    	chart.setValue("type", "timeline");
    	chart.setValue("all_data_points", "false");
    	
    	chart.update();
        
        // create the initial pivot fields necessary to create a valid input view.
        
        Query initialRow = new Query("as_pivot_field");
        initialRow.setValue("view", inputViewRow.getUniqueId());        
        initialRow.setValue("view_type", "chart");        
        // The row field is the table's as_date column. It is ungrouped, so each stored row stays a
        // separate point in time.
        initialRow.setValue("name", "as_date");
        initialRow.setValue("label", "Date");                
        initialRow.setValue("area", "row");
        initialRow.setValue("interval_function", "no_grouping");
        initialRow.setValue("order", "1");
        initialRow.insert();

        Query initialValue = new Query("as_pivot_field");
        initialValue.setValue("view", inputViewRow.getUniqueId());
        initialValue.setValue("view_type", "chart");         
        // This must match the column ScorecardToTable writes, MAIN_INDICATOR_FIELD_NAME. Its label
        // "Main Indicator" is what the sparkline and the calculations refer to.
        initialValue.setValue("name", "main_indicator");
        initialValue.setValue("label", "Main Indicator");                
        initialValue.setValue("area", "value");
        initialValue.setValue("aggregate", "average");
        initialValue.setValue("order", "2");
        initialValue.insert();
        
        // filter to the last 30 periods and mark the view as a scorecard input view
        
        PredicateCondition condition = new PredicateCondition("as_date", Operator.DURING_LAST, 30, durationFromFrequency());
        // Keeps the last 30 periods of the schedule frequency; for a monthly job that is the last
        // 30 months.
        inputViewRow.setValue("filter", condition.toXMLString());
        inputViewRow.setValue("purpose", "scorecard_input_view");
        inputViewRow.update();
    }

    private void addTimelineInputViewToScorecard() throws DataServerException
    {
        fScorecardView.registerInputView(fInputView);
        
        // Taken as the last position, so registerInputView must append the view to the end. Every
        // generated item refers to this number.
        fInputViewNumber = fScorecardView.getInputViews().size() - 1;    
    }
    
    private void generateSparkline() throws DataServerException
    {
        Row sparkline = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
        sparkline.setValue("type", "sparkline");
        sparkline.setValue("position", "below");
        // The sparkline refers to the input view by its number and to the value field by its
        // label.
        sparkline.setValue("sparkline_input_view_number", String.valueOf(fInputViewNumber));
        sparkline.setValue("sparkline_value_field", "Main Indicator");
        fScorecardView.addItem(sparkline);
    }
    
    /**
     * A secondary indicator reporting the percent change between the trend data and the main indicator value.
     * 
     * @throws DataServerException
     */
    private void generateSecondaryIndicator() throws DataServerException
    {
        Row secondaryIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
        secondaryIndicator.setValue("type", "secondary_indicator");
        // With input view number 2 this gives "${2:main_indicator_percent_change_from_trend:Main
        // Indicator}". ScorecardVariable parses that as view index, function and coordinates.
        secondaryIndicator.setValue("calculation", "${" + String.valueOf(fInputViewNumber) + ":" + ScorecardVariable.MAIN_INDICATOR_PERCENT_CHANGE_FROM_TREND +  ":" + "Main Indicator" + "}");
        secondaryIndicator.setValue("color_by", "improvement");
        secondaryIndicator.setValue("improvement_direction", "higher");
        secondaryIndicator.setValue("position", "right");
        fScorecardView.addItem(secondaryIndicator);
    }
    
    /**
     * The up down: an up down indicator to go with the main indicator
     * 
     * @throws DataServerException
     */
    private void generateUpDown() throws DataServerException
    {
        Row upDown = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
        upDown.setValue("type", "up_down");
        upDown.setValue("calculation", "${" + String.valueOf(fInputViewNumber) + ":" + ScorecardVariable.MAIN_INDICATOR_PERCENT_CHANGE_FROM_TREND +  ":" + "Main Indicator" + "}");
        upDown.setValue("color_by", "improvement");
        upDown.setValue("improvement_direction", "higher");
        fScorecardView.addItem(upDown);
        
        IRow mainIndicatorItem = fScorecardView.getMainIndicatorItem();
        // The flag is stored on the main indicator item, so the scorecard must already have one.
        mainIndicatorItem.setValue("has_up_down", "true");
        mainIndicatorItem.update();        
    }
    
    /**
     * Maps the schedule repeat to the period unit of the timeline filter.
     */
    private Duration durationFromFrequency()
    {
        if (fScheduleFrequency.equals("monthly"))
        {
            return Duration.MONTHS;
        }
        
        if (fScheduleFrequency.equals("weekly"))
        {
            return Duration.WEEKS;
        }
        
        return Duration.DAYS;
    }
}
