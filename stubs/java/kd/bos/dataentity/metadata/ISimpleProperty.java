/*
 * Stand-in for the host platform: a plain (non-entry) property.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
