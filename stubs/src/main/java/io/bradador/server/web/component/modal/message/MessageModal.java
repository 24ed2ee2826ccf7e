package io.bradador.server.web.component.modal.message;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Stand-in for the host's message dialog: the content is shown in the modal place of the page.
 */
public abstract class MessageModal {

	public MessageModal(AjaxRequestTarget target) {
		MarkupContainer modal = (MarkupContainer) target.getPage().get("modal");
		modal.replace(newMessageContent("content"));
		target.add(modal);
	}
	
	protected abstract Component newMessageContent(String componentId);
	
}
