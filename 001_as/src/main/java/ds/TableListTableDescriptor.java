/*
 * Describes a fixed table named "table_list" for the given data source, with four fields: name,
 * type, label and absolute_base. Each field is linked back to this descriptor, then all are added
 * in that order.
 */
package ds;

public class TableListTableDescriptor extends TableDescriptor
{
  public TableListTableDescriptor(String dataSource)
  {
    setName("table_list");
    setDataSource(dataSource);
    FieldDescriptor f1 = new FieldDescriptor();
    f1.setName("name");
    f1.setTable(this);
    FieldDescriptor f2 = new FieldDescriptor();
    f2.setName("type");
    f2.setTable(this);
    FieldDescriptor f3 = new FieldDescriptor();
    f3.setName("label");
    f3.setTable(this);
    FieldDescriptor f4 = new FieldDescriptor();
    f4.setName("absolute_base");
    f4.setTable(this);
    addField(f1);
    addField(f2);
    addField(f3);
    addField(f4);
  }
}
