/*
 * Collects, as named string and int constants, the vocabulary the program shares. It covers the
 * names of its as_ tables, the column or property names that go with each table, and the fixed
 * values declared for type, area, placement and similar settings. It also holds the keys of the
 * structures returned from data source functions, user preference names and ${...} parameter
 * placeholders. Nothing here runs or changes state. Column blocks follow their table names but
 * carry no table prefix in their values, so one string such as view, type or order serves many
 * tables, and comparing strings never tells which block a value came from.
 */
package as;

/**
 * Interface fields are implicitly public, static and final, so the members near the end written
 * with only static final are as visible as the rest. Any class can reach a value as
 * IAppConstants.NAME, or unqualified after implementing the interface. Each value is a string or
 * int literal, which makes it a constant expression: it can serve as a case label in a switch on a
 * String or int. Code compiled against it keeps the literal itself, so a changed value only
 * reaches classes that are rebuilt.
 */
public interface IAppConstants {

    // Table names
    public static final String VIEW = "as_view";
    /**
     * Every value in this block through PICKLIST_CACHE begins with as_, and so does AS_USER_VIEWS
     * further down, while NO_DATA does not. A test such as name.startsWith("as_") therefore
     * accepts all of these table names and AS_USER_VIEWS but rejects NO_DATA.
     */
    public static final String PIVOT_FIELD = "as_pivot_field";
    public static final String VIEW_FIELD = "as_view_field";
    public static final String VIEW_PARAMETER = "as_view_parameter";
    public static final String VIEW_DATA = "as_view_data";
    public static final String PIVOT_SORT = "as_pivot_sort";
    public static final String PIVOT_CALCULATED_COLUMN = "as_pivot_calculated_column";
    public static final String PIVOT_OPTIONS = "as_pivot_options";
    /**
     * Each of the six chart-type tables from here to CHART_CALENDAR is the string as_chart_
     * followed by one of the CHART_TYPE_ values further down, other than need_to_choose. For
     * example, "as_chart_" + CHART_TYPE_PARETO gives "as_chart_pareto", which equals CHART_PARETO.
     * CHART_COLOR, CHART_COLORS, the two color scheme tables and VIEW_PUBLISHING also start with
     * as_chart_ without being chart types, so a prefix test alone does not pick out the six.
     */
    public static final String CHART = "as_chart";
    public static final String CHART_TIMELINE = "as_chart_timeline";
    public static final String CHART_CATEGORY = "as_chart_category";
    public static final String CHART_XY = "as_chart_xy";
    public static final String CHART_MAP = "as_chart_map";
    public static final String CHART_PARETO = "as_chart_pareto";
    public static final String CHART_CALENDAR = "as_chart_calendar";
    /**
     * CHART_COLOR and CHART_COLORS differ only by a trailing s, and their column blocks further
     * down hold identical strings (view, category, color). A mistyped constant here still compiles
     * and names the other table, and nothing in the column keys shows the slip.
     */
    public static final String CHART_COLOR = "as_chart_color";
    public static final String CHART_COLORS = "as_chart_colors";
    public static final String GEO_MAP = "as_geo_map";
    public static final String LOCATION_GEO_MAP = "as_location_geo_map";
    public static final String SCORECARD_ITEM = "as_scorecard_item";
    public static final String SCORECARD_GROUP = "as_scorecard_group";
    public static final String COMPOSITE_FIELD = "as_composite_field";
    public static final String COLORING_RULE = "as_coloring_rule";
    public static final String CHART_COLOR_SCHEME = "as_chart_color_scheme";
    public static final String CHART_COLOR_SCHEME_ITEM = "as_chart_color_scheme_item";
    /**
     * The string stored here is as_chart_publishing, so a search of queries or stored data for
     * this table should look for that value rather than for a form built from the constant's name.
     */
    public static final String VIEW_PUBLISHING = "as_chart_publishing";
    public static final String PUBLISHED_VIEW_GRANT = "as_published_view_grant";
    public static final String MASHUP_INPUT = "as_mashup_input";
    public static final String VIEW_SCHEDULED_TASK = "as_view_scheduled_task";
    public static final String DASHBOARD_SCHEDULED_TASK = "as_dashboard_scheduled_task";
    public static final String VIEW_TRACK_TREND_TASK = "as_view_track_trend_task";
    public static final String FAVORITE = "as_favorite";
    public static final String CONTINENT = "as_continent";
    public static final String COUNTRY = "as_country";
    public static final String STATE = "as_state";
    public static final String COUNTY = "as_county";
    public static final String ZIP = "as_zip";
    public static final String COUNTRY_ALIAS = "as_country_alias";
    public static final String OAUTH_TOKEN = "as_oauth_token";
    public static final String USER_MESSAGE = "as_user_message";

    // Dashboard tables
    public static final String DASHBOARD = "as_dashboard";
    /**
     * DASHBOARD, DASHBOARD_TAB, DASHBOARD_ITEM and DASHBOARD_SCHEDULED_TASK all begin with
     * as_dashboard, so startsWith(DASHBOARD) matches each of the four; SLICER, although declared
     * with them, does not share that prefix.
     */
    public static final String DASHBOARD_TAB = "as_dashboard_tab";
    public static final String DASHBOARD_ITEM = "as_dashboard_item";
    public static final String SLICER = "as_slicer";

    // Picklist cache
    public static final String PICKLIST_CACHE = "as_picklist_cache";

    public static final String NO_DATA = "s_no_data";

    /**
     * The VIEW_ keys hold plain words with no table prefix. VIEW_NAME, PIVOT_FIELD_NAME,
     * VIEW_FIELD_NAME, VIEW_PARAMETER_NAME, COMPOSITE_FIELD_NAME, DASHBOARD_NAME and FAVORITE_NAME
     * all hold name. The constant's own prefix is the only record of which table a key belongs to.
     */
    public static final String VIEW_NAME = "name";
    public static final String VIEW_LABEL = "label";
    public static final String VIEW_TABLE = "table";
    public static final String VIEW_TYPE = "type";
    public static final String VIEW_SUBTITLE = "subtitle";
    public static final String VIEW_DESCRIPTION = "description";
    public static final String VIEW_FILTER = "filter";
    public static final String VIEW_USER = "user";
    /**
     * read_roles and write_roles reappear unchanged as DASHBOARD_READ_ROLES and
     * DASHBOARD_WRITE_ROLES. So do published, published_requires_login, source_id,
     * import_source_id, auth_data_source and tags, so the same key strings serve both views and
     * dashboards.
     */
    public static final String VIEW_READ_ROLES = "read_roles";
    public static final String VIEW_WRITE_ROLES = "write_roles";
    public static final String VIEW_DRILL_THROUGH_ROLES = "drill_through_roles";
    public static final String VIEW_DRILL_DOWN_ROLES = "drill_down_roles";
    public static final String VIEW_PUBLISHED = "published";
    public static final String VIEW_PUBLISHED_REQUIRES_LOGIN = "published_requires_login";
    public static final String VIEW_PURPOSE = "purpose";
    public static final String VIEW_HAS_DATA = "has_data";
    public static final String VIEW_PARENT = "parent";
    public static final String VIEW_GET_DATA_COUNTER = "get_data_counter";
    public static final String VIEW_DEMO_VIEW_TABLE_NAME = "demo_view_table_name";
    public static final String VIEW_LIST_TOP_N = "list_top_n";
    public static final String VIEW_PIVOT_TOP_N = "pivot_top_n";
    public static final String VIEW_SOURCE_ID = "source_id";
    public static final String VIEW_IMPORT_SOURCE_ID = "import_source_id";
    public static final String VIEW_MASHUP = "mashup";
    public static final String VIEW_LIST_MASHUP_TYPE = "list_mashup_type";
    public static final String VIEW_SCORECARD = "scorecard";
    public static final String VIEW_SCORECARD_GROUP = "scorecard_group";
    public static final String VIEW_COMPOSITE = "composite";
    /**
     * Each output filter key is a VIEW_TYPE_ value followed by _output_filter. For example,
     * VIEW_TYPE_PIVOT + "_output_filter" gives "pivot_output_filter", which equals
     * VIEW_PIVOT_OUTPUT_FILTER, and the chart and list keys follow the same pattern.
     */
    public static final String VIEW_PIVOT_OUTPUT_FILTER = "pivot_output_filter";
    public static final String VIEW_CHART_OUTPUT_FILTER = "chart_output_filter";
    public static final String VIEW_LIST_OUTPUT_FILTER = "list_output_filter";
    public static final String VIEW_AUTH_DATA_SOURCE = "auth_data_source";
    public static final String VIEW_TAGS = "tags";
    public static final String VIEW_IGNORE_COMPANY_SEPARATION = "ignore_company_separation";
    public static final String VIEW_ATTACHED_DATA = "attached_data";

    /**
     * Three view types are declared. chart also equals JS_CHART, so a view type string and that
     * output key compare equal.
     */
    public static final String VIEW_TYPE_PIVOT = "pivot";
    public static final String VIEW_TYPE_LIST = "list";
    public static final String VIEW_TYPE_CHART = "chart";

    // View mashup types
    public static final String MASHUP_TYPE_MERGE_ADD_NON_MATCHING = "merge_add_non_matching";
    /**
     * Both mashup types begin with merge_ and differ only in add versus skip before _non_matching.
     * Comparing them needs the whole string, since startsWith("merge_") accepts either.
     */
    public static final String MASHUP_TYPE_MERGE_SKIP_NON_MATCHING = "merge_skip_non_matching";

    /**
     * MAX_VIEW_NAME_LENGTH is one of only two int constants here, the other being
     * CALCULATED_COLUMN_SIZE; every other member is a String.
     */
    public static final int MAX_VIEW_NAME_LENGTH = 200;

    /**
     * Each favorite type repeats a string used elsewhere. scorecard matches VIEW_SCORECARD and
     * COLORING_RULE_VIEW_TYPE_SCORECARD, tags matches VIEW_TAGS and DASHBOARD_TAGS, and dashboard
     * matches DASHBOARD_TAB_DASHBOARD and DASHBOARD_ITEM_DASHBOARD.
     */
    public static final String FAVORITE_TYPE_SCORECARD = "scorecard";
    public static final String FAVORITE_TYPE_TAGS = "tags";
    public static final String FAVORITE_TYPE_DASHBOARD = "dashboard";

    // Pivot field binning parameters
    public static final String BINNING_N = "binning_n";
    /**
     * The nine BINNING_ values are repeated word for word by PIVOT_FIELD_BINNING_N through
     * PIVOT_FIELD_BINNING_LABELS and by COLORING_RULE_BINNING_N through
     * COLORING_RULE_BINNING_LABELS, so a map filled under one set of constants can be read with
     * another. The coloring rule block adds three more keys, binning_colors, binning_bgcolors and
     * binning_font_weights, that have no counterpart here.
     */
    public static final String BINNING_TYPE = "binning_type";
    public static final String BINNING_NEUTRAL = "binning_neutral";
    public static final String BINNING_AGE = "binning_age";
    public static final String BINNING_INCLUSIVE_OF = "binning_inclusive_of";
    public static final String BINNING_FIRST_OPEN = "binning_first_open";
    public static final String BINNING_LAST_OPEN = "binning_last_open";
    public static final String BINNING_BREAKS = "binning_breaks";
    public static final String BINNING_LABELS = "binning_labels";

