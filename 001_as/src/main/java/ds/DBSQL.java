/*
 * Generates SQL text for one database dialect, chosen at construction from the given name or from
 * the data server's setting, with mysql as the fallback. The only state is fRdbms, which the
 * mysql(), oracle() and similar predicates read, and every builder consults them for quoting,
 * functions, row limits and date arithmetic. Table builders turn TableDescriptor and
 * FieldDescriptor data into CREATE, ALTER, DROP and index statements through tableFields,
 * tableField, getDBType and keys. createSelect is the main query path: select list (plain or
 * grouped), FROM with left joins, WHERE via the condition's toSQLString(this), GROUP BY, ORDER BY,
 * then a dialect-specific row limit. Comparison and time-window fragments write ? placeholders for
 * values and duration counts, so parameters must be bound in the order the text places them.
 */
package ds;

import as.TextTemplate;

/**
 * This class contains the SQL commands that data server issues.
 *
 * <strong>Important:</strong>  Make sure that you test any changes you make against <u>all</u> RDBMS.<p>
 */
@SuppressWarnings("ALL")
public class DBSQL implements IConstants {
    private final static String DB_VARCHAR     = "varchar";

    private final static String DB_TEXT        = "text";

    private final static String DB_LONGTEXT    = "longtext";

    private final static String DB_DATETIME    = "datetime";

    private final static String DB_INT         = "int";

    private final static String DB_BIGINT      = "bigint";

    private final static String DB_DECIMAL     = "decimal";

    private final static String DB_BINARY      = "varbinary";

    /**
     * Column size that getDBType uses for any field type it does not recognize, which gives
     * varchar(40).
     */
    private final static String DEFAULT_VARCHAR_SIZE = "40";
    
    /**
     * Back-quote delimiter that addIdentifierQuotes uses for mysql and msaccess; the double quote
     * below serves every other dialect.
     */
    private final static char   IDENTIFIER_BACK_QUOTE = '`';

    private final static char   IDENTIFIER_DOUBLE_QUOTE = '"';

    private final static char   IDENTIFIER_SINGLE_QUOTE = '\'';

    /**
     * Set once by the constructor and never null afterwards, so every predicate below can call
     * equals or startsWith on it directly. The predicates compare exact lower-case names, except
     * cdata, which matches any value that starts with cdata_.
     */
    private String fRdbms;   // E.g, mysql, mssql, oracle, db2, informix, postgresql
    
    /**
     * Same as passing null: the dialect comes from the data server, or is mysql when the data
     * server reports none.
     */
    public DBSQL() {
        this(null);
    }

    /**
     * An explicit name is stored as given with no check. A name that matches no predicate leaves
     * the dialect branches unchosen; createSelect, for example, then adds no row limit, and
     * addIdentifierQuotes falls back to double quotes.
     */
    public DBSQL(String rdbms) {
        if (rdbms == null) {
            // Retrieve the rdbms from the data server.  Default to mysql if not available.
            rdbms = DataServer.getSystemRdbms();
            if (rdbms == null) {
                rdbms = "mysql";
            }
        }
        fRdbms = rdbms;
    }

    /**
     * The catalog name is written as given, without the identifier quotes that the table builders
     * below apply.
     */
    public String createDatabase(String catalog) {
        return "CREATE DATABASE IF NOT EXISTS " + catalog;
    }

    /**
     * Create the DDL to create a table in Cirrostratus.
     *
     * @param td table to create
     */
    @SuppressWarnings("SameParameterValue")
    public String createTable(TableDescriptor td) {
        // keys(td) supplies the closing parenthesis of the column list, so it must stay last. On
        // mysql, columns a (primary key, int) and b give CREATE TABLE `t`(\n`a` int not null,\n`b`
        // ... null,\n PRIMARY KEY (`a`)).
        String sql = "CREATE TABLE " + addIdentifierQuotes(td.getName()) + "(\n" + tableFields(td.getFieldList())
                + keys(td);
        return sql;
    }

    /**
     * Same text as createTable with IF NOT EXISTS added, so running it against a table that
     * already exists leaves that table as it is.
     */
    public String createTableIfNotExists(TableDescriptor td) {
        return "CREATE TABLE IF NOT EXISTS " + addIdentifierQuotes(td.getName()) + "(\n"
                + tableFields(td.getFieldList())
                + keys(td);
    }

    /**
     * Unlike the other two create builders, this one closes the column list itself and adds no
     * PRIMARY KEY or INDEX clause, so only the column definitions from tableFields are created.
     */
    public String createUserTableIfNotExists(TableDescriptor td) {
        return "CREATE TABLE IF NOT EXISTS " + addIdentifierQuotes(td.getName()) + "(\n"
                + tableFields(td.getFieldList()) + ")\n";
    }

    /**
     * Builds one ALTER TABLE with comma-separated ADD or MODIFY column clauses, followed by ADD
     * INDEX clauses. oldTd describes the table as it is now and decides, field by field, whether a
     * column or an index already exists; with oldTd null every insertable field is added as new.
     */
    public String alterTable(TableDescriptor td, TableDescriptor oldTd) {
        return "ALTER TABLE " + addIdentifierQuotes(td.getName()) + "\n" + modifyTableFields(td.getFieldList(), oldTd)
                + modifyKeys(td.getFieldList(), oldTd);
    }

    /**
     * Emits the trailing constraint clauses and the closing parenthesis of CREATE TABLE: the
     * primary key first, if there is one, then one unnamed INDEX for each field that is a
     * reference field or has a key. Each clause starts with a comma, which relies on tableFields
     * having written at least one column before it.
     */
    private String keys(TableDescriptor td) {
        String sql = "";
        FieldDescriptor pkey = td.getPrimaryKey();
        if (pkey != null) {
            sql += ",\n PRIMARY KEY (" + addIdentifierQuotes(pkey.getName()) + ")";
        }
        for (FieldDescriptor field : td.getFieldList()) {
            if (field.isReferenceField() || field.hasAKey()) {
                sql += ",\n INDEX (" + addIdentifierQuotes(field.getName()) + ")";
            }
        }
        sql += ")";

        return sql;
    }

    /**
     * Create the DDL to drop a Cirrostratus table.
     */
    @SuppressWarnings("SameParameterValue")
    public String dropTable(TableDescriptor td) {
        // IF EXISTS makes dropping a table that is not there a no-op instead of an error.
        return "DROP TABLE IF EXISTS " + addIdentifierQuotes(td.getName());
    }

     /**
     * Create the DDL to truncate a Cirrostratus table.
     */
    @SuppressWarnings("SameParameterValue")
    public String truncateTable(TableDescriptor td) {
        return "TRUNCATE TABLE " + addIdentifierQuotes(td.getName());
    }

    /**
     * Create the SQL to copy every row of one table into another; with create, the other table is
     * created from the copied rows.
     */
    public String copyRows(TableDescriptor from, TableDescriptor to, boolean create) {
        // INSERT INTO ... SELECT * copies columns by position, so the target's columns must line
        // up with the source's. With create, the new table takes its columns from the selected
        // rows instead.
        return (create ? "CREATE TABLE " + addIdentifierQuotes(to.getName()) + " AS" : "INSERT INTO " + addIdentifierQuotes(to.getName()))
                + " SELECT * FROM " + addIdentifierQuotes(from.getName());
    }

    /**
     * Joins tableField for each field with ',\n' between entries and nothing after the last, so
     * keys can append clauses with their own leading commas. An empty list gives an empty string.
     */
    private String tableFields(FieldDescriptorArray fields) {

        String s = "";

        int len = fields.size();
        for (int i = 0; i < len; i++) {
            FieldDescriptor f = fields.get(i);
            s += tableField(f);
            if (i < len - 1) {
                s += ",\n";
            }
        }

        return s;
    }

    /**
     * Chooses ADD or MODIFY for each field by looking its name up in oldTd. Separators follow the
     * first flag rather than the loop index, because skipped fields would otherwise leave stray
     * commas; fields [x (not insertable), a, b] give MODIFY a...,\nADD b... with no leading comma.
     */
    private String modifyTableFields(FieldDescriptorArray fields, TableDescriptor oldTd) {

        String s = "";
        boolean first = true;

        // Alter each existing field
        for (FieldDescriptor f : fields) {

            if (!f.isInsertable()) {
                // A synthetic field
                continue;
            }

            // A field counts as existing only when oldTd is present and holds a field of the same
            // name; MODIFY then restates the whole column definition, type and nullability
            // included.
            boolean exists = ((oldTd != null) && (oldTd.getField(f.getName()) != null));
            // Existing columns whose names start with ds_ are left untouched, while a ds_ column
            // that oldTd lacks is still added.
            if (exists && f.getName().startsWith("ds_")) {
                // Don't try to alter ds_* fields
                continue;
            }

            if (first) {
                first = false;
            } else {
                s += ",\n";
            }

            if (exists) {
                s += "MODIFY " + tableField(f);
            } else {
                s += "ADD " + tableField(f);
            }
        }

        return s;
    }

    /**
     * Adds an index only where the new descriptor asks for one and the old one did not. A
     * reference field gets ADD INDEX when it is new or was not a reference field before; a keyed
     * field gets one when it is new or had no key before. Indexes are only added here, never
     * dropped. Each clause starts with ',\n' so it can follow the column clauses in alterTable.
     */
    private String modifyKeys(FieldDescriptorArray fields, TableDescriptor oldTd) {

        String s = "";

        // Alter each existing field
        for (int i = 0; i < fields.size(); i++) {
            FieldDescriptor field = fields.get(i);
            if (field.isReferenceField()) {
                boolean exists = ((oldTd != null) && (oldTd.getField(field.getName()) != null));
                // The short-circuit on !exists guards the second getField lookup, which would
                // otherwise run against a null oldTd or return null for a missing field.
                if (!exists || !oldTd.getField(field.getName()).isReferenceField()) {
                    s += ",\n ADD INDEX (" + addIdentifierQuotes(field.getName()) + ")";
                }
            } else if (field.hasAKey()) {
                boolean exists = ((oldTd != null) && (oldTd.getField(field.getName()) != null));
                if (!exists || !oldTd.getField(field.getName()).hasAKey()) {
                    s += ",\n ADD INDEX (" + addIdentifierQuotes(field.getName()) + ")";
                }
            }
        }

        return s;
    }

    /**
     * Renders one column as quoted name, SQL type and nullability. ds_id, ds_created, ds_updated
     * and any primary key are NOT NULL; every other column is created nullable, since nothing else
     * in the descriptor is read here to ask for NOT NULL.
     */
    private String tableField(FieldDescriptor fd) {

        String s = addIdentifierQuotes(fd.getName()) + " " + getDBType(fd);
        if (fd.getName().equals("ds_id") || fd.getName().equals("ds_created") || fd.getName().equals("ds_updated") ||
                fd.isPrimaryKey()) {
            s += " not null";
        } else {
            s += " null";
        }

        return s;
    }


    /**
     * Maps the descriptor's type name to a column type, testing names in order and returning on
     * the first match. Size drives some choices: a varchar of size 10000 becomes text, 70000
     * becomes longtext, 255 stays varchar(255), and an int of size 10 or more becomes bigint. Any
     * other type name falls through to varchar(40).
     */
    private String getDBType(FieldDescriptor fd) {

        // Names are compared with equals on this value, so a null type from the descriptor throws
        // a NullPointerException here.
        String type = fd.getType();

        // Precision and scale come from the descriptor: size 10 and scale 2 give decimal(10,2).
        if (type.equals("decimal")) {
            return "decimal(" + fd.getSize() + "," + fd.getScale() + ")";
        }

        // Reference fields always get varchar(32), whatever size the descriptor declares.
        if (type.equals("reference")) {
            return "varchar(32)";
        }

        if (type.equals("choice")) {
            return "varchar(256)";
        }

        if (type.equals("varchar")) {
            int size = fd.getSize();
            // Both thresholds are exclusive: a size of exactly 64000 stays text and exactly 8192
            // stays varchar(8192).
            if (size > 64000) {
                return "longtext";
            } else if (size > 8192) {
                return "text";
            } else {
                return "varchar(" + size + ")";
            }
        }

        // A duration is always stored as bigint, whatever its declared size.
        if (type.equals("duration")) {
            return "bigint";
        }

        if (type.equals("int")) {
            // Sizes up to 9 stay int; from 10 upward bigint is chosen.
            if (fd.getSize() > 9) {
                return "bigint";
            } else {
                return "int";
            }
        }

        if (type.equals("datetime")) {
            return "datetime";
        }

        if (type.equals("varbinary")) {
            return "varbinary(" + fd.getSize() + ")";
        }

        // Reached for choice-free types not matched above, using the class default size.
        return "varchar(" + DEFAULT_VARCHAR_SIZE + ")";
    }

