/* Stand-in for MPAndroidChart's legend (see charts.LineChart). */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendForm { LINE }

    private LegendForm form;

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
