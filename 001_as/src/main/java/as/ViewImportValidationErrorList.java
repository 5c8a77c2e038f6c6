/*
 * An ArrayList of validation errors that adds no behaviour.
 */
package as;

import java.util.ArrayList;

public class ViewImportValidationErrorList extends ArrayList<ViewImportValidationError>
{
  private static final long serialVersionUID = 1L;

}