    // Coloring rule parameters
    public static final String COLORING_DIRECTION = "direction";
    /**
     * direction and scheme are also the values of COLORING_RULE_DIRECTION, COLORING_RULE_SCHEME,
     * CHART_MAP_DIRECTION and CHART_MAP_SCHEME, and scheme is also CHART_COLOR_SCHEME_ITEM_SCHEME.
     */
    public static final String COLORING_SCHEME = "scheme";

    // Pivot fields
    public static final String PIVOT_FIELD_VIEW = "view";
    /**
     * view_type is the same string as PIVOT_SORT_VIEW_TYPE, PIVOT_CALCULATED_COLUMN_VIEW_TYPE and
     * COLORING_RULE_VIEW_TYPE. It is also distinct from VIEW_TYPE, which holds only type.
     */
    public static final String PIVOT_FIELD_VIEW_TYPE = "view_type";
    public static final String PIVOT_FIELD_NAME = "name";
    public static final String PIVOT_FIELD_VARIABLE = "variable";
    public static final String PIVOT_FIELD_LABEL = "label";
    public static final String PIVOT_FIELD_AREA = "area";
    public static final String PIVOT_FIELD_ORDER = "order";
    public static final String PIVOT_FIELD_ORDER_IN_MASHUP = "order_in_mashup";
    public static final String PIVOT_FIELD_AGGREGATE = "aggregate";
    public static final String PIVOT_FIELD_ACTIVE = "active";
    public static final String PIVOT_FIELD_INTERVAL_FUNCTION = "interval_function";
    public static final String PIVOT_FIELD_TYPE = "type";
    public static final String PIVOT_FIELD_DISPLAY_AS = "display_as";
    public static final String PIVOT_FIELD_BASE_FIELD = "base_field";
    public static final String PIVOT_FIELD_BASE_ITEM = "base_item";
    public static final String PIVOT_FIELD_CALCULATION = "calculation";
    public static final String PIVOT_FIELD_CALCULATION_DATA_TYPE = "calculation_data_type";
    public static final String PIVOT_FIELD_CALCULATION_TOTAL = "calculation_total";
    public static final String PIVOT_FIELD_SORT_DIRECTION = "sort_direction";
    public static final String PIVOT_FIELD_SUBTOTAL = "subtotal";
    /**
     * pixel_width and total_pixel_width use underscores, while the preference names PIXEL_WIDTH
     * and TOTAL_PIXEL_WIDTH near the end hold pixel width and total pixel width with spaces. The
     * two sets never compare equal, so a value stored under one spelling is not found under the
     * other.
     */
    public static final String PIVOT_FIELD_PIXEL_WIDTH = "pixel_width";
    public static final String PIVOT_FIELD_TOTAL_PIXEL_WIDTH = "total_pixel_width";
    public static final String PIVOT_FIELD_HIDE = "hide";
    /**
     * binning is a prefix of each binning_ key after it, so startsWith("binning") matches binning,
     * binning_n and the other eight alike. Only an equality test tells binning apart from them.
     */
    public static final String PIVOT_FIELD_BINNING = "binning";
    public static final String PIVOT_FIELD_BINNING_N = "binning_n";
    public static final String PIVOT_FIELD_BINNING_TYPE = "binning_type";
    public static final String PIVOT_FIELD_BINNING_NEUTRAL = "binning_neutral";
    public static final String PIVOT_FIELD_BINNING_AGE = "binning_age";
    public static final String PIVOT_FIELD_BINNING_INCLUSIVE_OF = "binning_inclusive_of";
    public static final String PIVOT_FIELD_BINNING_FIRST_OPEN = "binning_first_open";
    public static final String PIVOT_FIELD_BINNING_LAST_OPEN = "binning_last_open";
    public static final String PIVOT_FIELD_BINNING_BREAKS = "binning_breaks";
    public static final String PIVOT_FIELD_BINNING_LABELS = "binning_labels";
    public static final String PIVOT_FIELD_REFERENCE_LINE_TYPE = "reference_line_type";
    public static final String PIVOT_FIELD_REFERENCE_LINE_THRESHOLD = "reference_line_threshold";
    public static final String PIVOT_FIELD_EMPTY_TO_ZERO = "empty_to_zero";
    public static final String PIVOT_FIELD_FILL_MISSING_CATEGORIES = "fill_missing_categories";
    public static final String PIVOT_FIELD_FORMAT = "format";
    public static final String PIVOT_FIELD_DRILL_LIST = "drill_list";
    public static final String PIVOT_FIELD_DATA_SOURCE_FUNCTION = "data_source_function";
    public static final String PIVOT_FIELD_OPTIONS = "options";
    /**
     * PIVOT_FIELD_OPTIONS_AGGREGATE holds aggregate, the same string as PIVOT_FIELD_AGGREGATE, so
     * both constants name one key wherever they are compared.
     */
    public static final String PIVOT_FIELD_OPTIONS_AGGREGATE = "aggregate";

    public static final String PIVOT_FIELD_INNER_MOST = "inner_most";

    // Pivot field display-as calculations
    public static final String DIFFERENCE_FROM = "difference from";
    /**
     * difference from appears inside % difference from, so contains("difference from") is true for
     * both DIFFERENCE_FROM and PCT_DIFFERENCE_FROM. Only equals, or startsWith on the unprefixed
     * form, tells them apart.
     */
    public static final String PCT_DIFFERENCE_FROM = "% difference from";
    /**
     * % of is a prefix of % of row, % of column, % of total and % of total by, and % of total is a
     * prefix of % of total by. A prefix test therefore has to try the longer values first. Checked
     * in declared order, "% of total by".startsWith(PCT_OF) is already true at the first test.
     */
    public static final String PCT_OF = "% of";
    public static final String PCT_OF_ROW = "% of row";
    public static final String PCT_OF_COLUMN = "% of column";
    public static final String PCT_OF_TOTAL = "% of total";
    public static final String PCT_OF_TOTAL_BY = "% of total by";

    public static final String BASE_ITEM_PREVIOUS = "(previous)";
    public static final String BASE_ITEM_NEXT = "(next)";

    /**
     * running total in is a prefix of running total in column and running total in row, and it is
     * contained in each of the four % forms below. For example, "% running total in
     * row".contains(RUNNING_TOTAL_IN) is true, so only equals keeps the eight running total values
     * apart.
     */
    public static final String RUNNING_TOTAL_IN_COLUMN = "running total in column";
    public static final String RUNNING_TOTAL_IN_ROW = "running total in row";
    public static final String RUNNING_TOTAL_IN = "running total in";
    public static final String RUNNING_TOTAL_BY = "running total by";
    /**
     * Each % form is the matching plain form with "% " in front. For example, "% " +
     * RUNNING_TOTAL_BY equals PCT_RUNNING_TOTAL_BY, and the same holds for the column, row and
     * plain in variants.
     */
    public static final String PCT_RUNNING_TOTAL_IN_COLUMN = "% running total in column";
    public static final String PCT_RUNNING_TOTAL_IN_ROW = "% running total in row";
    public static final String PCT_RUNNING_TOTAL_IN = "% running total in";
    public static final String PCT_RUNNING_TOTAL_BY = "% running total by";

    // View fields
    public static final String VIEW_FIELD_VIEW = "view";
    /**
     * View field keys share several strings with the pivot field block. name, label, calculation,
     * calculation_data_type, data_source_function, hide, pixel_width, format and sort_direction
     * appear in both, so a helper keyed by these strings fits either kind of field.
     */
    public static final String VIEW_FIELD_NAME = "name";
    public static final String VIEW_FIELD_LABEL = "label";
    public static final String VIEW_FIELD_ALIAS = "alias";
    public static final String VIEW_FIELD_DISPLAY_ORDER = "display_order";
    public static final String VIEW_FIELD_SORT_ORDER = "sort_order";
    /**
     * sort_direction here, and in the pivot field, pivot sort and category chart blocks, uses an
     * underscore. PREFERENCE_SORT_DIRECTION holds sort direction with a space and is a different
     * string.
     */
    public static final String VIEW_FIELD_SORT_DIRECTION = "sort_direction";
    public static final String VIEW_FIELD_HYPERLINK = "hyperlink";
    public static final String VIEW_FIELD_CALCULATION = "calculation";
    public static final String VIEW_FIELD_CALCULATION_DATA_TYPE = "calculation_data_type";
    public static final String VIEW_FIELD_DATA_SOURCE_FUNCTION = "data_source_function";
    public static final String VIEW_FIELD_HIDE = "hide";
    public static final String VIEW_FIELD_PIXEL_WIDTH = "pixel_width";
    public static final String VIEW_FIELD_FORMAT = "format";

    // View parameters
    public static final String VIEW_PARAMETER_VIEW = "view";
    public static final String VIEW_PARAMETER_NAME = "name";
    public static final String VIEW_PARAMETER_VALUE = "value";
    public static final String VIEW_PARAMETER_ALIAS = "alias";
    /**
     * interval_function matches PIVOT_FIELD_INTERVAL_FUNCTION, and multiple_selection below
     * matches SLICER_MULTIPLE_SELECTION, so the same key string serves parameters, pivot fields
     * and slicers.
     */
    public static final String VIEW_PARAMETER_INTERVAL_FUNCTION = "interval_function";
    public static final String VIEW_PARAMETER_MULTIPLE_SELECTION = "multiple_selection";

    // View data
    public static final String VIEW_DATA_VIEW = "view";
    /**
     * data is also the value of CHART_MAP_DATA, SLICER_DATA and PICKLIST_CACHE_DATA. order, the
     * next key, is shared with many other blocks, among them the pivot field, scorecard item,
     * dashboard tab and favorite keys.
     */
    public static final String VIEW_DATA_DATA = "data";
    public static final String VIEW_DATA_ORDER = "order";

    // Pivot Sort
    public static final String PIVOT_SORT_VIEW = "view";
    public static final String PIVOT_SORT_VALUE_FIELD = "value_field";
    /**
     * sort_axis is a plain underscored key. The SORT_AXIS_ values near the end, top to bottom and
     * left to right, contain spaces instead.
     */
    public static final String PIVOT_SORT_SORT_AXIS = "sort_axis";
    public static final String PIVOT_SORT_SORT_DIRECTION = "sort_direction";
    public static final String PIVOT_SORT_LOCATION_LABELS = "location_labels";
    public static final String PIVOT_SORT_VIEW_TYPE = "view_type";
    public static final String PIVOT_SORT_ENTIRE_COLUMN = "entire_column";

