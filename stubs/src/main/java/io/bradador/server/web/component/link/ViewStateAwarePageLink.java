package io.bradador.server.web.component.link;

import org.apache.wicket.Page;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Stand-in for the host's page link that keeps the view state: a plain bookmarkable link.
 */
public class ViewStateAwarePageLink<T> extends BookmarkablePageLink<T> {

	private static final long serialVersionUID = 1L;

	public <C extends Page> ViewStateAwarePageLink(String id, Class<C> pageClass, PageParameters params) {
		super(id, pageClass, params);
	}
	
}
