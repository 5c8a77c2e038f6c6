package com.ellefen.ddcloudutil;

import java.util.ArrayList;

/**
 * The parameter sets of a batch, in the order they were added.
 */
public class ObjectList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
