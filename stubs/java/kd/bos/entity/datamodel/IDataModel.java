/* Stand-in for the host platform: a form's data model; the runner hands in kd.bos.host.FormDataModel. */
package kd.bos.entity.datamodel;

public interface IDataModel {

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);
}
