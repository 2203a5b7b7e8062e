/*
 * An entity lifecycle facade for permissions that adds nothing to the interface defaults.
 */
package kd.bos.permission.domainsplit.entity;

import kd.bos.facade.entity.IEntityLifecycleFacade;

public class PermEntityFacadeImpl implements IEntityLifecycleFacade {


}
