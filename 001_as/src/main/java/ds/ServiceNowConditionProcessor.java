/*
 * Rewrites a condition tree before it is sent to the data source. processCondition walks every
 * predicate, adjusting some in place (duration values, operator swaps, date bounds) and recording
 * others in a map that pairs them with OR trees to take their place. A second pass then splices
 * those replacements into the tree. While walking it also keeps the SQL text of
 * compare-to-another-field operators and the variables used, which callers read back through the
 * getters after processing. The variable set is reset on each call, but the compare-to fields keep
 * their values from earlier calls.
 */
package ds;

import as.BusinessServiceFilter;
import as.ServiceNowOperator;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to tweak or eliminate part or all of the condition that it appears to
 * refer to.
 */
public class ServiceNowConditionProcessor implements IConstants
{

    /**
     * SQL text of the last compare-to-another-field operator seen; later predicates overwrite
     * earlier ones, and it stays null when none is seen.
     */
    private String fCompareToAnotherField;
    private String fCompareToAnotherTextField;

    private StringSet fVariableInCondition;
    /**
     * Used when turning date durations into concrete bound values.
     */
    private TimeZone fDataSourceTimeZone;

    public ServiceNowConditionProcessor(TimeZone dataSourceTimeZone)
    {
        fDataSourceTimeZone = dataSourceTimeZone;
    }

    public Condition processCondition(Condition condition)
            throws ParseException, JSONException, DataServerException
    {
        Condition processedCondition;
        fVariableInCondition = new StringSet();

        // Replacements are only collected during the walk, so no operand list is changed while it
        // is being iterated.
        HashMap<Condition,Condition> replacements = new HashMap<Condition,Condition>();
        processCondition(condition, replacements);

        processedCondition = processConditionReplacements(condition, replacements);

        return processedCondition;
    }

    /**
     * Process replacement conditions
     * @param condition
     * @param replacements
     * @return
     */
    private Condition processConditionReplacements(Condition condition, HashMap<Condition,Condition> replacements)
    {

        // With nothing to replace, the original tree comes back untouched.
        if (replacements.size() == 0) {
            return condition;
        }
        Condition replacement;
        // Each replacement needs a full walk from the root; a root replacement becomes the new
        // root that later walks start from.
        for (Condition c : replacements.keySet()) {
            replacement = replacements.get(c);
            condition = processConditionReplacement(condition, null, c, replacement);
        }

        return condition;

    }

    private Condition processConditionReplacement(Condition condition, LogicalCondition parent, Condition conditionToReplace, Condition replacement)
    {

        // Matching is by identity, not equals. Inside a parent, the old operand is removed and the
        // replacement is appended at the end, so operand order can change.
        if (condition == conditionToReplace) {
            if (parent == null) {
                return replacement;
            } else {
                ConditionList list = parent.getOperands();
                list.remove(condition);
                parent.addOperand(replacement);
                return condition;
            }
        }

        if (condition instanceof LogicalCondition) {
            // A snapshot is iterated because the recursive call may remove and add operands of
            // this very node.
            Condition[] arr = ((LogicalCondition)condition).getOperands().toArray(new Condition[0]);
            for (Condition c : arr) {
                processConditionReplacement(c, (LogicalCondition)condition, conditionToReplace, replacement);
            }
        }

        return condition;

    }

    private void processCondition(Condition condition, HashMap<Condition,Condition> replacements)
            throws ParseException, JSONException, DataServerException
    {

        // Predicates are leaves; every other node is treated as a LogicalCondition and its
        // operands are visited.
        if (condition instanceof PredicateCondition) {
            processPredicateCondition((PredicateCondition)condition, replacements);
            return;
        }

        for (Condition c : ((LogicalCondition)condition).getOperands()) {
            processCondition(c, replacements);
        }

    }

    private void processPredicateCondition(PredicateCondition condition, HashMap<Condition,Condition> replacements)
            throws ParseException, JSONException, DataServerException
    {

        // Duration values arrive as whole seconds; each is scaled to milliseconds and formatted as
        // a UTC date string, so "60" becomes the string for 60,000 ms after the epoch. A
        // non-numeric value makes Long.valueOf throw.
        if (condition.getFieldDatatype().equals("duration")) {
            String[] arr = condition.getValueArray("servicenow");
            for (int i=0 ; i < arr.length ; i++) {
                arr[i] = StringUtil.stringFromDateUTC(new Date(Long.valueOf(arr[i]) * 1000));
            }
            condition.setValueArray(arr);
        }

        // Becomes a plain BELONGS_TO carrying a business-service filter built from an empty JSON
        // object.
        if (condition.getOperator().equals(ServiceNowOperator.BELONGS_TO_ANY_BUSINESS_SERVICE)) {
            condition.setOperator(ServiceNowOperator.BELONGS_TO);
            BusinessServiceFilter dataSourceFunction = new BusinessServiceFilter(new JSONObject("{}"));
            condition.setDataSourceFunction(dataSourceFunction);
        }

        // DURING becomes BETWEEN over the data-source time zone values, and the upper bound is
        // pulled back one second, for example midnight becoming 23:59:59 of the previous day, so
        // the start of the next period falls outside the range.
        if (condition.getOperator().equals(Operator.DURING)) {
            condition.setOperator(Operator.BETWEEN);
            String[] arr = condition.getValueArray("servicenow", fDataSourceTimeZone);
            // end the range one second before the upper bound
            Date date = StringUtil.dateFromStringUTC(arr[1]);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.SECOND, -1);
            date = cal.getTime();
            arr[1] = StringUtil.stringFromDateUTC(date);
            condition.setValueArray(arr);
        }

