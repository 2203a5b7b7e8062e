/*
 * Stand-in for the host platform: the parameters of a bill form as one object: the defaults the
 * form declares (bill-parameters.properties, keys "formId.key"), overlaid with the values saved
 * in t_bas_formparameter (see SystemParamServiceHelper).
 */
package kd.bos.param;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterReader {

    private static final Properties DEFAULTS = new Properties();

    static {
        try (InputStream in = ParameterReader.class.getClassLoader().getResourceAsStream("bill-parameters.properties")) {
            if (in != null) {
                DEFAULTS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read bill-parameters.properties", e);
        }
    }

    public static DynamicObject getBillParameter(String formId) {
        DynamicObject parameter = new DynamicObject(new DynamicObjectType(formId));
        String prefix = formId + ".";
        for (String name : DEFAULTS.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                parameter.set(name.substring(prefix.length()), DEFAULTS.getProperty(name));
            }
        }
        for (Map.Entry<String, Object> entry : SystemParamServiceHelper.loadPublicParametersFromCache(formId).entrySet()) {
            parameter.set(entry.getKey(), entry.getValue());
        }
        return parameter;
    }
}
