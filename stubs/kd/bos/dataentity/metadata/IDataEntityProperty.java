package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform: a property of an entity type.
 */
public interface IDataEntityProperty {

    String getName();
}
