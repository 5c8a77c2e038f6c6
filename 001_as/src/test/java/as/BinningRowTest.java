/*
 * Each test builds a BinningRow from a row holding binning_* column values, sets its data type
 * (and range where the bins need one), then checks three things: the bin count, the labels of the
 * generated choices, and the bin index that findProperBinForValue picks. Some tests also pass a
 * choice's name to Condition.addBinCondition and check the SQL it produces for MySQL and its bound
 * values. The labels helper calls generateChoiceList before reading the list, and the drill-down
 * tests make that call themselves before getChoiceList.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ds.ChoiceList;
import ds.Condition;
import ds.DBSQL;
import ds.Row;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.Date;

import org.junit.jupiter.api.Test;

class BinningRowTest {

    /**
     * Seconds in a day: age breaks are written in seconds, and the age test multiplies by 1000 to
     * get milliseconds for Date.
     */
    private static final long DAY = 86400;

    /** A binning read from a stored row holding the given binning_* columns. */
    private static BinningRow binning(String... columns) throws Exception {
        Row row = new Row(new TableDescriptor());
        // Turned off before the values are set, so the binning_* names are accepted on a row built
        // from a new TableDescriptor.
        row.setFieldNameValidation(false);
        // The arguments alternate name and value, so an odd count would index past the end at
        // columns[i + 1].
        for (int i = 0; i < columns.length; i += 2) {
            row.setValue(columns[i], columns[i + 1]);
        }
        return new BinningRow(row);
    }

    private static String[] labels(BinningRow binning) throws Exception {
        binning.generateChoiceList();
        ChoiceList choices = binning.getChoiceList();
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).getLabel();
        }
        return labels;
    }

    @Test
    void userDefinedBinsWithOpenEndsGetLabelsAndValues() throws Exception {
        // Breaks and labels are each one string of quoted, comma-separated items; there are four
        // labels for the four bins.
        BinningRow binning = binning("binning_type", "user defined",
                "binning_breaks", "\"0\",\"100\",\"200\"",
                "binning_labels", "\"Low\",\"\",\"High\",\"Top\"",
                "binning_first_open", "true", "binning_last_open", "true");
        binning.setDataType("int");

        // Three breaks make two closed bins; the open ends add one below and one above.
        assertEquals(4, binning.getN());
        // A blank label is replaced by the bounds of its bin.
        assertArrayEquals(new String[] {"Low", "0 - 100", "High", "Top"}, labels(binning));
        // -5 lies below the first break, so it goes to the open bin 0; 99 falls in 0 - 100 (bin
        // 1); 250 lies above 200 and goes to the open top bin 3, skipping High (100 - 200).
        assertEquals(0, binning.findProperBinForValue("-5"));
        assertEquals(1, binning.findProperBinForValue("99"));
        assertEquals(3, binning.findProperBinForValue("250"));
    }

    @Test
    void aBreakFallsInTheBinOfItsInclusiveEnd() throws Exception {
        // The two binnings differ only in which end of a bin includes its break.
        BinningRow lowEnd = binning("binning_type", "user defined",
                "binning_breaks", "\"0\",\"100\",\"200\"", "binning_inclusive_of", "low end");
        BinningRow highEnd = binning("binning_type", "user defined",
                "binning_breaks", "\"0\",\"100\",\"200\"", "binning_inclusive_of", "high end");
        lowEnd.setDataType("int");
        highEnd.setDataType("int");

        // With the low end inclusive, 100 starts the bin 100 - 200 (index 1); with the high end
        // inclusive, it ends 0 - 100 (index 0).
        assertEquals(1, lowEnd.findProperBinForValue("100"));
        assertEquals(0, highEnd.findProperBinForValue("100"));
        // Closed ends keep values outside the breaks out of every bin.
        assertEquals(-1, lowEnd.findProperBinForValue("200"));
        assertEquals(-1, highEnd.findProperBinForValue("0"));
    }

    @Test
    void linearBinsSplitTheRangeIntoEqualWidths() throws Exception {
        BinningRow binning = binning("binning_type", "linear", "binning_n", "4");
        binning.setDataType("decimal");
        // Width (9.5 - 1.5) / 4 = 2, giving the four labels below.
        binning.setRange("1.5", "9.5");

        assertArrayEquals(new String[] {"1.5 - 3.5", "3.5 - 5.5", "5.5 - 7.5", "7.5 - 9.5"}, labels(binning));
        assertEquals(0, binning.findProperBinForValue("1.5"));
        // The top of the range lands in the last bin, not outside all of them.
        assertEquals(3, binning.findProperBinForValue("9.5"));
    }

    @Test
    void aSingleLinearBinHoldsTheRangeAndDrillsDownToOneCondition() throws Exception {
        BinningRow binning = binning("binning_type", "linear", "binning_n", "1");
        binning.setDataType("int");
        binning.setRange("1", "9");

        assertArrayEquals(new String[] {"1 - 9"}, labels(binning));
        // 9, the top of the range, still falls in the single bin.
        assertEquals(0, binning.findProperBinForValue("9"));
        String key = binning.getChoiceList().get(0).getName();
        // The only bin yields just a lower bound, with no upper one.
        assertEquals("`amount` >= ?", Condition.addBinCondition(null, "amount", key).toSQLString(new DBSQL("mysql")));
    }

    @Test
    void divergingBinsAreCentredOnTheNeutralValue() throws Exception {
        BinningRow binning = binning("binning_type", "diverging", "binning_n", "3", "binning_neutral", "0");
        binning.setDataType("int");
        binning.setRange("-3", "9");

        // The labels fit a range widened to ±9 around 0 (9 is the larger distance from neutral),
        // split into three bins of width 6, so the middle bin -3 - 3 is centred on 0.
        assertArrayEquals(new String[] {"-9 - -3", "-3 - 3", "3 - 9"}, labels(binning));
    }

    @Test
    void ageBinsHoldDatesByTheirAgeAndDrillDownOnDates() throws Exception {
        // Breaks at 0, 30 and 60 days, in seconds, with an open bin above 60 days.
        BinningRow binning = binning("binning_type", "user defined", "binning_age", "true",
                "binning_breaks", "\"0\",\"" + 30 * DAY + "\",\"" + 60 * DAY + "\"",
                "binning_last_open", "true");
        binning.setDataType("datetime");
        binning.setTimeZone("UTC");
        long now = System.currentTimeMillis();
        String fortyDaysAgo = StringUtil.stringFromDate(new Date(now - 40 * DAY * 1000), "UTC");

        // 40 days old lies between the 30- and 60-day breaks, so it goes in bin 1.
        assertEquals(1, binning.findProperBinForValue(fortyDaysAgo));

        binning.generateChoiceList();
        String key = binning.getChoiceList().get(1).getName();
        Condition condition = Condition.addBinCondition(null, "opened", key);
        // An age from 30 to 60 days is a date from 60 to 30 days ago.
        assertEquals("`opened` <= ? AND `opened` > ?", condition.toSQLString(new DBSQL("mysql")));
        // The values come in SQL order: first the bound for <= (30 days ago), then the bound for >
        // (60 days ago).
        String[] dates = condition.getValueArray("mysql");
        // now was taken before the condition was built, so the results are rounded to whole days
        // to absorb the elapsed time.
        assertEquals(30, Math.round((now - StringUtil.dateFromString(dates[0], "UTC").getTime()) / 1000.0 / DAY));
        assertEquals(60, Math.round((now - StringUtil.dateFromString(dates[1], "UTC").getTime()) / 1000.0 / DAY));
    }

    @Test
    void anOpenBinDrillsDownToOneConditionAndAClosedBinToTwo() throws Exception {
        // Bin 0 is the open one below 0; bin 1 is 0 - 100.
        BinningRow binning = binning("binning_type", "user defined",
                "binning_breaks", "\"0\",\"100\"", "binning_first_open", "true");
        binning.setDataType("int");
        binning.generateChoiceList();
        String open = binning.getChoiceList().get(0).getName();
        String closed = binning.getChoiceList().get(1).getName();

        assertEquals("`amount` < ?", Condition.addBinCondition(null, "amount", open).toSQLString(new DBSQL("mysql")));
        Condition condition = Condition.addBinCondition(null, "amount", closed);
        assertEquals("`amount` >= ? AND `amount` < ?", condition.toSQLString(new DBSQL("mysql")));
        // The closed bin binds its low bound, then its high one.
        assertArrayEquals(new String[] {"0", "100"}, condition.getValueArray("mysql"));
    }
}
