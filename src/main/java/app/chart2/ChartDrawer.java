/*
 * Shared drawing helpers for chart types painted on an Android Canvas. Subclasses supply drawPlot,
 * drawItem and getItemWidth, and this base class lays out legends, polylines, multi-line text and
 * background rectangles. drawLegend calls getItemWidth and drawItem for each entry and
 * drawMultilineText for its title, so the same pass can either only measure the legend or also
 * draw it. drawLines clips each segment through clipLine before adding it to one Path. Callers
 * pass in a shared Paint, and several helpers change its color, alignment, text size or style.
 */
package app.chart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import app.model.Highlight;
import app.model.TouchPoint;
import app.render.BarRenderer;
import app.render.ChartRenderer;
import app.render.SeriesRenderer;

import java.io.Serializable;

public abstract class ChartDrawer implements Serializable {

	/**
	 * Moves an endpoint lying above 0 or below height onto the point where the line through both
	 * points crosses that edge. A point whose y is in range is never moved, even when its x is
	 * outside. If the crossing falls left of 0 or right of width, the point goes to x = 0 or x =
	 * width instead, at the line's y there. Example: start (0, 120), end (10, 100), height 100:
	 * the slope is -2 and the crossing x is (100 - 120 + 0) / -2 = 10, so the start becomes (10,
	 * 100).
	 */
	protected static float[] clipLine(float startX, float startY, float endX,
			float endY, int height, int width) {
		float slope;
		float yAtZeroX;
		float endClipX;
		float clippedStartX;
		float clippedStartY;
		if (startY > height) {
			slope = (endY - startY) / (endX - startX);
			yAtZeroX = startX * slope;
			clippedStartX = ((height - startY) + yAtZeroX) / slope;
			if (!(clippedStartX < 0)) {
				if (clippedStartX > width) {
					clippedStartY = (startY + slope * width - yAtZeroX);
					clippedStartX = width;
				} else {
					clippedStartY = height;
				}
			} else {
				clippedStartY = (startY - yAtZeroX);
				clippedStartX = 0F;
			}
		} else if (startY < 0) {
			slope = (endY - startY) / (endX - startX);
			yAtZeroX = startX * slope;
			clippedStartX = (-startY + yAtZeroX) / slope;
			if (!(clippedStartX < 0)) {
				if (clippedStartX > width) {
					clippedStartY = (startY + slope * width - yAtZeroX);
					clippedStartX = width;
				} else {
					clippedStartY = 0F;
				}
			} else {
				clippedStartY = (startY - yAtZeroX);
				clippedStartX = 0F;
			}
		} else {
			clippedStartX = startX;
			clippedStartY = startY;
		}
		// the end point is clipped against the original start point
		if (endY > height) {
			slope = (endY - startY) / (endX - startX);
			yAtZeroX = startX * slope;
			endClipX = ((height - startY) + yAtZeroX) / slope;
			if (!(endClipX < 0)) {
				if (endClipX > width) {
					endY = (startY + slope * width - yAtZeroX);
					endClipX = width;
				} else {
					endY = height;
				}
			} else {
				endY = (startY - yAtZeroX);
				endClipX = 0F;
			}
			endX = endClipX;
		} else if (endY < 0) {
			slope = (endY - startY) / (endX - startX);
			yAtZeroX = startX * slope;
			endClipX = (-startY + yAtZeroX) / slope;
			if (!(endClipX < 0)) {
				if (endClipX > width) {
					endY = (startY + slope * width - yAtZeroX);
					endClipX = width;
				} else {
					endY = 0F;
				}
			} else {
				endY = (startY - yAtZeroX);
				endClipX = 0F;
			}
			endX = endClipX;
		}
		return new float[] { clippedStartX, clippedStartY, endX, endY };
	}

	protected void drawBackground(BarRenderer renderer, Canvas canvas,
			int x, int y, int width, int height, Paint paint, boolean newColor,
			int color) {
		// Paints only when the renderer asks for its background color or a color is passed in, and
		// a passed color wins. Only the paint's color is restored afterwards; its style stays
		// FILL.
		if (renderer.isApplyBackgroundColor() || newColor) {
			int tmpColor = paint.getColor();
			if (newColor) {
				paint.setColor(color);
			} else {
				paint.setColor(renderer.getBackgroundColor());
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x, y, x + width, y + height, paint);
			paint.setColor(tmpColor);
		}
	}

	public Highlight createHighlight(TouchPoint point) {
		return null;
	}

	public abstract void drawItem(Canvas canvas, SeriesRenderer item, float x,
			float y, int count, Paint paint);

