package io.bradador.server.search.entity;

import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's entity query: its criteria pick the entities, and null picks all.
 */
public class EntityQuery<T> {

	private final Predicate<T> criteria;
	
	public EntityQuery(@Nullable Predicate<T> criteria) {
		this.criteria = criteria;
	}
	
	@Nullable
	public Predicate<T> getCriteria() {
		return criteria;
	}
	
}
