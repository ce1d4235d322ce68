package net.mivivel.sql.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes the name of the database table
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TableName {
	/**
	 * @return the actual table name
	 */
	public String name();
}
