package com.belbeza.lucid.mobile.core.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A value typed for a numeric feature, with the number of decimal places typed.
 */
public class NumericInput {

    private final double value;

    private final int scale;

    public NumericInput(double value, int scale) {
        this.value = value;
        this.scale = scale;
    }

    public double getValue() { return value; }

    public int getScale() { return scale; }

    /**
     * The value with as many decimals as were typed: 12.5 with scale 2 gives "12.50".
     */
    @Override
    public String toString() {
        return Double.isNaN(value) ? "" : BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
