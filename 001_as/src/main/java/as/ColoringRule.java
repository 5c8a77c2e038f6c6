/*
 * Holds a binning rule together with three per-bin style lists: text colors, background colors and
 * font weights. A rule is built either from a stored as_coloring_rule row or from request
 * parameters of the same names. In both cases each list arrives as one CSV string that is split on
 * load. updateColoringRule writes the base binning values and the three lists back to a row as
 * joined CSV. validate adds to the base checks that, for user defined rules, each list has exactly
 * one entry per bin.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.text.MessageFormat;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;

/**
 * This class represents a coloring rule.
 */
public class ColoringRule extends BinningRow implements IAppConstants, IConstants {

    /**
     * Each pattern takes the actual list size and then the expected bin count; with 2 colors for 3
     * bins the message reads Incorrect number of colors "2" != "3".
     */
    private static final String INCORRECT_NUMBER_OF_COLORS = "Incorrect number of colors \"{0,number,integer}\" != \"{1,number,integer}\"";
    private static final String INCORRECT_NUMBER_OF_BGCOLORS = "Incorrect number of background colors \"{0,number,integer}\" != \"{1,number,integer}\"";
    private static final String INCORRECT_NUMBER_OF_FONT_WEIGHTS = "Incorrect number of font weights \"{0,number,integer}\" != \"{1,number,integer}\"";

    private StringArray fColors;
    private StringArray fBgColors;
    private StringArray fFontWeights;

    public ColoringRule(IRow coloringRule) throws QueryException {
        super(coloringRule);
        setColors(coloringRule.getValue("binning_colors"));
        setBgColors(coloringRule.getValue("binning_bgcolors"));
        setFontWeights(coloringRule.getValue("binning_font_weights"));
    }

    public ColoringRule(Processor processor, HttpServletRequest request) throws QueryException {
        super(processor, request);
        setColors(processor.getParameter(request, "binning_colors"));
        setBgColors(processor.getParameter(request, "binning_bgcolors"));
        setFontWeights(processor.getParameter(request, "binning_font_weights"));
    }

    /**
     * Only the "user defined" type is checked here. Colors, background colors and font weights are
     * compared in that order against getN(), so the first list with the wrong size is the one
     * reported.
     */
    public void validate(String dataType) throws DataServerException, NumberFormatException, ParseException {
        super.validate(dataType);
        String type = getType();
        if (type.equals("user defined")) {
            int n = getN();
            StringArray colors = getColors();
            StringArray bgColors = getBgColors();
            StringArray fontWeights = getFontWeights();
            if (colors.size() != n)
                throw new QueryException(MessageFormat.format(INCORRECT_NUMBER_OF_COLORS, colors.size(), n), null);
            if (bgColors.size() != n)
                throw new QueryException(MessageFormat.format(INCORRECT_NUMBER_OF_BGCOLORS, bgColors.size(), n), null);
            if (fontWeights.size() != n)
                throw new QueryException(MessageFormat.format(INCORRECT_NUMBER_OF_FONT_WEIGHTS, fontWeights.size(), n), null);
        }
    }

    public void updateColoringRule(IRow coloringRule) throws QueryException {
        // applyToRow writes the values kept by the base class. The three lists follow, turned back
        // into CSV so the row holds the same format the row constructor reads.
        applyToRow(coloringRule);
        coloringRule.setValue("binning_colors",
                getColorsCSV());
        coloringRule.setValue("binning_bgcolors",
                getBgColorsCSV());
        coloringRule.setValue("binning_font_weights",
                getFontWeightsCSV());
    }

    public void setColors(StringArray colors) {
        fColors = colors;
    }
    /**
     * Splits one CSV line into the list; together with getColorsCSV() this is the load and save
     * pair used with stored rows and request parameters.
     */
    public void setColors(String line) {
        fColors = new StringArray(StringUtil.splitCSV(line));
    }
    public StringArray getColors() throws QueryException {
        return fColors;
    }
    public String getColorsCSV() throws QueryException  {
        return StringUtil.joinCSV(fColors);
    }

    public void setBgColors(StringArray colors) {
        fBgColors = colors;
    }
    public void setBgColors(String line) {
        fBgColors = new StringArray(StringUtil.splitCSV(line));
    }
    public StringArray getBgColors() throws QueryException  {
        return fBgColors;
    }
    public String getBgColorsCSV() throws QueryException  {
        return StringUtil.joinCSV(fBgColors);
    }

    /**
     * Replaces the font weights with the given list as is, with no CSV parsing.
     */
    public void setFontWeighs(StringArray fontWeights) {
        fFontWeights = fontWeights;
    }
    public void setFontWeights(String line) {
        fFontWeights = new StringArray(StringUtil.splitCSV(line));
    }
    public StringArray getFontWeights() throws QueryException  {
        return fFontWeights;
    }
    public String getFontWeightsCSV() throws QueryException  {
        return StringUtil.joinCSV(fFontWeights);
    }
}
