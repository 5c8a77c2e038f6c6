/*
 * Declares the string keys a view-info lookup uses, one per view property. Each value is a
 * camelCase word, and no two constants share a value. A class that implements the interface can
 * use them without qualifying them.
 */
package as;

public interface IViewInfo {

    /**
     * Interface fields are implicitly public, static and final, so these modifiers are redundant.
     * A new key can be added as a plain String field here.
     */
    public static final String GET_INFO_TITLE = "title";
    public static final String GET_INFO_NAME = "viewName";
    public static final String GET_INFO_ID = "viewId";
    public static final String GET_INFO_FAVORITE = "favorite";
    public static final String GET_INFO_CAN_WRITE = "canWrite";
    public static final String GET_INFO_HAS_DATA = "hasData";
    public static final String GET_INFO_IS_PUBLISHED = "isPublished";
    public static final String GET_INFO_IS_FROZEN = "isFrozen";
    public static final String GET_INFO_IS_CACHED = "isCached";
    public static final String GET_INFO_CAN_EDIT = "canEdit";
    public static final String GET_INFO_CAN_COPY = "canCopy";
    public static final String GET_INFO_PURPOSE = "purpose";
    public static final String GET_INFO_SHARED = "shared";
    public static final String GET_INFO_SYSTEM_VIEW = "systemView";
    public static final String GET_INFO_BREADCRUMB_METADATA = "breadcrumbMetaData";
    public static final String GET_INFO_DASHBOARD_ID = "dashboardId";
    public static final String GET_INFO_SOURCE_ID = "sourceId";
    public static final String GET_INFO_DATA_SOURCE_TYPE = "dataSourceType";
    public static final String GET_INFO_FIELD_METADATA = "fieldMetaData";
    public static final String GET_INFO_PREDICATE_IS_SAME_DATE_PART_CHOICES = "predicateIsSameDatePartChoices";
    public static final String GET_INFO_PREDICATE_DATE_GROUPING_CHOICES = "predicateDateGroupingChoices";
    public static final String GET_INFO_PREDICATE_OPERATOR_CHOICES = "predicateOperatorChoices";

    /**
     * Ownership, permission and state flags are mixed in with identifiers. Callers tell them apart
     * only by the key, not by the value's type.
     */
    public static final String GET_INFO_OWNED_BY_ANOTHER_USER = "ownedByAnotherUser";

    public static final String GET_INFO_APP_OBJECT = "appObject";

}
