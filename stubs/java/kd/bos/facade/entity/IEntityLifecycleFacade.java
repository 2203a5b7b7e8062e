/*
 * Stand-in for the host platform: the entity lifecycle hooks; every hook has a default body, and
 * the host calls none that this project overrides.
 */
package kd.bos.facade.entity;

public interface IEntityLifecycleFacade {
}
