/*
 * Stand-in for the host platform: the product-setting service (fields a form must not show).
 */
package kd.bos.product;

import java.util.List;

public interface ICoreProductSettingService {

    List<String> getFormDisVisitField(String entityNumber);
}
