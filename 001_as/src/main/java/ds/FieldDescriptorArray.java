package ds;

import java.util.ArrayList;

/**
 * An {@link ArrayList} of {@link FieldDescriptor}s with lookup by id and label.
 */
public class FieldDescriptorArray extends ArrayList<FieldDescriptor> {

	private static final long serialVersionUID = 1L;

	/** Returns the first field descriptor in the list whose id equals the id specified 
	 *  by the parameter. Returns null if not found.
	 * @param id
	 * @return
	 */
	public FieldDescriptor findById( String id ) {
		for (FieldDescriptor field : this) {
			if (StringUtil.nullToBlank(field.getId()).equals(id)) {
				return field;
			}
		}
		return null;
	}

	/** Returns the first field descriptor in the list whose label equals the label specified
	 *  by the parameter. Returns null if not found.
	 * @param label
	 * @return
	 */
	public FieldDescriptor findByLabel( String label) {
		for (FieldDescriptor field : this) {
			if (StringUtil.nullToBlank(field.getLabel()).equals(label)) {
				return field;
			}
		}
		return null;
	}

}
