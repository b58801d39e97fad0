// Stand-in for achartengine's org.achartengine.renderer.SimpleSeriesRenderer (not served): one series' style.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;
    // Chart values are only drawn when enabled, which nothing does; the settings are kept.
    private NumberFormat chartValuesFormat;
    private int displayChartValuesDistance;
    private float chartValuesTextSize;
    private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setChartValuesFormat(NumberFormat format) {
        chartValuesFormat = format;
    }

    public void setDisplayChartValuesDistance(int distance) {
        displayChartValuesDistance = distance;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        chartValuesTextAlign = align;
    }
}
