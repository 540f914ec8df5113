package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A loader of features of one format.
 */
public interface IFeatureLoader {
    /**
     * @param signature the first bytes of the feature.
     * @return <code>true</code> if this loader recognizes the format.
     */
    boolean canLoad(byte[] signature);

    /**
     * Loads a feature.
     * @param kernelLoader the kernel that accepts the feature.
     * @param signature the first bytes of the feature.
     * @param is the rest of the feature.
     * @return the loaded feature.
     */
    Feature load(IKernelFeatureLoader kernelLoader, byte[] signature, InputStream is)
            throws IOException, InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException;

    /**
     * Unloads a feature loaded by this loader and frees its memory.
     * @return <code>true</code> when done.
     */
    boolean unload(Feature f);
}
