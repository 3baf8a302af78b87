package com.pelvatix.linea;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Use this annotation when defining a join between 2 {@link com.pelvatix.activeandroid.Model} objects. The collection
 * field of the parent entity should define the {@link ForeignKey} annotation.
 *
 * {@code @ForeignKey(keyFieldName="id", foreignFieldName="captureID")}
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ForeignKey {
	/**
	 * The member of the parent model used as the key to join to the target model
	 */
	String keyFieldName();
	/**
	 * The member of the target model that receives the join key
	 */
	String foreignFieldName();
}
