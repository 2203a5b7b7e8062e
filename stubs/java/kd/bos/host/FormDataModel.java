/*
 * Stand-in for the host platform: the plain form data model the runner hands to a form-side
 * method. It keeps the rows of each entry and whether it is initialising.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;

public class FormDataModel extends AbstractFormDataModel {

    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>();
    private boolean initializing;

    public Map<String, List<Map<String, Object>>> getEntries() {
        return entries;
    }

    public boolean isInitializing() {
        return initializing;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entries.remove(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        List<Map<String, Object>> rows = entries.computeIfAbsent(entryKey, k -> new ArrayList<>());
        List<Map<String, Object>> added = values.toRows();
        int[] indexes = new int[added.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = rows.size();
            rows.add(added.get(i));
        }
        return indexes;
    }
}
