/*
 * Stand-in for the host platform: the product-setting service. The fields a form must not show
 * are the form parameter "disvisitfield" (a JSON array of field keys) of t_bas_formparameter.
 */
package kd.bos.product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CoreProductSettingService implements ICoreProductSettingService {

    @Override
    public List<String> getFormDisVisitField(String entityNumber) {
        Object fields = SystemParamServiceHelper.getBillParameter(entityNumber, "disvisitfield");
        List<String> result = new ArrayList<>();
        if (fields instanceof Collection) {
            for (Object field : (Collection<?>) fields) {
                result.add(String.valueOf(field));
            }
        }
        return result;
    }
}
