package io.bradador.server.annotation;

import io.bradador.server.validation.Validatable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Stand-in for the host's class level constraint: the class validates itself through
 * {@link Validatable#isValid(ConstraintValidatorContext)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy=ClassValidating.Validator.class)
public @interface ClassValidating {

	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
	
	public static class Validator implements ConstraintValidator<ClassValidating, Validatable> {

		@Override
		public boolean isValid(Validatable value, ConstraintValidatorContext context) {
			return value == null || value.isValid(context);
		}
		
	}
	
}
