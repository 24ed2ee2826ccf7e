package io.bradador.server.web.component.chart.line;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.GenericPanel;
import org.apache.wicket.model.IModel;

/**
 * Stand-in for the host's line chart: the chart library is not rebuilt, so the series is shown
 * as a table, a row for each x axis value and a column for each line.
 */
public class LineChartPanel extends GenericPanel<LineSeries> {

	private static final long serialVersionUID = 1L;

	public LineChartPanel(String id, IModel<LineSeries> model) {
		super(id, model);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new ListView<Line>("lines", ()->getModelObject().getLines()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<Line> item) {
				item.add(new Label("name", item.getModelObject().getName()));
			}
			
		});
		IModel<List<Integer>> rowsModel = ()->IntStream.range(0, getModelObject().getXAxisValues().size())
				.boxed().collect(Collectors.toList());
		add(new ListView<Integer>("rows", rowsModel) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<Integer> item) {
				int index = item.getModelObject();
				LineSeries series = LineChartPanel.this.getModelObject();
				item.add(new Label("x", series.getXAxisValues().get(index)));
				item.add(new ListView<Line>("values", series.getLines()) {

					private static final long serialVersionUID = 1L;

					@Override
					protected void populateItem(ListItem<Line> valueItem) {
						valueItem.add(new Label("value", valueItem.getModelObject().getYAxisValues().get(index)));
					}
					
				});
			}
			
		});
	}
	
}
