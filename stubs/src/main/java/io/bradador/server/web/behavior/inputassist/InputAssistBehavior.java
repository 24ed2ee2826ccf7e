package io.bradador.server.web.behavior.inputassist;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;

/**
 * Stand-in for the host's input assist of a text field: the suggestions are not rebuilt, only
 * the call of {@link #onInput} as the field changes.
 */
public class InputAssistBehavior extends AjaxFormComponentUpdatingBehavior {

	private static final long serialVersionUID = 1L;

	public InputAssistBehavior() {
		super("input");
	}

	@Override
	protected void onUpdate(AjaxRequestTarget target) {
		onInput(target, getFormComponent().getValue());
	}
	
	protected void onInput(AjaxRequestTarget target, String inputContent) {
	}
	
}
