/*
 * Stand-in for the host platform: the hook that the metadata writer calls before a form's save
 * transaction ends; params carry formMeta, entityMeta and owner.
 */
package kd.bos.facade.metadata;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IMetadataWriterFacade {

    default FacadeResult beforeEndTransaction(Map<String, Object> params) {
        return null;
    }
}
