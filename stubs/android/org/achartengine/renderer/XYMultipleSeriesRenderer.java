// Stand-in for achartengine's org.achartengine.renderer.XYMultipleSeriesRenderer (not served): the chart's
// settings, read by GraphicalView when it draws.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private int[] margins = {20, 30, 10, 20}; // top, right, bottom, left, as the sales chart hands them
    private int marginsColor = Color.TRANSPARENT;
    private boolean applyBackgroundColor;
    private boolean showAxes = true;
    private int axesColor = Color.LTGRAY;
    private boolean showGrid;
    private int gridColor = Color.LTGRAY;
    private float labelsTextSize = 10;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private float xLabelsAngle;
    private float xLabelsPadding;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private NumberFormat labelFormat;
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;
    private double barSpacing;
    private boolean panXEnabled = true;
    private boolean clickEnabled;
    private boolean antialiasing = true;
    // Kept but not drawn: titles, legend, y text labels, zoom buttons and numeric x labels.
    private float axisTitleTextSize, chartTitleTextSize, legendTextSize, yLabelsAngle;
    private boolean showLegend = true, inScroll, zoomButtonsVisible;
    private int xLabels = 5;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { seriesRenderers.add(renderer); }
    public List<SimpleSeriesRenderer> getSeriesRenderers() { return seriesRenderers; }

    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public void clearXTextLabels() { xTextLabels.clear(); }
    public TreeMap<Double, String> getXTextLabels() { return xTextLabels; }
    /**
     * Empty in this stub, unlike achartengine, which clears the y text labels.
     */
    public void clearYTextLabels() { }

    /** top, left, bottom, right */
    public void setMargins(int[] margins) { this.margins = margins; }
    /**
     * GraphicalView reads this as top, right, bottom, left. achartengine takes the margins as top,
     * left, bottom, right.
     */
    public int[] getMargins() { return margins; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

    public void setShowAxes(boolean show) { showAxes = show; }
    public boolean isShowAxes() { return showAxes; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowGrid() { return showGrid; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsColor(int color) { xLabelsColor = color; yLabelsColor = color; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    /**
     * The scale argument is ignored, so one color serves every scale. achartengine instead sets
     * the color for that scale only.
     */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
    public int getYLabelsColor() { return yLabelsColor; }
    public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }
    public float getXLabelsAngle() { return xLabelsAngle; }
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public float getXLabelsPadding() { return xLabelsPadding; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setLabelFormat(NumberFormat format) { labelFormat = format; }
    public NumberFormat getLabelFormat() { return labelFormat; }

    public void setXAxisMin(double min) { xAxisMin = min; }
    public double getXAxisMin() { return xAxisMin; }
    public void setXAxisMax(double max) { xAxisMax = max; }
    public double getXAxisMax() { return xAxisMax; }
    public void setYAxisMin(double min) { yAxisMin = min; }
    public double getYAxisMin() { return yAxisMin; }
    public void setYAxisMax(double max) { yAxisMax = max; }
    public double getYAxisMax() { return yAxisMax; }

    /** Space between bars as a share of a bar's width. */
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public double getBarSpacing() { return barSpacing; }
    /**
     * The y flag is ignored because the stub pans only along x. achartengine also enables or
     * disables y panning.
     */
    public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; }
    public boolean isPanXEnabled() { return panXEnabled; }
    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
    public boolean isClickEnabled() { return clickEnabled; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    public boolean isAntialiasing() { return antialiasing; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }
    public void setYLabelsAngle(float angle) { yLabelsAngle = angle; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setXLabels(int count) { xLabels = count; }
}