        // Only the four to-date durations are rewritten, into "less than start OR greater than
        // end"; clones carry the new operators so the original predicate stays the key for the
        // identity match.
        if (condition.getOperator().equals(Operator.NOT_DURING)) {
            Duration d = condition.getDuration();
            // these durations are split into "before start OR after end"
            if (d.equals(Duration.THIS_YEAR_TO_DATE) ||
                    d.equals(Duration.LAST_YEAR_TO_DATE) ||
                    d.equals(Duration.THIS_QUARTER_TO_DATE) ||
                    d.equals(Duration.LAST_QUARTER_TO_DATE)) {
                PredicateCondition p1 = condition.clone();
                p1.setOperator(Operator.LT);
                String[] v = new String[1];
                v[0] = p1.getValueArray("servicenow", fDataSourceTimeZone)[0];
                p1.setValueArray(v);
                PredicateCondition p2 = condition.clone();
                p2.setOperator(Operator.GT);
                v = new String[1];
                v[0] = p2.getValueArray("servicenow", fDataSourceTimeZone)[1];
                p2.setValueArray(v);
                LogicalCondition notDuring = new LogicalCondition(p1, Operator.OR, p2);
                replacements.put(condition, notDuring);
            }
        }


        // Only FULL_MONTHS switches to BETWEEN here; its values are left unchanged.
        if (condition.getOperator().equals(Operator.DURING_LAST)) {
            Duration d = condition.getDuration();
            if (d.equals(Duration.FULL_MONTHS)) {
                condition.setOperator(Operator.BETWEEN);
            }
        }


        // IN values containing a comma are split out. A lone such value just turns the operator
        // into EQ. Otherwise each gets its own EQ clone, and the rest stay in one IN clone, for
        // example IN ["a,b","c","d"] becoming (EQ "a,b") OR (IN ["c","d"]). Lists without commas
        // are left alone.
        if (condition.getOperator().equals(Operator.IN)) {

            String[] arr = condition.getValueArray("servicenow");
            StringArray operandsWithComma = new StringArray();
            StringArray operandsWithoutComma = new StringArray();

            for (String operand : arr ) {
                if (operand.contains(",")) {
                    operandsWithComma.add(operand);
                } else {
                    operandsWithoutComma.add(operand);
                }
            }

            if (operandsWithComma.size() > 0) {

                if (arr.length == 1) {
                    condition.setOperator(Operator.EQ);
                } else {

                    ConditionList list = new ConditionList();

                    for (String operand : operandsWithComma) {
                        PredicateCondition predicate = condition.clone();
                        predicate.setOperator(Operator.EQ);
                        String[] v = new String[1];
                        v[0] = operand;
                        predicate.setValueArray(v);
                        list.add(predicate);
                    }

                    if (operandsWithoutComma.size() > 0) {
                        PredicateCondition predicate = condition.clone();
                        predicate.setValueArray(operandsWithoutComma.toArray());
                        list.add(predicate);
                    }

                    Condition replacement = LogicalCondition.or(list);
                    replacements.put(condition, replacement);
                }
            }

        }

        // Records the operator's SQL text for callers to read after processing.
        if (condition.getOperator().isCompareToAnotherField()) {
            setCompareToAnotherField(condition.getOperator().toSQLString());
        }

        if (condition.getOperator().isCompareToAnotherTextField()) {
            setCompareToAnotherTextField(condition.getOperator().toSQLString());
        }

        // Gathers every non-empty variable named in the tree; the set is rebuilt on each call to
        // the public processCondition.
        if (!StringUtil.empty(condition.getVariable())) {
            fVariableInCondition.add(condition.getVariable());
        }

    }


    public String getCompareToAnotherField()
    {
        return fCompareToAnotherField;
    }

    public StringSet getVariableInCondition()
    {
        return fVariableInCondition;
    }

    private void setCompareToAnotherField(String compareToAnotherField)
    {
        fCompareToAnotherField = compareToAnotherField;
    }

    public void setCompareToAnotherTextField(String compareToAnotherTextField)
    {
        fCompareToAnotherTextField = compareToAnotherTextField;
    }

    public String getCompareToAnotherTextField()
    {
        return fCompareToAnotherTextField;
    }

}