	/**
	 * Returns the legend height: 32, plus one legend text size per wrapped row, plus one more text
	 * size. With text size 20 and two rows that is 32 + 20 + 20 = 72. With calculate true nothing
	 * is drawn and only this height is worked out. A hidden legend still returns 32 plus the text
	 * size.
	 */
	protected int drawLegend(Canvas canvas, BarRenderer renderer,
			String[] titles, int left, int right, int y, int width,
			int height, int legendSize, Paint paint, boolean calculate) {
		float size = 32;
		if (renderer.isShowLegend()) {
			float startX = left;
			float currentY = y + height - legendSize + 32.0F;
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(renderer.getLegendTextSize());
			int nbItems = Math.min(titles.length, renderer.getSeriesRendererCount());
			float currentX = startX;
			for (int i = 0; i < nbItems; i++) {
				float iconWidth = getItemWidth(i);
				String title = titles[i];
				// Series colors are used only when each title has its own series renderer; any
				// other count paints every entry light gray.
				if (titles.length == renderer.getSeriesRendererCount()) {
					paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				} else {
					paint.setColor(Color.LTGRAY);
				}
				float[] titleWidths = new float[title.length()];
				paint.getTextWidths(title, titleWidths);
				float titleBound = 0;
				for (int j = 0; j < title.length(); j++) {
					titleBound += titleWidths[j];
				}
				float extraSize = iconWidth + 10 + titleBound;
				float newX = currentX + extraSize;
				// wrap to a new legend row
				if (i > 0 && isOutOfBounds(newX, renderer, right, width)) {
					// The first entry never wraps; a wrapped entry restarts at the left edge, one
					// legend text size lower.
					currentY += renderer.getLegendTextSize();
					size += renderer.getLegendTextSize();
					newX = startX + extraSize;
					currentX = startX;
				}
				// still too wide: shorten the title
				if (isOutOfBounds(newX, renderer, right, width)) {
					// In vertical orientation the limit is width, matching isOutOfBounds.
					// breakText keeps as many leading characters as fit, and the ellipsis is
					// appended after them.
					float maxWidth = right - currentX - iconWidth - 10;
					if (isVertical(renderer)) {
						maxWidth = width - currentX - iconWidth - 10;
					}
					int nbChars = paint.breakText(title, true, maxWidth, titleWidths);
					title = title.substring(0, nbChars) + "...";
				}
				if (!calculate) {
					drawItem(canvas, renderer.getSeriesRendererAt(i), currentX, currentY, i, paint);
					drawMultilineText(canvas, title, currentX + iconWidth + 5, currentY + 5, paint);
				}
				currentX += extraSize;
			}
		}
		return Math.round(size + renderer.getLegendTextSize());
	}

	/**
	 * lines holds x,y pairs and must have an even length, because the skip test reads
	 * lines[k+1]. Fewer than two points draws nothing. Segments lying wholly above or wholly below
	 * the canvas are skipped. In fill mode the path stays connected and closes back to the
	 * unclipped first point.
	 */
	protected void drawLines(Canvas canvas, float[] lines, Paint paint,
			boolean fill) {
		Path path = new Path();
		int height = canvas.getHeight();
		int width = canvas.getWidth();

		if (lines.length < 4) {
			return;
		}
		float[] clippedLine = clipLine(lines[0], lines[1], lines[2], lines[3],
				height, width);
		path.moveTo(clippedLine[0], clippedLine[1]);
		path.lineTo(clippedLine[2], clippedLine[3]);
		// Each later segment runs from the previous point to point k. The skip test looks only at
		// their y values, so a segment lying off to the side is still clipped and added.
		for (int k = 4; k < lines.length; k += 2) {
			float lastY2 = lines[k-1];
			if ((lastY2 < 0 && lines[k+1] < 0) || (lastY2 > height && lines[k+1] > height)) {
				continue;
			}
						
			if ((k + 1) < lines.length) {
				clippedLine = clipLine(lines[k - 2], lines[k - 1], lines[k],
						lines[k + 1], height, width);				
				// Without fill, moveTo starts each segment at its own clipped start, so clipped
				// ends are not bridged by a line.
				if (!fill) {
					path.moveTo(clippedLine[0], clippedLine[1]);
				}
				path.lineTo(clippedLine[2], clippedLine[3]);
			}
		}
		if (fill) {
			path.lineTo(lines[0], lines[1]);
		}
		canvas.drawPath(path, paint);
	}

	protected Rect drawMultilineText(Canvas canvas, String title, float x, float y,
			Paint paint) {
		// Lines are drawn top-down, each one below the previous by that line's bounds height plus
		// 5. The returned Rect holds the bounds of the last line only.
		String[] splittedTitle = title.split("\n");
		Rect bounds = new Rect();
		int yOffset = 0;
		for (int i = 0; i < splittedTitle.length; i++) {
			canvas.drawText(splittedTitle[i], x, yOffset + y, paint);
			paint.getTextBounds(splittedTitle[i], 0, splittedTitle[i].length(), bounds);
			yOffset += bounds.height() + 5;
		}
		return bounds;
	}

	public abstract void drawPlot(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/**
	 * Returns the fixed legend height when the legend is hidden or a fixed height is set,
	 * otherwise count. A hidden legend with labels shown replaces that with 4/3 of the label text
	 * size plus legendHeight, e.g. 12 * 4 / 3 + 10 = 26.
	 */
	protected int resolveCount(BarRenderer renderer, int count, float legendHeight) {
		int fixedLegendCount = renderer.getLegendHeight();
		int legendCount = 0;
		if (!renderer.isShowLegend() || (fixedLegendCount != 0)) {	
			legendCount = fixedLegendCount;
		} else {
			legendCount = count;
		}
		if (!renderer.isShowLegend() && renderer.isShowLabels()) {
			legendCount = (int) (renderer.getLabelsTextSize() * 4.0F / 3.0F + legendHeight);
		}
		return legendCount;
	}

	public abstract int getItemWidth(int index);

	protected boolean isOutOfBounds(float x, BarRenderer renderer, int limit, int verticalLimit) {
		boolean outOfBound = x > limit;
		if (isVertical(renderer)) {
			return x > verticalLimit;
		}
		return outOfBound;
	}

	public boolean isVertical(BarRenderer renderer) {
		return renderer instanceof ChartRenderer && 
					((ChartRenderer) renderer).getOrientation() == ChartRenderer.Orientation.VERTICAL;
	}
	
	public boolean isInvalid(double value) {
		// Double.MAX_VALUE is rejected as well; TimeLineChart uses that value as its unset low.
		return Double.isNaN(value) || Double.isInfinite(value) || (value == Double.MAX_VALUE);
	}
}
