/*
 * Checks the day_of_week choices of DatetimeChoice by joining each choice's order, name and label
 * into one string, expecting Sunday first.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ds.ChoiceDescriptor;
import ds.ChoiceList;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class DatetimeChoiceTest {

    @Test
    void dayOfWeekChoicesRunFromSundayToSaturday() throws Exception {
        Locale locale = Locale.getDefault();
        // US makes the short day names English; the finally block restores the previous default
        // for the tests after this one.
        Locale.setDefault(Locale.US);
        try {
            ChoiceList choices = new DatetimeChoice("day_of_week").getChoiceList();

            StringBuilder days = new StringBuilder();
            for (ChoiceDescriptor choice : choices) {
                days.append(choice.getOrder()).append('=').append(choice.getName())
                    .append(':').append(choice.getLabel()).append(' ');
            }
            assertEquals("1=1:Sun 2=2:Mon 3=3:Tue 4=4:Wed 5=5:Thu 6=6:Fri 7=7:Sat ", days.toString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