    // Pivot Calculated Column
    public static final String PIVOT_CALCULATED_COLUMN_VIEW = "view";
    public static final String PIVOT_CALCULATED_COLUMN_VIEW_TYPE = "view_type";
    public static final String PIVOT_CALCULATED_COLUMN_LABEL = "label";
    public static final String PIVOT_CALCULATED_COLUMN_LEVEL_FIELD = "level_field";
    public static final String PIVOT_CALCULATED_COLUMN_VALUE_FIELD = "value_field";
    public static final String PIVOT_CALCULATED_COLUMN_OTHER_FIELDS = "other_fields";
    public static final String PIVOT_CALCULATED_COLUMN_CALCULATION = "calculation";
    public static final String PIVOT_CALCULATED_COLUMN_PLACEMENT = "placement";
    /**
     * placement_base_item starts with placement, so startsWith(PIVOT_CALCULATED_COLUMN_PLACEMENT)
     * matches both keys. The four PLACEMENT_ values that follow are single words, none a prefix of
     * another.
     */
    public static final String PIVOT_CALCULATED_COLUMN_PLACEMENT_BASE_ITEM = "placement_base_item";
    public static final String PIVOT_CALCULATED_COLUMN_ORDER = "order";
    public static final String PIVOT_CALCULATED_COLUMN_PIXEL_WIDTH = "pixel_width";
    public static final String PLACEMENT_START = "start";
    public static final String PLACEMENT_BEFORE = "before";
    public static final String PLACEMENT_AFTER = "after";
    public static final String PLACEMENT_END = "end";

    // Pivot options
    public static final String PIVOT_OPTIONS_VIEW = "view";
    public static final String PIVOT_OPTIONS_ROW_TOTALS = "row_totals";
    public static final String PIVOT_OPTIONS_COLUMN_TOTALS = "column_totals";
    /**
     * animation_all is the same string as CHART_ANIMATION_ALL, so pivot options and chart settings
     * share that key.
     */
    public static final String PIVOT_OPTIONS_ANIMATION_ALL = "animation_all";

    // Chart
    public static final String CHART_VIEW = "view";
    /**
     * The color and marker settings each come as four keys with matching suffixes. They are
     * color_field, color_field_interval_function, color_field_variable and
     * color_field_pivot_field, and the same set with marker_ in place of color_. Because each
     * longer key begins with the plain field key, startsWith("color_field") matches all four color
     * keys.
     */
    public static final String CHART_ALL_DATA_POINTS = "all_data_points";
    public static final String CHART_BUBBLE = "bubble";
    public static final String CHART_COLOR_FIELD = "color_field";
    public static final String CHART_COLOR_FIELD_INTERVAL_FUNCTION = "color_field_interval_function";
    public static final String CHART_COLOR_FIELD_VARIABLE = "color_field_variable";
    public static final String CHART_COLOR_FIELD_PIVOT_FIELD = "color_field_pivot_field"; //for use in charts based on pivot
    public static final String CHART_MARKER_FIELD = "marker_field";
    public static final String CHART_MARKER_FIELD_INTERVAL_FUNCTION = "marker_field_interval_function";
    public static final String CHART_MARKER_FIELD_VARIABLE = "marker_field_variable";
    public static final String CHART_MARKER_FIELD_PIVOT_FIELD = "marker_field_pivot_field"; //for use in charts based on pivot
    public static final String CHART_TYPE = "type";
    public static final String CHART_SCALE = "scale";
    public static final String CHART_STACKED = "stacked";
    public static final String CHART_MARKERS = "markers";
    public static final String CHART_Y_AXES = "y_axes";
    public static final String CHART_LEGEND_POSITION = "legend_position";
    public static final String CHART_BUBBLE_SIZE = "bubble_size";
    public static final String CHART_DRAG = "drag";
    public static final String CHART_FRAME_RATE = "frame_rate";
    public static final String CHART_ANIMATION_ALL = "animation_all";
    public static final String CHART_LEGEND_LABELS_TOGGLE = "legend_labels_toggle";
    public static final String CHART_REFERENCE = "reference";
    public static final String CHART_HEADER = "header";

    // View purpose
    public static final String VIEW_PURPOSE_USER_VIEW = "user_view";
    /**
     * demo_view is a prefix of demo_view_mashup_input, demo_view_scorecard_input and one other
     * demo purpose, and slicer is a prefix of slicer_input_view. A startsWith test on the short
     * purposes therefore catches the longer ones too. In the same way, scorecard_input_view and
     * scorecard_group_input_view both start with scorecard_.
     */
    public static final String VIEW_PURPOSE_DEMO_VIEW = "demo_view";
    public static final String VIEW_PURPOSE_DEMO_VIEW_SERVICENOW = "demo_view_servicenow";
    public static final String VIEW_PURPOSE_DEFAULT_VIEW = "default_view";
    public static final String VIEW_PURPOSE_DRILL_DOWN_VIEW = "drill_down_view";
    public static final String VIEW_PURPOSE_DRILL_UP_VIEW = "drill_up_view";
    public static final String VIEW_PURPOSE_DRILL_THROUGH_VIEW = "drill_through_view";
    public static final String VIEW_PURPOSE_FILTERED_VIEW = "filtered_view";
    public static final String VIEW_PURPOSE_MASHUP_INPUT_VIEW = "mashup_input_view";
    public static final String VIEW_PURPOSE_SCORECARD_INPUT_VIEW = "scorecard_input_view";
    public static final String VIEW_PURPOSE_SCORECARD_GROUP_INPUT_VIEW = "scorecard_group_input_view";
    public static final String VIEW_PURPOSE_COMPOSITE_INPUT_VIEW = "composite_input_view";
    public static final String VIEW_PURPOSE_TREND_INPUT_VIEW = "trend_input_view";
    public static final String VIEW_PURPOSE_DEMO_VIEW_MASHUP_INPUT = "demo_view_mashup_input";
    public static final String VIEW_PURPOSE_DEMO_VIEW_SCORECARD_INPUT = "demo_view_scorecard_input";
    public static final String VIEW_PURPOSE_SLICER = "slicer";
    public static final String VIEW_PURPOSE_SLICER_INPUT_VIEW = "slicer_input_view";

    // Chart types
    public static final String CHART_TYPE_NEED_TO_CHOOSE = "need_to_choose";
    /**
     * Apart from need_to_choose, each chart type equals the JS_CHART_ key of the same name. For
     * example, CHART_TYPE_MAP.equals(JS_CHART_MAP) is true, so a type value can be used directly
     * as that key.
     */
    public static final String CHART_TYPE_TIMELINE = "timeline";
    public static final String CHART_TYPE_CATEGORY = "category";
    public static final String CHART_TYPE_XY = "xy";
    public static final String CHART_TYPE_MAP = "map";
    public static final String CHART_TYPE_PARETO = "pareto";
    public static final String CHART_TYPE_CALENDAR = "calendar";

    // Chart scales
    public static final String CHART_SCALE_LINEAR = "linear";
    /**
     * linear and log are the only scale values declared. CHART_MAP_SCALE is a separate key that
     * holds the same string, scale, as CHART_SCALE.
     */
    public static final String CHART_SCALE_LOG = "log";

    // Timeline
    public static final String CHART_TIMELINE_VIEW = "view";
    public static final String CHART_TIMELINE_INTERVAL_START = "interval_start";
    public static final String CHART_TIMELINE_INTERVAL_END = "interval_end";
    public static final String CHART_TIMELINE_RANGE = "range";
    public static final String CHART_TIMELINE_TYPE = "type";
    public static final String CHART_TIMELINE_SLIDER_X = "slider_x";
    public static final String CHART_TIMELINE_SLIDER_W = "slider_w";
    public static final String CHART_TIMELINE_TREND = "trend";
    public static final String CHART_TIMELINE_PERIODS = "periods";
    public static final String CHART_TIMELINE_COMBO_LINE_LABEL = "combo_line_label";
    public static final String CHART_TIMELINE_BAR_PERCENT = "bar_percent";
    public static final String CHART_TIMELINE_BREAKDOWN = "breakdown";
    public static final String CHART_TIMELINE_YOY = "yoy";
    /**
     * forecast is a prefix of the six forecast_ keys after it, so only equality separates it from
     * them. periods is contained in forecast_periods and forecast_season_periods, so
     * contains("periods") matches three keys.
     */
    public static final String CHART_TIMELINE_FORECAST = "forecast";
    public static final String CHART_TIMELINE_FORECAST_PERIODS = "forecast_periods";
    public static final String CHART_TIMELINE_FORECAST_ALPHA = "forecast_alpha";
    public static final String CHART_TIMELINE_FORECAST_EXP_TYPE = "forecast_exp_type";
    public static final String CHART_TIMELINE_FORECAST_BETA = "forecast_beta";
    public static final String CHART_TIMELINE_FORECAST_SEASON_PERIODS = "forecast_season_periods";
    public static final String CHART_TIMELINE_FORECAST_GAMMA = "forecast_gamma";
    public static final String CHART_TIMELINE_YAXIS_OPTIONS = "yaxis_options";
    /**
     * bar is a prefix of bar_percent, the value of CHART_TIMELINE_BAR_PERCENT, so the type value
     * and that key differ only by equality.
     */
    public static final String CHART_TIMELINE_TYPE_COMBO = "combo";
    public static final String CHART_TIMELINE_TYPE_BAR = "bar";

    // Category
    public static final String CHART_CATEGORY_VIEW = "view";
    /**
     * Category and pareto charts share five key strings: top_n, other, bar_percent,
     * single_dimension_color and labels. breakdown is also shared with the timeline block.
     */
    public static final String CHART_CATEGORY_TYPE = "type";
    public static final String CHART_CATEGORY_SORT_FIELD = "sort_field";
    public static final String CHART_CATEGORY_SORT_DIRECTION = "sort_direction";
    public static final String CHART_CATEGORY_SORT_STACKED_BARS = "sort_stacked_bars";
    public static final String CHART_CATEGORY_LABELS = "labels";
    public static final String CHART_CATEGORY_TOP_N = "top_n";
    public static final String CHART_CATEGORY_OTHER = "other";
    public static final String CHART_CATEGORY_PIE_PERCENT = "pie_percent";
    public static final String CHART_CATEGORY_PIE_LABEL = "pie_label";
    public static final String CHART_CATEGORY_PIE_VALUE = "pie_value";
    public static final String CHART_CATEGORY_BAR_PERCENT = "bar_percent";
    public static final String CHART_CATEGORY_BREAKDOWN = "breakdown";
    public static final String CHART_CATEGORY_SINGLE_DIMENSION_COLOR = "single_dimension_color";
    public static final String CHART_CATEGORY_SUB_CATEGORY_LABELS = "sub_category_labels";

