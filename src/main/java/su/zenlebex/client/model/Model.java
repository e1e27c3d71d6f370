/*
 * Base for JSON models wrapping an entity; getEntityId returns null until entity is set.
 */
package su.zenlebex.client.model;

import data.ExtraBase;

public abstract class Model<T extends ExtraBase> extends ParcelableJsonObject {
    public T entity;

    public Object getEntityId() {
        return entity != null ? entity.getId() : null;
    }

}
