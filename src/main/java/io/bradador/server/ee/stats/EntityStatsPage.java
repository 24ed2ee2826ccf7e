/*
 * Base page for project statistics on one entity type. The filter, grouping and month span are
 * read from page parameters and bound to form fields. Submitting the form does not redraw the page
 * in place: it redirects to the same page class with fresh parameters, so every view can be
 * bookmarked. Subclasses supply the query parser, the input assist, the tabs, and the help and
 * stats panels. Stats panels read entityFilterModel, which parses the filter at most once per
 * request and posts parse errors to the feedback panel.
 */
package io.bradador.server.ee.stats;

import io.bradador.commons.utils.ExplicitException;
import io.bradador.server.model.Project;
import io.bradador.server.search.entity.EntityQuery;
import io.bradador.server.web.behavior.inputassist.InputAssistBehavior;
import io.bradador.server.web.component.tabbable.PageTab;
import io.bradador.server.web.page.project.ProjectPage;
import io.bradador.server.web.util.StatsGroup;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.wicket.Component;
import org.apache.wicket.core.request.handler.IPartialPageRequestHandler;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public abstract class EntityStatsPage<T> extends ProjectPage {

	private static final String PARAM_QUERY = "query";
	
	private static final String PARAM_STATS_GROUP = "group";
	
	private static final String PARAM_DISPLAY_MONTHS = "months";
	
	/**
	 * These three fields are bound by name through PropertyModel in onInitialize, so renaming one
	 * breaks the form binding at runtime.
	 */
	protected String entityFilter;
	
	protected StatsGroup statsGroup;
	
	protected int displayMonths;
	
	/**
	 * Gives null when the filter does not parse, after showing the error.
	 */
	protected final IModel<EntityQuery<T>> entityFilterModel = new LoadableDetachableModel<EntityQuery<T>>() {

		@Override
		protected EntityQuery<T> load() {
			try {
				return parseQuery(entityFilter);
			} catch (ExplicitException e) {
				// The message is registered on the page, so the feedback panel shows it. The stats
				// panel gets null and must handle it.
				error(e.getMessage());
				return null;
			}
		}
		
	};
	
	public EntityStatsPage(PageParameters params) {
		super(params);
		// Missing parameters fall back to defaults: no filter, weekly grouping and six months.
		entityFilter = params.get(PARAM_QUERY).toOptionalString();
		statsGroup = params.get(PARAM_STATS_GROUP).toEnum(StatsGroup.class, StatsGroup.BY_WEEK);
		displayMonths = params.get(PARAM_DISPLAY_MONTHS).toInt(6);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Each tab link carries the page parameters built by its subclass.
		// PullRequestStatsPageTest checks that these parameters keep the current query, grouping
		// and months.
		add(new ListView<PageTab>("tabs", getTabs()) {

			@Override
			protected void populateItem(ListItem<PageTab> item) {
				PageTab tab = item.getModelObject();
				BookmarkablePageLink<Void> link = new BookmarkablePageLink<>("link", tab.getPageClass(), tab.getParams());
				link.add(new Label("title", tab.getTitle()));
				item.add(link);
			}
			
		});
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				super.onSubmit();
				// The new state goes into the URL instead of staying in the page instance. A fresh
				// page is built from these parameters, and the model is parsed again from them.
				setResponsePage(getPageClass(), paramsOf(getProject(), entityFilter, statsGroup, displayMonths));
			}
			
		};
		form.add(new TextField<String>("query", new PropertyModel<>(this, "entityFilter")).add(newQueryBehavior()));
		form.add(new DropDownChoice<>("statsGroup", new PropertyModel<>(this, "statsGroup"), Arrays.asList(StatsGroup.values())));
		// Only these month spans can be chosen in the drop-down. A different value taken from the
		// URL is still used by the page.
		form.add(new DropDownChoice<>("displayMonths", new PropertyModel<>(this, "displayMonths"), Arrays.asList(1, 3, 6, 12, 24)));
		add(form);
		
		add(newHelpPanel("help"));
		// Added before the feedback panel, so that a query error is there when the feedback renders
		add(newStatsPanel("stats"));
		// The panel adds itself to every partial-page (Ajax) response. Even an input-assist
		// request therefore re-renders it, which clears a stale query error.
		add(new FeedbackPanel("feedback") {

			@Override
			public void onEvent(IEvent<?> event) {
				super.onEvent(event);
				if (event.getPayload() instanceof IPartialPageRequestHandler)
					((IPartialPageRequestHandler) event.getPayload()).add(this);
			}
			
		}.setOutputMarkupId(true));
	}
	
	@Override
	protected void onDetach() {
		// Detaching drops the parsed query at the end of each request, so the next request parses
		// the current filter again.
		entityFilterModel.detach();
		super.onDetach();
	}

	public static PageParameters paramsOf(Project project, @Nullable String query, 
			@Nullable StatsGroup statsGroup, @Nullable Integer displayMonths) {
		// A null argument leaves its parameter out, and the constructor default then applies. For
		// example, paramsOf(p, null, BY_DAY, null) yields daily grouping over six months with no
		// filter.
		PageParameters params = paramsOf(project);
		if (query != null)
			params.add(PARAM_QUERY, query);
		if (statsGroup != null)
			params.add(PARAM_STATS_GROUP, statsGroup.name());
		if (displayMonths != null)
			params.add(PARAM_DISPLAY_MONTHS, displayMonths);
		return params;
	}
	
	protected abstract EntityQuery<T> parseQuery(String queryString);
	
	protected abstract InputAssistBehavior newQueryBehavior();
	
	protected abstract List<PageTab> getTabs();
	
	protected abstract Component newHelpPanel(String componentId);
	
	protected abstract Component newStatsPanel(String componentId);
	
}