    // XY
    public static final String CHART_XY_VIEW = "view";
    public static final String CHART_XY_TYPE = "type";
    /**
     * trend is the same string as CHART_TIMELINE_TREND.
     */
    public static final String CHART_XY_TREND = "trend";

    // Map
    public static final String CHART_MAP_VIEW = "view";
    public static final String CHART_MAP_TYPE = "type";
    public static final String CHART_MAP_LOCATION_TYPE = "location_type";
    public static final String CHART_MAP_PIE = "pie";
    public static final String CHART_MAP_COLOR_BY = "color_by";
    /**
     * location1_field and location2_field differ only in the digit. category_field gets
     * interval_function and pivot_field variants with the same suffixes as the chart color and
     * marker keys, but no _variable variant.
     */
    public static final String CHART_MAP_LOCATION1_FIELD = "location1_field";
    public static final String CHART_MAP_LOCATION2_FIELD = "location2_field";
    public static final String CHART_MAP_CATEGORY_FIELD = "category_field";
    public static final String CHART_MAP_CATEGORY_FIELD_INTERVAL_FUNCTION = "category_field_interval_function";
    public static final String CHART_MAP_CATEGORY_FIELD_PIVOT_FIELD = "category_field_pivot_field";
    public static final String CHART_MAP_MAP_AREA = "map_area";
    public static final String CHART_MAP_PROJECTION = "projection";
    public static final String CHART_MAP_DATA = "data";
    public static final String CHART_MAP_LEVELS = "levels";
    public static final String CHART_MAP_SCALE = "scale";
    public static final String CHART_MAP_NEUTRAL_POINT = "neutral_point";
    public static final String CHART_MAP_DIRECTION = "direction";
    public static final String CHART_MAP_SCHEME = "scheme";
    public static final String CHART_MAP_CUSTOM_MAP = "custom_map";
    public static final String CHART_MAP_LOCATION_BY_CUSTOM_MAP = "location_by_custom_map";
    public static final String CHART_MAP_ZOOM = "zoom";
    public static final String CHART_MAP_PAN = "pan";

    /**
     * category and value also occur as CHART_CALENDAR_TYPE_VALUE, AREA_VALUE, JS_VALUE and the
     * chart color category keys, so these strings mean something only beside the key they belong
     * to. points and choropleth are the two CHART_MAP_TYPE_ values declared.
     */
    public static final String CHART_MAP_COLOR_BY_CATEGORY = "category";
    public static final String CHART_MAP_COLOR_BY_VALUE = "value";
    public static final String CHART_MAP_TYPE_POINTS = "points";
    public static final String CHART_MAP_TYPE_CHOROPLETH = "choropleth";

    // Pareto
    public static final String CHART_PARETO_VIEW = "view";
    /**
     * cutoff and axes are the only pareto keys not also found in the category block.
     */
    public static final String CHART_PARETO_CUTOFF = "cutoff";
    public static final String CHART_PARETO_TOP_N = "top_n";
    public static final String CHART_PARETO_OTHER = "other";
    public static final String CHART_PARETO_BAR_PERCENT = "bar_percent";
    public static final String CHART_PARETO_SINGLE_DIMENSION_COLOR = "single_dimension_color";
    public static final String CHART_PARETO_AXES = "axes";
    public static final String CHART_PARETO_LABELS = "labels";

    // Calendar
    public static final String CHART_CALENDAR_VIEW = "view";
    public static final String CHART_CALENDAR_TYPE = "type";
    public static final String CHART_CALENDAR_PROJECTION = "projection";
    public static final String CHART_CALENDAR_WORK_DAYS = "work_days";
    public static final String CHART_CALENDAR_HIDE_WEEKEND = "hide_weekend";
    public static final String CHART_CALENDAR_WORK_HOURS = "work_hours";
    public static final String CHART_CALENDAR_FIRST_DAY_OF_WEEK = "first_day_of_week";
    public static final String CHART_CALENDAR_LABEL = "label";
    public static final String CHART_CALENDAR_TIME = "time";
    public static final String CHART_CALENDAR_PAST = "past";
    public static final String CHART_CALENDAR_TIME_ZONE = "time_zone";
    /**
     * The four calendar _pivot_field keys follow one pattern, a role word plus _pivot_field. Both
     * time and time_zone begin with time, so startsWith("time") matches each of them.
     */
    public static final String CHART_CALENDAR_START_TIME_PIVOT_FIELD = "start_time_pivot_field";
    public static final String CHART_CALENDAR_END_TIME_PIVOT_FIELD = "end_time_pivot_field";
    public static final String CHART_CALENDAR_TITLE_PIVOT_FIELD = "title_pivot_field";
    public static final String CHART_CALENDAR_SUBTITLE_PIVOT_FIELD = "subtitle_pivot_field";

    /**
     * title and subtitle also equal SCORECARD_ITEM_TYPE_TITLE and SCORECARD_ITEM_TYPE_SUBTITLE,
     * and title equals DASHBOARD_ITEM_TITLE.
     */
    public static final String CHART_CALENDAR_LABEL_OFF = "off";
    public static final String CHART_CALENDAR_LABEL_TITLE = "title";
    public static final String CHART_CALENDAR_LABEL_SUBTITLE = "subtitle";
    public static final String CHART_CALENDAR_LABEL_BOTH = "both";

    public static final String CHART_CALENDAR_TYPE_EVENT = "event";
    public static final String CHART_CALENDAR_TYPE_VALUE = "value";

    // Chart colors
    public static final String CHART_COLOR_VIEW = "view";
    public static final String CHART_COLOR_CATEGORY = "category";
    public static final String CHART_COLOR_COLOR = "color";

    // Chart colors
    public static final String CHART_COLORS_VIEW = "view";
    public static final String CHART_COLORS_CATEGORY = "category";
    public static final String CHART_COLORS_COLOR = "color";

    // Geo maps
    public static final String GEO_MAP_FILE = "file";
    /**
     * Geo map keys and the location geo map keys below share file, owner and label. The origin,
     * degrees and zoom keys exist only here.
     */
    public static final String GEO_MAP_OWNER = "owner";
    public static final String GEO_MAP_LABEL = "label";
    public static final String GEO_MAP_ORIGIN_LONGITUDE = "origin_longitude";
    public static final String GEO_MAP_ORIGIN_LATITUDE = "origin_latitude";
    public static final String GEO_MAP_DEGREES_WIDTH = "degrees_width";
    public static final String GEO_MAP_DEGREES_HEIGHT = "degrees_height";
    public static final String GEO_MAP_INITIAL_ZOOM = "initial_zoom";
    public static final String GEO_MAP_MIN_ZOOM = "min_zoom";
    public static final String GEO_MAP_MAX_ZOOM = "max_zoom";

    // Location geo maps
    public static final String LOCATION_GEO_MAP_FILE = "file";
    public static final String LOCATION_GEO_MAP_OWNER = "owner";
    public static final String LOCATION_GEO_MAP_LABEL = "label";
    /**
     * LOCATION_GEO_MAP_PROPERTY and LOCATION_GEO_MAP_MATCH_BY_PROPERTY both hold property, so this
     * key and one of the match-by values are the same string.
     */
    public static final String LOCATION_GEO_MAP_MATCH_BY = "match_by";
    public static final String LOCATION_GEO_MAP_PROPERTY = "property";

    // Scorecard Items
    public static final String SCORECARD_ITEM_VIEW = "view";
    public static final String SCORECARD_ITEM_TYPE = "type";
    public static final String SCORECARD_ITEM_ORDER = "order";
    public static final String SCORECARD_ITEM_LABEL = "label";
    public static final String SCORECARD_ITEM_CALCULATION = "calculation";
    public static final String SCORECARD_ITEM_POSITION = "position";
    public static final String SCORECARD_ITEM_FORMAT_TYPE = "format_type";
    public static final String SCORECARD_ITEM_FORMAT = "format";
    public static final String SCORECARD_ITEM_FONT = "font";
    public static final String SCORECARD_ITEM_BOLD = "bold";
    public static final String SCORECARD_ITEM_ITALIC = "italic";
    public static final String SCORECARD_ITEM_COLOR_BY = "color_by";
    public static final String SCORECARD_ITEM_COLOR = "color";
    /**
     * The three state colors end in _color, like SCORECARD_ITEM_COLOR itself. endsWith("color")
     * therefore matches color, improving_color, degrading_color, no_change_color and
     * sparkline_color.
     */
    public static final String SCORECARD_ITEM_IMPROVING_COLOR = "improving_color";
    public static final String SCORECARD_ITEM_DEGRADING_COLOR = "degrading_color";
    public static final String SCORECARD_ITEM_NO_CHANGE_COLOR = "no_change_color";
    /**
     * The three secondary indicator keys begin with secondary_indicator_.
     * SCORECARD_ITEM_TYPE_SECONDARY_INDICATOR holds secondary_indicator, a prefix of all three.
     */
    public static final String SCORECARD_ITEM_SECONDARY_INDICATOR_NAME = "secondary_indicator_name";
    public static final String SCORECARD_ITEM_SECONDARY_INDICATOR_LABEL = "secondary_indicator_label";
    public static final String SCORECARD_ITEM_SECONDARY_INDICATOR_LABEL_POSITION = "secondary_indicator_label_position";
    public static final String SCORECARD_ITEM_IMPROVEMENT_DIRECTION = "improvement_direction";
    public static final String SCORECARD_ITEM_HAS_UP_DOWN = "has_up_down";
    public static final String SCORECARD_ITEM_UP_DOWN_STYLE = "up_down_style";
    /**
     * The five sparkline settings all begin with sparkline_, and sparkline is also
     * SCORECARD_ITEM_TYPE_SPARKLINE. A startsWith("sparkline") test therefore matches that type
     * value and all five keys.
     */
    public static final String SCORECARD_ITEM_SPARKLINE_INPUT_VIEW_NUMBER = "sparkline_input_view_number";
    public static final String SCORECARD_ITEM_SPARKLINE_VALUE_FIELD = "sparkline_value_field";
    public static final String SCORECARD_ITEM_SPARKLINE_WIDTH = "sparkline_width";
    public static final String SCORECARD_ITEM_SPARKLINE_HEIGHT = "sparkline_height";
    public static final String SCORECARD_ITEM_SPARKLINE_COLOR = "sparkline_color";

    // Scorecard Group
    public static final String SCORECARD_GROUP_VIEW = "view";
    /**
     * single_line is the only scorecard group setting declared besides its view.
     */
    public static final String SCORECARD_GROUP_SINGLE_LINE = "single_line";

