package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.ColumnMetadata;
import com.ellefen.jdbc.ddcloudbase.DataValue;

/**
 * A result column with the object that reads its values: response holds the current value and
 * reader (the same object) reads it from the reply.
 */
class ColumnInfo extends ColumnMetadata {
    int typeCode;
    DataValue response;
    ValueVisitor reader;
}
