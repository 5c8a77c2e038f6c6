/*
 * A HashSet of StringArray values that adds no members.
 */
package as;

import ds.StringArray;

import java.util.HashSet;

public class StringArraySet extends HashSet<StringArray> {

    private static final long serialVersionUID = 1L;
    
    
    
}
