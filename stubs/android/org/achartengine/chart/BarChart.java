// Stand-in for achartengine's org.achartengine.chart.BarChart (not served): only its bar layout type.
package org.achartengine.chart;

public class BarChart {

    /** DEFAULT: the series' bars side by side; STACKED: the series' bars drawn over each other. */
    public enum Type {
        DEFAULT, STACKED
    }
}
