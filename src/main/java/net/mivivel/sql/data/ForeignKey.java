package net.mivivel.sql.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the {@linkplain Record} type that a {@linkplain Key} field refers to.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignKey {
	@SuppressWarnings("rawtypes")
	public Class type();
}
