/*
 * Common parent that gives every stored entity an id through getId; the type of that id differs by
 * entity.
 */
package data;

/**
 * Base of the stored entities behind the models.
 */
public abstract class ExtraBase {

    public abstract Object getId();
}
