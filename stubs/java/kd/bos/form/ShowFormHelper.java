/*
 * Stand-in for the host platform: builds the parameters of forms to show.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The parameter of a list (picker) form of the entity, with single or multiple selection. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
