/*
 * Stand-in for the device kernel's ej.kf.IncompatibleFeatureException, which no machine here has:
 * the feature was built for another kernel.
 */
package ej.kf;

public class IncompatibleFeatureException extends Exception {
}
