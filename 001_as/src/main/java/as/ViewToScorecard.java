/*
 * Builds a scorecard view from an ordinary chart or pivot view, or repoints an existing
 * scorecard's main indicator at a single pivot cell. convertToScorecard creates an empty scorecard
 * and adds the source as input view 0. It then caches that input's pivot, view type and chart type
 * in fields and calls generateScorecardItems, which adds a title, an optional subtitle and
 * indicator rows chosen by chart type. Item calculations are template strings such as
 * ${0:grand_total:Label}, where 0 is the input view index. setLabel and setSubtitle take effect
 * only if called before conversion. The pivot-cell entry points store the row and column value
 * arrays before any calculation is built from them.
 */
package as;

import ds.DBSQL;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewToScorecard
   implements IAppConstants,IConstants
{
   private View fSourceView;
   private String fLabel;
   private String fSubtitle;
   private ScorecardView fScorecard;
   private View fInputView;
   private Pivot fInputPivot;
   private String fInputViewType;
   private String fInputViewChartType;
   /**
    * Column pick list, filled lazily by generateTimelineOrCategoryValue; its first entry is the
    * value that timeline and category items refer to.
    */
   private StringArray fColumnPickList;
   /**
    * Row values of the chosen pivot cell; set only by the two pivot-cell methods and read by
    * generatePivotItemCalculation.
    */
   String[] fRowValueArray;
   String[] fColumnValueArray;

   public ViewToScorecard(View source)
      throws QueryException
   {
      // A scorecard cannot feed another scorecard, so such a source is rejected at construction.
      if (source instanceof ScorecardView)
      {
         throw new QueryException("Cannot create a scorecard view from a scorecard view",null);
      }
      
      fSourceView = source;
   }

   public ScorecardView convertPivotCellToScorecard(String[]rowValueArray, String[]columnValueArray,boolean addToFavorites)
      throws DataServerException, JSONException
   {
      fRowValueArray = rowValueArray;
      fColumnValueArray = columnValueArray;

      return(convertToScorecard(addToFavorites));
   }

   public ScorecardView convertToScorecard(boolean addToFavorites)
      throws DataServerException,JSONException
   {
      String label = getLabel();

      // With no label set through setLabel, the scorecard takes the source view's label.
      if (StringUtil.empty(label))
      {
         label = fSourceView.getViewRow().getValue("label");
      }
      
      fScorecard = new ScorecardViewCreator().createEmptyScorecardView(label,addToFavorites);
      fScorecard.addInputView(fSourceView);
      // Later item generation reads this input as held by the scorecard, not fSourceView directly.
      fInputView = fScorecard.getInputViews().get(0);
      fInputPivot = fInputView.getPivot();
      fInputViewType = fInputView.getViewType();
      fInputViewChartType = fInputView.getChart().getValue("type");
      generateScorecardItems();

      return(fScorecard);
   }

   public ScorecardView useThisCellForScorecard(String[]rowValueArray, String[]columnValueArray)
      throws JSONException, DataServerException
   {
      fRowValueArray = rowValueArray;
      fColumnValueArray = columnValueArray;

      // is this cell a main indicator pivot item?
      String sourceViewId = fSourceView.getViewRow().getUniqueId();
      // Finds the scorecard that uses this view as an input; without one there is nothing to
      // update.
      IRow scorecardRow = View.getAbstractMashupViewForInputView(sourceViewId);

      if (scorecardRow == null)
      {
         throw new QueryException("The scorecard view for this pivot was not found",null);
      }

      ScorecardView scorecard = new ScorecardView(scorecardRow);
      IRow mainIndicator = scorecard.getMainIndicatorItem();
      String calculation = mainIndicator.getValue("calculation");
      StringSet variables = new TextTemplate().parse(calculation);

      for (String variable : variables)
      {
         ScorecardVariable var = new ScorecardVariable(variable);

         // Only a three-part pivot_cell variable whose view index points at this same source view
         // is rewritten. For example, ${0:pivot_cell:...} qualifies when input 0 is this view.
         if (var.isThreePartVariable() && var.getFunction().equals("pivot_cell"))
         {
            int index = var.getViewIndex();
            ArrayList<View> inputs = scorecard.getInputViews();

            if (index < inputs.size())
            {
               View input = inputs.get(index);

               if (input.getViewRow().getUniqueId().equals(sourceViewId))
               {
                  IRow trendTask = null;

                  if (scorecard.hasTrend())
                  {
                     // Copy rights are checked before anything is written, so a refusal leaves the
                     // main indicator unchanged.
                     if (!(new ViewSecurity(scorecardRow)).canCopy())
                     {
                        throw new QueryException("The trend job for the scorecard view could not be updated because of access rights to the scorecard view (copy).");
                     }

                     trendTask = scorecard.getScorecardSparklineTrendTask();
                  }
                  
                  // The whole calculation is replaced by a single pivot_cell variable for the new
                  // cell, then saved with update.
                  mainIndicator.setValue("calculation",generatePivotItemCalculation());
                  mainIndicator.update();

                  if (trendTask != null)
                  {
                     (new TrackTrendTask()).updateInputView(trendTask,new ScorecardView(scorecardRow));
                  }
                  
                  return (scorecard);
               }
            }
         }
      }
      
      // Reached when no variable in the main indicator matched this source view.
      throw new QueryException("The scorecard could not be updated because the main indicator item could not be located",null);
   }

   private void generateScorecardItems()
      throws DataServerException,JSONException
   {
      generateTitle();
      generateSubtitle();

      // Timeline, category and other charts get different items; pivots get a single pivot-cell
      // indicator.
      if (fInputViewType.equals("chart"))
      {
         if (fInputViewChartType.equals("timeline"))
         {
            generateTimelineItems();
         }
         else if (fInputViewChartType.equals("category"))
         {
            generateCategoryItems();
         }
         else
         {
            generateChartItems();
         }
      }
      else if (fInputViewType.equals("pivot"))
      {
         generatePivotItems();
      }

      // other view types are not supported
   }

   private void generateTitle()
      throws DataServerException
   {
      Row title = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      title.setValue("type","title");
      title.setValue("label",fScorecard.getViewRow().getValue("label"));
      title.setValue("position","above");
      // Title is ordered 1 and subtitle 2, both placed above the indicators.
      title.setValue("order","1");

      fScorecard.addItem(title);
   }

   private void generateSubtitle()
      throws DataServerException
   {
      // Adds a subtitle only when one was set. Otherwise the indicator generators may add a
      // default subtitle.
      if (StringUtil.empty(fSubtitle))
      {
         return;
      }

      generateSubtitle(fSubtitle);
   }

   private void generateSubtitle(String label)
      throws DataServerException
   {
      Row subtitle = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      subtitle.setValue("type","subtitle");
      subtitle.setValue("label",label);
      subtitle.setValue("position","above");
      subtitle.setValue("order","2");

      fScorecard.addItem(subtitle);
   }

   // generate main indicator, secondary indicator, up down and sparkline items
   private void generateTimelineItems()
      throws DataServerException,JSONException
   {
      generateTimelineOrCategoryMainIndicator("timeline");
      generateTimelineOrCategorySecondaryIndicator("timeline");
      generateTimelineOrCategoryUpDown("timeline");
      generateTimelineSparkline();
   }

   private void generateCategoryItems()
      throws DataServerException,JSONException
   {
      generateTimelineOrCategoryMainIndicator("category");
      generateTimelineOrCategorySecondaryIndicator("category");
      generateTimelineOrCategoryUpDown("category");
   }

   private void generateChartItems()
      throws DataServerException
   {
      IRow valueField = fInputPivot.getFirstNonHiddenValueAreaField();

      if (valueField == null)
      {
         return;
      }

      // By default the main indicator shows the grand total of the first non-hidden value field.
      String calculation = "${0:grand_total:" + getFirstValueFieldLabel() + "}";

      if (fInputViewChartType.equals("xy"))
      {
         RowSet valueFields = fInputPivot.getNonHiddenValueAreaRows();

         // An xy chart with exactly three value fields uses the third one instead; fields labelled
         // A, B and C give ${0:grand_total:C}.
         if (valueFields.size() == 3)
         {
            valueField = valueFields.getRow(2);
            String label = valueField.getValue("label");
            calculation = "${0:grand_total:" + label + "}";
         }
      }

      Row mainIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      mainIndicator.setValue("type","main_indicator");
      mainIndicator.setValue("calculation",calculation);
      mainIndicator.setValue("has_up_down","false");

      fScorecard.addItem(mainIndicator);

      if (StringUtil.empty(fSubtitle))
      {
         generateSubtitle("Grand Total " + getFirstValueFieldLabel());
      }
   }

   // generate main indicator for pivot item
   private void generatePivotItems()
      throws DataServerException,JSONException
   {
      Row mainIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      mainIndicator.setValue("type","main_indicator");
      mainIndicator.setValue("calculation",generatePivotItemCalculation());
      mainIndicator.setValue("has_up_down","false");

      fScorecard.addItem(mainIndicator);
   }

   /**
    * Stores the cell as JSON, for example with row_values ["East"] and column_values ["Q1"],
    * inside a ${0:pivot_cell:...} variable.
    */
   private String generatePivotItemCalculation()
      throws JSONException
   {
      JSONObject json = new JSONObject();

      json.put("row_values",new JSONArray(fRowValueArray));
      json.put("column_values",new JSONArray(fColumnValueArray));

      return("${0:pivot_cell:" + json.toString() + "}");
   }

   private void generateTimelineOrCategoryMainIndicator(String chartType)
      throws DataServerException,JSONException
   {
      IRow valueField = fInputPivot.getFirstNonHiddenValueAreaField();

      if (valueField == null)
      {
         return;
      }

      // If the latest value can be extracted, the indicator shows the latest value of the first
      // pick-list entry and gets up/down arrows. Otherwise it falls back to the grand total with
      // no arrows.
      boolean canExtractLatestValue = canExtractTimelineOrCategoryLatestValue(chartType);
      String calculation = canExtractLatestValue ?
         "${0:latest_value:" + generateTimelineOrCategoryValue() + "}" :
         "${0:grand_total:" + getFirstValueFieldLabel() + "}";
      Row mainIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      mainIndicator.setValue("type","main_indicator");
      mainIndicator.setValue("calculation",calculation);
      mainIndicator.setValue("has_up_down",canExtractLatestValue ? "true" : "false");

      fScorecard.addItem(mainIndicator);

      if (StringUtil.empty(fSubtitle))
      {
         if (canExtractLatestValue)
         {
            // For a pick-list value "Q1", the subtitle becomes "Q1 (${0:latest_time_period:Q1})".
            generateSubtitle(generateTimelineOrCategoryValue() + " (${0:" + "latest_time_period" + ":" + generateTimelineOrCategoryValue() + "})");
         }
         else
         {
            generateSubtitle("Grand Total " + getFirstValueFieldLabel());
         }
      }
   }

   private void generateTimelineOrCategorySecondaryIndicator(String chartType)
      throws DataServerException,JSONException
   {
      IRow valueField = fInputPivot.getFirstNonHiddenValueAreaField();

      if (valueField == null)
      {
         return;
      }

      // Secondary indicators exist only alongside a latest-value main indicator, since they show
      // percent change from the previous value.
      if (!canExtractTimelineOrCategoryLatestValue(chartType))
      {
         return;
      }

      Row secondaryIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      secondaryIndicator.setValue("type","secondary_indicator");
      secondaryIndicator.setValue("calculation","${0:percent_change_from_previous_value:" + generateTimelineOrCategoryValue() + "}");
      secondaryIndicator.setValue("color_by","improvement");
      secondaryIndicator.setValue("improvement_direction","higher");
      secondaryIndicator.setValue("position","right");

      fScorecard.addItem(secondaryIndicator);
   }

   private void generateTimelineOrCategoryUpDown(String chartType)
      throws DataServerException,JSONException
   {
      IRow valueField = fInputPivot.getFirstNonHiddenValueAreaField();

      if (valueField == null)
      {
         return;
      }

      // Same condition as the secondary indicator; the up/down item colors higher values as
      // improvement.
      if (!canExtractTimelineOrCategoryLatestValue(chartType))
      {
         return;
      }

      Row upDown = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      upDown.setValue("type","up_down");
      upDown.setValue("calculation","${0:percent_change_from_previous_value:" + generateTimelineOrCategoryValue() + "}");
      upDown.setValue("color_by","improvement");
      upDown.setValue("improvement_direction","higher");

      fScorecard.addItem(upDown);
   }

   private void generateTimelineSparkline()
      throws DataServerException,JSONException
   {
      IRow valueField = fInputPivot.getFirstNonHiddenValueAreaField();

      if (valueField == null)
      {
         return;
      }

      // Sparklines are added only for timelines whose latest value is extractable.
      if (!canExtractTimelineOrCategoryLatestValue("timeline"))
      {
         return;
      }

      Row sparkline = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));

      sparkline.setValue("type","sparkline");
      sparkline.setValue("position","below");
      // Input view 0 is the source view added in convertToScorecard.
      sparkline.setValue("sparkline_input_view_number","0");
      sparkline.setValue("sparkline_value_field",generateTimelineOrCategoryValue());

      fScorecard.addItem(sparkline);
   }

   private String generateTimelineOrCategoryValue()
      throws DataServerException,JSONException
   {
      // extract label of first column field
      if (fColumnPickList == null)
      {
         // The pick list is built once per converter. An empty list is an error, and its message
         // depends on whether the column area is empty.
         fColumnPickList = generateTimelineOrCategoryPickList(fInputView);

         if (fColumnPickList.size() == 0)
         {
            if (fInputPivot.isColumnAreaEmpty())
            {
               throw new QueryException("Could not generate scorecard: could not locate a value field",null);
            }

            throw new QueryException("Could not generate a scorecard: could not locate a secondary category value",null);
         }
      }

      return(fColumnPickList.get(0));
   }

   public static StringArray generateTimelineOrCategoryPickList(View view)
      throws DataServerException,JSONException
   {
      Pivot pivot = view.getPivot();

      // With no column field the pick list is the value field labels. Otherwise it is the binned
      // labels or the distinct values of the first chart column field.
      if (pivot.isColumnAreaEmpty())
      {
         return(generateValueLabelList(view));
      }

      IRow column = pivot.getFirstColumnField("chart");

      if (column.getBooleanValue("binning"))
      {
         return((new BinningRow(column)).getLabels());
      }

      return(PivotProcessor.generatePickList(view,column.getValue("name"),column.getValue("interval_function"),"column",column.getValue("data_source_function")));
   }

   public static StringArray generateValueLabelList(View view)
      throws QueryException
   {
      Pivot pivot = view.getPivot();
      StringArray valueFieldLabels = new StringArray();

      // Collects labels of non-hidden value fields in pivot order; it yields an empty list when
      // none exist.
      for (IRow row : pivot.getNonHiddenValueAreaRows())
      {
         valueFieldLabels.add(row.getValue("label"));
      }

      return(valueFieldLabels);
   }

   private String getFirstValueFieldLabel()
      throws QueryException
   {
      IRow valueField = fInputPivot.getFirstNonHiddenValueAreaField();

      return(valueField.getValue("label"));
   }

   public boolean canExtractTimelineOrCategoryLatestValue(String chartType)
      throws QueryException
   {
      return (canExtractTimelineOrCategoryLatestValue(fInputView,chartType));
   }

   public static boolean canExtractTimelineOrCategoryLatestValue(View view,String chartType)
      throws QueryException
   {
      // Timelines always count as date-time, while categories count only when their primary row
      // field is date-based. 3-D charts and mashups with column fields never allow latest-value
      // extraction.
      boolean dateTime = (chartType.equals("timeline") ? true : isPrimaryCategoryDateTime(view));
      boolean threeD = view.getPivot().isCategoryOrTimelineChartThreeD();
      boolean multiColumnMashup = (view instanceof MashupView && !view.getPivot().isColumnAreaEmpty());

      return (dateTime && !threeD && !multiColumnMashup);
   }

   // true when the first row area field uses a date interval or no grouping
   private static boolean isPrimaryCategoryDateTime(View view)
      throws QueryException
   {
      // No row field, or a row field with no interval function, means the category is not
      // date-time.
      IRow firstRowAreaField = view.getPivot().getFirstRowAreaField();

      if (firstRowAreaField == null)
      {
         return (false);
      }

      String intervalFunction = firstRowAreaField.getValue("interval_function");

      if (StringUtil.empty(intervalFunction))
      {
         return (false);
      }

      return ((DBSQL.isDateIntervalFunction(intervalFunction) ||
               intervalFunction.equals("no_grouping")));
   }

   public void setLabel(String label)
   {
      fLabel = label;
   }

   private String getLabel()
   {
      return(fLabel);
   }

   public void setSubtitle(String subtitle)
   {
      fSubtitle = subtitle;
   }
}
