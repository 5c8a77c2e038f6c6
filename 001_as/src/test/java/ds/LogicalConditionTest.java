/*
 * Checks how LogicalCondition writes nested AND/OR trees of PredicateCondition as MySQL with ?
 * placeholders, the order of the bound values, the flattening of nested operands that share an
 * operator, and how Condition.addCondition spreads an added term through an OR.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogicalConditionTest {

    /**
     * Column names come out in backticks for this dialect, as each expected string shows.
     */
    private static final DBSQL MYSQL = new DBSQL("mysql");

    @Test
    void anOrInsideAnAndIsBracketedAndItsValuesFollowTheOperands() {
        Condition condition = new LogicalCondition(
                new PredicateCondition("status", Operator.EQ, "paid"), Operator.AND,
                new LogicalCondition(new PredicateCondition("amount", Operator.LT, "0"), Operator.OR,
                        new PredicateCondition("amount", Operator.GT, "100")));

        assertEquals("`status` = ? AND (`amount` < ? OR `amount` > ?)", condition.toSQLString(MYSQL));
        // Values follow the operands left to right, so the nested OR's two values come after
        // "paid".
        assertArrayEquals(new String[] {"paid", "0", "100"}, condition.getValueArray("mysql"));
    }

    @Test
    void operandsWithTheSameOperatorAreFlattened() {
        LogicalCondition condition = new LogicalCondition(
                new LogicalCondition(new PredicateCondition("a", "1"), Operator.AND, new PredicateCondition("b", "2")),
                Operator.AND, new PredicateCondition("c", "3"));

        // The inner AND is merged into the outer one, giving three operands instead of two.
        assertEquals(3, condition.getOperands().size());
        assertEquals("`a` = ? AND `b` = ? AND `c` = ?", condition.toSQLString(MYSQL));
    }

    @Test
    void aTermIsAndedIntoEachOperandOfADeepOr() {
        Condition deepOr = new LogicalCondition(
                new LogicalCondition(new PredicateCondition("a", "1"), Operator.AND, new PredicateCondition("b", "2")),
                Operator.OR, new PredicateCondition("c", "3"));

        // With true passed, as here, t = 4 is joined to each OR operand: the AND gains it as a
        // third term, and the lone c becomes (c AND t).
        Condition condition = Condition.addCondition(deepOr, new PredicateCondition("t", "4"), true);

        assertEquals("(`a` = ? AND `b` = ? AND `t` = ?) OR (`c` = ? AND `t` = ?)", condition.toSQLString(MYSQL));
    }
}
