package io.bradador.server.web.component.chart.line;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's chart line: its name and its values, one for each x axis value. The
 * color and drawing options are for the chart library, which is not rebuilt.
 */
public class Line implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	
	private final List<Integer> yAxisValues;
	
	public Line(String name, List<Integer> yAxisValues, String color, @Nullable String style, @Nullable String stack) {
		this.name = name;
		this.yAxisValues = yAxisValues;
	}

	public String getName() {
		return name;
	}

	public List<Integer> getYAxisValues() {
		return yAxisValues;
	}
	
}
