// Stand-in for achartengine's org.achartengine.model.SeriesSelection (not served): the point under a touch.
package org.achartengine.model;

public class SeriesSelection {

    private final double xValue;

    public SeriesSelection(double xValue) {
        this.xValue = xValue;
    }

    public double getXValue() {
        return xValue;
    }
}
