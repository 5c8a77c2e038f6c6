package ds.cs;

import java.util.ArrayList;

public class BindVariableArray extends ArrayList<BindVariable>
	{
	private static final long serialVersionUID = 1L;  // the class implements Serializable through its superclass
	}
