/*
 * Stand-in for the device kernel's ej.kf.AlreadyLoadedFeatureException, which no machine here
 * has: a feature with the same signature is already loaded.
 */
package ej.kf;

public class AlreadyLoadedFeatureException extends Exception {
}
