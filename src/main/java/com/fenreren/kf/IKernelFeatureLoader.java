package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.IncompatibleFeatureException;

/**
 * The kernel's part of a feature load; the kernel implements it and hands it to the loader.
 */
public interface IKernelFeatureLoader {
    /**
     * @return <code>true</code> if one more dynamic feature may be loaded.
     */
    boolean canLoadDynamicFeature();

    /**
     * Checks that a feature may be linked to this kernel.
     * @param kernelSignature the kernel signature that the feature expects.
     * @param featureSignature the signature of the feature.
     * @throws IncompatibleFeatureException if the feature was built for another kernel.
     * @throws AlreadyLoadedFeatureException if the feature is already loaded.
     */
    void checkLoadedFeature(byte[] kernelSignature, byte[] featureSignature)
            throws IncompatibleFeatureException, AlreadyLoadedFeatureException;

    /**
     * Loads a feature of a features header.
     * @param featuresHeaderAddress the address of the features header in memory.
     * @param index the index of the feature in that header.
     * @return the descriptor of the loaded feature, or <code>-1</code> on failure.
     */
    long loadFeatureByIndex(int featuresHeaderAddress, int index);
}
