package io.bradador.server.web.component.tabbable;

import java.io.Serializable;

import org.apache.wicket.Page;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Stand-in for the host's tab that opens a page.
 */
public class PageTab implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IModel<String> title;
	
	private final Class<? extends Page> pageClass;
	
	private final PageParameters params;
	
	public PageTab(IModel<String> title, Class<? extends Page> pageClass, PageParameters params) {
		this.title = title;
		this.pageClass = pageClass;
		this.params = params;
	}

	public IModel<String> getTitle() {
		return title;
	}

	public Class<? extends Page> getPageClass() {
		return pageClass;
	}

	public PageParameters getParams() {
		return params;
	}
	
}
