package as;

public class SystemViews {

    /*
     * Returns true for the names of the system views that list views.
     */
    public static boolean isListOfViews(String viewName) {
        // Exact, case-sensitive match against a fixed list. A null name throws
        // NullPointerException.
        return viewName.equals("as_my_views")
            || viewName.equals("as_shared_views")
            || viewName.equals("as_views_admin")
            || viewName.equals("as_table_views")
            || viewName.equals("as_published_views")
            || viewName.equals("as_my_views_data_source")
            || viewName.equals("as_user_views")
            || viewName.equals("as_table_views_tenant_admin")
            || viewName.equals("as_view_search")
            || viewName.equals("as_specified_view");
    }
    
    /*
     * Returns true for the names of the views that list dashboards.
     */
    
    public static boolean isListOfDashboards(String viewName) {
        // Exact, case-sensitive match. A null name throws NullPointerException.
        return viewName.equals("as_dashboards")
            || viewName.equals("as_my_dashboards")
            || viewName.equals("as_published_dashboards")
            || viewName.equals("as_shared_dashboards");
    }
    
    
    
}