    // Composite field
    public static final String COMPOSITE_FIELD_VIEW = "view";
    public static final String COMPOSITE_FIELD_ORDER = "order";
    public static final String COMPOSITE_FIELD_NAME = "name";
    public static final String COMPOSITE_FIELD_TYPE = "type";
    public static final String COMPOSITE_FIELD_SIZE = "size";
    public static final String COMPOSITE_FIELD_SCALE = "scale";
    public static final String COMPOSITE_FIELD_LABEL = "label";
    /**
     * choice_list and choice_sort_by match JS_COLUMN_FIELD_CHOICE_LIST and
     * JS_COLUMN_FIELD_CHOICE_SORT_BY in wording only. Those keys are camelCase
     * (columnFieldChoiceList), so the two spellings never compare equal. scale here equals
     * CHART_SCALE and CHART_MAP_SCALE.
     */
    public static final String COMPOSITE_FIELD_CHOICE_LIST = "choice_list";
    public static final String COMPOSITE_FIELD_CHOICE_SORT_BY = "choice_sort_by";

    // Coloring rules
    public static final String COLORING_RULE_VIEW = "view";
    public static final String COLORING_RULE_VIEW_TYPE = "view_type";
    /**
     * value_field is also PIVOT_SORT_VALUE_FIELD and PIVOT_CALCULATED_COLUMN_VALUE_FIELD.
     * list_field and scorecard_item are found only in this block.
     */
    public static final String COLORING_RULE_VALUE_FIELD = "value_field";
    public static final String COLORING_RULE_LIST_FIELD = "list_field";
    public static final String COLORING_RULE_SCORECARD_ITEM = "scorecard_item";
    public static final String COLORING_RULE_BINNING_TYPE = "binning_type";
    public static final String COLORING_RULE_BINNING_N = "binning_n";
    public static final String COLORING_RULE_BINNING_NEUTRAL = "binning_neutral";
    public static final String COLORING_RULE_BINNING_AGE = "binning_age";
    public static final String COLORING_RULE_BINNING_INCLUSIVE_OF = "binning_inclusive_of";
    public static final String COLORING_RULE_BINNING_FIRST_OPEN = "binning_first_open";
    public static final String COLORING_RULE_BINNING_LAST_OPEN = "binning_last_open";
    public static final String COLORING_RULE_BINNING_BREAKS = "binning_breaks";
    public static final String COLORING_RULE_BINNING_LABELS = "binning_labels";
    public static final String COLORING_RULE_BINNING_COLORS = "binning_colors";
    public static final String COLORING_RULE_BINNING_BGCOLORS = "binning_bgcolors";
    public static final String COLORING_RULE_BINNING_FONT_WEIGHTS = "binning_font_weights";
    public static final String COLORING_RULE_DIRECTION = "direction";
    public static final String COLORING_RULE_SCHEME = "scheme";

    // Coloring rule view types
    public static final String COLORING_RULE_VIEW_TYPE_SCORECARD = "scorecard";

    // Chart color schemes
    public static final String CHART_COLOR_SCHEME_NAME = "name";
    /**
     * name and label are the two keys of a scheme and equal the matching keys of many other
     * blocks.
     */
    public static final String CHART_COLOR_SCHEME_LABEL = "label";

    // Chart color scheme items
    public static final String CHART_COLOR_SCHEME_ITEM_SCHEME = "scheme";
    /**
     * Scheme items use the same category and color strings as the CHART_COLOR_ and CHART_COLORS_
     * blocks.
     */
    public static final String CHART_COLOR_SCHEME_ITEM_CATEGORY = "category";
    public static final String CHART_COLOR_SCHEME_ITEM_COLOR = "color";

    // Published views
    public static final String VIEW_PUBLISHING_VIEW = "view";
    /**
     * Eleven publishing keys begin with hide_, so startsWith("hide_") collects all of them.
     * animation_autoplay, fit_to_width, the four drill keys, overwrite and label do not begin with
     * hide_.
     */
    public static final String VIEW_PUBLISHING_HIDE_TITLE = "hide_title";
    public static final String VIEW_PUBLISHING_HIDE_SUBTITLE = "hide_subtitle";
    public static final String VIEW_PUBLISHING_HIDE_HEADER = "hide_header";
    public static final String VIEW_PUBLISHING_HIDE_ANIMATION_CONTROLS = "hide_animation_controls";
    public static final String VIEW_PUBLISHING_HIDE_LEGEND = "hide_legend";
    public static final String VIEW_PUBLISHING_HIDE_MAP_CONTROLS = "hide_map_controls";
    public static final String VIEW_PUBLISHING_HIDE_TIMELINE_CONTROLS = "hide_timeline_controls";
    public static final String VIEW_PUBLISHING_HIDE_EXPLORE_BUTTON = "hide_explore_button";
    public static final String VIEW_PUBLISHING_HIDE_FULL_SCREEN_BUTTON = "hide_full_screen_button";
    public static final String VIEW_PUBLISHING_ANIMATION_AUTOPLAY = "animation_autoplay";
    public static final String VIEW_PUBLISHING_HIDE_ROW_COUNT = "hide_row_count";
    public static final String VIEW_PUBLISHING_FIT_TO_WIDTH = "fit_to_width";
    public static final String VIEW_PUBLISHING_HIDE_BACKGROUND_AND_BORDER = "hide_background_and_border";
    public static final String VIEW_PUBLISHING_DISALLOW_DRILL_THROUGH = "disallow_drill_through";
    public static final String VIEW_PUBLISHING_DISALLOW_DRILL_DOWN = "disallow_drill_down";
    public static final String VIEW_PUBLISHING_DRILL_DOWN_NEW_TAB = "drill_down_new_tab";
    public static final String VIEW_PUBLISHING_DRILL_THROUGH_NEW_TAB = "drill_through_new_tab";
    public static final String VIEW_PUBLISHING_OVERWRITE = "overwrite";
    public static final String VIEW_PUBLISHING_LABEL = "label";
    /**
     * publish_content_block is a prefix of publish_content_block_data_source, so only equality
     * separates them. DASHBOARD_CONTENT_BLOCK_OPTIONS holds content_block_options, which shares
     * the content_block_ prefix with the four keys below.
     */
    public static final String PUBLISH_CONTENT_BLOCK = "publish_content_block";
    public static final String PUBLISH_CONTENT_BLOCK_DATA_SOURCE = "publish_content_block_data_source";
    public static final String CONTENT_BLOCK_NAME = "content_block_name";
    public static final String CONTENT_BLOCK_WIDTH = "content_block_width";
    public static final String CONTENT_BLOCK_HEIGHT = "content_block_height";
    public static final String CONTENT_BLOCK_AUTO_WIDTH = "content_block_auto_width";

    // Published view permissions
    public static final String PUBLISHED_VIEW_GRANT_VIEW = "view";
    public static final String PUBLISHED_VIEW_GRANT_TO_EMAIL = "to_email";

    // Chart category
    public static final String CHART_CATEGORY_SUB_CATEGORY_LEGEND = "legend";

    // Mashup Input
    public static final String MASHUP_INPUT_VIEW = "view";
    public static final String MASHUP_INPUT_ORDER = "order";
    /**
     * input_view is the tail of several purposes. For example,
     * "mashup_input_view".endsWith(MASHUP_INPUT_INPUT_VIEW) is true, and the same holds for
     * slicer_input_view and the other *_input_view purposes.
     */
    public static final String MASHUP_INPUT_INPUT_VIEW = "input_view";

    // Continents
    public static final String CONTINENT_CODE = "code";
    /**
     * Country, state, county and zip each carry centroid_latitude and centroid_longitude keys with
     * identical strings. code is the value of both CONTINENT_CODE and ZIP_CODE.
     */
    public static final String CONTINENT_NAME = "name";

    // Countries
    public static final String COUNTRY_NAME = "name";
    public static final String COUNTRY_CONTINENT = "continent";
    public static final String COUNTRY_ISO_3166_A2 = "iso_3166_a2";
    public static final String COUNTRY_ISO_3166_A3 = "iso_3166_a3";
    public static final String COUNTRY_ISO_3166_NUMERIC = "iso_3166_numeric";
    public static final String COUNTRY_FIPS = "fips";
    public static final String COUNTRY_CENTROID_LATITUDE = "centroid_latitude";
    public static final String COUNTRY_CENTROID_LONGITUDE = "centroid_longitude";

    // States
    public static final String STATE_NAME = "name";
    public static final String STATE_FIPS = "fips";
    public static final String STATE_ABBREVIATION = "abbreviation";
    public static final String STATE_CENTROID_LATITUDE = "centroid_latitude";
    public static final String STATE_CENTROID_LONGITUDE = "centroid_longitude";

    // Counties
    public static final String COUNTY_NAME = "name";
    public static final String COUNTY_TYPE = "type";
    public static final String COUNTY_STATE = "state";
    /**
     * COUNTY_COUNTY_FIPS holds county_fips and COUNTY_FIPS holds fips. fips is also COUNTRY_FIPS
     * and STATE_FIPS, so the county block has two distinct FIPS keys and only fips is shared with
     * the other tables.
     */
    public static final String COUNTY_COUNTY_FIPS = "county_fips";
    public static final String COUNTY_FIPS = "fips";
    public static final String COUNTY_CENTROID_LATITUDE = "centroid_latitude";
    public static final String COUNTY_CENTROID_LONGITUDE = "centroid_longitude";

    // Zip Codes
    public static final String ZIP_CODE = "code";
    public static final String ZIP_STATE = "state";
    public static final String ZIP_CENTROID_LATITUDE = "centroid_latitude";
    public static final String ZIP_CENTROID_LONGITUDE = "centroid_longitude";

    // Country Aliases
    public static final String COUNTRY_ALIAS_NAME_ALIAS = "name_alias";
    public static final String COUNTRY_ALIAS_COUNTRY = "country";

    // OAuth Token
    public static final String OAUTH_TOKEN_USER = "user";
    /**
     * OAUTH_TOKEN_STATE holds state, the same string as COUNTY_STATE and ZIP_STATE.
     * OAUTH_TOKEN_PROVIDER_GOOGLE and OAUTH_TOKEN_STATE_SPREADSHEET at the end of the file share
     * this block's name prefix.
     */
    public static final String OAUTH_TOKEN_STATE = "state";
    public static final String OAUTH_TOKEN_PROVIDER = "provider";
    /**
     * expiration is also USER_MESSAGE_EXPIRATION and PICKLIST_CACHE_EXPIRATION.
     */
    public static final String OAUTH_TOKEN_EXPIRATION = "expiration";
    public static final String OAUTH_TOKEN_ACCESS_TOKEN = "access_token";
    public static final String OAUTH_TOKEN_REFRESH_TOKEN = "refresh_token";

    // User Message
    public static final String USER_MESSAGE_USER = "user";
    public static final String USER_MESSAGE_MESSAGE = "message";
    public static final String USER_MESSAGE_MORE_INFO_LINK = "more_info_link";
    /**
     * action_link is a prefix of action_link_text, and both it and more_info_link end in link.
     */
    public static final String USER_MESSAGE_ACTION_LINK = "action_link";
    public static final String USER_MESSAGE_ACTION_LINK_TEXT = "action_link_text";
    public static final String USER_MESSAGE_EXPIRATION = "expiration";
    public static final String USER_MESSAGE_ORDER = "order";

