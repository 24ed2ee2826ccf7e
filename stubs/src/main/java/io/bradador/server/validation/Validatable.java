package io.bradador.server.validation;

import javax.validation.ConstraintValidatorContext;

/**
 * Stand-in for the host's self validating type, checked through the ClassValidating constraint.
 */
public interface Validatable {

	boolean isValid(ConstraintValidatorContext context);
	
}
