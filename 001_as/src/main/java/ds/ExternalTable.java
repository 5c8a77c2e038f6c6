/*
 * Merges column metadata read through a data-access connection into a table descriptor. Unknown
 * columns become new fields, while known ones are upgraded in place and flagged dirty in attached
 * metadata. When the connection supplies a non-empty default view, it is kept for getDefaultView.
 */
package ds;

public class ExternalTable implements IConstants
{
	String fTableName;
	TableDescriptor fTable;
	StringArray fDefaultView;

	public ExternalTable(String tableName)
	{
		fTableName = tableName;
	}
	
	
	public void addFieldsToTableDescriptor(TableDescriptor td) throws QueryException
	{
		fTable = td;
		IDataAccess dataAccess = null;
		try
		{
			// The connection is closed in the finally block even when reading the columns fails.
			dataAccess = new DataAccess().getDataAccess(fTable);
			dataAccess.connect();
			int colCount = dataAccess.getColumnCount();
			for (int i = 0; i < colCount; ++i)
			{
				FieldDescriptor fd = new FieldDescriptor();
				// Column positions are one-based, hence i+1.
				String name = dataAccess.getColumnName(i+1);
				fd.setName(name);
				String label = dataAccess.getColumnLabel(i+1);
				if (!StringUtil.empty(label) && !label.equals(name))
				{
					fd.setLabel(label);
				}
				String type = dataAccess.getColumnType(i+1);
				fd.setType(type);
				if (type.equals("reference"))
				{
					fd.setTarget(dataAccess.getColumnReferenceTable(i+1));
					fd.setTargetField(dataAccess.getColumnReferenceField(i+1));
				}
				String useAsLabel = dataAccess.getColumnUseAsLabel(i+1);
				if (StringUtil.checkTrue(useAsLabel))
				{
					fd.setUseAsLabel("true");
				}
				fd.setSize(dataAccess.getColumnDisplaySize(i+1));
				if (type.equals("choice"))
				{
					fd.copyChoiceList(dataAccess.getColumnChoiceList(i+1));
				}
				fd.setTable(td);
				// Appends the new field after those already present.
				fd.setOrder(td.getFieldCount()+1);
				FieldDescriptor existing = td.getField(fd.getName());
				if (existing == null)
				{
					td.addField(fd);
				}
				else
				{
					// Promotes this column to the label field and demotes the previous one,
					// marking both dirty.
					if (fd.isUseAsLabel() && !existing.isUseAsLabel())
					{
						FieldDescriptor oldUseAsLabel = td.getUseAsLabel();
						if (oldUseAsLabel != null)
						{
							oldUseAsLabel.setUseAsLabel("false");
							oldUseAsLabel.putAttachedMetaData("dirty","true");
						}
						existing.setUseAsLabel("true");
						existing.putAttachedMetaData("dirty","true");
					}
					if (fd.getType().equals("choice"))
					{
						// The choice list is copied when the type has just become choice or the
						// lists differ, and this is flagged with its own choicelist_dirty key.
						boolean needToCopyChoiceList = true;
						if (!existing.getType().equals("choice"))
						{
							existing.setType("choice");
							existing.putAttachedMetaData("dirty","true");
						}
						else
						{
							ChoiceList existingChoiceList = existing.getChoiceList();
							if (existingChoiceList.equalsTo(fd.getChoiceList()))
							{
								needToCopyChoiceList = false;
							}
						}
						if (needToCopyChoiceList)
						{
							existing.copyChoiceList(fd.getChoiceList());
							existing.putAttachedMetaData("choicelist_dirty","true");
						}
					}
					else if (fd.getType().equals("reference") && !existing.getType().equals("reference"))
					{
						// Only a switch to reference is applied; other type differences leave the
						// existing field unchanged.
						existing.setType("reference");
						existing.setTarget(fd.getTarget());
						existing.setTargetField(fd.getTargetField());
						existing.putAttachedMetaData("dirty","true");
					}
				}
			}
			if (dataAccess instanceof ServiceNowDataAccess)
			{
				StringArray defaultView = ((ServiceNowDataAccess)dataAccess).getDefaultView();
				// An empty default view leaves any earlier value in place.
				if (defaultView.size() > 0)
				{
					fDefaultView = defaultView;
				}
			}
		} catch (DataServerException e)
		{
			throw(new QueryException(e));
		} finally
		{
			if (dataAccess != null)
			{
				dataAccess.close();
			}
		}
	}
	
	public StringArray getDefaultView()
	{
		return(fDefaultView);
	}
}
