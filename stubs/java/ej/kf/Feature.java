/*
 * Stand-in for the device kernel's ej.kf.Feature, which no machine here has: a loaded feature,
 * kept by the loader that loaded it and the descriptor it got from the kernel.
 */
package ej.kf;

import com.fenreren.kf.IFeatureLoader;

public class Feature {
    private final IFeatureLoader loader;
    private final long descriptor;

    public Feature(IFeatureLoader loader, long descriptor) {
        this.loader = loader;
        this.descriptor = descriptor;
    }
}
