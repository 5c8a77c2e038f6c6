/*
 * Writes one app and everything linked to it as XML to a writer the caller supplies. export writes
 * the sections in a fixed order: the app row, its views, dashboards, view publishing options, data
 * source links, jobs and stored XML files. Each view, dashboard, job and file is wrapped in its
 * own tag around the output of the matching exporter, with newlines between elements. The app row,
 * publishing options and data source links are written straight from queries by XMLUtil. Every
 * query filters on the app's unique id and is closed in a finally block.
 */
package xs;

import as.Dashboard;
import as.DashboardExport;
import as.FileExport;
import as.JobExport;
import as.View;
import as.ViewExport;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class exports an application into XML file.
 * 
 */
public class AppExport implements IConstants, IXSConstants {
	// these are tags used when application wraps more than one same named XML,
	// such as mashups
    public static final String APP_VIEW_VIEW_TAG					= "app_view_view";
    public static final String APP_DASHBOARD_DASHBOARD_TAG			= "app_dashboard_dashboard";
    public static final String APP_JOB_JOB_TAG						= "app_job_job";
    public static final String APP_XML_FILE_TAG						= "app_xml_file";

	/**
	 * The app being exported: its unique id filters every query, and the row itself is passed to
	 * App to list views and dashboards.
	 */
	private IRow fAppRow;

	public AppExport( IRow appRow ) {
		fAppRow = appRow;
	}
	
	/**
	 * Do a complete export of the app.
	 * 
	 * @param writer
	 *            writer to export to
	 * @throws XMLStreamException
	 * @throws DataServerException
	 * @throws IOException 
	 */
	public void export( XMLStreamWriter writer ) throws XMLStreamException, IOException, DataServerException {
		// This call order is the order of sections in the output, so changing it changes the
		// layout of the document.
		exportAppRecord( writer );
		exportAppViews( writer );
		exportAppDashboards( writer );
		exportAppViewPublishingOptions( writer );
		exportAppDataSources( writer );
		exportAppJobs( writer );
		exportAppXmls( writer );
	}

    /**
     * Each xs_app_xml link of the app, oldest first, names a ds_file row; that row is loaded on
     * its own and written by FileExport inside an app_xml_file element.
     */
    private void exportAppXmls( XMLStreamWriter writer ) throws XMLStreamException, IOException, DataServerException  {
       	Query query = new Query( APP_XML );
		try {
			query.addCondition( APP_XML_APP, fAppRow.getUniqueId() ); 
			query.addOrderBy( "ds_created" );
			query.query();
			while ( query.next() ) {
				// Loads one row per link, using the id in the link's file column.
				IRow fileRow = Query.querySingleRow( "ds_file", query.getValue( IXSConstants.APP_XML_FILE ) );
				writer.writeStartElement( APP_XML_FILE_TAG );
             	writer.writeCharacters( "\n" );
				FileExport export = new FileExport( fileRow );
				export.export( writer );
				writer.writeEndElement();
             	writer.writeCharacters( "\n" );
			}
		} finally {
			query.close();
		}
    }

    /**
     * Same pattern as the files: each job link, oldest first, is resolved to its ds_job row and
     * written by JobExport inside app_job_job.
     */
    private void exportAppJobs( XMLStreamWriter writer ) throws XMLStreamException, IOException, DataServerException {
       	Query query = new Query( APP_JOB );
		try {
			query.addCondition( APP_JOB_APP, fAppRow.getUniqueId() ); 
			query.addOrderBy( "ds_created" );
			query.query();
			while ( query.next() ) {
				IRow jobRow = Query.querySingleRow( "ds_job", query.getValue( IXSConstants.APP_JOB_JOB ) );
				writer.writeStartElement( APP_JOB_JOB_TAG );
             	writer.writeCharacters( "\n" );
				JobExport export = new JobExport( jobRow );
				export.export( writer );
				writer.writeEndElement();
             	writer.writeCharacters( "\n" );
			}
		} finally {
			query.close();
		}
    }

	private void exportAppViews( XMLStreamWriter writer ) throws QueryException, XMLStreamException, IOException {
		// Views come from App, not from a direct query, and ViewExport.getViewExport picks the
		// exporter for each view's row.
		ArrayList<View> views = (new App()).getAppViews( fAppRow, false, false );
		
		for ( View view : views ) {
			writer.writeStartElement( APP_VIEW_VIEW_TAG );
         	writer.writeCharacters( "\n" );
			ViewExport export = ViewExport.getViewExport( view.getViewRow() );
			export.export( writer );
			writer.writeEndElement();
		 	writer.writeCharacters( "\n" );
		}
 	}

	private void exportAppDashboards( XMLStreamWriter writer ) throws XMLStreamException, IOException, DataServerException {
		// Dashboards likewise come from App, and each dashboard row is written by DashboardExport.
		ArrayList<Dashboard> dashboards = (new App()).getAppDashboards( fAppRow, false );
		
		for ( Dashboard dashboard : dashboards ) {
			writer.writeStartElement( APP_DASHBOARD_DASHBOARD_TAG );
         	writer.writeCharacters( "\n" );
			DashboardExport export = new DashboardExport( dashboard.getDashboardRow() );
			export.export( writer );
			writer.writeEndElement();
		 	writer.writeCharacters( "\n" );
		}
 	}

	/**
	 * Writes every publishing option row of the app, oldest first, as stored, with the table's own
	 * descriptor.
	 */
	private void exportAppViewPublishingOptions( XMLStreamWriter writer ) throws QueryException, XMLStreamException {
		Query query = new Query( APP_VIEW_PUBLISHING_OPTIONS  );
		try {
			query.addCondition( APP_VIEW_PUBLISHING_OPTIONS_APP, fAppRow.getUniqueId() );
			query.addOrderBy( "ds_created" );
			query.query();
			XMLUtil.queryToXMLStream( query.getTableDescriptor(), query, writer );
		} finally {
			query.close();
		}
	}

	private void exportAppDataSources( XMLStreamWriter writer ) throws QueryException, XMLStreamException {
		Query query = new Query( APP_DATA_SOURCE );
		try {
			query.addCondition( APP_DATA_SOURCE_APP, fAppRow.getUniqueId() );
			// Adds the linked data source's name as an extra field and sorts on it, so the links
			// are written in alphabetical order of source name.
			query.addField( APP_DATA_SOURCE_DATA_SOURCE + ".name" );
			query.addOrderBy( APP_DATA_SOURCE_DATA_SOURCE + ".name" );
			query.query();
			XMLUtil.queryToXMLStream( query.getTableDescriptor(), query, writer );
		} finally {
			query.close();
		}
	}

	/**
	 * Writes the app's own row, selected by ds_id; export calls this first, so it is the first
	 * section written.
	 */
	private void exportAppRecord( XMLStreamWriter writer ) throws QueryException, XMLStreamException {
		Query query = new Query( APP );
		try {
			query.addCondition( "ds_id", fAppRow.getUniqueId() );
			query.query();
			XMLUtil.queryToXMLStream( query.getTableDescriptor(), query, writer );
		} finally {
			query.close();
		}
	}

}
