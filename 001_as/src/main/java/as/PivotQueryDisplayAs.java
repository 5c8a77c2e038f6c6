package as;

import ds.DataServerException;
import ds.DecimalFormatter;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * A post-process to fill values in the pivot according to Display As
 * settings.
 * <p>
 * This will set % of row/column/total values, running totals and
 * comparisons against a base item.
 */

public class PivotQueryDisplayAs
    extends PivotPostProcess
    implements IAppConstants, IConstants
    {
    
    /**
     * Display As setting of the value field currently being processed.
     */
    
    private String fDisplayAs;
    
    /**
     * ds_id of the base field of the Display As.
     */
    
    private String fBaseField;
    
    /**
     * The row in the pivot fields for our base field.
     */
    
    private IRow fBaseFieldPivotField;
    
    /**
     * True if the base field is in the row area, false if it is in the column
     * area.
     */
    
    private boolean fBaseFieldInRowArea;
    
    /**
     * Name of the base field.
     */
    
    private String fBaseFieldName;
    
    /**
     * Interval function of the base field (can be null).
     */
    
    private String fBaseFieldIntervalFunction;
    
    /**
     * Column name of the base field (set if the base field is in the row area).
     */
    
    private String fBaseFieldColumnName;
    
    /**
     * Order of the base field within its area (the top field is order 0).
     */
    
    private int fBaseFieldOrder;
    
    /**
     * If Display As is a base-item-specific variant (difference, % difference, % of)
     * what is the specific base field item
     */
    
    private String fBaseItem;
    
    /**
     * True if the combination of fDisplayAs and fBaseField would be unsafe for
     * a calculated column, in which case calculated columns are skipped.
     */

    private boolean fUnsafeForCalculatedColumn;
    
    /**
     * The pass.
     * <p>
     * Pass 1: Accumulating totals, running totals and base item values.
     * <p>
     * Pass 2: Writing percentages and comparison results. Running totals and
     * comparisons against a relative base item need only pass 1.
     */
    
    private int fPass;
    
    /**
     * Row totals. There is one entry for each row in the pivot.
     */
    
    private BigDecimal[] fRowTotals;
    
    /**
     * Column totals. There is one entry for each column in the pivot.
     */
    
    private BigDecimal[] fColumnTotals;
    
    /**
     * For comparisons against a relative base item: the previous
     * value for each row in the pivot, keyed by array position.
     */
    
    private BigDecimal[] fRowPreviousValue;
    
    /**
     * For comparisons against a relative base item: the previous
     * value for each column in the pivot, keyed by array position.
     */
    
    private BigDecimal[] fColumnPreviousValue;
    
    /**
     * Overall grand total for % of total.
     */
    
    private BigDecimal fGrandTotal;
    
    /**
     * Running totals and base values keyed by a CSV tuple.
     * <p>
     * With the base field in the row area the key is the row area values other
     * than the base field plus the column offset. With the base field in the
     * column area it is the additional column heading labels other than the
     * base field plus the row offset. For running total by and % of total by
     * the key is the base field label.
     */
    
    private HashMap<String,BigDecimal> fRunningTotalsMap;
    
    /**
     * For running total by and % of total by: the last base field label seen,
     * per column (the row-area case uses entry 0).
     */
    
    private String[] fLastRunningTotalLabel;
    
    /**
     * A decimal formatter for a pivot with hundredths.
     */
    
    private DecimalFormatter fPivotPctFormatter = new DecimalFormatter( "#,##0.00%" );
    
    /**
     * A decimal formatter for a chart with ten thousandths.
     */
    
    private DecimalFormatter fChartPctFormatter = new DecimalFormatter( "#0.0000" );
    
    /**
     * True if running total in column fields are being skipped.
     */
    
    private boolean fSkipRunningTotalInColumn;
    
    /**
     * True if only running total in column fields are to be processed.
     */
    
    private boolean fOnlyRunningTotalInColumn;
    
    /**
     * Constructs a <CODE>PivotQueryDisplayAs</CODE>
     * 
     * @param transform
     *     PivotQueryTransform with which we're working
     * @param rows
     *     rows in the base query
     * @param table
     *     table of the base query
     * @param pivotFields
     *     the fields of the pivot
     * @param view
     *     the view in which the pivot is being displayed
     * @param pivotQuery
     *     pivot query providing support methods
     */
    
    public PivotQueryDisplayAs(
            PivotQueryTransform transform,
            RowSet rows,
            TableDescriptor table,
            RowSet pivotFields,
            View view,
            PivotQuery pivotQuery )
            throws QueryException
        {
        super( transform, rows, table, pivotFields, view, pivotQuery );
        }
    
    /**
     * Processes the rows
     */
    
    public void process()
            throws QueryException
        {
        for ( int i = 0; i < fPivotFields.size(); i++ )
            {
            IRow pivotField = fPivotFields.getRow( i );
            
            String area = pivotField.getValue( "area" );
            
            fDisplayAs = pivotField.getValue( "display_as" );
            
            // A blank or "normal" Display As leaves the value field untouched.
            if ( area.equals( "value" ) && 
                !StringUtil.empty( fDisplayAs ) &&
                !fDisplayAs.equals( "normal" ) &&
                !skip( fDisplayAs ) )
                processValueField( pivotField );
            }
        }
    
    /**
     * Processes one Display As field in the pivot.
     */
    
    private void processValueField( IRow pivotField )
            throws QueryException
        {
            // Gather information on the base field if needed, including
            // its row, name, interval function, the column name and the
            // order.
        
        fBaseField = pivotField.getValue( "base_field" );
        fBaseItem = pivotField.getValue( "base_item" );
        fBaseFieldPivotField = null;
        
        if ( baseFieldNeeded() && !StringUtil.empty( fBaseField ) )
            {
            getBaseFieldInfo();
            
            // A base field that is missing from the pivot fields leaves this value field's cells
            // unchanged.
            if ( fBaseFieldPivotField == null )
                return;
            }
        
            // Find out if Display As is "unsafe" for a calculated column field.
            // In this case we just want to skip calculated columns.
        
        fUnsafeForCalculatedColumn = unsafeForCalculatedColumn();
        
            // Remember the id of the field whose values we are processing
            
        String fieldId = pivotField.getUniqueId();
        
            // Build arrays of row totals, column totals, previous row values,
            // and previous column values.
        
        fRowTotals = bigDecimalArray( fRows.size() );
        // Every accumulator is rebuilt for each value field, so totals, previous values and labels
        // never carry over from one value field to the next.
        fColumnTotals = bigDecimalArray( fColumns.size() );
        // These arrays start as nulls, not zeros. A null entry means no earlier item has been seen
        // for that column or row, which makes the first item the base item and blanks it.
        fRowPreviousValue = new BigDecimal[fRows.size()];
        fColumnPreviousValue = new BigDecimal[fColumns.size()];
        fRunningTotalsMap = new HashMap<String,BigDecimal>();
        fLastRunningTotalLabel = new String[fColumns.size()];
        fGrandTotal = BigDecimal.ZERO;
        
        // Plain running totals and comparisons against "(previous)" or "(next)" finish in one
        // pass, because each cell needs only values already seen. The "%" running totals are not
        // in isRunningTotal, so they take two passes: pass 1 overwrites the cells with running
        // totals and leaves the final total in the accumulator, and pass 2 divides each cell by
        // it. Example for a column of 10, 20, 30: pass 1 writes 10, 30, 60 and leaves 60, and pass
        // 2 writes 0.166667, 0.500000 and 1.000000.
        int numberOfPasses =
            ( isRunningTotal( fDisplayAs ) || comparingAgainstBaseItem() && baseItemRelative() ) ?
                1 : 2;
        
            // Pass over each cell in the pivot in row and column order,
            // except if Base item is "(next)", in which case both loops occur in
            // reverse order.
        
        for ( fPass = 1; fPass <= numberOfPasses; fPass++ )
            {
            // With "(next)", rows are walked backwards here and columns are walked backwards in
            // processRow. The value remembered as "previous" in actionBaseItemRelative is then the
            // next item in display order. The reversal applies to every pass.
            if ( comparingAgainstBaseItem() &&
                 fBaseItem.equals( "(next)" ) )
                {
                for ( int x = fRows.size() - 1; x >= 0; x-- )
                    processRow( x, pivotField, fieldId );
                }
            else
                {
                for ( int x = 0; x < fRows.size(); x++ )
                    processRow( x, pivotField, fieldId );
                }
            }
        }
    
    /**
     * Process all cells in a row of the pivot (right to left if
     * Base Item is "(next)" and we are comparing against base item,
     * otherwise left to right)
     * 
     * @param x
     *     row offset
     * @param pivotField
     *     the field of type value that we are processing
     * @param fieldId
     *     unique id of the value field we are processing
     */

    private void processRow(
            int x,
            IRow pivotField,
            String fieldId)
            throws QueryException
        {
        IRow row = fRows.getRow( x );
        
        // When several value fields share the row area, each pivot row belongs to one value field,
        // identified by its ds_values label. Rows of other value fields are left alone.
        if ( fValuesFieldInRowArea && fValueAreaSize > 1 &&
            !row.getValue( "ds_values" ).equals( pivotField.getValue( "label" ) ) )
            return;
        
        if ( comparingAgainstBaseItem() &&
             fBaseItem.equals( "(next)" ) )
            {
            for ( int y = fColumns.size() - 1; y >= 0; y-- )
                processCell( x, y, fieldId );
            }
        else
            {
            for ( int y = 0; y < fColumns.size(); y++ )
                processCell( x, y, fieldId );
            }
        }
    
    /**
     * Process a pivot cell in the current pass.
     * 
     * @param x
     *     row offset
     * @param y
     *     column offset
     * @param fieldId
     *     unique id of the value field we are processing
     */
    
    private void processCell( 
            int x,
            int y,
            String fieldId )
            throws QueryException
        {
            // Columns holding the row area are not computed.
        
        if ( fColumns.get( y ).getAttachedMetaData( "area" ).equals( "row" ) )
            return;
        
            // If several value fields are shown in columns, skip the
            // columns belonging to other value fields.
            
        if ( !fValuesFieldInRowArea && fValueAreaSize > 1 &&
             !getColumnValueFieldId( y ).equals( fieldId ) )
            return;
        
            // Skip calculated columns for unsafe combinations.
        
        if ( fUnsafeForCalculatedColumn && isCalculatedColumn( y ) )
            return;
        
            // Do the action
            
        action( x, y );
        }
    
    /**
     * Does the actual work for a given Display As
     * 
     * @param x
     *     x offset
     * @param y
     *     y offset
     */
    
    private void action( int x, int y )
            throws QueryException
        {
            // Get column name and value. The value is a String to
            // deal with the possibility of it being null.
        
        String colName = fColumns.get( y ).getName();
        // Null cells become "" so the blank handling covers them too.
        String value = 
            StringUtil.nullToBlank( fRows.getRow( x ).getValue( colName ) );
        
            // Determine if we are in the subtotal row or the subtotal
            // column
        
        boolean totalsRow = isTotalsRow( fRows.getRow( x ) );
        boolean totalsColumn = isTotalsColumn( fColumns.get( y ) );
        
            // Do comparison against previous or next item if base item is relative
        
        if ( comparingAgainstBaseItem() &&
             baseItemRelative() )
            {
            // Relative comparisons handle blank cells themselves, so the blank rule below does not
            // apply to them.
            actionBaseItemRelative( x, y, colName, value, totalsRow, totalsColumn );
            return;
            }
        
        // Non-relative cases
        
        // Blank values are only zeroed for percentages of totals in pass 2
        
        if ( value.length() == 0 )
            {
            // Blanks become 0 only in pass 2, only for the "% of" row/column/total/total by
            // options, and only outside charts. Everywhere else they stay blank.
            if ( fPass == 2
                && isPercentOfTotal()
                && !fView.isViewTypeChart() )
                {
                setToZero( x, colName );
                }
            
            return;
            }
        
            // The remaining cases work on a BigDecimal value
        
        if ( fPass == 1 )
            action1( x, y, colName, new BigDecimal( value ), totalsRow, totalsColumn );
        else
            action2( x, y, colName, new BigDecimal( value ), totalsRow, totalsColumn );
        }
    
    /**
     * Does work for the first pass. In the first pass we:
     * <ul>
     * <li>Set up the row totals. There is one value in the row totals
     * array for each pivot row, starting at zero.
     * <li>Set up the column totals, using the same convention as described
     * above for row totals.
     * <li>Write running totals.
     * <li>Store any value to be used by difference/% difference from/% of
     * </ul>
     * 
     * @param x
     *     x offset
     * @param y
     *     y offset
     * @param colName
     *     name of the column
     * @param value
     *     previously retrieved value
     * @param totalsRow
     *     'true' if it's in the subtotal row
     * @param totalsColumn
     *     'true' if it's in the subtotal column
     */
    
    private void action1(
            int x,
            int y,
            String colName,
            BigDecimal value,
            boolean totalsRow,
            boolean totalsColumn )
            throws QueryException
        {
        IRow row = fRows.getRow( x );
        
        if ( fDisplayAs.equals( "% of row" ) )
            {
            // The totals column is left out so each detail value is counted once. The totals cell
            // is still divided in pass 2. Example: 25 and 75 with a total of 100 give 0.250000,
            // 0.750000 and 1.000000.
            if ( !totalsColumn )
                fRowTotals[x] = fRowTotals[x].add( value );
            }
        else if ( fDisplayAs.equals( "% of column" ) )
            {
            if ( !totalsRow )
                fColumnTotals[y] = fColumnTotals[y].add( value );
            }
        else if ( fDisplayAs.equals( "% of total" ) )
            {
            // The grand total sums detail cells only, leaving out every subtotal row and column.
            if ( !totalsRow && !totalsColumn )
                fGrandTotal = fGrandTotal.add( value );
            }
        else if ( fDisplayAs.equals( "running total in column" ) 
        ||        fDisplayAs.equals( "% running total in column" ) )
            {
            if ( totalsRow )
                return;
            
            // The column total slot doubles as the running accumulator. After pass 1 it holds the
            // column's sum over the non-total rows, which pass 2 uses as the divisor for "%
            // running total in column". Totals rows keep their original values.
            value = value.add( fColumnTotals[y] );
            
            row.setValue( colName, value.toPlainString() );
            
            fColumnTotals[y] = value;
            }
        else if ( fDisplayAs.equals( "running total in row" ) 
        ||        fDisplayAs.equals( "% running total in row" ) )
            {
            if ( totalsColumn )
                return;
            
            // Same as above, but along the row: totals columns keep their values, and fRowTotals
            // ends as the divisor for "% running total in row".
            value = value.add( fRowTotals[x] );
            
            row.setValue( colName, value.toPlainString() );
            
            fRowTotals[x] = value;
            }
        else if ( fDisplayAs.equals( "running total in" ) ||
                  fDisplayAs.equals( "% running total in" ) )
            {
            if ( fBaseFieldInRowArea )
                {
                    // Skip subtotals for lower levels of the row field
                
                if ( totalsRow && !subtotalMatchesBaseField( row ) )
                    return;
                
                // Only the base field is in the row area, so the running total simply runs down
                // each column.
                if ( fRowAreaSize <= 1 )
                    {
                    value = value.add( fColumnTotals[y] );
                    
                    row.setValue( colName, value.toPlainString() );
                    
                    fColumnTotals[y] = value;
                    }
                else
                    {
                    // Other row fields are present. The key blanks the base field's slot, so the
                    // total accumulates across base field items but restarts for each combination
                    // of the other row fields and for each column.
                    String tuple = getRowTuple( row, y );
                    BigDecimal d = fRunningTotalsMap.get( tuple );
                    
                    if ( d != null )
                        value = value.add( d );
                    
                    row.setValue( colName, value.toPlainString() );
                    
                    fRunningTotalsMap.put( tuple, value );
                    }
                }
            else
                {
                    // Skip subtotals for lower levels of the column field
                
                if ( totalsColumn && !subtotalMatchesBaseField( y ) )
                    return;
                
                // With a single column field the running total runs along the row. Otherwise it is
                // kept per tuple of the other column heading labels and the row.
                if ( fAdditionalColumnHeadingRows == 0 )
                    {
                    value = value.add( fRowTotals[x] );
                    
                    row.setValue( colName, value.toPlainString() );
                    
                    fRowTotals[x] = value;
                    }
                else
                    {
                    String tuple = getColumnTuple( x, y );
                    BigDecimal d = fRunningTotalsMap.get( tuple );
                    
                    if ( d != null )
                        value = value.add( d );
                    
                    row.setValue( colName, value.toPlainString() );
                    
                    fRunningTotalsMap.put( tuple, value );
                    }
                }
            }
        else if ( fDisplayAs.equals( "running total by" ) ||
                  fDisplayAs.equals( "% running total by" ) ||
                  fDisplayAs.equals( "% of total by" ) )
            {
            if ( fBaseFieldInRowArea )
                {
                    // On a row-area base field, handle subtotals in the row area if they
                    // are equal to or lower than our base field.
                
                if ( totalsRow && !subtotalLowerThanBaseField( row, fBaseFieldOrder ) )
                    return;     // Indifferent to subtotals higher than base field
                
                if ( !totalsRow && !totalsColumn )
                    {
                    // For the "by" variants the key is the base field label alone, so a label's
                    // total collects every cell with that label, across all columns and all other
                    // row fields. For "% of total by" the map only gathers each label's total, and
                    // the cell keeps its own value for pass 2 to divide.
                    String label = row.getValue( fBaseFieldColumnName );
                    
                    // Subtotal rows use the label of the last detail row seen, so they pick up the
                    // running total of the detail rows that come before them.
                    fLastRunningTotalLabel[0] = label;
                    
                    String key = label;
                    BigDecimal d = fRunningTotalsMap.get( key );
                    
                    if ( d != null )
                        value = value.add( d );
                    
                    fRunningTotalsMap.put( key, value );
                    
                    if ( !fDisplayAs.equals( "% of total by" ) )
                        row.setValue( colName, value.toPlainString() );
                    }
                else
                    {
                        // For running totals, write the running total of the last
                        // base field label. % of total by is written in the
                        // second pass.
                    
                    if ( !fDisplayAs.equals( "% of total by" ) )
                        {
                        // If no detail row has been seen yet, the key is null, nothing is found,
                        // and the subtotal keeps its value.
                        String key = fLastRunningTotalLabel[0];
                        
                        BigDecimal d = fRunningTotalsMap.get( key );
                        
                        if ( d != null )
                            row.setValue( colName, d.toPlainString() );
                        }
                    }
                }
            else
                {
                    // Base field is in the column area. A subtotal column at or
                    // below the base field accumulates into the column total.
                    
                if ( totalsColumn && !totalsRow && subtotalLowerThanBaseField( y, fBaseFieldOrder ) )
                    {
                    // A subtotal column at or below the base field keeps its own running total
                    // down that column, in its column total slot rather than in the label map.
                    value = value.add( fColumnTotals[y] );
                    
                    fColumnTotals[y] = value;
                    
                    if ( !fDisplayAs.equals( "% of total by" ) )
                        row.setValue( colName, value.toPlainString() );
                    
                    return;
                    }
                
                String label;
                
                if ( fAdditionalColumnHeadingRows == 0 )
                    label = fColumns.get( y ).getLabel();
                else
                    label = fPivotQuery.additionalColumnHeadingLabel( fTransform, fBaseFieldOrder, y );
                
                // In a totals row, only a column whose label matches the last detail label seen in
                // that column is processed; the other columns keep their values. In this branch
                // the last label is kept per column.
                if ( totalsRow &&
                     !totalsColumn &&
                     !StringUtil.nullToBlank( label ).equals( fLastRunningTotalLabel[y] ) )
                    return;
                
                if ( totalsRow || totalsColumn )
                    {
                        // For running totals, write the running total of the last
                        // base field label. % of total by is written in the
                        // second pass.
                    
                    if ( !fDisplayAs.equals( "% of total by" ) )
                        {
                        String key = fLastRunningTotalLabel[y];
                        
                        BigDecimal d = fRunningTotalsMap.get( key );
                        
                        if ( d != null )
                            row.setValue( colName, d.toPlainString() );
                        }
                    }
                else
                    {
                    fLastRunningTotalLabel[y] = label;
                    
                    String key = label;
                    BigDecimal d = fRunningTotalsMap.get( key );
                    
                    if ( d != null )
                        value = value.add( d );
                    
                    fRunningTotalsMap.put( key, value );
                    
                    if ( !fDisplayAs.equals( "% of total by" ) )
                        row.setValue( colName, value.toPlainString() );
                    }
                }
            }
        else if ( comparingAgainstBaseItem() )
            {
                // The base item was a label. Store the value whenever we
                // encounter that label.
            
            if ( fBaseFieldInRowArea )
                {
                    // Base field in row area
                
                if ( row.getFormattedValue( fBaseFieldColumnName ).equals( fBaseItem ) )
                    if ( fRowAreaSize <= 1 )
                        fColumnTotals[y] = value;
                    else
                        {
                        // With more row fields, the base value is stored under the tuple without
                        // the base field, so each combination of the other row fields and column
                        // gets its own base.
                        String tuple = getRowTuple( row, y );
                        fRunningTotalsMap.put( tuple, value );
                        }
                }
            else
                {
                    // Base field in column area
                
                if ( fAdditionalColumnHeadingRows == 0 )
                    {
                    // With a single column field there is one base value per row, held in the row
                    // total slot. Row-area items are compared by formatted value and column items
                    // by column label; fBaseItem must match that text exactly.
                    if ( fColumns.get( y ).getLabel().equals( fBaseItem ) )
                        fRowTotals[x] = value;
                    }
                else
                    if ( fPivotQuery.additionalColumnHeadingLabel( fTransform, fBaseFieldOrder, y ).equals( fBaseItem ) )
                        {
                        String tuple = getColumnTuple( x, y );
                        fRunningTotalsMap.put( tuple, value );
                        }
                }
            }
        else
            throw new QueryException( fDisplayAs + "is not a supported option for Display As" );
        }
    
    /**
     * Does work for the second pass. In the second pass we
     * <ul>
     * <li>Put % of row, % of column, % of total and % running totals in the grid.
     * <li>Put the difference-from, % difference-from or % of values against
     * a base item label.
     * </ul>
     * 
     * @param x
     *     x offset
     * @param y
     *     y offset
     * @param colName
     *     name of the column
     * @param value
     *     previously retrieved value
     * @param totalsRow
     *     'true' if it is in the subtotal row
     * @param totalsColumn
     *     'true' if it is in the subtotal column
     */
    
    private void action2(
            int x,
            int y,
            String colName,
            BigDecimal value,
            boolean totalsRow,
            boolean totalsColumn )
            throws QueryException
        {
        Row row = (Row) fRows.getRow( x );
        
        if ( fDisplayAs.equals( "% of row" ) ||
             fDisplayAs.equals( "% of column" ) ||
             fDisplayAs.equals( "% of total" ) ||
             fDisplayAs.equals( "% running total in row" ) ||
             fDisplayAs.equals( "% running total in column" ) ||
             fDisplayAs.equals( "% running total in" ) ||
             fDisplayAs.equals( "% running total by" ) ||
             fDisplayAs.equals( "% of total by" ) )
            {
            boolean divideByZero = false;
            BigDecimal newValue = BigDecimal.ZERO;
            
            if ( fDisplayAs.equals( "% of row" ) ||
                 fDisplayAs.equals( "% running total in row" ) )
                if ( fRowTotals[x].compareTo( BigDecimal.ZERO ) == 0 )
                    divideByZero = true;
                else
                    newValue = value.divide( fRowTotals[x], 6, RoundingMode.HALF_UP );
            else if ( fDisplayAs.equals( "% of column" ) ||
                      fDisplayAs.equals( "% running total in column" ) )
                if ( fColumnTotals[y].compareTo( BigDecimal.ZERO ) == 0 )
                    divideByZero = true;
                else
                    newValue = value.divide( fColumnTotals[y], 6, RoundingMode.HALF_UP );
            else if ( fDisplayAs.equals( "% running total in" ) )
                {
                BigDecimal d = BigDecimal.ZERO;
                String key;
                
                if ( fBaseFieldInRowArea )
                    {
                        // Subtotals for lower levels of the base field keep a
                        // zero divisor and are blanked.
                    
                    if ( !totalsRow || subtotalMatchesBaseField( row ) )
                        if ( fRowAreaSize <= 1 )
                            d = fColumnTotals[y];
                        else
                            {
                            key = getRowTuple( row, y );
                            d = fRunningTotalsMap.get( key );
                            }
                    }
                else
                    {
                        // Subtotals for lower levels of the base field keep a
                        // zero divisor and are blanked.
                    
                    if ( !totalsColumn || subtotalMatchesBaseField( y ) )
                        if ( fAdditionalColumnHeadingRows == 0 )
                            d = fRowTotals[x];
                        else
                            {
                            key = getColumnTuple( x, y );
                            d = fRunningTotalsMap.get( key );
                            }
                    }
                
                if ( d.compareTo( BigDecimal.ZERO ) == 0 )
                    divideByZero = true;
                else
                    newValue = value.divide( d, 6, RoundingMode.HALF_UP );
                }
            else if ( fDisplayAs.equals( "% running total by" ) ||
                      fDisplayAs.equals( "% of total by" ) )
                {
                // Subtotals above the base field span several labels and are blanked for "%
                // running total by" and "% of total by".
                if ( totalsRow &&
                     fBaseFieldInRowArea &&
                     !subtotalLowerThanBaseField( row, fBaseFieldOrder ) )
                    {
                    row.setValue( colName, "" );
                    return;
                    }
            
                if ( totalsColumn &&
                     !fBaseFieldInRowArea &&
                     !subtotalLowerThanBaseField( y, fBaseFieldOrder ) )
                    {
                    row.setValue( colName, "" );
                    return;
                    }
                
                BigDecimal d = BigDecimal.ZERO;
                String label;
                
                if ( fBaseFieldInRowArea )
                    {
                    if ( totalsRow )
                        label = fLastRunningTotalLabel[0];
                    else
                        {
                        label = row.getValue( fBaseFieldColumnName );
                        // Pass 2 visits cells in the same order as pass 1, so the last label is
                        // rebuilt the same way for the subtotal rows that follow.
                        fLastRunningTotalLabel[0] = label;
                        }
                    }
                else
                    {
                    if ( fAdditionalColumnHeadingRows == 0 )
                        label = fColumns.get( y ).getLabel();
                    else
                        label = fPivotQuery.additionalColumnHeadingLabel( fTransform, fBaseFieldOrder, y );
                    }
                
                String key = label;
                
                d = fRunningTotalsMap.get( key );
                
                // A label with no entry or a zero total gives a blank cell.
                if ( d == null || d.compareTo( BigDecimal.ZERO ) == 0 )
                    divideByZero = true;
                else
                    newValue = value.divide( d, 6, RoundingMode.HALF_UP );
                }
            else
                {
                if ( fGrandTotal.compareTo( BigDecimal.ZERO ) == 0 )
                    divideByZero = true;
                else
                    newValue = value.divide( fGrandTotal, 6, RoundingMode.HALF_UP );
                }
            
            // The column is marked as percent even when the cell ends up blank.
            markColumnAsPercent( y );
            
            if ( divideByZero )
                row.setValue( colName, "" );
            else
                {
                row.setValue( colName, newValue.toPlainString() );
                
                if ( fView.isViewTypePivot() )
                    row.setFormatter( colName, fPivotPctFormatter );
                else
                    row.setFormatter( colName, fChartPctFormatter );
                }
            }
        else if ( comparingAgainstBaseItem() )
            {
            // The base item was a label.
            
            BigDecimal d = BigDecimal.ZERO;
            boolean thisIsTheBaseItem = false;
            
            if ( fBaseFieldInRowArea )
                {
                // Subtotal rows for fields other than the base field have no base item of their
                // own and are blanked.
                if ( totalsRow && !subtotalMatchesBaseField( row ) )
                    {
                    row.setValue( colName, "" );
                    return;
                    }
                
                if ( row.getFormattedValue( fBaseFieldColumnName ).equals( fBaseItem ) )
                    {
                    thisIsTheBaseItem = true;
                    }
                else if ( fRowAreaSize <= 1 )
                    {
                    // If the base item never appeared in this column, d is still zero, so "%"
                    // variants blank the cell and "difference from" leaves it unchanged.
                    d = fColumnTotals[y];
                    }
                else
                    {
                    String tuple = getRowTuple( row, y );
                    BigDecimal dd = fRunningTotalsMap.get( tuple );
                    // A missing tuple means the base item did not appear for this combination of
                    // the other row fields, so it is treated as zero.
                    d = ( dd == null ) ? BigDecimal.ZERO : dd;
                    }
                }
            else
                {
                if ( totalsColumn && !subtotalMatchesBaseField( y ) )
                    {
                    row.setValue( colName, "" );
                    return;
                    }
                
                if ( fAdditionalColumnHeadingRows == 0 )
                    {
                    if ( fColumns.get( y ).getLabel().equals( fBaseItem ) )
                        thisIsTheBaseItem = true;
                    else
                        d = fRowTotals[x];
                    }
                else
                    {
                    if ( fPivotQuery.additionalColumnHeadingLabel( fTransform, fBaseFieldOrder, y ).equals( fBaseItem ) )
                        thisIsTheBaseItem = true;
                    else
                        {
                        String tuple = getColumnTuple( x, y );
                        
                        BigDecimal dd = fRunningTotalsMap.get( tuple );
                        
                        d = ( dd == null ) ? BigDecimal.ZERO : dd;
                        }
                    }
                }
            
            setValueForComparisonResult( thisIsTheBaseItem, y, colName, row, d, value );
            }
        }
    
    /**
     * For % of row/column/total and % of total by, sets a zero percentage
     * where a blank is, unless the view is a chart.
     * 
     * @param x
     *     row offset where a zero needs to be stored
     * @param colName
     *     column name
     */
    
    private void setToZero( int x, String colName )
            throws QueryException
        {
        Row row = (Row) fRows.getRow( x );
        
        row.setValue( colName, "0" );
        
        if ( fView.isViewTypePivot() )
            row.setFormatter( colName, fPivotPctFormatter );
        else
            row.setFormatter( colName, fChartPctFormatter );
        }
    
    /**
     * Processes a cell when comparing against the previous or next item
     * 
     * @param x
     *     row offset
     * @param y
     *     column offset
     * @param colName
     *     column name
     * @param valueStr
     *     unparsed field value from the row
     * @param totalsRow
     *     'true' if it is in a subtotals row
     * @param totalsColumn
     *     'true' if it is in a subtotals column
     */
    
    private void actionBaseItemRelative(
            int x,
            int y,
            String colName,
            String valueStr,
            boolean totalsRow,
            boolean totalsColumn )
            throws QueryException
        {
        Row row = (Row) fRows.getRow( x );
        
        BigDecimal d = BigDecimal.ZERO;
        boolean thisIsBaseItem = false;
        boolean valueIsBlank = false;
        BigDecimal value;
        
        // A blank cell still counts as an item. It is stored as zero and becomes the base for the
        // next item, so that item is blanked for the "%" variants and left unchanged for
        // "difference from".
        if ( valueStr.length() == 0 )
            {
            valueIsBlank = true;
            value = BigDecimal.ZERO;
            }
        else
            value = new BigDecimal( valueStr );
        
        if ( fBaseFieldInRowArea )
            {
                // On a row-area base field, blank subtotals for lower levels
                // of the row field
            
            if ( totalsRow && !subtotalMatchesBaseField( row ) )
                {
                row.setValue( colName, "" );
                return;
                }
            
            if ( fRowAreaSize <= 1 )
                {
                // With the base field as the only row field, items follow one another down the
                // column, so the previous value is kept per column.
                if ( fColumnPreviousValue[y] == null )
                    thisIsBaseItem = true;
                else
                    d = fColumnPreviousValue[y];
                
                fColumnPreviousValue[y] = value;
                }
            else
                {
                // With more row fields, the key blanks the base field and adds the column. The
                // "previous" item is then the preceding base field item within the same
                // combination of the other row fields.
                String tuple = getRowTuple( row, y );

                BigDecimal prev = fRunningTotalsMap.get( tuple );
                
                if ( prev == null )
                    thisIsBaseItem = true;
                else
                    d = prev;
                
                fRunningTotalsMap.put( tuple, value );
                }
            }
        else
            {
                // On a column-area base field, blank subtotals for lower levels
                // of the column field
            
            if ( totalsColumn && !subtotalMatchesBaseField( y ) )
                {
                row.setValue( colName, "" );
                return;
                }
            
            // With a single column field, items follow one another along the row, so the previous
            // value is kept per row.
            if ( fAdditionalColumnHeadingRows == 0 )
                {
                if ( fRowPreviousValue[x] == null )
                    thisIsBaseItem = true;
                else
                    d = fRowPreviousValue[x];
                
                fRowPreviousValue[x] = value;
                }
            else
                {
                String tuple = getColumnTuple( x, y );
                BigDecimal prev = fRunningTotalsMap.get( tuple );
                
                if ( prev == null )
                    thisIsBaseItem = true;
                else
                    d = prev;
                
                fRunningTotalsMap.put( tuple, value );
                }
            }
        
        // The blank cell itself is not written; only its zero is remembered for the next item.
        if ( valueIsBlank )
            return;
        
        setValueForComparisonResult( thisIsBaseItem, y, colName, row, d, value );
        }
    
    /**
     * If the base item is the current item, puts blank in the row column.
     * Otherwise:
     * <ul>
     * <li>For Difference from, compute the difference against base 
     * <li>For % Difference from, compute percentage against the base
     * <li>For % of, use the base value in the denominator, and this value in the
     * numerator
     * </ul>
     * 
     * @param thisIsBaseItem
     *     'true' if we are on the base item
     * @param y
     *     column offset
     * @param colName
     *     name of the column
     * @param row
     *     Row in progress
     * @param d
     *     base value
     * @param value
     *     'this' value
     */
    
    public void setValueForComparisonResult(
            boolean thisIsBaseItem,
            int y,
            String colName,
            Row row,
            BigDecimal d,
            BigDecimal value )
            throws QueryException
        {
        // The base item's own cell is always blanked, whichever comparison is chosen.
        if ( thisIsBaseItem )
            {
            row.setValue( colName, "" );
            return;
            }
        
        if ( fDisplayAs.equals( "difference from" ) )
            {
            // A base value of exactly zero is handled like a missing base item: the cell keeps its
            // original value instead of getting a difference.
            if ( d.compareTo( BigDecimal.ZERO ) == 0 )
                return;     // No base value: leave the cell as it is
            
            // d now holds the difference. The "%" branches below do not match this Display As, so
            // the difference is written as it is at the end.
            d = value.subtract( d );
            }
        
        if ( fDisplayAs.equals( "% difference from" ) )
            {
            markColumnAsPercent( y );

            if ( d.compareTo( BigDecimal.ZERO ) == 0 )
                {
                row.setValue( colName, "" );
                return;
                }
            
            // Example: a value of 120 against a base of 100 gives (120 - 100) / 100 = 0.200000,
            // kept to six decimals with half-up rounding.
            d = value.subtract( d ).divide( d, 6, RoundingMode.HALF_UP );
            
            if ( fView.isViewTypePivot() )
                row.setFormatter( colName, fPivotPctFormatter );
            else
                row.setFormatter( colName, fChartPctFormatter );
            }
        
        if ( fDisplayAs.equals( "% of" ) )
            {
            markColumnAsPercent( y );
            
            if ( d.compareTo( BigDecimal.ZERO ) == 0 )
                {
                row.setValue( colName, "" );
                return;
                }
            
            // Example: a value of 50 against a base of 200 gives 0.250000.
            d = value.divide( d, 6, RoundingMode.HALF_UP );
            
            if ( fView.isViewTypePivot() )
                row.setFormatter( colName, fPivotPctFormatter );
            else
                row.setFormatter( colName, fChartPctFormatter );
            }
        
        row.setValue( colName, d.toPlainString() );
        }
    
    /**
     * Gathers information on the base field:
     * <ul>
     * <li>The row in the pivot fields for that base field.
     * <li>The name of the base field
     * <li>The interval function of the base field, if any
     * <li>Whether the base field is in the row area or the column area
     * <li>The column name of the base field (if the base field is in the row
     * area)
     * <li>The order of the base field within its area. The top field
     * is order = 0.
     * </ul>
     */
    
    private void getBaseFieldInfo()
            throws QueryException
        {
        // Reset first, so a failed lookup is not mistaken for the base field of an earlier value
        // field.
        fBaseFieldPivotField = null;
        
        for ( int i = 0; i < fPivotFields.size(); i++ )
            {
            IRow field = fPivotFields.getRow( i );
            
            // If several fields share the ds_id, the last one wins.
            if ( field.getValue( "ds_id" ).equals( fBaseField ) )
                fBaseFieldPivotField = field;
            }
        
            // The base field is no longer in the pivot
        
        if ( fBaseFieldPivotField == null )
            return;
        
        fBaseFieldName = fBaseFieldPivotField.getValue( "name" );
        
        fBaseFieldIntervalFunction = fBaseFieldPivotField.getValue( "interval_function" );
        
        // With binning the interval function is dropped, so column matching goes by field name
        // alone.
        if ( fBaseFieldPivotField.getBooleanValue( "binning" ) )
            fBaseFieldIntervalFunction = null;
        
        fBaseFieldInRowArea = fBaseFieldPivotField.getValue( "area" ).equals( "row" );
        
        if ( fBaseFieldInRowArea )
            fBaseFieldColumnName = getBaseFieldColumnName();
        
        // "order" counts from 1 in the pivot fields but from 0 here. Example: order "2" becomes 1,
        // the second field of its area.
        fBaseFieldOrder = Integer.parseInt( fBaseFieldPivotField.getValue( "order" ) ) - 1;
        }
    
    /**
     * Returns the column name of the base field in the base query, matched by
     * field name and interval function.
     * 
     * @exception QueryException
     *     Base field not found
     */
    
    private String getBaseFieldColumnName()
            throws QueryException
        {
        for ( int i = 0; i < fColumns.size(); i++ )
            {
                // Get the "fullName" and "interval_function" attached metadata.
        
            String colFieldName = fColumns.get( i ).getAttachedMetaData( "fullName" );
            String colIntervalFunction = fColumns.get( i ).getAttachedMetaData( "interval_function" );
            
            // An empty interval function matches any column with the field name; the first
            // matching column is returned.
            if ( colFieldName != null )
                if ( colFieldName.equals( fBaseFieldName ) )
                    if ( StringUtil.empty( fBaseFieldIntervalFunction ) ||
                         fBaseFieldIntervalFunction.equals( colIntervalFunction ) )
                        return fColumns.get( i ).getName();
            }
        
        throw new QueryException( "Display As Field " + fBaseFieldName + " not found in pivot" );
        }
    
    /**
     * Returns the row area tuple for a value that is managed by row, where the
     * key consists of the values of all row area fields other than the base
     * field, plus the column number.
     * 
     * @param row
     *     row
     * @param y
     *     column offset
     */
    
    private String getRowTuple(
            IRow row,
            int y ) 
            throws QueryException
        {
        // The first fRowAreaSize columns are taken as the row area fields.
        String[] tuple = new String[fRowAreaSize + 1];        // Row area values, column
        
        for ( int i = 0; i < fRowAreaSize; i++ )
            {
            String fieldName = fColumns.get( i ).getAttachedMetaData( "fullName" );
            String intervalFunction = fColumns.get( i ).getAttachedMetaData( "interval_function" );
            String colName = fColumns.get( i ).getName();
            
            if ( fieldName != null )
                if ( fieldName.equals( fBaseFieldName ) )
                    if ( StringUtil.empty( fBaseFieldIntervalFunction ) ||
                            fBaseFieldIntervalFunction.equals( intervalFunction ) )
                        {
                        // The base field's slot is blanked so that all of its items share one key.
                        // Example: row fields Region and Month, with Month as the base, at column
                        // 3 give the parts "East", "" and "3".
                        tuple[i] = "";    // base field value
                        continue;
                        }
            
            tuple[i] = StringUtil.nullToBlank( row.getValue( colName ) );
            }
        
        tuple[fRowAreaSize] = String.valueOf( y );      // column #
        
        return StringUtil.joinCSV( tuple );

        }
    
    /**
     * Returns the column area tuple for a value that is managed by column,
     * where the key consists of all additional column heading labels except
     * for the base field, plus the column label (unless it is the base field),
     * plus the row number.
     * 
     * @param x
     *     row number
     * @param y
     *     column number
     */
    
    private String getColumnTuple(
            int x,
            int y )
            throws QueryException
        {
        // There is one slot per additional heading row, one for the column label, and one for the
        // row number.
        String[] tuple = new String[fAdditionalColumnHeadingRows + 1 + 1];
        
        for ( int colHeadRow = 0; colHeadRow < fAdditionalColumnHeadingRows; colHeadRow++ )
            if ( colHeadRow == fBaseFieldOrder )
                tuple[colHeadRow] = "";
            else
                tuple[colHeadRow] = fPivotQuery.additionalColumnHeadingLabel( fTransform, colHeadRow, y );
        
        // When the base field's order equals the number of additional heading rows, its level is
        // the column label itself, and that label is blanked. Example: two extra heading rows and
        // base order 2 give label0, label1, "" and the row number.
        if ( fAdditionalColumnHeadingRows == fBaseFieldOrder )
            tuple[fAdditionalColumnHeadingRows] = "";
        else
            tuple[fAdditionalColumnHeadingRows] = fColumns.get( y ).getLabel();
        
        tuple[fAdditionalColumnHeadingRows + 1] = String.valueOf( x );
        
        return StringUtil.joinCSV( tuple );
        }
    
    /**
     * Returns whether the Display As is a percent of row, column, total,
     * or total by.
     */
    
    private boolean isPercentOfTotal()
        {
        // Used for the blank-to-zero rule; running totals and base item comparisons are not
        // included.
        return fDisplayAs.equals( "% of row" ) ||
               fDisplayAs.equals( "% of column" ) ||
               fDisplayAs.equals( "% of total" ) ||
               fDisplayAs.equals( "% of total by" );
        }
    
    /**
     * Returns whether the Display As is difference from, % difference
     * from, or % of one field item.
     */
    
    private boolean comparingAgainstBaseItem()
        {
        return comparingAgainstBaseItem( fDisplayAs );
        }
    
    /**
     * Returns whether the parameter is difference from, % difference
     * from, or % of one field item.
     */
    
    public static boolean comparingAgainstBaseItem( String displayAs )
        {
        return displayAs.equals( "difference from" ) ||
               displayAs.equals( "% difference from" ) ||
               displayAs.equals( "% of" );
        }
    
    /**
     * Returns whether a base field is needed for the use of Display As
     */
    
    private boolean baseFieldNeeded()
        {
        return fDisplayAs.equals( "running total in" ) ||
               fDisplayAs.equals( "running total by" ) ||
               fDisplayAs.equals( "% running total in" ) ||
               fDisplayAs.equals( "% running total by" ) ||
               fDisplayAs.equals( "% of total by" ) ||
               comparingAgainstBaseItem();
        }
    
    /**
     * Returns whether the base item is relative to the current item (previous
     * item or next item) rather than being an absolute item name. Such
     * comparisons are processed in one pass.
     */
    
    private boolean baseItemRelative()
        {
        return fBaseItem.equals( "(previous)" ) || fBaseItem.equals( "(next)" );
        }
    
    /**
     * Returns whether the parameter is a Display As that puts
     * out a percentage.
     */
    
    public static boolean isPercent( String displayAs )
        {
        return displayAs.equals( "% of row" ) ||
               displayAs.equals( "% of column" ) ||
               displayAs.equals( "% of total" ) ||
               displayAs.equals( "% running total in" ) ||
               displayAs.equals( "% running total by" ) ||
               displayAs.equals( "% running total in column" ) ||
               displayAs.equals( "% running total in row" ) ||
               displayAs.equals( "% of total by" ) ||
               displayAs.equals( "% difference from" ) ||
               displayAs.equals( "% of" );
        }
    
    /**
     * Creates a BigDecimal array filled with zeros
     * 
     * @param size
     *     size of the array
     */
    
    private BigDecimal[] bigDecimalArray( int size )
        {
        // Zero-filled so sums can start with add. The previous-value arrays stay null instead,
        // because null there means no item has been seen yet.
        BigDecimal[] arr = new BigDecimal[size];
        
        for ( int i = 0; i < arr.length; i++ )
            arr[i] = BigDecimal.ZERO;
        
        return arr;
        }
    
    /**
     * Returns whether the parameter is a running total Display As.
     * 
     * @param displayAs
     *     Display As to be checked
     */
    
    protected static boolean isRunningTotal( String displayAs )
        {
        // The "%" variants are excluded because they need the second pass.
        return displayAs.equals( "running total in" ) ||
                displayAs.equals( "running total in column" ) ||
                displayAs.equals( "running total in row" ) ||
                displayAs.equals( "running total by" );
        }
    
    /**
     * Returns 'true' if the subtotal field for this row is the same
     * as our base field
     * 
     * @param row
     *     Row to be checked
     */
    
    private boolean subtotalMatchesBaseField( IRow row )
        {
        String subtotalFieldId = ((Row) row).getAttachedMetaData( "subtotal_field_id" );
        
        if ( subtotalFieldId == null )
            return false;
        
        return subtotalFieldId.equals( fBaseFieldPivotField.getUniqueId() );
        }
    
    /**
     * Returns 'true' if the subtotal field for this row is at or lower
     * in the row area than our base field.
     * 
     * @param row
     *          Row to be checked
     * @param baseFieldIndex
     *            index within row area of our base field
     */
    
    private boolean subtotalLowerThanBaseField( IRow row, int baseFieldIndex )
            throws QueryException
        {
        // "At or lower" means an index at or after the base field's order; subtotals of higher
        // fields give smaller indexes.
        return subtotalFieldIndex( row ) >= baseFieldIndex;
        }
    
    /**
     * Returns 'true' if the subtotal field for this column in the pivot is the same
     * as our base field
     * 
     * @param y
     *     column offset to be checked
     */
    
    private boolean subtotalMatchesBaseField( int y )
        {
        FieldDescriptor field = fColumns.get( y );
        
        String subtotalFieldId = field.getAttachedMetaData( "subtotal_field_id" );
        
        if ( subtotalFieldId == null )
            return false;
        
        return subtotalFieldId.equals( fBaseFieldPivotField.getUniqueId() );
        }
    
    /**
     * Returns the index, among the table fields of the column area of the
     * pivot, of the subtotal field of our column, or -1 if there is none.
     * 
     * @param y
     *     Column offset whose field is to be checked
     */
    
    private int subtotalFieldIndex( int y )
        throws QueryException
        {
        FieldDescriptor field = fColumns.get( y );
        
        String subtotalFieldId = field.getAttachedMetaData( "subtotal_field_id" );
        
        // Non-subtotal columns give -1, so subtotalLowerThanBaseField is false for any base order
        // of zero or more.
        if ( subtotalFieldId == null )
            return -1;
                /*
                 * Traverse the table fields of the "column" area of the pivot
                 * fields in order.
                 */
        int index = 0;
        
        // Only column-area table fields are counted, in pivot field order.
        for ( int i = 0; i < fPivotFields.size(); i++ )
            {
            IRow r = fPivotFields.getRow( i );
            
            if ( r.getValue( "area" ).equals( "column" ) )
                if ( r.getValue( "type" ).equals( "table_field" ) )
                    {
                    if ( r.getUniqueId().equals( subtotalFieldId ) )
                        return index;
                    
                    index++;
                    }
            }
        
        return -1;
        }
    
    /**
     * Returns 'true' if the subtotal field for this column
     * in the pivot is at or lower in the column area than our base field.
     * 
     * @param y
     *            column offset
     * @param baseFieldOrder
     *            index within column area of our base field
     */
    
    private boolean subtotalLowerThanBaseField( int y, int baseFieldOrder )
            throws QueryException
        {
        return subtotalFieldIndex( y ) >= baseFieldOrder;
        }
    
    /**
     * Marks a column as holding percentages.
     * 
     * @param y
     *     column number
     */
    
    private void markColumnAsPercent(int y)
            throws QueryException
        {
        try
            {
            fColumns.get( y ).putAttachedMetaData( "percent", "yes" );
            }
        catch ( DataServerException e )
            {
            // Wrapped so that callers only have to deal with QueryException.
            throw new QueryException( e );
            }
        }
    
    /**
     * Returns 'true' if this is a situation in which the Display As and a
     * calculated column cannot work together because doing so would produce
     * meaningless results.
     * <p>
     * Without a base field, this is 'true' for % of row, % of total,
     * running total in row and % running total in row. With a base field, it
     * is 'true' unless:
     * <ul>
     * <li>the base field is in the row area, or
     * <li>Display As is in relation to a base item
     * </ul>
     */
    
    private boolean unsafeForCalculatedColumn()
        {
        if ( fBaseFieldPivotField != null )
            {
            // A row-area base field and base item comparisons count as safe with calculated
            // columns.
            boolean safe =
                fBaseFieldInRowArea ||
                comparingAgainstBaseItem();
            
            return !safe;
            }
            
        return fDisplayAs.equals( "% of row" ) ||
               fDisplayAs.equals( "% of total" ) ||
               fDisplayAs.equals( "running total in row" ) ||
               fDisplayAs.equals( "% running total in row" );
        }
    
    /**
     * Sets flag indicating whether running total in column is being skipped.
     * 
     * @param skipRunningTotalInColumn
     *     'true'/'false'
     */
    
    public void setSkipRunningTotalInColumn( boolean skipRunningTotalInColumn )
        {
        fSkipRunningTotalInColumn = skipRunningTotalInColumn;
        }

    /**
     * Returns whether running total in column is being skipped.
     */
    
    public boolean isSkipRunningTotalInColumn()
        {
        return fSkipRunningTotalInColumn;
        }
   
    /**
     * Sets flag indicating whether ONLY running total in column is being allowed
     * through.
     * 
     * @param onlyRunningTotalInColumn
     *     'true'/'false'
     */
    
    public void setOnlyRunningTotalInColumn( boolean onlyRunningTotalInColumn )
        {
        fOnlyRunningTotalInColumn = onlyRunningTotalInColumn;
        }

    /**
     * Returns whether ONLY running total in column is being allowed.
     */
    
    public boolean isOnlyRunningTotalInColumn()
        {
        return fOnlyRunningTotalInColumn;
        }
    
    /**
     * Returns whether we should skip this Display As, because running total in
     * column is being skipped, or because only running total in column is
     * wanted and this is something else.
     * 
     * @param displayAs
     *     Display As being processed
     */
    
    private boolean skip( String displayAs )
        {
        boolean runningTotalInColumn =
            displayAs.equals( "running total in column" ) ||
            displayAs.equals( "% running total in column" );
        
        // If both flags are set, every Display As is skipped; if neither is set, nothing is
        // skipped.
        return isSkipRunningTotalInColumn() && runningTotalInColumn ||
               isOnlyRunningTotalInColumn() && !runningTotalInColumn;
        }
    }