    // Dashboard
    public static final String DASHBOARD_USER = "user";
    public static final String DASHBOARD_NAME = "name";
    public static final String DASHBOARD_LABEL = "label";
    public static final String DASHBOARD_READ_ROLES = "read_roles";
    public static final String DASHBOARD_WRITE_ROLES = "write_roles";
    public static final String DASHBOARD_PUBLISHED = "published";
    /**
     * published is a prefix of published_frozen and published_requires_login, so only equality
     * picks out the plain key.
     */
    public static final String DASHBOARD_PUBLISHED_FROZEN = "published_frozen";
    public static final String DASHBOARD_PUBLISHED_REQUIRES_LOGIN = "published_requires_login";
    public static final String DASHBOARD_SOURCE_ID = "source_id";
    public static final String DASHBOARD_IMPORT_SOURCE_ID = "import_source_id";
    public static final String DASHBOARD_AUTH_DATA_SOURCE = "auth_data_source";
    public static final String DASHBOARD_TAGS = "tags";
    /**
     * rotate_tabs and refresh also appear as DASHBOARD_SCHEDULED_TASK_ROTATE_TABS and
     * DASHBOARD_SCHEDULED_TASK_REFRESH, and refresh is also DASHBOARD_ITEM_REFRESH.
     */
    public static final String DASHBOARD_ROTATE_TABS = "rotate_tabs";
    public static final String DASHBOARD_REFRESH = "refresh";
    public static final String DASHBOARD_PUBLISHING_OPTIONS = "publishing_options";
    public static final String DASHBOARD_CONTENT_BLOCK_OPTIONS = "content_block_options";

    // Dashboard Tabs
    public static final String DASHBOARD_TAB_DASHBOARD = "dashboard";
    public static final String DASHBOARD_TAB_LABEL = "label";
    public static final String DASHBOARD_TAB_ORDER = "order";
    public static final String DASHBOARD_TAB_COLUMN_WIDTHS = "column_widths";

    // Dashboard Items
    public static final String DASHBOARD_ITEM_DASHBOARD = "dashboard";
    public static final String DASHBOARD_ITEM_TAB = "tab";
    /**
     * drop_area sits beside the five DROP_AREA_ values further down. width and height here are
     * different strings from the CONTENT_BLOCK_WIDTH and CONTENT_BLOCK_HEIGHT keys.
     */
    public static final String DASHBOARD_ITEM_DROP_AREA = "drop_area";
    public static final String DASHBOARD_ITEM_TYPE = "type";
    public static final String DASHBOARD_ITEM_ORDER = "order";
    public static final String DASHBOARD_ITEM_WIDTH = "width";
    public static final String DASHBOARD_ITEM_HEIGHT = "height";
    public static final String DASHBOARD_ITEM_REFRESH = "refresh";
    public static final String DASHBOARD_ITEM_VIEW = "view";
    public static final String DASHBOARD_ITEM_TITLE = "title";

    // Dashboard Types
    public static final String DASHBOARD_ITEM_TYPE_VIEW = "view";
    /**
     * view is also the view column key of many blocks, and slicer equals VIEW_PURPOSE_SLICER.
     */
    public static final String DASHBOARD_ITEM_TYPE_SLICER = "slicer";

    // Slicer
    public static final String SLICER_VIEW = "view";
    /**
     * parameter_name and custom_type are found only here. multiple_selection matches
     * VIEW_PARAMETER_MULTIPLE_SELECTION, and custom_type is a separate key from type.
     */
    public static final String SLICER_PARAMETER_NAME = "parameter_name";
    public static final String SLICER_LABEL = "label";
    public static final String SLICER_ALL = "all";
    public static final String SLICER_MULTIPLE_SELECTION = "multiple_selection";
    public static final String SLICER_TYPE = "type";
    public static final String SLICER_DATA = "data";
    public static final String SLICER_CUSTOM_TYPE = "custom_type";

    // Slicer types
    public static final String SLICER_TYPE_SELECT = "select";
    public static final String SLICER_TYPE_CHOICE = "choice";
    /**
     * custom is also the value of LOCATION_TYPE_CUSTOM, CHART_MAP_MAP_AREA_CUSTOM,
     * FORMAT_TYPE_CUSTOM and CUSTOM.
     */
    public static final String SLICER_TYPE_CUSTOM = "custom";

    // Dashboard Drop Areas
    public static final String DROP_AREA_TOP = "top";
    /**
     * left and right also equal SCORECARD_ITEM_POSITION_LEFT and SCORECARD_ITEM_POSITION_RIGHT;
     * top, center and bottom occur only here.
     */
    public static final String DROP_AREA_LEFT = "left";
    public static final String DROP_AREA_CENTER = "center";
    public static final String DROP_AREA_RIGHT = "right";
    public static final String DROP_AREA_BOTTOM = "bottom";

    // Location Types
    public static final String LOCATION_TYPE_COORDINATES = "coordinates";
    /**
     * country is a prefix of country_fips_code, and us_county is a prefix of us_county_code.
     * startsWith(LOCATION_TYPE_US_COUNTY) therefore matches both county types, and
     * startsWith("us_") matches all four US types.
     */
    public static final String LOCATION_TYPE_COUNTRY = "country";
    public static final String LOCATION_TYPE_COUNTRY_FIPS_CODE= "country_fips_code";
    public static final String LOCATION_TYPE_US_STATE = "us_state";
    public static final String LOCATION_TYPE_US_COUNTY = "us_county";
    public static final String LOCATION_TYPE_US_COUNTY_CODE = "us_county_code";
    public static final String LOCATION_TYPE_US_ZIP = "us_zip";
    public static final String LOCATION_TYPE_CUSTOM = "custom";

    // Chart Map Areas
    public static final String CHART_MAP_MAP_AREA_WORLD = "world";
    public static final String CHART_MAP_MAP_AREA_CUSTOM = "custom";

    // View Scheduled Task
    public static final String VIEW_SCHEDULED_TASK_JOB = "job";
    public static final String VIEW_SCHEDULED_TASK_VIEW = "view";
    public static final String VIEW_SCHEDULED_TASK_NAME = "name";
    public static final String VIEW_SCHEDULED_TASK_LABEL = "label";
    public static final String VIEW_SCHEDULED_TASK_SUBTITLE = "subtitle";
    public static final String VIEW_SCHEDULED_TASK_EMAIL_LIST = "email_list";
    public static final String VIEW_SCHEDULED_TASK_SUBJECT= "subject";
    public static final String VIEW_SCHEDULED_TASK_CONTENT = "content";
    public static final String VIEW_SCHEDULED_TASK_REPLY_TO = "reply_to";
    public static final String VIEW_SCHEDULED_TASK_SUPRESS_EMPTY = "supress_empty";
    public static final String VIEW_SCHEDULED_TASK_EXPORT_AND_ATTACH = "export_and_attach";
    public static final String VIEW_SCHEDULED_TASK_PUBLISH_FRESHNESS = "publish_freshness";
    public static final String VIEW_SCHEDULED_TASK_PUBLISH_REQUIRES_LOGIN = "publish_requires_login";
    public static final String VIEW_SCHEDULED_TASK_SERVLET_ADDRESS = "servlet_address";
    public static final String VIEW_SCHEDULED_TASK_PUBLISHED_VIEW_ID = "published_view_id";
    /**
     * From hide_title through overwrite, the eighteen scheduled task keys are the same strings, in
     * the same order, as VIEW_PUBLISHING_HIDE_TITLE through VIEW_PUBLISHING_OVERWRITE. A settings
     * map built with one set of constants can be read with the other.
     */
    public static final String VIEW_SCHEDULED_TASK_HIDE_TITLE = "hide_title";
    public static final String VIEW_SCHEDULED_TASK_HIDE_SUBTITLE = "hide_subtitle";
    public static final String VIEW_SCHEDULED_TASK_HIDE_HEADER = "hide_header";
    public static final String VIEW_SCHEDULED_TASK_HIDE_ANIMATION_CONTROLS = "hide_animation_controls";
    public static final String VIEW_SCHEDULED_TASK_HIDE_LEGEND = "hide_legend";
    public static final String VIEW_SCHEDULED_TASK_HIDE_MAP_CONTROLS = "hide_map_controls";
    public static final String VIEW_SCHEDULED_TASK_HIDE_TIMELINE_CONTROLS = "hide_timeline_controls";
    public static final String VIEW_SCHEDULED_TASK_HIDE_EXPLORE_BUTTON = "hide_explore_button";
    public static final String VIEW_SCHEDULED_TASK_HIDE_FULL_SCREEN_BUTTON = "hide_full_screen_button";
    public static final String VIEW_SCHEDULED_TASK_ANIMATION_AUTOPLAY = "animation_autoplay";
    public static final String VIEW_SCHEDULED_TASK_HIDE_ROW_COUNT = "hide_row_count";
    public static final String VIEW_SCHEDULED_TASK_FIT_TO_WIDTH = "fit_to_width";
    public static final String VIEW_SCHEDULED_TASK_HIDE_BACKGROUND_AND_BORDER = "hide_background_and_border";
    public static final String VIEW_SCHEDULED_TASK_DISALLOW_DRILL_THROUGH = "disallow_drill_through";
    public static final String VIEW_SCHEDULED_TASK_DISALLOW_DRILL_DOWN = "disallow_drill_down";
    public static final String VIEW_SCHEDULED_TASK_DRILL_DOWN_NEW_TAB = "drill_down_new_tab";
    public static final String VIEW_SCHEDULED_TASK_DRILL_THROUGH_NEW_TAB = "drill_through_new_tab";
    public static final String VIEW_SCHEDULED_TASK_OVERWRITE = "overwrite";

    // Dashboard Scheduled Task
    public static final String DASHBOARD_SCHEDULED_TASK_JOB = "job";
    /**
     * Dashboard task keys repeat job, name, label, email_list, subject, content, reply_to,
     * publish_requires_login, servlet_address and hide_title from the view task block, with
     * published_dashboard_id in place of published_view_id.
     */
    public static final String DASHBOARD_SCHEDULED_TASK_DASHBOARD = "dashboard";
    public static final String DASHBOARD_SCHEDULED_TASK_NAME = "name";
    public static final String DASHBOARD_SCHEDULED_TASK_LABEL = "label";
    public static final String DASHBOARD_SCHEDULED_TASK_EMAIL_LIST = "email_list";
    public static final String DASHBOARD_SCHEDULED_TASK_SUBJECT= "subject";
    public static final String DASHBOARD_SCHEDULED_TASK_CONTENT = "content";
    public static final String DASHBOARD_SCHEDULED_TASK_REPLY_TO = "reply_to";
    public static final String DASHBOARD_SCHEDULED_TASK_PUBLISH_REQUIRES_LOGIN = "publish_requires_login";
    public static final String DASHBOARD_SCHEDULED_TASK_SERVLET_ADDRESS = "servlet_address";
    public static final String DASHBOARD_SCHEDULED_TASK_PUBLISHED_DASHBOARD_ID = "published_dashboard_id";
    public static final String DASHBOARD_SCHEDULED_TASK_HIDE_TITLE = "hide_title";
    public static final String DASHBOARD_SCHEDULED_TASK_REPUBLISH_FROZEN_VIEWS = "republish_frozen_views";
    public static final String DASHBOARD_SCHEDULED_TASK_ROTATE_TABS = "rotate_tabs";
    public static final String DASHBOARD_SCHEDULED_TASK_REFRESH = "refresh";

