/* Stand-in for the host platform: the base of form data models that create entry rows in batches. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
