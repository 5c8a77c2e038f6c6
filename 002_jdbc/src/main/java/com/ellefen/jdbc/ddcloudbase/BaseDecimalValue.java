package com.ellefen.jdbc.ddcloudbase;

/**
 * A decimal value of a column with the given precision, capped at maxPrecision digits. The buffer
 * takes a scale byte and the unscaled value in two's complement: four bits per digit and a sign
 * byte are enough, so precision 32 needs 18 bytes.
 */
public abstract class BaseDecimalValue extends BaseBigDecimalValue {
    protected final int precision;
    protected final int scale;

    protected BaseDecimalValue(BaseConnection connection, int typeCode, int maxPrecision, int precision, int scale) {
        super(connection, typeCode, 2 + (Math.min(maxPrecision, precision <= 0 ? maxPrecision : precision) * 4 + 7) / 8);
        this.precision = precision;
        this.scale = scale;
    }
}