    //View Track Trend Scheduled Task
    public static final String VIEW_TRACK_TREND_TASK_JOB = "job";
    public static final String VIEW_TRACK_TREND_TASK_VIEW = "view";
    /**
     * table_name is the tail of actual_table_name, so endsWith("table_name") matches both.
     * retention_period is a prefix of retention_period_unit.
     */
    public static final String VIEW_TRACK_TREND_TASK_TABLE_NAME = "table_name";
    public static final String VIEW_TRACK_TREND_TASK_ACTUAL_TABLE_NAME = "actual_table_name";
    public static final String VIEW_TRACK_TREND_TASK_RETENTION_PERIOD_UNIT = "retention_period_unit";
    public static final String VIEW_TRACK_TREND_TASK_RETENTION_PERIOD = "retention_period";

    // Location Geo Map Match By
    public static final String LOCATION_GEO_MAP_MATCH_BY_ID = "id";
    public static final String LOCATION_GEO_MAP_MATCH_BY_PROPERTY = "property";

    // Favorite
    public static final String FAVORITE_ORDER = "order";
    /**
     * The FAVORITE_TYPE_ values near the top of the file, scorecard, tags and dashboard, share
     * this block's prefix but are values rather than keys.
     */
    public static final String FAVORITE_NAME = "name";
    public static final String FAVORITE_LABEL = "label";
    public static final String FAVORITE_USER = "user";
    public static final String FAVORITE_OBJECT_ID = "object_id";
    public static final String FAVORITE_OBJECT_TABLE = "object_table";
    public static final String FAVORITE_TYPE = "type";
    public static final String FAVORITE_PARAMETERS = "parameters";

    // Chart number formats
    public static final String FORMAT_TYPE_DEFAULT = "default";
    /**
     * percent and duration here equal FIELD_IS_PERCENT and FIELD_IS_DURATION. custom equals CUSTOM
     * and the other custom values, while default occurs only here.
     */
    public static final String FORMAT_TYPE_CUSTOM = "custom";
    public static final String FORMAT_TYPE_DECIMAL = "decimal";
    public static final String FORMAT_TYPE_INT = "int";
    public static final String FORMAT_TYPE_DURATION = "duration";
    public static final String FORMAT_TYPE_PERCENT = "percent";

    // Generic JSON fields
    public static final String ACTIVE = "active";
    /**
     * ACTIVE holds the same string as PIVOT_FIELD_ACTIVE. AREA_VALUE below holds value, as do
     * JS_VALUE, VIEW_PARAMETER_VALUE and CHART_MAP_COLOR_BY_VALUE.
     */
    public static final String INACTIVE = "inactive";
    public static final String AREA_COLUMN = "column";
    public static final String AREA_ROW = "row";
    public static final String AREA_VALUE = "value";
    public static final String AREA_PAGE = "page";

    /**
     * calculated equals JS_TABLE_COLUMN_CALCULATED, and table_field is a prefix of
     * TABLE_FIELD_ID's table_field_id.
     */
    public static final String PIVOT_FIELD_TYPE_TABLE_FIELD = "table_field";
    public static final String PIVOT_FIELD_TYPE_VALUES = "values";
    public static final String PIVOT_FIELD_TYPE_CALCULATED = "calculated";

    /**
     * Both sort axis values contain spaces, unlike the underscored keys around them, so code that
     * builds or splits on underscores will not produce them.
     */
    public static final String SORT_AXIS_TOP_TO_BOTTOM = "top to bottom";
    public static final String SORT_AXIS_LEFT_TO_RIGHT = "left to right";

    public static final String VIEW_HAS_DATA_COMPRESSED = "compressed";
    public static final String VIEW_HAS_DATA_ATTACHMENT = "attachment";

    // Scorecard Item
    public static final String SCORECARD_ITEM_TYPE_TITLE = "title";
    /**
     * title and subtitle equal the calendar label values of the same words, and
     * secondary_indicator is a prefix of the three secondary indicator keys.
     */
    public static final String SCORECARD_ITEM_TYPE_SUBTITLE = "subtitle";
    public static final String SCORECARD_ITEM_TYPE_MAIN_INDICATOR = "main_indicator";
    public static final String SCORECARD_ITEM_TYPE_SECONDARY_INDICATOR = "secondary_indicator";
    public static final String SCORECARD_ITEM_TYPE_SPARKLINE = "sparkline";
    public static final String SCORECARD_ITEM_TYPE_UP_DOWN = "up_down";

    /**
     * left and right equal DROP_AREA_LEFT and DROP_AREA_RIGHT; above and below occur only here.
     */
    public static final String SCORECARD_ITEM_POSITION_LEFT = "left";
    public static final String SCORECARD_ITEM_POSITION_RIGHT = "right";
    public static final String SCORECARD_ITEM_POSITION_ABOVE = "above";
    public static final String SCORECARD_ITEM_POSITION_BELOW = "below";

    public static final String IMPROVEMENT_DIRECTION_HIGHER = "higher";
    public static final String IMPROVEMENT_DIRECTION_LOWER = "lower";

    public static final String UP_DOWN_STYLE_ARROW = "arrow";
    public static final String UP_DOWN_STYLE_TRIANGLE = "triangle";

    /**
     * coloring_rule is the tail of the COLORING_RULE table name:
     * "as_coloring_rule".endsWith(SCORECARD_ITEM_COLOR_BY_COLORING_RULE) is true.
     */
    public static final String SCORECARD_ITEM_COLOR_BY_IMPROVEMENT = "improvement";
    public static final String SCORECARD_ITEM_COLOR_BY_CONSTANT_COLOR = "constant_color";
    public static final String SCORECARD_ITEM_COLOR_BY_COLORING_RULE = "coloring_rule";

    // Picklist Cache
    public static final String PICKLIST_CACHE_TABLE = "table";
    /**
     * table and user equal VIEW_TABLE and VIEW_USER, and data and expiration equal keys of several
     * other blocks.
     */
    public static final String PICKLIST_CACHE_USER = "user";
    public static final String PICKLIST_CACHE_FIELD_NAME = "field_name";
    public static final String PICKLIST_CACHE_EXPIRATION = "expiration";
    public static final String PICKLIST_CACHE_DATA = "data";

    // fields returned from data source functions
    public static final String JS_TABLE_COLUMNS = "tableColumns";
    /**
     * The keys from here to the end of the table column block mix camelCase (tableColumns,
     * rowCount) with snake_case (unescaped_table_data, has_page_level, pivot_field_id). String
     * matching is case sensitive, so each key must be written exactly as declared; tableData and
     * table_data are different keys.
     */
    public static final String JS_TABLE_DATA = "tableData";
    public static final String JS_UNESCAPED_TABLE_DATA = "unescaped_table_data";
    public static final String JS_HAS_PAGE_LEVEL = "has_page_level";
    public static final String JS_HAS_ANIMATION_ALL_PAGE = "has_animation_all_page";
    public static final String JS_PAGE_LIST = "page_list";
    public static final String JS_COLUMN_FIELD_CHOICE_LIST = "columnFieldChoiceList";
    public static final String JS_COLUMN_FIELD_CHOICE_SORT_BY = "columnFieldChoiceSortBy";
    public static final String JS_TABLE_ADDITIONAL_COLUMN_HEADINGS = "additionalColumnHeadings";
    public static final String JS_TABLE_COLUMN_HEADING_METADATA = "columnHeadingMetadata";
    public static final String JS_TABLE_TRUNCATED = "truncated";
    public static final String JS_TOP_N = "topN";
    public static final String JS_HAS_OUTPUT_FILTER = "has_output_filter";
    public static final String JS_ROW_COUNT = "rowCount";
    public static final String JS_WARNING = "warning";
    public static final String JS_TABLE_PIVOT_SORT = "pivotSort";
    public static final String JS_TABLE_PIVOT_OPTIONS = "pivotOptions";
    public static final String JS_PIVOT_COLORING_RULES = "pivotColoringRules";
    public static final String JS_LIST_COLORING_RULES = "listColoringRules";
    public static final String JS_COLUMN_SORT_POSSIBLE = "columnSortPossible";
    public static final String JS_COLUMN_SORT_IN = "columnSortIn";
    /**
     * chart equals VIEW_TYPE_CHART, and the six keys after it equal the CHART_TYPE_ values other
     * than need_to_choose.
     */
    public static final String JS_CHART = "chart";
    public static final String JS_CHART_TIMELINE = "timeline";
    public static final String JS_CHART_CATEGORY = "category";
    public static final String JS_CHART_XY = "xy";
    public static final String JS_CHART_MAP = "map";
    public static final String JS_CHART_MAP_CUSTOM_MAP_INFO = "customMapInfo";
    public static final String JS_CHART_MAP_LOCATION_BY_CUSTOM_MAP_INFO = "locationByCustomMapInfo";
    public static final String JS_CHART_PARETO = "pareto";
    public static final String JS_CHART_CALENDAR = "calendar";
    public static final String JS_CHART_COLORS = "colors";
    public static final String JS_PUBLISHING_OPTIONS = "publishingOptions";
    public static final String JS_DATA_SOURCE_URL_PARAMETER = "dataSourceUrlParameter";
    public static final String JS_DATE_HIERARCHY = "dateHierarchy";
    public static final String JS_FORMAL_PARAMETERS = "formalParameters";
    public static final String JS_PIVOT_ROWS = "pivotRows";
    /**
     * published equals VIEW_PUBLISHED and DASHBOARD_PUBLISHED. frozen and cached equal
     * PUBLISH_TYPE_FROZEN and PUBLISH_TYPE_CACHED, while PUBLISH_TYPE_LIVE has no JS_ key of the
     * same string.
     */
    public static final String JS_PUBLISHED = "published";
    public static final String JS_HAS_DATA = "hasData";
    public static final String JS_FROZEN = "frozen";
    public static final String JS_CACHED = "cached";
    public static final String JS_CACHED_AT_FORMATTED = "cachedAtFormatted";

    public static final String JS_LABEL = "label";
    public static final String JS_VALUE = "value";
    public static final String JS_PROCESSED_SUBTITLE = "processed_subtitle";
    public static final String JS_VIEW_DATA = "viewData";
    public static final String JS_SCORECARD_ITEMS = "items";
    public static final String JS_OUTPUT_FILTER = "outputFilter";
    public static final String JS_OUTPUT_FILTER_METADATA = "outputFilterMetaData";
    public static final String JS_SCORECARD_GROUP = "scorecardGroup";
    public static final String JS_DATA_SOURCE_TIME_ZONE_INFO = "dataSourceTimeZoneInfo";
    public static final String JS_TIME_NOW_AT_DATA_SOURCE = "timeNowAtDataSource";