    /**
     * Builds a parameterized delete that tests every given field for equality, joined with AND;
     * table t with [a, b] on mysql gives DELETE FROM `t` WHERE `a` = ? AND `b` = ?. Values bind in
     * field order. WHERE is always written, so fields should hold at least one name.
     */
    public String createDelete(String table, String[] fields) {

        String s = "DELETE FROM " + addIdentifierQuotes(table) + " WHERE ";

        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                s += " AND ";
            }
            s = s + addIdentifierQuotes(fields[i]) + " = ?";
        }

        return s;
    }

    /**
     * The column list and the matching VALUES list of ? marks grow in the same loop, so their
     * counts always agree; [a, b] on mysql gives INSERT INTO `t`(`a`,`b`) VALUES (?,?).
     */
    public String createInsert(String table, String[] fields) {

        String s = "INSERT INTO " + addIdentifierQuotes(table) + "(";
        String values = "(";

        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                s += ",";
                values += ",";
            }
            s = s + addIdentifierQuotes(fields[i]);
            values += "?";
        }

        s += ") VALUES " + values + ")";

        return s;
    }

    /**
     * @return String query that contains the select, from, where, group by, order by and limit parts.
     */
    public String createSelect(QueryDefinition queryDefinition) throws QueryException {

        // Assembles the query in clause order: select list and FROM, WHERE, GROUP BY, ORDER BY,
        // then the row limit. Each branch below starts s with the literal SELECT, which
        // createMSLimit and createInformixLimit rely on when they splice text in after its first
        // six characters.
        String s;

        // Grouped queries and queries with an explicit select list both take their FROM from the
        // query's from list, joins included; a query with neither selects every column of the base
        // table.
        if (queryDefinition.isGroupByQuery()) {
            s = createSelectListForGroupByQuery(queryDefinition.getSelectList(), queryDefinition.isAllDataPoints());
            s += createFromList(queryDefinition.getFromList());
        } else if (queryDefinition.getSelectList() != null) {
            s = createSelectList(queryDefinition.getSelectList());
            s += createFromList(queryDefinition.getFromList());
        } else {
            s = "SELECT *";
            // The default alias follows the table name so that alias-qualified names in the WHERE
            // and ORDER BY clauses refer to this table.
            s = s + " FROM " + addIdentifierQuotes(queryDefinition.getTableName());
            s = s + " " + addIdentifierQuotes(queryDefinition.getDefaultTableAlias());
        }

        s += createWhere(queryDefinition.getCondition());

        // With all data points requested, the grouping columns still lead the select list but no
        // GROUP BY is written, because the aggregate items were written as raw columns and every
        // source row is returned.
        if (queryDefinition.isGroupByQuery() && !queryDefinition.isAllDataPoints()) {
            if (informix()) {
                // Informix groups by column numbers instead of expressions.
                String groupByList = createGroupByColumnNumbers(queryDefinition.getSelectList());
                // The list is empty when every item is an aggregate; GROUP BY is then left out
                // rather than written with nothing after it.
                if (! StringUtil.empty(groupByList)) {
                    s += " GROUP BY " + groupByList;
                }
            } else {
                // withAliases is false so GROUP BY repeats exactly the expressions written into
                // the select list, without their aliases.
                String groupByList = createGroupByFieldList(queryDefinition.getSelectList(), false);
                if (! StringUtil.empty(groupByList)) {
                    s += " GROUP BY " + groupByList;
                }
            }
        }

        s += createOrderBy(queryDefinition);

        // Each dialect matches at most one of these limit styles, since the predicates test
        // distinct names, and a limit of -1 leaves the query unchanged in all of them. mysql,
        // postgresql, sqlite and cdata append LIMIT n; the others rewrite the statement.
        if (mysql() || postgresql() || sqlite() || cdata()) {
            s += createMySQLLimit(queryDefinition.getLimit());
        }
        if (oracle()) {
            // Wrapping the finished query, ORDER BY included, in an outer SELECT means ROWNUM is
            // counted over rows that are already sorted.
            s = createOracleLimit(s, queryDefinition.getLimit());
        }
        if (msaccess() || mssql() || cirro() || dataDirectCloud()) {
            s = createMSLimit(s, queryDefinition.getLimit());
        }
        if (db2()) {
            s = createDB2Limit(s, queryDefinition.getLimit());
        }
        if (informix()) {
            s = createInformixLimit(s, queryDefinition.getLimit());
        }

        // Logged after all dialect rewriting, so the log shows the exact text that is returned.
        DataServer.logDebug("SQL: " + s);

        return s;
    }

    /**
     * Writes each item as its field or expression followed by its quoted alias, comma-separated;
     * on mysql an item with table alias t, column name and alias n becomes SELECT `t`.`name` `n`.
     */
    private String createSelectList(SelectList selectList) {

        String s = "SELECT ";

        for (int i = 0; i < selectList.size(); i++) {
            SelectListItem item = selectList.get(i);

            if (i > 0) {
                s += ", ";
            }

            s += getFieldSQLExpression(item.getTableAlias(), item.getColumnName(), item.getExpression())
                    + " " + addAliasQuotes(item.getAlias());
        }

        return s;
    }

    /**
     * Emits the base table first and each further table as a LEFT JOIN on leftAlias.leftForeignKey
     * = alias.primaryKey. For three tables, one opening parenthesis is written up front and closed
     * before the third join: FROM (t0 a0 LEFT JOIN t1 a1 ON ...) LEFT JOIN t2 a2 ON .... With
     * dataDirectCloud the parentheses are left out and the joins are written flat.
     */
    private String createFromList(FromList fromList) {

        String s = " FROM ";

        // For one or two tables size - 2 is zero or less, so no parenthesis is written; four
        // tables get two.
        for (int i = 0; i < fromList.size() - 2; i++) {
            s += dataDirectCloud() ? "" : "(";
        }

        for (int i = 0; i < fromList.size(); i++) {
            FromListItem item = fromList.get(i);

            // The first join needs no closing parenthesis, because the nesting opens around the
            // base table and the first join together.
            if (i == 1) {
                s += " LEFT JOIN ";
            }

            if (i > 1) {
                s += (dataDirectCloud() ? "" : ")") + " LEFT JOIN ";
            }

            // The base table carries no ON clause; only the tables after it do, each joined to the
            // alias its item names as the left table.
            s = s + addIdentifierQuotes(item.getTableName()) + " " + addIdentifierQuotes(item.getAlias());

            if (i > 0) {
                s = s +  " ON " + addIdentifierQuotes(item.getLeftTableAlias()) + "." +
                        addIdentifierQuotes(item.getLeftForeignKey()) + " = " +
                        addIdentifierQuotes(item.getAlias()) + "." +
                        addIdentifierQuotes(item.getPrimaryKey());
            }
        }

        return s;
    }

    /**
     * Lists all grouping expressions first, each with its alias, then one expression per aggregate
     * item in select-list order; that order is what lets Informix group by column numbers 1 to k.
     * With allDataPoints the aggregate items are written as plain columns, so each source row
     * comes back unaggregated.
     */
    private String createSelectListForGroupByQuery(SelectList selectList, boolean allDataPoints) {

        boolean first = true;
        String s = "SELECT ";

        // Add expressions for grouping functions

        String groupByList = createGroupByFieldList(selectList, true);
        // first is cleared only when grouping text was written, so the first aggregate gets no
        // leading comma when nothing is grouped.
        if (! StringUtil.empty(groupByList)) {
            s += groupByList;
            first = false;
        }

        // Handle aggregate functions

        for (int i = 0; i < selectList.size(); i++) {
            SelectListItem item = selectList.get(i);

            if (item.getAggregate() != null) {

                if (first) {
                    first = false;
                } else {
                    s += ", ";
                }

                String fieldName = item.getColumnName();
                String tableAlias = item.getTableAlias();
                String alias = item.getAlias();
                String aggregate;
                if (allDataPoints) {

                    // Return all data points

                    aggregate = null;

                } else {

                    // Use an aggregate function

                    aggregate = item.getAggregate();

                }
                String expression = item.getExpression();

                s += createAggregateExpression(tableAlias, fieldName, expression, aggregate);

                s += " " + addAliasQuotes(alias);
            }
        }

        return s;
    }

    /**
     * Create a group by clause with all fields in the select list that do not have an aggregate expression.
     *
     * @param selectList Select list for query
     * @param withAliases True if the computed value should be given an alias
     * @return the group by expressions or an empty String
     */
    private String createGroupByFieldList(SelectList selectList, boolean withAliases) {

        // Items with a date interval function are grouped by that function's dialect expression,
        // so month on mysql gives DATE_FORMAT(col, '%m') and all rows of one month collapse into
        // one group; other items use their plain column or expression. Aggregate items are skipped
        // entirely.
        boolean first = true;
        String s = "";

        for (int i = 0; i < selectList.size(); i++) {

            SelectListItem item = selectList.get(i);

            if (item.getAggregate() == null) {

                if (first) {
                    first = false;
                } else {
                    s += ", ";
                }

                String fieldName = item.getColumnName();
                String function = item.getFunction();
                String tableAlias = item.getTableAlias();
                String expression = item.getExpression();
                String alias = item.getAlias();

                if (isDateIntervalFunction(function)) {
                    // Group by the date interval of choice.
                    s += createDateFunction(tableAlias, fieldName, expression, function);
                } else {
                    s += getFieldSQLExpression(tableAlias, fieldName, expression);
                }

                if (withAliases) {
                    s += " " + addAliasQuotes(alias);
                }
            }
        }

        return s;
    }

    /**
     * Return a comma-delimited list of column numbers that comprise the group by list for the select list.
     *
     * @param selectList Select list for query.
     * @return the group by column numbers or an empty String.
     */
    private String createGroupByColumnNumbers(SelectList selectList) {

        boolean first = true;
        String s = "";
        int column = 0;

        for (int i = 0; i < selectList.size(); i++) {
            SelectListItem item = selectList.get(i);

            if (item.getAggregate() == null) {

                if (first) {
                    first = false;
                } else {
                    s += ", ";
                }

                // Column numbers are 1-based positions in the built select list, where the grouping
                // columns come first. For example, [region, month, sum(amount)] groups by "1, 2".
                s += String.valueOf(++column);
            }
        }

        return s;
    }

    /**
     * Generate the alias with the delimiters the RDBMS expects.
     *
     * @param alias Alias for the select list item.
     * @return The alias name with the appropriate delimiters.
     */
    private String addAliasQuotes(String alias) {

        // msaccess gets AS with double quotes and mssql AS with single quotes; every other dialect
        // uses identifier quoting with no AS, such as `n` on mysql and "n" elsewhere. msaccess
        // aliases therefore use different delimiters from its back-quoted identifiers.
        if (msaccess()) {
            return "AS \"" + alias + '"';
        } else if (mssql()) {
            return "AS '" + alias + '\'';
        } else {
            return addIdentifierQuotes(alias);
        }
    }

    /**
     * @param function One of our date interval functions
     * @return true if the function uses a date interval and forces a unique row in the user's cells
     */
    public static boolean isDateIntervalFunction(String function) {

        // True for any name in the string list or the datetime list; null is false because both
        // helpers check for it.
        return isDateIntervalStringFunction(function) || isDateIntervalDateFunction(function);
    }

    /**
     * @param function One of our date interval functions
     * @return true if the function extracts information from a datetime value and returns a String/Integer
     * that forces a unique row in the user's cells
     */
    public static boolean isDateIntervalStringFunction(String function) {
        // A null function is false, so callers may pass an item's function even when none was set.
        if (function == null) {
            return false;
        }

        return function.equals("year") ||
                function.equals("quarter") ||
                function.equals("month") ||
                function.equals("day_of_week") ||
                function.equals("day_of_month") ||
                function.equals("hour_of_day");
    }

    /**
     * @param function One of our date interval functions
     * @return true if the function extracts information from a datetime value and returns a datetime value
     * that forces a unique row in the user's cells
     */
    public static boolean isDateIntervalDateFunction(String function) {
        if (function == null) {
            return false;
        }

        // These nine names round a datetime down to the start of its period and return a datetime
        // rather than an extracted part.
        return function.equals("top_of_year") ||
                function.equals("top_of_quarter") ||
                function.equals("top_of_month") ||
                function.equals("top_of_week_sunday") ||
                function.equals("top_of_week_monday") ||
                function.equals("top_of_week_saturday") ||
                function.equals("top_of_day") ||
                function.equals("top_of_hour") ||
                function.equals("top_of_quarter_hour");
    }


    /**
     * @param function One of our date interval functions
     * @return true if the function extracts information from a datetime value & advances through a continuum of possible values
     * that forces a unique row in the user's cells
     */
    public static boolean isDateIntervalNumericFunction(String function) {
        if (function == null) {
            return false;
        }

        return function.equals("year") ||
                function.equals("quarter") ||
                function.equals("month") ||
                function.equals("day_of_week") ||
                function.equals("day_of_month") ||
                function.equals("hour_of_day");
    }

    /**
     * @param function One of our date interval functions
     * @return true if the function extracts information from a datetime value & returns an integer
     * that forces a unique row in the user's cells & may begin at 0 or 1 depending upon the display desired
     * by the developer.
     */
    public static boolean isDateIntervalIntegerFunction(String function) {
        if (function == null) {
            return false;
        }

        // Only day_of_month and hour_of_day are listed; other extracted parts such as month or
        // year are not.
        return function.equals("day_of_month") ||
                function.equals("hour_of_day");
    }

    /**
     * Create the LIMIT keyword and operands
     */
    private String createMySQLLimit(int limit) {
        // -1 is the no-limit value in every limit helper; any other value, 0 included, is written
        // as given.
        if (limit == -1) {
            // Don't include a limit
            return "";
        }

        return " LIMIT " + limit;
    }

    /**
     * Wraps the whole statement: with limit 20, SELECT ... becomes SELECT * FROM (SELECT ...)
     * WHERE ROWNUM <= 20.
     */
    private String createOracleLimit(String s, int limit) {
        if (limit != -1) {
            s = "SELECT * FROM (" + s + ") WHERE ROWNUM <= " + limit;
        }
        return s;
    }

    /**
     * The clause goes at the very end, after ORDER BY: ... FETCH FIRST 20 ROWS ONLY.
     */
    private String createDB2Limit(String s, int limit) {
        if (limit != -1) {
            s = s + " FETCH FIRST " + limit + " ROWS ONLY";
        }
        return s;
    }

    private String createMSLimit(String s, int limit) {
        // Insert TOP after the leading SELECT keyword.
        if (limit != -1) {
            // substring(6) drops the six letters of SELECT and keeps the rest, so SELECT "a" FROM
            // "t" with limit 5 becomes SELECT TOP 5 "a" FROM "t". This only works while s starts
            // with SELECT.
            s = "SELECT TOP " + limit + s.substring(6);
        }
        return s;
    }

    private String createInformixLimit(String s, int limit) {
        if (limit != -1) {
            // Same splice as createMSLimit, giving SELECT LIMIT n followed by the original select
            // list.
            s = "SELECT LIMIT " + limit + s.substring(6);
        }
        return s;
    }

    /**
     * Create the expression's SQL text for an aggregate function.
     *
     * @param tableAlias Alias of the table to use in the left join that connects this table to the base table.
     * @param fieldName Field to evaluate.
     * @param aggregate Aggregate function to apply to the field (null if no aggregate function).
     * @return The expression's SQL text.
     */
    private String createAggregateExpression(String tableAlias, String fieldName, String expression, String aggregate) {

        // The field expression is computed once and reused by every branch; only count rows
        // ignores it. An aggregate name that no branch matches is written verbatim as a function
        // call, so a name such as stddev gives stddev(col) and must be a valid function in the
        // target dialect.
        String column = getFieldSQLExpression(tableAlias, fieldName, expression);
        String s = "";

        // Branches test exact strings in order. max and min reuse the aggregate name as the SQL
        // function, giving max(0 + col), while max datetime and min datetime use MAX(col) and
        // MIN(col) without the addition. Age names, checked through
        // AggregateFunction.isAgeFunction, go to ageFunction before sum is tested.
        if (aggregate == null) {
            // Allow all data points to be returned.
            
            s += column;

        } else if (aggregate.equals("count distinct values")) {

            // Count the distinct # of values

            s += "COUNT(DISTINCT " + column + ")";

        } else if (aggregate.equals("count rows")) {

            // Count all rows; no field is needed

            s += "COUNT(*)";

        } else if (aggregate.equals("count non-empty values")) {

            // Count the non-empty values

            s += "COUNT(" + column + ")";

        } else if (aggregate.equals("average")) {

            // Compute the average value

            if (db2()) {
                // We must convert to a decimal so that averaging integers returns a float value instead of an integer
                s += "AVG(DECIMAL(" + column + "))";
            } else {
                s += "AVG(" + column + ")";
            }

        } else if (aggregate.equals("max")
                || aggregate.equals("min")) {

            // Compute min or max
            // By adding 0 + <column> to min/max queries, it implicitly casts numeric as numbers;
            // otherwise it sorts the numbers as strings!

            s += aggregate + "(0 + " + column + ")";

        } else if (aggregate.equals("min datetime")) {

            // Compute min date

            s += "MIN(" + column + ")";

        } else if (aggregate.equals("max datetime")) {

            // Compute max date

            s += "MAX(" + column + ")";

        } else if (AggregateFunction.isAgeFunction(aggregate)) {

            // Apply an age aggregate function

            s += ageFunction(aggregate, column);

        } else if (aggregate.equals("sum")) {

            // We must convert to a decimal so that sum of integers returns a float value instead of an integer

            if (db2()) {
                s += "SUM(DECIMAL(" + column + "))";
            } else {
                s += aggregate + "(" + column + ")";
            }

        } else {

            s += aggregate + "(" + column + ")";
        }

        return s;
    }

    /**
     * Turns the column into an age in seconds before now, then applies the named aggregate and
     * rounds: mysql average age gives ROUND(AVG(TIMESTAMPDIFF(SECOND, col, NOW()))). informix and
     * mssql return early with their own wrapping; informix casts an interval to seconds, and mssql
     * rounds to 0 decimals over a DECIMAL(16,0) cast. Dialects with no branch here use the raw
     * column as the seconds value.
     */
    private String ageFunction(String aggregate, String column) {
        String seconds = column;

        if (mysql()) {
            seconds = "TIMESTAMPDIFF(SECOND, " + column + ", NOW())";
        } else if (postgresql()) {
            seconds = "EXTRACT(EPOCH FROM (CURRENT_TIMESTAMP - CAST(" + column + " AS TIMESTAMP)))";
        } else if (db2()) {
            seconds = "TIMESTAMPDIFF(2, CURRENT TIMESTAMP - " + column + ")";
        } else if (oracle()) {
            // Oracle date subtraction yields days, so multiplying by 86400 gives seconds: a value
            // half a day old gives 0.5 * 86400 = 43200.
            seconds = "(SYSDATE - " + column + ") * 86400";
        } else if (msaccess()) {
            seconds = "DateDiff('s', " + column + ", NOW())";
        } else if (cdata()) {
            seconds = "DATEDIFF('s', " + column + ", CURRENT_TIMESTAMP())";
        } else if (sqlite()) {
            // The age is the difference of two Unix-epoch second counts produced by
            // STRFTIME('%s').
            seconds = "(CAST(STRFTIME('%s', 'now') AS INTEGER) - CAST(STRFTIME('%s', " + column + ") AS INTEGER))";
        } else if (informix()) {
            // If the aggregate is none of the four age names, informix falls through to the shared
            // tail below with seconds still equal to the raw column.
            if (aggregate.equals("average age")) {
                return "CAST(AVG(CURRENT - " + column + ") AS INTERVAL SECOND(9) TO SECOND)";
            } else if (aggregate.equals("max age")) {
                return "CAST(MAX(CURRENT - " + column + ") AS INTERVAL SECOND(9) TO SECOND)";
            } else if (aggregate.equals("min age")) {
                return "CAST(MIN(CURRENT - " + column + ") AS INTERVAL SECOND(9) TO SECOND)";
            } else if (aggregate.equals("sum of age")) {
                return "CAST(SUM(CURRENT - " + column + ") AS INTERVAL SECOND(9) TO SECOND)";
            }
        } else if (mssql()) {
            // The DateDiff result is cast to DECIMAL(16,0) before aggregation, so AVG over it
            // returns a decimal rather than an integer, and ROUND(..., 0) then rounds it to whole
            // seconds.
            seconds = "CAST(DateDiff(s, " + column + ", CURRENT_TIMESTAMP) AS DECIMAL(16,0))";
            if (aggregate.equals("average age")) {
                return "ROUND(AVG(" + seconds + "), 0)";
            } else if (aggregate.equals("max age")) {
                return "ROUND(MAX(" + seconds + "), 0)";
            } else if (aggregate.equals("min age")) {
                return "ROUND(MIN(" + seconds + "), 0)";
            } else if (aggregate.equals("sum of age")) {
                return "ROUND(SUM(" + seconds + "), 0)";
            }
        }

        // Shared tail for the remaining dialects; an aggregate outside the four age names gives
        // aggregate(column) over the raw column, not over the seconds expression.
        if (aggregate.equals("average age")) {
            return "ROUND(AVG(" + seconds + "))";
        } else if (aggregate.equals("max age")) {
            return "ROUND(MAX(" + seconds + "))";
        } else if (aggregate.equals("min age")) {
            return "ROUND(MIN(" + seconds + "))";
        } else if (aggregate.equals("sum of age")) {
            return "ROUND(SUM(" + seconds + "))";
        } else {
            return aggregate + "(" + column + ")";
        }
    }


    /**
     * An expression, when given, takes precedence and has its {name} variables replaced; otherwise
     * the result is the quoted column, prefixed by the quoted alias when tableAlias is not null.
     * On mysql, alias t and field name give `t`.`name`, and a null alias gives `name`.
     */
    public String getFieldSQLExpression(String tableAlias, String fieldName, String expression) {

        if (expression != null) {
            return getFieldSQLExpression(tableAlias, expression);
        }

        StringBuilder str = new StringBuilder();

        if (tableAlias != null) {
            str.append(addIdentifierQuotes(tableAlias));
            str.append(".");
        }

        str.append(addIdentifierQuotes(fieldName));

        return str.toString();
    }

    /**
     * Each variable found in the expression is resolved through the three-argument overload with a
     * null expression, so it always becomes a quoted column under tableAlias and is never expanded
     * further; on postgresql, {a} + {b} with alias t becomes "t"."a" + "t"."b".
     */
    private String getFieldSQLExpression(String tableAlias, String expression) {

        TextTemplate template = new TextTemplate();
        template.setDisableBuiltInVariables(true);

        // This will handle nested variables (e.g., if the expression is "{weight} * {height}", then
        // tableAlias.weight and tableAlias.height will be included in the set).

        StringSet variables = template.parse(expression);

        for (String variable : variables) {
            template.setVariable(variable, getFieldSQLExpression(tableAlias, variable, null));
        }

        return template.process(expression);
    }

    /**
     * Create the expression's SQL text for a date interval function.
     *
     * @param fieldName Field to evaluate.
     * @param tableAlias Alias of the table to use in the left join that connects this table to the base table.
     * @param function Date interval function to apply to the field
     * @return The expression's SQL text.
     */
    protected String createDateFunction(String tableAlias, String fieldName, String expression, String function) {

        // Chooses the dialect first and the function second. A null function returns the column
        // unchanged; a dialect or a function name with no branch returns an empty string.
        // Day-of-week values are numbered from 1 for Sunday: postgresql and sqlite add 1 to their
        // 0-based DOW and %w, and informix adds 1 to WEEKDAY.
        String column = getFieldSQLExpression(tableAlias, fieldName, expression);
        String s = "";

        if (function == null) {

            s += column;

        } else if (mysql()) {

            if (function.equals("year")) {
                s += "DATE_FORMAT(" + column + ", '%Y')";
            } else if (function.equals("quarter")) {
                s += "QUARTER(" + column + ")";
            } else if (function.equals("month")) {
                s += "DATE_FORMAT(" + column + ", '%m')";
            } else if (function.equals("day_of_week")) {
                s += "DAYOFWEEK(" + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "DAYOFMONTH(" + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "CAST(DATE_FORMAT(" + column + ", '%Y-01-01') AS DATETIME)";
            } else if (function.equals("top_of_quarter")) {
                // Takes January 1 of the value's year and adds QUARTER - 1 quarters: a value in
                // quarter 3 gives January 1 plus 2 quarters, the first day of month 7.
                s += "DATE_ADD(DATE_FORMAT(" + column + ", '%Y-01-01'), INTERVAL (QUARTER(" + column +
                    ") - 1) QUARTER)";
            } else if (function.equals("top_of_month")) {
                s += "CAST(DATE_FORMAT(" + column + ", '%Y-%m-01') AS DATETIME)";
            } else if (function.equals("top_of_week_sunday")) {
                // DAYOFWEEK counts Sunday as 1, so subtracting DAYOFWEEK - 1 days from the date
                // lands on Sunday; a Wednesday (4) steps back 3 days.
                s += "DATE_SUB(DATE(" + column + "), INTERVAL (DAYOFWEEK(" + column + ") - 1) DAY)";
            } else if (function.equals("top_of_week_monday")) {
                // WEEKDAY counts Monday as 0, so subtracting it lands on Monday; a Sunday (6)
                // steps back 6 days.
                s += "DATE_SUB(DATE(" + column + "), INTERVAL WEEKDAY(" + column + ") DAY)";
            } else if (function.equals("top_of_week_saturday")) {
                // Moving the value one day forward makes Saturday read as Sunday (1), so stepping
                // back DAYOFWEEK(col + 1 day) - 1 days lands on Saturday: a Saturday steps back 0
                // days, a Friday 6.
                s += "DATE_SUB(DATE(" + column + "), INTERVAL (DAYOFWEEK(DATE_ADD(" + column +
                        ", INTERVAL 1 DAY)) - 1) DAY)";
            } else if (function.equals("top_of_day")) {
                s += "CAST(DATE_FORMAT(" + column + ", '%Y-%m-%d') AS DATETIME)";
            } else if (function.equals("top_of_hour")) {
                s += "CAST(DATE_FORMAT(" + column + ", '%Y-%m-%d %H:00:00') AS DATETIME)";
            } else if (function.equals("top_of_quarter_hour")) {
                // Keeps the hour and adds the minutes rounded down to a multiple of 15: minute 37
                // gives FLOOR(37/15)*15 = 30.
                s += "DATE_ADD(DATE_FORMAT(" + column + ", '%Y-%m-%d %H:00:00'), INTERVAL (FLOOR(MINUTE(" + column +
                        ")/15)*15) MINUTE)";

            } else if (function.equals("week_of_year_sunday")) {
                // WEEK mode 0 starts weeks on Sunday; mode 5, used below, starts them on Monday.
                s += "WEEK(" + column + ", 0)";
            } else if (function.equals("week_of_year_monday")) {
                s += "WEEK(" + column + ", 5)";
            } else if (function.equals("hour_of_day")) {
                s += "HOUR(" + column + ")";
            }
        } else if (oracle()) {
            if (function.equals("year")) {
                s += "TO_CHAR(" + column + ", 'YYYY')";
            } else if (function.equals("quarter")) {
                s += "TO_CHAR(" + column + ", 'Q')";
            } else if (function.equals("day_of_week")) {
                s += "TO_CHAR(" + column + ", 'D')";
            } else if (function.equals("day_of_month")) {
                s += "TO_NUMBER(TO_CHAR(" + column + ", 'DD'))";
            } else if (function.equals("month")) {
                s += "TO_CHAR(" + column + ", 'MM')";

            } else if (function.equals("top_of_year")) {
                s += "TRUNC(" + column + ",'YEAR')";
            } else if (function.equals("top_of_quarter")) {
                s += "TRUNC(" + column + ", 'Q')";
            } else if (function.equals("top_of_month")) {
                s += "TRUNC(" + column + ", 'MONTH')";
            } else if (function.equals("top_of_week_sunday")) {
                // Truncating to 'IW' gives the ISO Monday, so shifting the value one day forward
                // first and one day back afterwards yields the Sunday: a Sunday becomes Monday,
                // truncates to that Monday, and steps back to itself.
                s += "(TRUNC((" + column + "+1), 'IW')-1)";
                } else if (function.equals("top_of_week_monday")) {
                s += "TRUNC(" + column + ", 'IW')";
            } else if (function.equals("top_of_day")) {
                s += "TRUNC(" + column + ", 'DD')";
            } else if (function.equals("top_of_hour")) {
                s += "TRUNC(" + column + ", 'HH')";
            } else if (function.equals("top_of_quarter_hour")) {
                // Seconds since midnight divided by 900 (15 minutes) and floored count whole
                // quarter hours, and dividing by 96 (quarter hours per day) turns them back into a
                // day fraction: 10:37:00 is 38220 s, giving 42 and 42/96 of a day, which is 10:30.
                s += "TRUNC(" + column + ", 'DD') +  FLOOR(TO_CHAR(" + column + ",'SSSSS')/900)/96";

            } else if (function.equals("week_of_year_sunday")) {
                // Adding a day moves each Sunday into the next ISO week, so the ISO week number
                // then counts weeks that start on Sunday.
                s += "TO_CHAR(" + column + "+1, 'IW')";
            } else if (function.equals("week_of_year_monday")) {
                s += "TO_CHAR(" + column + ", 'IW')";
            } else if (function.equals("hour_of_day")) {
                s += "TO_CHAR(" + column + ", 'HH24')";
            }
        } else if (msaccess()) {
            if (function.equals("year")) {
                s += "FORMAT(" + column + ", 'YYYY')";
            } else if (function.equals("quarter")) {
                s += "FORMAT(" + column + ", 'Q')";
            } else if (function.equals("month")) {
                s += "FORMAT(" + column + ", 'MM')";
            } else if (function.equals("day_of_week")) {
                s += "WEEKDAY(" + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "DATEPART('D', " + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "FORMAT(" + column + ",'YYYY-01-01 00:00:00')";
            } else if (function.equals("top_of_quarter")) {
                // & concatenates text here, so the result is a formatted string, not a datetime;
                // month 8 gives INT(7 / 3) * 3 + 1 = 7, formatted as 07, for YYYY-07-01 00:00:00.
                s += "FORMAT(" + column + ",'YYYY-') & FORMAT(INT((MONTH(" + column +
                        ") - 1) / 3) * 3 + 1,'00') & '-01 00:00:00'";
            } else if (function.equals("top_of_month")) {
                s += "FORMAT(" + column + ",'YYYY-MM-01 00:00:00')";
            } else if (function.equals("top_of_week_sunday")) {
                // WEEKDAY with first day 1 counts Sunday as 1, so col - WEEKDAY + 1 steps a Sunday
                // back 0 days and a Tuesday back 2; with first day 2, as below, Monday counts as
                // 1.
                s += "FORMAT(" + column + " - WEEKDAY(" + column + ", 1) + 1, 'YYYY-MM-DD 00:00:00')";

            } else if (function.equals("top_of_week_monday")) {
                s += "FORMAT(" + column + " - WEEKDAY(" + column + ", 2) + 1, 'YYYY-MM-DD 00:00:00')";
            } else if (function.equals("top_of_day")) {
                s += "FORMAT(" + column + ",'YYYY-MM-DD 00:00:00')";
            } else if (function.equals("top_of_hour")) {
                s += "FORMAT(" + column + ",'YYYY-MM-DD HH:00:00')";

            } else if (function.equals("top_of_quarter_hour")) {
                s += "FORMAT(" + column + ",'YYYY-MM-DD HH:') & FORMAT((INT(MINUTE(" + column +
                        ") / 15) * 15),'00') & ':00'";
            } else if (function.equals("week_of_year_sunday")) {
                s += "DATEPART('WW', " + column + ",1)";
            } else if (function.equals("week_of_year_monday")) {
                s += "DATEPART('WW', " + column + ",2)";
            } else if (function.equals("hour_of_day")) {
                s += "HOUR(" + column + ")";
            }
        } else if (cdata()) {
            if (function.equals("year")) {
                s += "FORMAT(" + column + ", 'YYYY')";
            } else if (function.equals("quarter")) {
                s += "DATEPART('Q', " + column + ")";
            } else if (function.equals("month")) {
                s += "FORMAT(" + column + ", 'MM')";
            } else if (function.equals("day_of_week")) {
                s += "DATEPART('DW', " + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "FORMAT(" + column + ", 'dd')";

            } else if (function.equals("top_of_year")) {
                s += "FORMAT(" + column + ",'YYYY-01-01 00:00:00')";
            } else if (function.equals("top_of_quarter")) {
                // The REPLACE chain maps quarters 1, 4, 3, 2 to the month texts 01, 10, 07, 04.
                // The order matters: '1' is replaced first, because replacing 4 with 10 earlier
                // would give a 1 that the next step would turn into 010.
                s += "CONCAT(FORMAT(" + column + ",'YYYY-'), REPLACE(REPLACE(REPLACE(REPLACE(DATEPART('Q', " + column + "), '1', '01'), '4', '10'), '3', '07'), '2', '04'), '-01 00:00:00')";
            } else if (function.equals("top_of_month")) {
                s += "FORMAT(" + column + ",'YYYY-MM-01 00:00:00')";
            } else if (function.equals("top_of_week_sunday")) {
                s += "FORMAT(DATEADD('D', 1, DATEADD('D', NEGATE(FLOOR(DATEPART('DW', " + column + ", 7))), " + column + ")), 'YYYY-MM-dd 00:00:00')";

            } else if (function.equals("top_of_week_monday")) {
                s += "FORMAT(DATEADD('D', 1, DATEADD('D', NEGATE(FLOOR(DATEPART('DW', " + column + ", 1))), " + column + ")), 'YYYY-MM-dd 00:00:00')";
            } else if (function.equals("top_of_day")) {
                s += "FORMAT(" + column + ",'YYYY-MM-dd 00:00:00')";
            } else if (function.equals("top_of_hour")) {
                s += "FORMAT(" + column + ",'YYYY-MM-dd HH:00:00')";

            } else if (function.equals("top_of_quarter_hour")) {
                s += "CONCAT(FORMAT(" + column + ",'YYYY-MM-dd HH:'), FORMAT((FLOOR(FORMAT(" + column + ", 'mm') / 15) * 15),'00'), ':00')";
            } else if (function.equals("week_of_year_sunday")) {
                s += "DATEPART('WW', " + column + ",7)";
            } else if (function.equals("week_of_year_monday")) {
                s += "DATEPART('WW', " + column + ",1)";
            } else if (function.equals("hour_of_day")) {
                s += "FORMAT(" + column + ", 'HH')";
            }
        } else if (mssql()) {
            if (function.equals("year")) {
                // Style 120 renders yyyy-mm-dd hh:mi:ss, so the VARCHAR length chooses a prefix
                // throughout this branch: 4 keeps the year, 5 the year and dash, 7 year-month, 10
                // the date, 13 up to the hour and 14 up to the colon after it.
                s += "CONVERT(VARCHAR(4), " + column + ", 120)";
            } else if (function.equals("quarter")) {
                s += "DATEPART(QUARTER, " + column + ")";
            } else if (function.equals("month")) {
                // Style 1 renders mm/dd/yy, so two characters keep the month.
                s += "CONVERT(VARCHAR(2), " + column + ", 1)";
            } else if (function.equals("day_of_week")) {
                s += "DATEPART(WEEKDAY, " + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "DATEPART(DAY, " + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "CONVERT(VARCHAR(4), " + column + ", 120) + '-01-01 00:00:00'";
            } else if (function.equals("top_of_quarter")) {
                // The quarter's first month is zero-padded by RIGHT('0' + ..., 2): month 8 gives
                // FLOOR(7 / 3) * 3 + 1 = 7, written as 07 after the year and dash.
                s += "CONVERT(VARCHAR(5), " + column + ", 120) + " +
                        "RIGHT('0' + CONVERT(VARCHAR, FLOOR((MONTH(" + column +
                        ") - 1) / 3) * 3 + 1), 2)" +
                        " + '-01 00:00:00'";
            } else if (function.equals("top_of_month")) {
                s += "CONVERT(VARCHAR(7), " + column + ", 120) + '-01 00:00:00'";
            } else if (function.equals("top_of_week_sunday")) {
                // DATEPART(WEEKDAY) depends on @@DATEFIRST, and adding @@DATEFIRST - 1 makes the
                // modulus 0 on Sunday whatever the setting: with @@DATEFIRST 7 a Sunday (1) gives
                // (6 + 1) % 7 = 0 and a Monday (2) gives 1 day back.
                s += "DATEADD(DAY, 0 - ((@@DATEFIRST - 1 + DATEPART(WEEKDAY, " + column +
                        ")) % 7), " + column + ")";
            } else if (function.equals("top_of_week_monday")) {
                s += "DATEADD(DAY, 0 - ((@@DATEFIRST - 2 + DATEPART(WEEKDAY, " + column +
                        ")) % 7), " + column + ")";
            } else if (function.equals("top_of_day")) {
                s += "CONVERT(VARCHAR(10), " + column + ", 120) + ' 00:00:00'";
            } else if (function.equals("top_of_hour")) {
                s += "CONVERT(VARCHAR(13), " + column + ", 120) + ':00:00'";
            } else if (function.equals("top_of_quarter_hour")) {
                // Minutes are rounded down to a multiple of 15 and padded to two digits: minute 37
                // gives 30, and minute 5 gives 0, written as 00.
                s += "CONVERT(VARCHAR(14), " + column + ", 120) + " +
                        "RIGHT('0' + CONVERT(VARCHAR, FLOOR(DATEPART(MINUTE, " + column + ") / 15) * 15), 2)" +
                        " + ':00'";
            } else if (function.equals("week_of_year_sunday")) {
                // Weeks starting on Sunday, adjusted for the server's first-day-of-week setting
                s += "(CASE WHEN @@DATEFIRST = 1 THEN DATEPART(WEEK, DATEADD(DAY, 1, " + column +
                        ")) ELSE DATEPART(WEEK, " + column + ") END)";
            } else if (function.equals("week_of_year_monday")) {
                // Weeks starting on Monday, adjusted for the server's first-day-of-week setting
                s += "(CASE WHEN @@DATEFIRST = 1 THEN DATEPART(WEEK, " + column +
                        ") ELSE DATEPART(WEEK, DATEADD(DAY, -1, " + column + ")) END)";
            } else if (function.equals("hour_of_day")) {
                s += "DATEPART(HOUR, " + column + ")";
            }
        } else if (cirro()) {
            if (function.equals("year")) {
                s += "YEAR(" + column + ")";
            } else if (function.equals("quarter")) {
                // Integer quarter from the month: month 12 gives FLOOR(11 / 3) + 1 = 4, month 1
                // gives 1.
                s += "FLOOR((MONTH(" + column + ") - 1) / 3) + 1";
            } else if (function.equals("month")) {
                s += "MONTH(" + column + ")";
            } else if (function.equals("day_of_week")) {
                s += "DAYOFWEEK(" + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "DAYOFMONTH(" + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "CAST((CAST(YEAR(" + column + ") AS CHAR(4)) || '-01-01') AS DATE)";
            } else if (function.equals("top_of_quarter")) {
                s += "CAST((CAST(YEAR(" + column + ") AS CHAR(4)) || '-' || " +
                        "CAST((FLOOR((MONTH(" + column +
                        ") - 1) / 3) * 3 + 1) AS CHAR(2)) || '-01') AS DATE)";
            } else if (function.equals("top_of_month")) {
                s += "CAST((CAST(YEAR(" + column + ") AS CHAR(4)) || '-' || " +
                        "CAST(MONTH(" + column + ") AS CHAR(2)) || '-01') AS DATE)";
            } else if (function.equals("top_of_week_sunday")) {
                // DAYOFWEEK counts Sunday as 1, so subtracting DAYOFWEEK - 1 days steps a Sunday
                // back 0 days and a Saturday back 6.
                s += column + " - DAYOFWEEK(" + column + ") + 1";
            } else if (function.equals("top_of_week_monday")) {
                // MOD(DAYOFWEEK + 5, 7) is 0 on Monday (2 + 5 = 7) and 6 on Sunday (1 + 5 = 6), so
                // the value steps back to the Monday.
                s += column + " - MOD(DAYOFWEEK(" + column + ") + 5, 7)";
            } else if (function.equals("top_of_day")) {
                s += "CAST(" + column + " AS DATE)";
            } else if (function.equals("top_of_hour")) {
                s += "CAST(CAST(" + column + " AS DATE) AS CHAR(10)) || ' ' || " +
                   "CAST(HOUR(" + column + ") AS CHAR(2)) || ':00:00'";
            } else if (function.equals("top_of_quarter_hour")) {
                s += "CAST(CAST(" + column + " AS DATE) AS CHAR(10)) || ' ' || " +
                   "CAST(HOUR(" + column + ") AS CHAR(2)) || ':' || CAST(FLOOR(MINUTE(" + column + ") / 15) * 15 AS CHAR(2)) || ':00'";
            } else if (function.equals("hour_of_day")) {
                s += "HOUR(" + column + ")";
            }
        } else if (dataDirectCloud()) {
            if (function.equals("year")) {
                s += "YEAR(" + column + ")";
            } else if (function.equals("quarter")) {
                s += "QUARTER(" + column + ")";
            } else if (function.equals("month")) {
                s += "MONTH(" + column + ")";
            } else if (function.equals("day_of_week")) {
                s += "DAYOFWEEK(" + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "DAYOFMONTH(" + column + ")";

            } else if (function.equals("top_of_year")) {
            	s += "CAST((YEAR(" + column + ") || '-01-01') AS DATE)";
            } else if (function.equals("top_of_quarter")) {
            	s += "CAST((YEAR(" + column + ") || '-' || " +
            			"CAST(((FLOOR(MONTH(" + column +
            			") - 1) / 3) * 3 + 1) AS INT) || " +
            			"'-01') AS DATE)";
            } else if (function.equals("top_of_month")) {
            	s += "CAST((YEAR(" + column + ") || '-' || " +
            			"MONTH(" + column + ") || '-01') AS DATE)";
            } else if (function.equals("top_of_week_sunday")) {
                s += column + " - DAYOFWEEK(" + column + ") + 1";
            } else if (function.equals("top_of_week_monday")) {
                s += column + " - MOD(DAYOFWEEK(" + column + ") + 5, 7)";
            } else if (function.equals("top_of_day")) {
            	s += "CAST(" + column + " AS DATE)";
            } else if (function.equals("top_of_hour")) {
            	s += "CAST(CAST(" + column + " AS DATE) AS CHAR(10)) || ' ' || " +
            			"CAST(HOUR(" + column + ") AS CHAR(2)) || ':00:00'";
            } else if (function.equals("top_of_quarter_hour")) {
            	s += "CAST((CAST(CAST(" + column + " AS DATE) AS CHAR(10)) || ' ' || " +
            			"HOUR(" + column + ") || ':' || CAST(FLOOR(MINUTE(" + column +
                        ") / 15) * 15 AS INT) || ':00') AS DATETIME)";

            } else if (function.equals("week_of_year_sunday")) {
                s += "WEEK(" + column + ")";
            } else if (function.equals("week_of_year_monday")) {
                s += "WEEK(" + column + " - 1)";
            } else if (function.equals("hour_of_day")) {
                s += "HOUR(" + column + ")";
            }
        } else if (postgresql()) {
            if (function.equals("year")) {
                s += "DATE_PART('YEAR'," + column + ")";
            } else if (function.equals("quarter")) {
                s += "DATE_PART('QUARTER'," + column + ")";
            } else if (function.equals("month")) {
                s += "DATE_PART('MONTH'," + column + ")";
            } else if (function.equals("day_of_week")) {
                // DOW counts Sunday as 0, so adding 1 gives the 1-to-7 numbering the other
                // dialects produce.
                s += "(DATE_PART('DOW'," + column + ") + 1)";
            } else if (function.equals("day_of_month")) {
                s += "DATE_PART('DAY'," + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "DATE_TRUNC('YEAR'," + column + ")";
            } else if (function.equals("top_of_quarter")) {
                s += "DATE_TRUNC('QUARTER'," + column + ")";
            } else if (function.equals("top_of_month")) {
                s += "DATE_TRUNC('MONTH'," + column + ")";
            } else if (function.equals("top_of_week_sunday")) {
                // DATE_PART returns a double, so it is cast to INTEGER for date minus integer to
                // yield a date; a Wednesday (DOW 3) steps back 3 days to Sunday.
                s += "CAST(" + column + " AS DATE) - CAST(DATE_PART('DOW', " + column + ") AS INTEGER)";
            } else if (function.equals("top_of_week_monday")) {
                // DATE_TRUNC('WEEK') truncates to the ISO week, which starts on Monday.
                s += "DATE_TRUNC('WEEK'," + column + ")";
            } else if (function.equals("top_of_day")) {
                s += "DATE_TRUNC('DAY'," + column + ")";
            } else if (function.equals("top_of_hour")) {
                s += "DATE_TRUNC('HOUR'," + column + ")";

            } else if (function.equals("top_of_quarter_hour")) {
                // The first 14 characters of the text form are YYYY-MM-DD HH:, to which the minute
                // rounded down to a multiple of 15 and :00 are appended.
                s += "SUBSTR(CAST(" + column + " AS VARCHAR),1,14)" +
                        "|| (FLOOR(DATE_PART('MINUTE'," + column + ") / 15) * 15) || ':00'";
            } else if (function.equals("week_of_year_sunday")) {
                s += "DATE_PART('WEEK'," + column + ")";
            } else if (function.equals("week_of_year_monday")) {
                s += "DATE_PART('WEEK'," + column + " - INTERVAL '1 DAY')";
            } else if (function.equals("hour_of_day")) {
                s += "DATE_PART('HOUR'," + column + ")";
            }
        } else if (db2()) {
            if (function.equals("year")) {
                s += "YEAR(" + column + ")";
            } else if (function.equals("quarter")) {
                s += "QUARTER(" + column + ")";
            } else if (function.equals("month")) {
                s += "MONTH(" + column + ")";
            } else if (function.equals("day_of_week")) {
                s += "DAYOFWEEK(" + column + ")";
            } else if (function.equals("day_of_month")) {
                s += "DAY(" + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "CAST((YEAR(" + column + ") || '-01-01') AS DATE)";
            } else if (function.equals("top_of_quarter")) {
                s += "CAST((YEAR(" + column + ") || '-' || " +
                        "CAST(((FLOOR(MONTH(" + column +
                        ") - 1) / 3) * 3 + 1) AS INT) || " +
                        "'-01') AS DATE)";
            } else if (function.equals("top_of_month")) {
                s += "CAST((YEAR(" + column + ") || '-' || " +
                        "MONTH(" + column + ") || '-01') AS DATE)";
            } else if (function.equals("top_of_week_sunday")) {
                // DB2 subtracts a labeled duration: DAYOFWEEK counts Sunday as 1, so a Thursday
                // (5) steps back 4 DAY.
                s += column + " - (DAYOFWEEK(" + column + ") - 1) DAY";
            } else if (function.equals("top_of_week_monday")) {
                s += column + " - MOD(DAYOFWEEK(" + column + ") + 5, 7) DAY";
            } else if (function.equals("top_of_day")) {
                s += "CAST(" + column + " AS DATE)";
            } else if (function.equals("top_of_hour")) {
                // The parts are joined as text and cast back to TIMESTAMP, so minutes and seconds
                // come out as zero.
                s += "CAST(YEAR(" + column + ") || '-' || MONTH(" + column + ") || '-' || DAY(" + column + ") " +
                        "|| ' ' || HOUR(" + column + ") || ':00:00' AS TIMESTAMP)";
            } else if (function.equals("top_of_quarter_hour")) {
                // LPAD pads the rounded minutes to two digits: minute 5 gives 0, written as 00.
                s += "CAST(YEAR(" + column + ") || '-' || MONTH(" + column + ") || '-' || DAY(" + column + ") " +
                        "|| ' ' || HOUR(" + column + ") || ':' || LPAD(FLOOR(MINUTE(" + column + ") / 15) * 15, 2, '0') || ':00' AS TIMESTAMP)";
            } else if (function.equals("week_of_year_sunday")) {
                s += "WEEK(" + column + ")";
            } else if (function.equals("week_of_year_monday")) {
                // DB2's WEEK counts weeks starting on Sunday, so stepping back one day makes each
                // Monday fall on a Sunday and the count then runs in weeks that start on Monday.
                s += "WEEK(" + column + " - 1 DAY)";
            } else if (function.equals("hour_of_day")) {
                s += "HOUR(" + column + ")";
            }
        } else if (sqlite()) {
            if (function.equals("year")) {
                s += "STRFTIME('%Y', " + column + ")";
            } else if (function.equals("quarter")) {
                // The month text is cast to an integer first: month 10 gives FLOOR(9 / 3) + 1 = 4.
                s += "FLOOR((CAST(STRFTIME('%m', " + column + ") AS INTEGER) - 1) / 3)" +
                        " + 1";
            } else if (function.equals("month")) {
                s += "CAST(STRFTIME('%m', " + column + ") AS INTEGER)";
            } else if (function.equals("day_of_week")) {
                s += "CAST(STRFTIME('%w', " + column + ") AS INTEGER) + 1";
            } else if (function.equals("day_of_month")) {
                s += "CAST(STRFTIME('%d', " + column + ") AS INTEGER)";

            } else if (function.equals("top_of_year")) {
                // sqlite has no date type in these branches, so the top_of results are text such
                // as YYYY-01-01.
                s += "STRFTIME('%Y', " + column + ") || '-01-01'";
            } else if (function.equals("top_of_quarter")) {
                s += "STRFTIME('%Y', " + column + ") || '-' || " +
                        "CAST(((FLOOR(STRFTIME('%m', " + column +
                        ") - 1) / 3) * 3 + 1) AS INT) || " +
                        "'-01'";
            } else if (function.equals("top_of_month")) {
                s += "STRFTIME('%Y', " + column + ") || '-' || " +
                        "STRFTIME('%m', " + column + ") || '-01'";
            } else if (function.equals("top_of_week_sunday")) {
                // The date's midnight in epoch seconds minus 86400 per weekday (Sunday is 0) is
                // turned back into a datetime; a Wednesday (%w 3) steps back 3 days.
                s += "DATETIME(STRFTIME('%s', DATE(" + column +
                        ")) - 86400 * CAST(STRFTIME('%w', " + column +
                        ") AS INTEGER), 'unixepoch')";
            } else if (function.equals("top_of_week_monday")) {
                // (%w + 6) % 7 is 0 on Monday and 6 on Sunday, so the value steps back to the
                // Monday.
                s += "DATETIME(STRFTIME('%s', DATE(" + column +
                        ")) - 86400 * ((CAST(STRFTIME('%w', " + column +
                        ") AS INTEGER) + 6) % 7), 'unixepoch')";
            } else if (function.equals("top_of_day")) {
                s += "DATE(" + column + ")";
            } else if (function.equals("top_of_hour")) {
                s += "DATE(" + column + ") || ' ' || STRFTIME('%H', " + column + ") || ':00:00'";

            } else if (function.equals("top_of_quarter_hour")) {
                // Adding 100 and dropping the first character pads the minutes to two digits:
                // minute 5 gives 0 + 100 = 100, which becomes 00, and minute 30 gives 130, which
                // becomes 30.
                s += "DATE(" + column + ") || ' ' || STRFTIME('%H', " + column + ")" +
                        " || ':' || SUBSTR(FLOOR(CAST(STRFTIME('%M', " + column +
                        ") AS INTEGER) / 15) * 15 + 100, 2) || ':00'";
            } else if (function.equals("week_of_year_sunday")) {
                s += "STRFTIME('%W', " + column + ")";
            } else if (function.equals("week_of_year_monday")) {
                s += "STRFTIME('%W', " + column + ", '-1 day')";
            } else if (function.equals("hour_of_day")) {
                s += "CAST(STRFTIME('%H', " + column + ") AS INTEGER)";
            }
        } else if (informix()) {
            if (function.equals("year")) {
                s += "year(" + column + ")";
            } else if (function.equals("quarter")) {
                s += "(FLOOR((MONTH(" + column + ") - 1) / 3) + 1)";
            } else if (function.equals("month")) {
                s += "MONTH(" + column + ")";
            } else if (function.equals("day_of_week")) {
                // WEEKDAY counts Sunday as 0, so adding 1 gives the 1-to-7 numbering.
                s += "WEEKDAY(" + column + ") + 1";
            } else if (function.equals("day_of_month")) {
                s += "DAY(" + column + ")";

            } else if (function.equals("top_of_year")) {
                s += "YEAR(" + column + ") || '-01-01'";
            } else if (function.equals("top_of_quarter")) {
                s += "TO_DATE(YEAR(" + column + ") || '-' || " +
                        "(FLOOR((MONTH(" + column +  ") - 1) / 3) * 3 + 1) || " +
                        "'-01', '%Y-%m-%d')";
            } else if (function.equals("top_of_month")) {
                s += "TO_DATE(YEAR(" + column + ") || '-' || " +
                        "MONTH(" + column + "), '%Y-%m')";
            } else if (function.equals("top_of_week_sunday")) {
                s += "DATE(" + column + ") - WEEKDAY(" + column + ")";
            } else if (function.equals("top_of_week_monday")) {
                // MOD(WEEKDAY + 6, 7) is 0 on Monday (1 + 6 = 7) and 6 on Sunday, so the date
                // steps back to the Monday.
                s += "DATE(" + column + ") - MOD(WEEKDAY(" + column + ") + 6, 7)";
            } else if (function.equals("top_of_day")) {
                s += "DATE(" + column + ")";
            } else if (function.equals("top_of_hour")) {
                s += "TO_DATE(TO_CHAR(" + column + ", '%Y-%m-%d %H'), '%Y-%m-%d %H')";

            } else if (function.equals("top_of_quarter_hour")) {
                // The hour text is extended with the minutes rounded down to a multiple of 15 and
                // parsed back with a minute format: 10:37 gives 10:30.
                s += "TO_DATE(TO_CHAR(" + column + ", '%Y-%m-%d %H') || ':' || " +
                        "(FLOOR(TO_NUMBER(TO_CHAR(" + column + ", '%M')) / 15) * 15), '%Y-%m-%d %H:%M')";
            } else if (function.equals("hour_of_day")) {
                s += "TO_CHAR(" + column + ", '%H')";
            }
        }

        return s;
    }

    /**
     * Create a comparison between two fields.
     */
    public String createFieldComparison(PredicateCondition condition, boolean forceCaseInsensitive) {

        // IS_SAME and IS_DIFFERENT compare date parts of two fields, IS_MORE_THAN and IS_LESS_THAN
        // compare against a time window around the other field, and every other operator becomes a
        // plain comparison of the two field expressions, which the condition renders through this
        // generator.
        Operator operator = condition.getOperator();

        if (operator.equals(Operator.IS_SAME) || operator.equals(Operator.IS_DIFFERENT)) {

            return createIsSameFieldComparison(condition);

        } else if (operator.equals(Operator.IS_MORE_THAN) || operator.equals(Operator.IS_LESS_THAN)) {

            return createIsMoreThanComarison(condition);

        } else {

            String column = condition.getFieldSQLExpression(this);
            String otherColumn = condition.getOtherFieldSQLExpression(this);

            // Both sides are lowered; postgresql first casts each side to TEXT because its LOWER
            // takes text, so a numeric or date column can still be compared this way.
            if (forceCaseInsensitive) {
                if (postgresql()) {
                    // Use a postgresql cast for the case-insensitive comparison
                    column = "LOWER(CAST(" + column + " AS TEXT))";
                    otherColumn = "LOWER(CAST(" + otherColumn + " AS TEXT))";
                } else {
                    // Use the default lower for the case-insensitive comparison
                    column = "LOWER(" + column + ")";
                    otherColumn = "LOWER(" + otherColumn + ")";
                }
            }

            if (operator.equals(Operator.IS_DIFFERENT_FROM)) {
                // msaccess gets the <> form of inequality; the other dialects get !=.
                return column + (msaccess() ? " <> " : " != ") + otherColumn;
            } else if (operator.equals(Operator.IS_GT_FIELD)) {
                return column + " > " + otherColumn;
            } else if (operator.equals(Operator.IS_GE_FIELD)) {
                return column + " >= " + otherColumn;
            } else if (operator.equals(Operator.IS_LT_FIELD)) {
                return column + " < " + otherColumn;
            } else if (operator.equals(Operator.IS_LE_FIELD)) {
                return column + " <= " + otherColumn;
            } else {
                // Any operator not matched above, including the plain equality ones, falls through
                // to =.
                return column + " = " + otherColumn;
            }
        }
    }

    /**
     * Applies the condition's single function to both fields, so IS_SAME with month on mysql
     * compares DATE_FORMAT(a, '%m') = DATE_FORMAT(b, '%m'); with no function the raw columns are
     * compared. No placeholders are written.
     */
    private String createIsSameFieldComparison(PredicateCondition condition) {

        Operator operator = condition.getOperator();
        String arg1 = createDateFunction(
                condition.getTableAlias(), condition.getFieldName(), condition.getFieldExpression(),
                condition.getFunction());
        String arg2 = createDateFunction(
                condition.getOtherFieldTableAlias(), condition.getOtherFieldName(), condition.getOtherFieldExpression(),
                condition.getFunction());

        if (operator.equals(Operator.IS_SAME)) {

            return arg1 + " = " + arg2;

        } else {

            return arg1 + (msaccess() ? " <> " : " != ") + arg2;
        }
    }

    /**
     * Compares column with a window around otherColumn whose width is the bound duration count.
     * IS_MORE_THAN selects values outside it: BEFORE means earlier than other minus the duration,
     * AFTER later than other plus it, and any other relation either. IS_LESS_THAN selects values
     * inside: BEFORE is [other - d, other), AFTER is (other, other + d], otherwise BETWEEN other -
     * d AND other + d.
     */
    private String createIsMoreThanComarison(PredicateCondition condition) {

        Operator operator = condition.getOperator();
        String column = condition.getFieldSQLExpression(this);
        String otherColumn = condition.getOtherFieldSQLExpression(this);
        Duration duration = condition.getDuration();
        TimeRelative timeRelative = condition.getTimeRelative();

        if (operator.equals(Operator.IS_MORE_THAN)) {

            if (timeRelative.equals(TimeRelative.BEFORE)) {

                return column + " < " + createDateSub(duration, otherColumn);

            } else if (timeRelative.equals(TimeRelative.AFTER)) {

                return column + " > " + createDateAdd(duration, otherColumn);

            } else {

                // Both bounds carry their own placeholder on dialects that use one, so this form
                // holds two ? marks for the same count.
                return "(" + column + " < " + createDateSub(duration, otherColumn) + " OR " +
                        column + " > " + createDateAdd(duration, otherColumn) + ")";
            }

        } else {    // Is Less Than

            if (timeRelative.equals(TimeRelative.BEFORE)) {

                return "(" + column + " >= " + createDateSub(duration, otherColumn) + " AND " +
                        column + " < " + otherColumn + ")";

            } else if (timeRelative.equals(TimeRelative.AFTER)) {

                return "(" + column + " <= " + createDateAdd(duration, otherColumn) + " AND " +
                        column + " > " + otherColumn + ")";

            } else {

                return column + " BETWEEN " + createDateSub(duration, otherColumn) + " AND " +
                        createDateAdd(duration, otherColumn);
            }
        }

    }

    /**
     * Returns otherColumn moved forward by a bound count of the duration's unit; createDateSub
     * mirrors it backwards. On mysql, 3 DAYS gives DATE_ADD(other, INTERVAL ? DAY) with 3 bound. A
     * dialect with no branch gets an empty string.
     */
    private String createDateAdd(Duration duration, String otherColumn) {

        if (mysql()) {
            return "DATE_ADD(" + otherColumn + ", INTERVAL ? " +  translateInterval(duration) + ")";
        } else if (oracle()) {
            return createEarlierThanOracle(false, duration, otherColumn);
        } else if (informix()) {
            return createEarlierThanInformix(false, duration, otherColumn);
        } else if (db2()) {
            return createEarlierThanDB2(false, duration, otherColumn);
        } else if (sqlite()) {
            return  createEarlierThanSQLite(false, duration, otherColumn);
        } else if (msaccess()) {
            return createEarlierThanMSAccess(false, duration, otherColumn);
        } else if (cdata()) {
            return createEarlierThanCDATA(false, duration, otherColumn);
        } else if (mssql()) {
            // The count is cast to INT for DATEADD; createDateSub negates it with -1 * ? instead
            // of a cast.
            return "DATEADD(" + translateDurationToSQLInterval(duration) + ", CAST(? AS INT), " + otherColumn + ")";
        } else if (postgresql()) {
            return createDateAddPostgresql(false, duration, otherColumn);
        } else if (dataDirectCloud()) {
            return createDateAddDataDirectCloud(false, duration, otherColumn);
        }

        return "";
    }

    private String createDateSub(Duration duration, String otherColumn){
        if (mysql()) {
            return "DATE_SUB(" + otherColumn + ", INTERVAL ? " +  translateInterval(duration) + ")";
        } else if (oracle()) {
            return createEarlierThanOracle(true, duration, otherColumn);
        } else if (informix()) {
            return createEarlierThanInformix(true, duration, otherColumn);
        } else if (db2()) {
            return createEarlierThanDB2(true, duration, otherColumn);
        } else if (sqlite()) {
            return createEarlierThanSQLite(true, duration, otherColumn);
        } else if (msaccess()) {
            return createEarlierThanMSAccess(true, duration, otherColumn);
		} else if (cdata()) {
			return createEarlierThanCDATA(true, duration, otherColumn);
        } else if (mssql()) {
            return "DATEADD(" + translateDurationToSQLInterval(duration) + ", -1 * ?, " + otherColumn + ")";
        } else if (postgresql()) {
            return createDateAddPostgresql(true, duration, otherColumn);
        } else if (dataDirectCloud()) {
            return createDateAddDataDirectCloud(true, duration, otherColumn);
        }

        return "";
    }

    /**
     * Multiplies an interval literal by the numeric count, so 2 HOURS gives other + CAST(? AS
     * NUMERIC) * INTERVAL '1 HOUR' with 2 bound. QUARTERS uses three months per unit, and any
     * duration without a branch, DAYS included, uses one day.
     */
    private String createDateAddPostgresql(boolean ago, Duration duration, String otherColumn) {

        String op = ago ? "-" : "+";

        if (duration.equals(Duration.MINUTES)) {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '1 MINUTE'";
        } else if (duration.equals(Duration.HOURS)) {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '1 HOUR'";
        } else if (duration.equals(Duration.WEEKS)) {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '1 WEEK'";
        } else if (duration.equals(Duration.MONTHS)) {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '1 MONTH'";
        } else if (duration.equals(Duration.QUARTERS)) {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '3 MONTHS'";
        } else if (duration.equals(Duration.YEARS)) {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '1 YEAR'";
        } else {
            return otherColumn + " " + op + " CAST(? AS NUMERIC) * INTERVAL '1 DAY'";
        }
    }

    private String createDateAddDataDirectCloud(boolean subtract, Duration duration, String otherColumn) {
        // Date arithmetic is not generated for DataDirect Cloud.
        return "";
    }

    /**
     * Any duration outside the six listed falls to YEAR here, while translateDurationToSQLInterval
     * sends unknown durations to DAY.
     */
    private String translateInterval(Duration duration) {
        if (duration.equals(Duration.MINUTES)) {
            return "MINUTE";
        } else if (duration.equals(Duration.HOURS)) {
            return "HOUR";
        } else if (duration.equals(Duration.DAYS)) {
            return "DAY";
        } else if (duration.equals(Duration.WEEKS)) {
            return "WEEK";
        } else if (duration.equals(Duration.MONTHS)) {
            return "MONTH";
        } else if (duration.equals(Duration.QUARTERS)) {
            return "QUARTER";
        } else {
            return "YEAR";
        }
    }

    /**
     * Build a where clause appropriate for a query.  If the condition is empty then no where is necessary.
     */
    private String createWhere(Condition condition) {

        // The condition renders itself with this generator, so its text uses the same dialect and
        // placeholder rules; a null condition means no WHERE clause at all.
        String where = "";

        if (condition != null) {
            where = " WHERE " + condition.toSQLString(this);
        }

        return where;
    }

    /**
     * The five arrays from the order-by list are read by the same index, so each must be at least
     * as long as the column-name array. Entries are tried as date interval, aggregate, then plain
     * field; only the exact direction descending adds DESC, anything else sorts ascending. No
     * entries give an empty string.
     */
    private String createOrderBy(QueryDefinition queryDefinition) {

        OrderByList orderByList = queryDefinition.getOrderByList();

        String[] orderBy = orderByList.getColumnNameArray();
        String[] orderByTableAlias = orderByList.getTableAliasArray();
        String[] directionList = orderByList.getDirectionArray();
        String[] functionList = orderByList.getFunctionArray();
        String[]  expressionList = orderByList.getExpressionArray();

        if ((orderBy == null) || (orderBy.length == 0)) {
            return "";
        }

        String s = " ORDER BY ";

        for (int i = 0; i < orderBy.length; i++) {

            if (i > 0) {
                s += ", ";
            }

            // Aggregate sorting is skipped for all-data-points queries, where the select list
            // holds raw columns and there is no GROUP BY; such an entry sorts by its plain field
            // instead.
            if (isDateIntervalFunction(functionList[i])) {

                // Date interval function

                s += createDateFunction(orderByTableAlias[i], orderBy[i], expressionList[i], functionList[i]);

            } else if (AggregateFunction.isAggregateFunction(functionList[i]) && !queryDefinition.isAllDataPoints()) {

                // Aggregate function

                s += createAggregateExpression(orderByTableAlias[i], orderBy[i], expressionList[i], functionList[i]);

            } else {

                // Regular sort field or expression

                s += getFieldSQLExpression(orderByTableAlias[i], orderBy[i], expressionList[i]);
            }

            if ((directionList[i] != null) && directionList[i].equals("descending")) {
                s = s + " DESC";
            }
        }

        return s;
    }


    /**
     * Turns a string into an identifier by adding quotes to make it case sensitive.
     */
    public String addIdentifierQuotes(String s) {

        // Back-quotes for mysql and msaccess, double quotes for every other dialect, unrecognized
        // names included: orders becomes `orders` or "orders".
        if (mysql() || msaccess()) {
            return IDENTIFIER_BACK_QUOTE + s + IDENTIFIER_BACK_QUOTE;
        } else {
            return IDENTIFIER_DOUBLE_QUOTE + s + IDENTIFIER_DOUBLE_QUOTE;
        }
    }

    /**
     * Sets each given field to a placeholder and restricts the update to the row whose ds_id
     * matches, so field values bind in order and the id binds last; [a, b] on mysql gives UPDATE
     * `t` SET `a` = ?, `b` = ? WHERE `ds_id` = ?.
     */
    public String createUpdate(String table, String[] fields) {

        String s = "UPDATE " + addIdentifierQuotes(table) + " SET ";

        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                s += ", ";
            }
            s = s + addIdentifierQuotes(fields[i]) + " = ?";
        }

        s = s + " WHERE " + addIdentifierQuotes("ds_id") + " = ?";

        return s;
    }

    /**
     * Create an expression comparing a database value to a time relative to now.
     */
    public String createEarlierThan(PredicateCondition predicateCondition) {

        // Produces only the operator and the right-hand side, meant to follow a column expression.
        // EARLIER_THAN gives <, any other operator >; AGO moves back from the dialect's current
        // time and other relations move forward. On mysql, earlier than 3 DAYS AGO gives  <
        // DATE_SUB(NOW(), INTERVAL ? DAY). postgresql and dataDirectCloud bind the finished time
        // as one parameter instead of a count.
        boolean earlierThan = predicateCondition.getOperator().equals(Operator.EARLIER_THAN);
        String operator = earlierThan ? " < " : " > ";
        Duration duration = predicateCondition.getDuration();
        boolean ago = predicateCondition.getTimeRelative().equals(TimeRelative.AGO);

        if (mysql()) {
            return operator + (ago ? " DATE_SUB" : " DATE_ADD") +
                    "(NOW(), INTERVAL ? " +  translateDurationToSQLInterval(duration) + ")";
        } else if (oracle()) {
            return operator + " " + createEarlierThanOracle(ago, duration, "SYSDATE");
        } else if (informix()) {
            return operator + " " + createEarlierThanInformix(ago, duration, "CURRENT");
        } else if (db2()) {
            return operator + " " + createEarlierThanDB2(ago, duration, "current timestamp");
        } else if (sqlite()) {
            return  operator + " " + createEarlierThanSQLite(ago, duration, "'now'");
        } else if (msaccess()) {
            return  operator + " " + createEarlierThanMSAccess(ago, duration, "NOW()");
		} else if (cdata()) {
			return  operator + " " + createEarlierThanCDATA(ago, duration, "CURRENT_TIMESTAMP()");
        } else if (mssql()) {
            return operator + " DATEADD(" + translateDurationToSQLInterval(duration) + ", " + (ago ? "-1 * " : "") +
                " CAST (? AS INT), GETDATE())";
        } else if (postgresql()) {
            return operator + " CAST(? AS TIMESTAMP)";
        } else if (dataDirectCloud()) {
            // The comparison value is bound as a date-time parameter.
        	return operator + " ?";
        }

        return "";
    }

    /**
     * Any duration not listed falls to DAY.
     */
    private String translateDurationToSQLInterval(Duration duration) {
        if (duration.equals(Duration.MINUTES)) {
            return "MINUTE";
        } else if (duration.equals(Duration.HOURS)) {
            return "HOUR";
        } else if (duration.equals(Duration.DAYS)) {
            return "DAY";
        } else if (duration.equals(Duration.WEEKS)) {
            return "WEEK";
        } else if (duration.equals(Duration.MONTHS)) {
            return "MONTH";
        } else if (duration.equals(Duration.QUARTERS)) {
            return "QUARTER";
        } else if (duration.equals(Duration.YEARS)) {
            return "YEAR";
        } else {
            return "DAY";
        }
    }

    /**
     * Oracle date arithmetic counts in days, so minutes and hours divide the count: 90 MINUTES
     * adds 90 / 1440 = 0.0625 days. Months, quarters and years use ADD_MONTHS, so 2 QUARTERS AGO
     * becomes ADD_MONTHS(x, -3 * ?) with 2 bound, six months back.
     */
    private String createEarlierThanOracle(boolean ago, Duration duration, String otherColumn) {

        String op = ago ? "-" : "+";

        if (duration.equals(Duration.MINUTES)) {
            return otherColumn + " " + op + " ? / 1440";    // Minutes  (1440 minutes in a day)
        } else if (duration.equals(Duration.HOURS)) {
            return otherColumn + " " + op + " ? / 24";      // Hours    (24 hours in a day)
        } else if (duration.equals(Duration.WEEKS)) {
            return otherColumn + " " + op + " ? * 7";       // Weeks    (7 days in a week)
        } else if (duration.equals(Duration.MONTHS)) {
            return "ADD_MONTHS(" + otherColumn + ", " + (ago ? "-1 * " : "") + "?)";
        } else if (duration.equals(Duration.QUARTERS)) {
            return "ADD_MONTHS(" + otherColumn + ", " + (ago ? "-" : "") + "3 * ?)";
        } else if (duration.equals(Duration.YEARS)) {
            return "ADD_MONTHS(" + otherColumn + ", " + (ago ? "-" : "") + "12 * ?)";
        } else {
            return otherColumn + " " + op +" ?";
        }
    }

    /**
     * Intervals are written with UNITS; weeks and quarters scale the count into days and months,
     * so 2 WEEKS gives (? * 7) UNITS DAY, which is 14 days. Any other duration counts days.
     */
    private String createEarlierThanInformix(boolean ago, Duration duration, String otherColumn) {
        String op = ago ? "-" : "+";
        if (duration.equals(Duration.MINUTES)) {
            return otherColumn + " " + op + " ? UNITS MINUTE";
        } else if (duration.equals(Duration.HOURS)) {
            return otherColumn + " " + op + " ? UNITS HOUR";
        } else if (duration.equals(Duration.WEEKS)) {
            return otherColumn + " " + op + " (? * 7) UNITS DAY";
        } else if (duration.equals(Duration.MONTHS)) {
            return otherColumn + " " + op + " ? UNITS MONTH";
        } else if (duration.equals(Duration.QUARTERS)) {
            return otherColumn + " " + op + " (? * 3) UNITS MONTH";
        } else if (duration.equals(Duration.YEARS)) {
            return otherColumn + " " + op + " ? UNITS YEAR";
        } else {
            return otherColumn + " " + op + " ? UNITS DAY";
        }
    }

    /**
     * DB2 adds labeled durations such as ? MINUTES directly to a timestamp; weeks and quarters
     * scale the count into days and months as the informix version does.
     */
    private String createEarlierThanDB2(boolean ago, Duration duration, String otherColumn) {
        // Creates an earlier than or later than expression for a db2 query
        String op = ago ? "-" : "+";
        if (duration.equals(Duration.MINUTES)) {
            return otherColumn + " " + op + " ? MINUTES";
        } else if (duration.equals(Duration.HOURS)) {
            return otherColumn + " " + op + " ? HOURS";
        } else if (duration.equals(Duration.WEEKS)) {
            return otherColumn + " " + op + " (? * 7) DAYS";
        } else if (duration.equals(Duration.MONTHS)) {
            return otherColumn + " " + op + " ? MONTHS";
        } else if (duration.equals(Duration.QUARTERS)) {
            return otherColumn + " " + op + " (? * 3) MONTHS";
        } else if (duration.equals(Duration.YEARS)) {
            return otherColumn + " " + op + " ? YEARS";
        } else {
            return otherColumn + " " + op + " ? DAYS";
        }
    }

    /**
     * Builds a STRFTIME modifier from the signed count: with 5 bound and ago, (-1 * 5) || '
     * minute' yields -5 minute. Weeks use 7 days and quarters 3 months per unit, and the result is
     * text in YYYY-MM-DD HH:MM:SS form.
     */
    private String createEarlierThanSQLite(boolean ago, Duration duration, String otherColumn) {
        // Creates an earlier than or later than expression for a sqlite query
        String op = ago ? "-" : "+";
        if (duration.equals(Duration.MINUTES)) {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "1 * ?) || ' minute')";
        } else if (duration.equals(Duration.HOURS)) {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "1 * ?) || ' hour')";
        } else if (duration.equals(Duration.WEEKS)) {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "7 * ?) || ' day')";
        } else if (duration.equals(Duration.MONTHS)) {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "1 * ?) || ' month')";
        } else if (duration.equals(Duration.QUARTERS)) {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "3 * ?) || ' month')";
        } else if (duration.equals(Duration.YEARS)) {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "1 * ?) || ' year')";
        } else {
            return "STRFTIME('%Y-%m-%d %H:%M:%S', " + otherColumn + ", (" + op + "1 * ?) || ' day')";
        }
    }

    /**
     * Picks a DATEADD interval code from the duration, 'd' when none matches; the ifs are
     * independent and at most one can match. For ago the count is negated with -1 * ?.
     */
    private String createEarlierThanMSAccess(boolean ago, Duration duration, String otherColumn) {
        // Creates an earlier than or later than expression for a msaccess query
        String unit = "'d'";

        if (duration.equals(Duration.MINUTES)) {
            unit = "'n'";
        }
        if (duration.equals(Duration.HOURS)) {
            unit = "'h'";
        }
        if (duration.equals(Duration.DAYS)) {
            unit = "'d'";
        }
        if (duration.equals(Duration.WEEKS)) {
            unit = "'ww'";
        }
        if (duration.equals(Duration.MONTHS)) {
            unit = "'m'";
        }
        if (duration.equals(Duration.QUARTERS)) {
            unit = "'q'";
        }
        if (duration.equals(Duration.YEARS)) {
            unit = "'yyyy'";
        }

        return "DATEADD(" + unit + ", " + (ago ? "-1 * " : "") + "?, " + otherColumn + ")";
    }

	/**
	 * Same unit codes and output form as createEarlierThanMSAccess, with the dialect's DATEADD
	 * applied to the given column or current-time expression.
	 */
	private String createEarlierThanCDATA(boolean ago, Duration duration, String otherColumn) {
		// Creates an earlier than or later than expression for a cdata query
		String unit = "'d'";

		if (duration.equals(Duration.MINUTES)) {
			unit = "'n'";
		}
		if (duration.equals(Duration.HOURS)) {
			unit = "'h'";
		}
		if (duration.equals(Duration.DAYS)) {
			unit = "'d'";
		}
		if (duration.equals(Duration.WEEKS)) {
			unit = "'ww'";
		}
		if (duration.equals(Duration.MONTHS)) {
			unit = "'m'";
		}
		if (duration.equals(Duration.QUARTERS)) {
			unit = "'q'";
		}
		if (duration.equals(Duration.YEARS)) {
			unit = "'yyyy'";
		}

		return "DATEADD(" + unit + ", " + (ago ? "-1 * " : "") + "?, " + otherColumn + ")";
	}

    /**
     * Create an expression testing that a database value lies within the last duration up to now.
     */
    public String createDuringLast(Duration duration) {

        // Returns a BETWEEN range from now minus the bound count up to now, starting with a space
        // so it can follow a column expression. postgresql binds the start time as a timestamp,
        // and dataDirectCloud writes only a lower bound, >= ?.
        if (mysql()) {
            return " BETWEEN DATE_SUB(NOW(), INTERVAL ? " +  translateDurationToSQLInterval(duration) +  ") AND NOW()";
        } else if (oracle()) {
            return createDuringLastOracle(duration);
        } else if (informix()) {
            return createDuringLastInformix(duration);
        } else if (db2()) {
            return createDuringLastDB2(duration);
        } else if (sqlite()) {
            return createDuringLastSQLite(duration);
        } else if (msaccess()) {
            return createDuringLastMSAccess(duration);
		} else if (cdata()) {
			return createDuringLastCDATA(duration);
        } else if (mssql()) {
            return " BETWEEN DATEADD(" + translateDurationToSQLInterval(duration) + ", -1 * ?, GETDATE()) AND GETDATE()";
        } else if (postgresql()) {
            return " BETWEEN CAST(? AS TIMESTAMP) AND NOW()";
        } else if (dataDirectCloud()) {
            // The comparison value is bound as a date-time parameter.
        	return " >= ?";
        }

        return "";
    }

    /**
     * Create an expression testing that a database value lies between now and the next duration.
     */
    public String createDuringNext(Duration duration) {

        // Mirror of createDuringLast: from now up to now plus the bound count; dataDirectCloud
        // writes only an upper bound, <= ?, and postgresql binds the end time as a timestamp.
        if (mysql()) {
            return " BETWEEN NOW() AND DATE_ADD(NOW(), INTERVAL ? " +  translateDurationToSQLInterval(duration) +  ")";
        } else if (oracle()) {
            return createDuringNextOracle(duration);
        } else if (informix()) {
            return createDuringNextInformix(duration);
        } else if (db2()) {
            return createDuringNextDB2(duration);
        } else if (sqlite()) {
            return createDuringNextSQLite(duration);
        } else if (msaccess()) {
            return createDuringNextMSAccess(duration);
		} else if (cdata()) {
			return createDuringNextCDATA(duration);
        } else if (mssql()) {
            return " BETWEEN GETDATE() AND DATEADD(" + translateDurationToSQLInterval(duration) +
                    ", CAST(? AS INT), GETDATE())";
        } else if (postgresql()) {
            return " BETWEEN NOW() AND CAST(? AS TIMESTAMP)";
        } else if (dataDirectCloud()) {
            // The comparison value is bound as a date-time parameter.
        	return " <= ?";
        }

        return "";
    }

    /**
     * Days are the unit here as well, so HOURS divides the count by 24 and WEEKS multiplies it by
     * 7; any duration without a branch uses the plain day count.
     */
    private String createDuringLastOracle(Duration duration) {
        if (duration.equals(Duration.HOURS)) {
            return " BETWEEN (SYSDATE - ? / 24) AND SYSDATE";
        } else if (duration.equals(Duration.WEEKS)) {
            return " BETWEEN (SYSDATE - ? * 7) AND SYSDATE";
        } else if (duration.equals(Duration.MONTHS)) {
            return " BETWEEN ADD_MONTHS(SYSDATE, -1 * ?) AND SYSDATE";
        } else if (duration.equals(Duration.YEARS)) {
            return " BETWEEN ADD_MONTHS(SYSDATE, -12 * ?) AND SYSDATE";
        } else {
            return " BETWEEN (SYSDATE - ?) AND SYSDATE";
        }
    }

    private String createDuringNextOracle(Duration duration) {
        if (duration.equals(Duration.HOURS)) {
            return " BETWEEN SYSDATE AND (SYSDATE + ? / 24)";
        } else if (duration.equals(Duration.WEEKS)) {
            return " BETWEEN SYSDATE AND (SYSDATE + ? * 7)";
        } else if (duration.equals(Duration.MONTHS)) {
            return " BETWEEN SYSDATE AND ADD_MONTHS(SYSDATE, ?)";
        } else if (duration.equals(Duration.YEARS)) {
            return " BETWEEN SYSDATE AND ADD_MONTHS(SYSDATE, 12 * ?)";
        } else {
            return " BETWEEN SYSDATE AND (SYSDATE + ?)";
        }
    }

    /**
     * Same ranges in Informix UNITS form, with weeks written as (? * 7) UNITS DAY and any
     * unmatched duration counting days.
     */
    private String createDuringLastInformix(Duration duration) {
        if (duration.equals(Duration.HOURS)) {
            return " BETWEEN (CURRENT - ? UNITS HOUR) AND CURRENT";
        } else if (duration.equals(Duration.WEEKS)) {
            return " BETWEEN (CURRENT - (? * 7) UNITS DAY) AND CURRENT";
        } else if (duration.equals(Duration.MONTHS)) {
            return " BETWEEN (CURRENT - ? UNITS MONTH) AND CURRENT";
        } else if (duration.equals(Duration.YEARS)) {
            return " BETWEEN (CURRENT - ? UNITS YEAR) AND CURRENT";
        } else {
            return " BETWEEN (CURRENT - ? UNITS DAY) AND CURRENT";
        }
    }


     private String createDuringNextInformix(Duration duration) {
        if (duration.equals(Duration.HOURS)) {
            return " BETWEEN CURRENT AND (CURRENT + ? UNITS HOUR)";
        } else if (duration.equals(Duration.WEEKS)) {
            return " BETWEEN CURRENT AND (CURRENT + (? * 7) UNITS DAY)";
        } else if (duration.equals(Duration.MONTHS)) {
            return " BETWEEN CURRENT AND (CURRENT + ? UNITS MONTH)";
        } else if (duration.equals(Duration.YEARS)) {
            return " BETWEEN CURRENT AND (CURRENT + ? UNITS YEAR)";
        } else {
            return " BETWEEN CURRENT AND (CURRENT + ? UNITS DAY)";
        }
    }

    /**
     * Lower bound is the current timestamp minus a labeled duration; weeks become (? * 7) DAYS and
     * any unmatched duration counts days.
     */
    private String createDuringLastDB2(Duration duration) {
        // Creates the current date minus the date duration for db2.
        if (duration.equals(Duration.HOURS)) {
            return " BETWEEN (current timestamp - ? HOURS) AND current timestamp";
        } else if (duration.equals(Duration.WEEKS)) {
            return " BETWEEN (current timestamp - (? * 7) DAYS) AND current timestamp";
        } else if (duration.equals(Duration.MONTHS)) {
            return " BETWEEN (current timestamp - ? MONTHS) AND current timestamp";
        } else if (duration.equals(Duration.YEARS)) {
            return " BETWEEN (current timestamp - ? YEARS) AND current timestamp";
        } else {
            return " BETWEEN (current timestamp - ? DAYS) AND current timestamp";
        }
    }

    private String createDuringNextDB2(Duration duration) {
        if (duration.equals(Duration.HOURS)) {
            return " BETWEEN current timestamp AND (current timestamp + ? HOURS)";
        } else if (duration.equals(Duration.WEEKS)) {
            return " BETWEEN current timestamp AND (current timestamp + (? * 7) DAYS)";
        } else if (duration.equals(Duration.MONTHS)) {
            return " BETWEEN current timestamp AND (current timestamp + ? MONTHS)";
        } else if (duration.equals(Duration.YEARS)) {
            return " BETWEEN current timestamp AND (current timestamp + ? YEARS)";
        } else {
            return " BETWEEN current timestamp AND (current timestamp + ? DAYS)";
        }
    }

    /**
     * Reuses the sqlite offset builder from 'now', so DAYS gives BETWEEN STRFTIME(..., 'now', (-1
     * * ?) || ' day') AND 'now'.
     */
    private String createDuringLastSQLite(Duration duration) {
        return " BETWEEN " + createEarlierThanSQLite(true, duration, "'now'") + " AND 'now'";
    }

    private String createDuringNextSQLite(Duration duration) {
        return " BETWEEN 'now' AND " + createEarlierThanSQLite(false, duration, "'now'");
    }

    /**
     * Default unit 'd'; the codes match createEarlierThanMSAccess, and the lower bound negates the
     * count with -1 * ?.
     */
    private String createDuringLastMSAccess(Duration duration) {
        String unit = "'d'";

        if (duration.equals(Duration.HOURS)) {
            unit = "'h'";
        }
        if (duration.equals(Duration.DAYS)) {
            unit = "'d'";
        }
        if (duration.equals(Duration.WEEKS)) {
            unit = "'ww'";
        }
        if (duration.equals(Duration.MONTHS)) {
            unit = "'m'";
        }
        if (duration.equals(Duration.YEARS)) {
            unit = "'yyyy'";
        }

        return " BETWEEN DATEADD(" + unit + ", -1 * ?, NOW()) AND NOW()";
    }

	private String createDuringLastCDATA(Duration duration) {
		String unit = "'d'";

		if (duration.equals(Duration.HOURS)) {
			unit = "'h'";
		}
		if (duration.equals(Duration.DAYS)) {
			unit = "'d'";
		}
		if (duration.equals(Duration.WEEKS)) {
			unit = "'ww'";
		}
		if (duration.equals(Duration.MONTHS)) {
			unit = "'m'";
		}
		if (duration.equals(Duration.YEARS)) {
			unit = "'yyyy'";
		}

		return " BETWEEN DATEADD(" + unit + ", -1 * ?, CURRENT_TIMESTAMP()) AND CURRENT_TIMESTAMP()";
	}

	private String createDuringNextMSAccess(Duration duration) {
        String unit = "'d'";

        if (duration.equals(Duration.HOURS)) {
            unit = "'h'";
        }
        if (duration.equals(Duration.DAYS)) {
            unit = "'d'";
        }
        if (duration.equals(Duration.WEEKS)) {
            unit = "'ww'";
        }
        if (duration.equals(Duration.MONTHS)) {
            unit = "'m'";
        }
        if (duration.equals(Duration.YEARS)) {
            unit = "'yyyy'";
        }

        return " BETWEEN NOW() AND DATEADD(" + unit + ", ?, NOW())";
    }

	private String createDuringNextCDATA(Duration duration) {
		String unit = "'d'";

		if (duration.equals(Duration.HOURS)) {
			unit = "'h'";
		}
		if (duration.equals(Duration.DAYS)) {
			unit = "'d'";
		}
		if (duration.equals(Duration.WEEKS)) {
			unit = "'ww'";
		}
		if (duration.equals(Duration.MONTHS)) {
			unit = "'m'";
		}
		if (duration.equals(Duration.YEARS)) {
			unit = "'yyyy'";
		}

		return " BETWEEN CURRENT_TIMESTAMP() AND DATEADD(" + unit + ", ?, CURRENT_TIMESTAMP())";
	}

	/**
	 * Each predicate compares fRdbms exactly, so the stored name must be lower case to match; only
	 * cdata below tests a prefix.
	 */
	public boolean mysql() {
        return fRdbms.equals("mysql");
    }

    public boolean sqlite() {
        return fRdbms.equals("sqlite");
    }

    public boolean postgresql() {
        return fRdbms.equals("postgresql");
    }

    public boolean db2() {
        return fRdbms.equals("db2");
    }

    public boolean msaccess() {
        return fRdbms.equals("msaccess");
    }

    public boolean mssql() {
        return fRdbms.equals("mssql");
    }

    public boolean oracle() {
        return fRdbms.equals("oracle");
    }

    public boolean informix() {
        return fRdbms.equals("informix");
    }

    public boolean cirro() {
        return fRdbms.equals("cirro");
    }

	public boolean cdata() {
		return fRdbms.startsWith("cdata_");
	}

    public boolean caseSensitive() {
        return oracle() || postgresql() || db2() || informix();
    }

    public boolean dataDirectCloud() {
        return fRdbms.equals("data_direct_cloud");
    }

    public String getRdbms() {
        return fRdbms;
    }

    /**
     * Create an SQL statement that will delete all database entries that match the query definition.
     * @return SQL statement to delete the entries.
     */
    public String createDeleteAll(QueryDefinition queryDefinition) {

        // A null condition yields no WHERE, so every row of the table is deleted.
        String s = "DELETE FROM " + addIdentifierQuotes(queryDefinition.getTableName());

        s += createWhere(queryDefinition.getCondition());

        return s;
    }

    /**
     * @param name The name of the table whose indexes are queried
     * @return The SQL resulting in an index string.
     */
    public String createShowIndex(String name) throws QueryException {
        // Only mysql has a form here; the ? is the column name, and seq_in_index = 1 keeps only
        // indexes whose first column it is. Any other dialect gets a QueryException wrapping
        // NotSupportedException.
        if (mysql()) {
            // SHOW INDEX IN <tableName> WHERE column_name = <columnName> AND seq_in_index = 1

            return "SHOW INDEX IN " + addIdentifierQuotes(name) +" WHERE column_name = ? AND seq_in_index = 1";
        }

        throw new QueryException(new NotSupportedException());
    }

    /**
     * Create the index statement for a column (either normal or unique).
     * @param tableName The name of the table being changed
     * @param columnName The name of the field that is being added.
     * @param unique True if the index needs to be unique.
     * @return The create query.
     */
    public String createIndex(String tableName, String columnName, boolean unique) {

        // Index names are i_<column name>
        String indexName = "i_" + columnName;

        // Column email on table users with unique set gives CREATE UNIQUE INDEX `i_email` ON
        // `users` (`email`) on mysql.
        return "CREATE " + (unique ? "UNIQUE " : "" ) + "INDEX " + addIdentifierQuotes(indexName) + " ON "
                + addIdentifierQuotes(tableName) + " (" + addIdentifierQuotes(columnName) +	")";
    }

    /**
     * Applies the default value to fields that need it.
     * @param td The table descriptor
     * @param field The field to apply the default value to.
     * @return The String update call to apply the default.
     */
    public String applyDefault(TableDescriptor td, FieldDescriptor field) {
        // Only rows where the column is NULL receive the bound default, so values already present
        // are kept and a second run changes nothing more.
        return "UPDATE " + addIdentifierQuotes(td.getName()) + " SET " + addIdentifierQuotes(field.getName()) +
            " = ? WHERE " + addIdentifierQuotes(field.getName()) + " IS NULL";
    }

    /**
     * @return boolean if this set of rdbms fields can calculate age.
     */
    public boolean canCalculateAge() {
        // Each listed dialect has its own seconds expression in ageFunction.
        return msaccess() || mysql() || postgresql() || oracle() || mssql() || db2() || sqlite() || informix();
    }

    /**
     * @return boolean:  true if this set of RDBMS is able to group by the week happening on saturday
     */
    public boolean canGroupByWeekSaturday() {
        // Only mysql has a top_of_week_saturday branch in createDateFunction.
        return mysql();
    }

    /**
     * @return boolean:  true if this set of RDBMS is able to group by the week
     */
    public boolean canGroupByWeek() {
        return !dataDirectCloud();
    }

    /**
     * @return boolean: true if the RDBMS can calculate the distinct values under the group by.
     */
    public boolean canDistinct() {
        return !msaccess();
    }

    /**
     * @return boolean: true if the RDBMS can calculate the weeks of the year in the group by.
     */
    public boolean canCalculateWeekOfYear() {
        return msaccess() || mysql() || postgresql() || oracle() || mssql() || db2() || sqlite();
    }
}
