/*
 * Describes a fixed table named "fk_list" for the given data source, with six columns per foreign
 * key: source table and column, referenced table and column, name, and an int position. Each field
 * is linked back to this table before it is added, in the listed order.
 */
package ds;

public class ForeignKeyListTableDescriptor extends TableDescriptor {

	public ForeignKeyListTableDescriptor(String dataSource) {
		this.setName("fk_list");
		setDataSource(dataSource);

		FieldDescriptor f1 = new FieldDescriptor();
		f1.setName("fk_table");
		f1.setTable(this);

		FieldDescriptor f2 = new FieldDescriptor();
		f2.setName("fk_column");
		f2.setTable(this);

		FieldDescriptor f3 = new FieldDescriptor();
		f3.setName("ref_table");
		f3.setTable(this);

		FieldDescriptor f4 = new FieldDescriptor();
		f4.setName("ref_column");
		f4.setTable(this);

		FieldDescriptor f5 = new FieldDescriptor();
		f5.setName("name");
		f5.setTable(this);

		FieldDescriptor f6 = new FieldDescriptor();
		f6.setName("position");
		f6.setType("int");
		f6.setTable(this);

		addField(f1);
		addField(f2);
		addField(f3);
		addField(f4);
		addField(f5);
		addField(f6);
	}

}
