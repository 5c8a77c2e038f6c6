/*
 * Describes one choice of a field: its name, a label that falls back to the name, the owning field
 * and a sort order. Choices are built from an XML node, from the current row of a Query, from JSON
 * through ChoiceList, or copied from another choice, and are compared by order, name and label.
 */
package ds;

import org.w3c.dom.Node;

public class ChoiceDescriptor extends Descriptor implements IConstants 
{
  private String fName;
  private String fLabel;
  private FieldDescriptor fField;
  private int fOrder;

  @Override
  String getTableName()
  {
    return "ds_choice";
  }

  public ChoiceDescriptor() 
  {
  }
  
  public ChoiceDescriptor(Node node, FieldDescriptor field) throws DataServerException
  {
    this();
    fField = field;
    fromDOM(node);
    // The field must be non-null; the new choice is numbered one past the field's current choices,
    // so a field holding three gets order 4.
    setOrder(field.getChoiceList().size()+1);
  }

  public ChoiceDescriptor(Query q, FieldDescriptor field) throws DataServerException 
  {
    this();
    fField = field;
    String [] fields = q.getFieldList();
    for (String name : fields) {
      // Each column of the query's current row is handed to setAttribute under its column name.
      setAttribute(name, q.getValue(name));
    }
  }

  public ChoiceDescriptor(ChoiceDescriptor cd) 
  {
    setName(cd.getName());
    setLabel(cd.getLabel());
    // The copy points at the same FieldDescriptor object as the source choice.
    setField(cd.getField());
    setOrder(cd.getOrder());
  }
  
  public void fromDOM(Node node) throws DataServerException 
  {
    if (node == null)
      return;
    super.fromDOM(node);
  }
  
  public void setField(String fieldId)
  {
  }
  
  public void setField(FieldDescriptor field)
  {
    fField = field;
  }

  public FieldDescriptor getField()
  {
    return fField;
  }

  public void setName(String name)
  {
    fName = name;
  }

  public String getName()
  {
    return fName;
  }

  public void setOrder(String order)
  {
    if (order == null)
      setOrder(0);
    else
      setOrder(Integer.parseInt(order));
  }

  public void setOrder(int order)
  {
    fOrder = order;
  }

  public int getOrder()
  {
    return fOrder;
  }
  
  public String toString()
  {
    return "Choice field=" + (getField() == null ? null : getField().getName()) + " name=" + getName() + " label=" + getLabel();
  }

  public String getLabel() 
  {
    return fLabel == null ? fName : fLabel;
  }

  public void setLabel(String label) 
  {
    fLabel = label;
  }

  public boolean equalsTo(ChoiceDescriptor other)
  {
    return (fOrder == other.getOrder() && fName.equals(other.getName()) && getLabel().equals(other.getLabel()));
  }
}
