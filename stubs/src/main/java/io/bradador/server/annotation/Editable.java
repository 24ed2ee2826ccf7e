package io.bradador.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host's editor annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Editable {

	int order() default 0;
	
	String name() default "";
	
	String group() default "";
	
	String description() default "";
	
	String placeholder() default "";
	
	/**
	 * Name of a static method of the class that gives the description.
	 */
	String descriptionProvider() default "";

}
