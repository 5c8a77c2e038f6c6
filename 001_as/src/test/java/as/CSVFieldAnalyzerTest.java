/*
 * The tests feed semicolon-separated CSV text through CSVFileReader into CSVFieldAnalyzer. They
 * then compare the type and number pattern found for each column, in column order.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CSVFieldAnalyzerTest {

    private static CSVFieldAnalyzer analyze(String csv) throws Exception {
        CSVFileReader reader = new CSVFileReader(
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "UTF-8", ";", true);
        CSVFieldAnalyzer analyzer = new CSVFieldAnalyzer(reader);
        analyzer.analyzeFields();
        return analyzer;
    }

    @Test
    void integersCodesAndDecimalsGetTheirTypes() throws Exception {
        CSVFieldAnalyzer analyzer = analyze(
                "id;zip;price;phone\n"
                + "1;02134;$1,234.50;212 555-1212\n"
                + "2;10001;(99);212 555-1313\n");

        // The zip codes stay varchar (02134 has a leading zero), and so does the phone; $1,234.50
        // and (99) still read as decimals.
        assertArrayEquals(new String[] {"int", "varchar", "decimal", "varchar"}, analyzer.getTypes().toArray());
        // $1,234.50 shows both the grouping comma and the decimal dot, so price is Sure; the ids 1
        // and 2 show neither, giving NotSure.
        assertArrayEquals(new String[] {"NotSure;#,###.#", "", "Sure;#,###.#", ""}, analyzer.getPatterns().toArray());
    }

    @Test
    void theDecimalSeparatorIsTakenFromTheValuesThatShowIt() throws Exception {
        CSVFieldAnalyzer analyzer = analyze(
                "comma;either;mixed\n"
                + "1,5;1,234;1,5\n"
                + "2.000,25;12.5%;1.25\n"
                + "-3;7;2\n");

        // "1,234" reads either way, "12.5%" only with a decimal dot; "1,5" and "1.25" disagree.
        assertArrayEquals(new String[] {"decimal", "decimal", "varchar"}, analyzer.getTypes().toArray());
        // 2.000,25 fixes the comma column to a dot for grouping and a comma for decimals.
        assertArrayEquals(new String[] {"Sure;#.###,#", "Sure;#,###.#", ""}, analyzer.getPatterns().toArray());
    }
}
