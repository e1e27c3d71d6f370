package su.zenlebex.client.model;

import data.ExtraBase;

/**
 * entity is declared as ExtraBase rather than T, so subclasses cast it on every access.
 */
public abstract class Model<T extends ExtraBase> extends ParcelableJsonObject {
    public ExtraBase entity;

    public Object getEntityId() {
        return entity != null ? entity.getId() : null;
    }

}
