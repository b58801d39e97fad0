// Stand-in for achartengine's org.achartengine.ChartFactory (not served): the bar chart view only.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // The stub does not check the counts, unlike achartengine, which throws
        // IllegalArgumentException when the series and renderer counts differ.
        return new GraphicalView(context, dataset, renderer, type);
    }
}
