package kd.macc.cad.common.enums;

/**
 * Replacement for the cost-accounting base module: what a collect report is about.
 */
public enum CollectObjectEnum {
    WORKHOURS_FEE
}
