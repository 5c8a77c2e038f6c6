/*
 * Copies values between a descriptor's bean properties and either an XML element's attributes or a
 * database row, using reflection to call a public String setter or a no-argument getter derived
 * from each attribute or field name. fromDOM applies every attribute of a node, adjusting
 * references first when a system table descriptor is found. fromDB queries the subclass's table
 * and copies each field of the first matching row. insertDB reads each table field through its
 * getter, inserts the row and stores the new unique id. Subclasses supply getTableName and need
 * accessors for every name they receive, or DataServerException is thrown.
 */
package ds;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Abstract base class for descriptors.
 *
 *
 */
public abstract class Descriptor
{
    /**
     * Holds the record's unique id; insertDB overwrites it with the id produced by the insert.
     */
    private String fId;
    private Date fCreated;
    private Date fUpdated;
    private String fTenant;
    private String fCreatedBy;
    private String fUpdatedBy;

    /**
     * Names the table used for the reference lookup in fromDOM, the query in fromDB and the row
     * built by insertDB.
     */
    abstract String getTableName();

    public void fromDOM(Node node) throws DataServerException
    {
        // A null node leaves every property unchanged.
        if (node == null)
            return;

        // try and get the table descriptor, but if it cannot be found then it is not an error.

        TableDescriptor td = null;
        try
        {
            // Any exception here leaves td null, so attribute values are applied exactly as
            // written in the node.
            td = DataServer.getSystemTableDescriptor(getTableName());
        }
        catch (Exception e)
        {
        }  // just ignore it and apply the values without adjustment

        NamedNodeMap attributes = node.getAttributes();

        for(int i=0; i<attributes.getLength(); i++)
        {
            Node attr = attributes.item(i);
            String fieldName = attr.getNodeName();
            String value = attr.getNodeValue();

            if (td != null)
                value = Row.adjustReference(td,fieldName,value);

            // Attributes are applied in map order, so if one has no setter, the earlier ones stay
            // set when the exception propagates.
            setAttribute(fieldName,value);
        }
    }


    void fromDB(String keyField, String keyValue) throws DataServerException
    {
    	// Wraps the key field and value in a PredicateCondition and defers to the condition-based
    	// overload.
    	fromDB(new PredicateCondition(keyField,keyValue));
    }
    
    void fromDB(Condition condition) throws DataServerException
    {
        Query q = new Query(getTableName());
        q.addCondition(condition);

        try
        {
	        q.query();
	        q.setFieldNameValidation(false);	// we add more than just field to attributes
	        
	        // Only the first row is read; a missing row throws, and the finally block closes the
	        // query on both paths.
	        if (!q.next())
	        	throw new DataServerException(getTableName() + " record was not found in the database");
        }
        finally
        {
        	q.close();
        }
        
        TableDescriptor td = q.getTableDescriptor();
        FieldDescriptorArray fields = td.getFieldList();

        // Values are read after close from the row positioned by next; only fields of the table
        // descriptor are copied, each through its own setter.
        for(FieldDescriptor f : fields)
        {
            String name = f.getName();
            setAttribute(name,q.getValue(name));
        }
    }

    protected void setAttribute(String nodeName,String nodeValue) throws DataServerException
    {
        @SuppressWarnings("unchecked")
		Class<? extends Descriptor> c = (Class<? extends Descriptor>)getClass();

        try
        {
            String methodName = StringUtil.getSetterMethodName(nodeName);
            // getMethod finds only public methods taking exactly one String, so setCreated(String)
            // is chosen while setCreated(Date) is ignored.
            Method m = c.getMethod(methodName,Class.forName("java.lang.String"));
            // A checked exception from the setter, such as ParseException from setCreated(String),
            // arrives wrapped by reflection and ends in the Throwable branch.
            m.invoke(this,nodeValue);
        }
        catch (NoSuchMethodException e)
        {
            DataServer.logError(e,"setter is missing for " + nodeName);
            throw new DataServerException(e);
        }
        catch (Throwable e)
        {
            DataServer.logError(e,"unexpected error");
            throw new DataServerException(e);
        }
    }

    private String getAttribute(String nodeName) throws DataServerException
    {
        @SuppressWarnings("unchecked")
		Class<? extends Descriptor> c = (Class<? extends Descriptor>)getClass();

        try
        {
            String methodName = StringUtil.getGetterMethodName(nodeName);
            Method m = c.getMethod(methodName,(Class[])null);
            Object value = m.invoke(this,(Object[])null);

            // Date properties are written in Date.toString form; a getter returning null ends in
            // DataServerException through the Throwable branch.
            return value.toString();
        }
        catch (NoSuchMethodException e)
        {
            DataServer.logError(e,"getter is missing for " + nodeName);
            throw new DataServerException(e);
        }
        catch (Throwable e)
        {
            DataServer.logError(e,"unexpected error");
            throw new DataServerException(e);
        }
    }

    public void insertDB() throws DataServerException
    {
        Query q = new Query(getTableName());

        TableDescriptor td = q.getTableDescriptor();
        FieldDescriptorArray fields = td.getFieldList();

        for(FieldDescriptor f : fields)
        {
            String name = f.getName();
            // Every field of the table needs a public getter on the subclass or the insert is
            // abandoned with DataServerException.
            q.setValue(name,getAttribute(name));
        }

        q.insert();

        // Replaces any id set earlier, for example by fromDOM.
        setId(q.getUniqueId());
    }

    public void setId(String uniqueId)
    {
        fId = uniqueId;
    }

    public String getId()
    {
        return fId;
    }

    /**
     * Parses the text with StringUtil.dateFromString; a ParseException propagates to the caller.
     */
    public void setCreated(String created) throws ParseException
    {
        setCreated(StringUtil.dateFromString(created));
    }

    public void setCreated(Date created)
    {
        fCreated = created;
    }

    public Date getCreated()
    {
        return fCreated;
    }

    public void setTenant(String tenant)
    {
        fTenant = tenant;
    }

    public String getTenant()
    {
        return fTenant;
    }

    public void setCreatedBy(String createdBy)
    {
        fCreatedBy = createdBy;
    }

    public String getCreatedBy()
    {
        return fCreatedBy;
    }

    public void setUpdatedBy(String updatedBy)
    {
        fUpdatedBy = updatedBy;
    }

    public String getUpdatedBy()
    {
        return fUpdatedBy;
    }

    public void setUpdated(String updated) throws ParseException
    {
        setUpdated(StringUtil.dateFromString(updated));
    }

    public void setUpdated(Date updated)
    {
        fUpdated = updated;
    }

    public Date getUpdated()
    {
        return fUpdated;
    }
}
