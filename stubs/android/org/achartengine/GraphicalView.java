// Stand-in for achartengine's org.achartengine.GraphicalView (not served): draws a bar chart of the dataset
// with Canvas, pans along x and reports the bar under the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final BarChart.Type type;
    private final Paint paint = new Paint();
    private double xMin, xMax, yMin, yMax;
    private float downX, lastX, touchX = Float.NaN;
    private boolean panning;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                         BarChart.Type type) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
        int points = 0;
        double min = 0, max = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            points = Math.max(points, series.getItemCount());
            for (int i = 0; i < series.getItemCount(); i++) {
                min = Math.min(min, series.getY(i));
                max = Math.max(max, series.getY(i));
            }
        }
        xMin = orElse(renderer.getXAxisMin(), 0.5);
        xMax = orElse(renderer.getXAxisMax(), points + 0.5);
        yMin = orElse(renderer.getYAxisMin(), min);
        yMax = orElse(renderer.getYAxisMax(), max);
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        setClickable(renderer.isClickEnabled());
    }

    private static double orElse(double value, double fallback) {
        return Double.isNaN(value) ? fallback : value;
    }

    private int[] plot() {
        int[] m = renderer.getMargins();
        return new int[]{m[3], m[0], getWidth() - m[1], getHeight() - m[2]};
    }

    private float toScreenX(double x, int[] p) {
        return (float) (p[0] + (x - xMin) / (xMax - xMin) * (p[2] - p[0]));
    }

    private float toScreenY(double y, int[] p) {
        return (float) (p[3] - (y - yMin) / (yMax - yMin) * (p[3] - p[1]));
    }

    /** Half of a bar's width on screen: a slot holds the bar(s) and barSpacing of a bar's width. */
    private float halfBarWidth(int[] p) {
        float slot = (float) ((p[2] - p[0]) / (xMax - xMin));
        int bars = type == BarChart.Type.STACKED ? 1 : Math.max(1, dataset.getSeriesCount());
        return (float) (slot / (bars + renderer.getBarSpacing()) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] p = plot();
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getMarginsColor());
        }
        paint.setTextSize(renderer.getLabelsTextSize());
        if (renderer.isShowGrid()) {
            for (int i = 0; i <= 4; i++) {
                double y = yMin + (yMax - yMin) * i / 4;
                float sy = toScreenY(y, p);
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(p[0], sy, p[2], sy, paint);
                paint.setColor(renderer.getYLabelsColor());
                paint.setTextAlign(renderer.getYLabelsAlign());
                String label = renderer.getLabelFormat() != null ? renderer.getLabelFormat().format(y) : String.valueOf(y);
                canvas.drawText(label, p[0] - 4, sy, paint);
            }
        }
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(p[0], p[3], p[2], p[3], paint);
            canvas.drawLine(p[0], p[1], p[0], p[3], paint);
        }
        canvas.save();
        canvas.clipRect(p[0], 0, p[2], getHeight());
        float half = halfBarWidth(p);
        int count = dataset.getSeriesCount();
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer sr = renderer.getSeriesRenderers().get(Math.min(s, renderer.getSeriesRenderers().size() - 1));
            paint.setColor(sr.getColor());
            for (int i = 0; i < series.getItemCount(); i++) {
                float cx = toScreenX(series.getX(i), p);
                if (type != BarChart.Type.STACKED) {
                    cx += (2 * s - count + 1) * half;
                }
                float y0 = toScreenY(Math.max(yMin, 0), p), y1 = toScreenY(series.getY(i), p);
                canvas.drawRect(cx - half, Math.min(y0, y1), cx + half, Math.max(y0, y1), paint);
            }
        }
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float x = toScreenX(label.getKey(), p), y = p[3] + renderer.getLabelsTextSize() + renderer.getXLabelsPadding() / 2;
            canvas.save();
            canvas.rotate(renderer.getXLabelsAngle(), x, y);
            canvas.drawText(label.getValue(), x, y, paint);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                panning = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (renderer.isPanXEnabled() && (panning || Math.abs(x - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    panning = true;
                    pan(x - lastX);
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_UP:
                if (!panning) {
                    touchX = x;
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** Shifts the visible x range, staying within the first and last bar. */
    private void pan(float dx) {
        int[] p = plot();
        double shift = -dx / (p[2] - p[0]) * (xMax - xMin);
        int points = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            points = Math.max(points, dataset.getSeriesAt(s).getItemCount());
        }
        double lowest = 0.5, highest = Math.max(points + 0.5, lowest + (xMax - xMin));
        // The stub keeps the range between the first and last bar, unlike achartengine, which pans
        // without bounds unless pan limits are set.
        shift = Math.max(lowest - xMin, Math.min(highest - xMax, shift));
        xMin += shift;
        xMax += shift;
        invalidate();
    }

    /** The point whose bar slot holds the last tap, or null when there is none there. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        // A point matches only when its x equals the tap's x rounded to a whole number, and the
        // selection holds only that x. achartengine instead tests the drawn bar areas and also
        // returns the series index, point index and value.
        if (Float.isNaN(touchX)) {
            return null;
        }
        int[] p = plot();
        double x = xMin + (touchX - p[0]) / (p[2] - p[0]) * (xMax - xMin);
        long nearest = Math.round(x);
        for (int s = dataset.getSeriesCount() - 1; s >= 0; s--) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                if (series.getX(i) == nearest) {
                    return new SeriesSelection(series.getX(i));
                }
            }
        }
        return null;
    }
}
