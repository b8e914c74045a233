/*
 * Holds terrain measurements at one point: gradient, aspect, curvatures and relief values.
 */
package dev.sysator.worldgen;

public record TopoHit(double gradMag, int aspectDeg, double planCurv, double profCurv,
        double concavity, double relief16, double relief48) {}