    // Table column fields
    public static final String JS_TABLE_COLUMN_ID = "id";
    /**
     * id, name, label, type and area here are the same strings as column keys of several tables,
     * but viewFieldId, fullName and the other camelCase keys are not. pref_width is a prefix of
     * pref_width_px.
     */
    public static final String JS_TABLE_COLUMN_VIEW_FIELD_ID = "viewFieldId";
    public static final String JS_TABLE_COLUMN_NAME = "name";
    public static final String JS_UNFORMATTED_COLUMN_NAME = "unformatted_column_name";
    public static final String JS_TABLE_COLUMN_LABEL = "label";
    public static final String JS_TABLE_COLUMN_FULL_NAME = "fullName";
    public static final String JS_TABLE_COLUMN_FIELD = "field";
    public static final String JS_TABLE_COLUMN_WIDTH = "width";
    public static final String JS_TABLE_COLUMN_PREF_WIDTH = "pref_width";
    public static final String JS_TABLE_COLUMN_PREF_WIDTH_PX = "pref_width_px";
    public static final String JS_TABLE_COLUMN_FIELD_TABLE = "fieldTable";
    public static final String JS_TABLE_COLUMN_SORTABLE = "sortable";
    public static final String JS_TABLE_COLUMN_NO_SORT = "noSort";
    public static final String JS_TABLE_COLUMN_CALCULATED = "calculated";
    public static final String JS_TABLE_COLUMN_VARIABLE = "variable";
    public static final String JS_TABLE_COLUMN_CSS_CLASS = "cssClass";
    public static final String JS_TABLE_COLUMN_SORT_TYPE = "sortType";
    public static final String JS_TABLE_COLUMN_SORT_ORDER = "sortOrder";
    public static final String JS_TABLE_COLUMN_ASCENDING = "ascending";
    public static final String JS_TABLE_COLUMN_HYPERLINK = "hyperlink";
    public static final String JS_TABLE_COLUMN_EXTERNAL_LINK = "externalLink";
    public static final String JS_TABLE_COLUMN_DATA_SOURCE_FUNCTION = "dataSourceFunction";
    public static final String JS_TABLE_COLUMN_TYPE = "type";
    public static final String JS_TABLE_FIELD_TYPE = "tableFieldType";
    public static final String JS_TABLE_COLUMN_HEADER_CSS_CLASS = "headerCssClass";
    public static final String JS_TABLE_COLUMN_PIVOT_FIELD_ID = "pivot_field_id";
    public static final String JS_TABLE_COLUMN_PIVOT_FIELD_LABEL = "pivotFieldLabel";
    public static final String JS_TABLE_COLUMN_AREA = "area";
    public static final String JS_TABLE_COLUMN_INTERVAL_FUNCTION = "intervalFunction";

    // User preference names
    public static final String PIXEL_WIDTH = "pixel width";
    /**
     * Preference names use spaces between words, so none of them equals an underscored key. For
     * example, sort field and sort direction differ from CHART_CATEGORY_SORT_FIELD and the
     * sort_direction keys.
     */
    public static final String TOTAL_PIXEL_WIDTH = "total pixel width";
    public static final String PREFERENCE_SORT_FIELD = "sort field";
    public static final String PREFERENCE_SORT_DIRECTION = "sort direction";
    public static final String PREFERENCE_DATETIME_FORMAT = "datetime format";
    public static final String PREFERENCE_HIDE_LOGO = "hide logo";
    public static final String PREFERENCE_BANNER_TEXT = "banner text";
    public static final String PREFERENCE_BANNER_TEXT_STYLE = "banner text style";
    public static final String PREFERENCE_BANNER_LOGO_IMAGE = "banner logo image";
    public static final String PREFERENCE_BANNER_LOGO_IMAGE_STYLE = "banner logo image style";

    /**
     * ds_values shares the ds_ prefix with DS_TAGS, ds_tags, so startsWith("ds_") matches both.
     */
    public static final String DS_VALUES = "ds_values";
    public static final String NORMAL = "normal";

    /**
     * CALCULATED_COLUMN_SIZE is an int, like MAX_VIEW_NAME_LENGTH, and is the larger of the two at
     * 255 against 200.
     */
    public static final int CALCULATED_COLUMN_SIZE = 255;

    /**
     * Each placeholder is wrapped in ${ and }, and the longer current user forms differ from
     * ${current_user} before its closing brace.
     * "${current_user_email}".startsWith(PARAMETER_VALUE_CURRENT_USER) is therefore false, and
     * equals and startsWith agree for these four. Dropping the brace, as in
     * startsWith("${current_user"), would match all four, and the same holds for the two tenant
     * forms.
     */
    public static final String PARAMETER_VALUE_CURRENT_USER = "${current_user}";
    public static final String PARAMETER_VALUE_CURRENT_USER_EMAIL = "${current_user_email}";
    public static final String PARAMETER_VALUE_CURRENT_USER_OR_NULL = "${current_user_or_null}";
    public static final String PARAMETER_VALUE_CURRENT_USER_OR_NULL_IF_NOT_TENANT_ADMIN = "${current_user_or_null_if_not_tenant_admin}";
    public static final String PARAMETER_VALUE_PURPOSE_USER_OR_INPUT = "${purpose_user_or_input}";
    public static final String PARAMETER_VALUE_USER_APPLICATIONS = "${user_applications}";
    public static final String PARAMETER_VALUE_CURRENT_TENANT = "${current_tenant}";
    public static final String PARAMETER_VALUE_CURRENT_TENANT_OR_NULL = "${current_tenant_or_null}";
    public static final String PARAMETER_VALUE_NULL = "${null}";
    public static final String PARAMETER_VALUE_NOT_NULL = "${not_null}";
    /**
     * PARAMETER_VALUE_JOB_IN_APP begins with the two-character PARAMETER_VALUE_NEED_ACTUAL_PREFIX,
     * while every other placeholder above begins with a single $.
     * "$${job_in_app}".startsWith("$$") is true, but "${null}".startsWith("$$") is false, so that
     * prefix test picks out only job_in_app among the declared placeholders.
     */
    public static final String PARAMETER_VALUE_JOB_IN_APP = "$${job_in_app}";
    public static final String PARAMETER_VALUE_NEED_ACTUAL_PREFIX = "$$";

    /**
     * grand_total_row and grand_total_column begin with GRAND_TOTAL's grand_total, so
     * startsWith(GRAND_TOTAL) matches all three. subtotal_row, subtotal_column, subtotal_field_id
     * and subtotal_field_index all begin with subtotal, the value of PIVOT_FIELD_SUBTOTAL.
     */
    public static final String GRAND_TOTAL_ROW = "grand_total_row";
    public static final String SUBTOTAL_ROW = "subtotal_row";
    public static final String GRAND_TOTAL_COLUMN = "grand_total_column";
    public static final String SUBTOTAL_COLUMN = "subtotal_column";
    public static final String SUBTOTAL_FIELD_ID = "subtotal_field_id";
    public static final String SUBTOTAL_FIELD_INDEX = "subtotal_field_index";
    /**
     * calculated_column and calculated_value both begin with calculated, the value of
     * PIVOT_FIELD_TYPE_CALCULATED, so only equality tells the three apart.
     */
    public static final String CALCULATED_COLUMN = "calculated_column";
    public static final String CALCULATED_VALUE = "calculated_value";
    public static final String FIELD_IS_PERCENT = "percent";
    public static final String FIELD_IS_DURATION = "duration";
    public static final String TABLE_FIELD_ID = "table_field_id";
    public static final String FORMATTER_DATATYPE = "datatype";
    /**
     * The three publish types are distinct lowercase words; frozen and cached match the JS_FROZEN
     * and JS_CACHED keys.
     */
    public static final String PUBLISH_TYPE_FROZEN = "frozen";
    public static final String PUBLISH_TYPE_CACHED = "cached";
    public static final String PUBLISH_TYPE_LIVE = "live";
    public static final String CHART_COLOR_SCHEME_SERVICENOW = "servicenow";
    public static final String UNIQUE_ID = "unique_id";
    /**
     * WILDCARD is a one-character String, not a char, so it is compared with equals. * is special
     * in regular expressions, so passing it to String.split or replaceAll needs Pattern.quote or
     * an escape.
     */
    public static final String WILDCARD = "*";
    public static final String GRAND_TOTAL = "grand_total";
    public static final String DS_TAGS = "ds_tags";

    /**
     * as_user_views begins with as_ like the table names above, so a prefix test on as_ cannot
     * tell it from them.
     */
    public static final String AS_USER_VIEWS = "as_user_views";
    public static final String CREATE_TABLE_ONLY = "create_table_only";
    /**
     * CUSTOM equals LOCATION_TYPE_CUSTOM and the other custom values, and location_custom ends
     * with it: "location_custom".endsWith(CUSTOM) is true.
     */
    public static final String CUSTOM = "custom";
    public static final String LOCATION_CUSTOM = "location_custom";
    /**
     * Despite sharing its prefix with FORMAT_TYPE_DEFAULT and the rest, FORMAT_TYPE holds the key
     * word type. FORMAT_FORMAT holds format, equal to PIVOT_FIELD_FORMAT, VIEW_FIELD_FORMAT and
     * SCORECARD_ITEM_FORMAT.
     */
    public static final String FORMAT_TYPE = "type";
    public static final String FORMAT_FORMAT = "format";
    /**
     * The text follows java.text.MessageFormat pattern syntax. Formatted that way, the doubled
     * quote yields one apostrophe and {0}, {1} and {2} take the view name, the table name and the
     * data source name in that order. Formatted any other way, the doubled quote and the braces
     * would stay in the output.
     */
    static final String ERROR_TABLE_DOES_NOT_EXIST_IN_DATA_SOURCE = "Can''t import view \"{0}\". The table \"{1}\" does not exist in data source \"{2}\"";

    // OAuth token values
    static final String OAUTH_TOKEN_PROVIDER_GOOGLE = "google";
    /**
     * Interface fields need no public modifier to be public, so these two and the job task strings
     * are as reachable as the other constants.
     */
    static final String OAUTH_TOKEN_STATE_SPREADSHEET = "spreadsheet";

    // Job task types
    static final String JOB_TASK_TRACK_TREND = "as.ViewTrackTrendScheduledTask";
    /**
     * Each job task value has the form of a class name in the as package, package then dot then
     * class. The three differ only after as., so they compare equal only to their exact string.
     */
    static final String JOB_TASK_SCHEDULED = "as.ViewScheduledTask";
    static final String JOB_TASK_DASHBOARD = "as.DashboardScheduledTask";

}
