/*
 * An abstract base-data plugin that supplies only the model, parent and sequence field keys to its
 * subclasses.
 */
package kd.epm.far.formplugin.common.base.plugin;

import kd.bos.base.AbstractBasePlugIn;

public abstract class AbstractCategoryPlugin extends AbstractBasePlugIn {

	protected final static String MODEL = "model";
	protected final static String PARENT = "parent";
	protected final static String SEQUENCE = "sequence";
}
