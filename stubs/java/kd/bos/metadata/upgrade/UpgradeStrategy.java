/*
 * Stand-in for the host platform: the strategy of a metadata upgrade. The stand-in has no staging
 * tables, so a strategy changes no table.
 */
package kd.bos.metadata.upgrade;

public class UpgradeStrategy {
}
