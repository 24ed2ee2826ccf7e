/*
 * Adds the "stats" entry point on the project pull request list. On ProjectPullRequestsPage it
 * links to the durations statistics page when the subscription is active. Otherwise it opens a
 * modal saying the feature needs a subscription. On any other page it adds an empty placeholder
 * and hides itself.
 */
package io.bradador.server.ee.stats.pullrequest;

import io.bradador.server.model.Project;
import io.bradador.server.web.component.modal.message.MessageModal;
import io.bradador.server.web.page.project.pullrequests.ProjectPullRequestsPage;
import io.bradador.server.web.util.WicketUtils;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class PullRequestListStatsPanel extends Panel {

	public PullRequestListStatsPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// Every branch adds a component with id "stats", because Wicket needs one for the markup
		// even when the panel ends up hidden.
		if (getPage() instanceof ProjectPullRequestsPage) {
			if (WicketUtils.isSubscriptionActive()) {
				// The parameters carry only the current project; filter, grouping and months are
				// passed as null.
				PageParameters params = PullRequestDurationStatsPage.paramsOf(
						Project.get(), null, null, null);
				add(new BookmarkablePageLink<>("stats", PullRequestDurationStatsPage.class, params));
			} else {
				add(new AjaxLink<Void>("stats") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						new MessageModal(target) {
							
							@Override
							protected Component newMessageContent(String componentId) {
								return new Label(componentId, "Pull request statistics is an enterprise feature. "
										+ "<a href='https://vendor.example/pricing' target='_blank'>Try free</a> for 30 days")
										.setEscapeModelStrings(false);
							}
							
						};
					}
					
				});
			}
		} else {
			add(new WebMarkupContainer("stats"));
			setVisible(false);
		}
	}

}
