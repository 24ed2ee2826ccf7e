package io.bradador.server.web.component.chart.line;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's chart data. The value formatter and the axis bounds are for the chart
 * library, which is not rebuilt.
 */
public class LineSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> xAxisValues;
	
	private final List<Line> lines;
	
	public LineSeries(@Nullable String seriesName, List<String> xAxisValues, List<Line> lines, 
			@Nullable String yAxisValueFormatter, @Nullable Integer minYAxisValue, @Nullable Integer maxYAxisValue) {
		this.xAxisValues = xAxisValues;
		this.lines = lines;
	}

	public List<String> getXAxisValues() {
		return xAxisValues;
	}

	public List<Line> getLines() {
		return lines;
	}
	
}
