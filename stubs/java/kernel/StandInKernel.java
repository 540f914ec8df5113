/*
 * Stand-in for the device's kernel, which only the device has: it loads the stand-in natives,
 * admits features up to a limit, accepts those built for its own signature, and loads each file
 * given to main as a dynamic feature, then unloads them.
 */
package kernel;

import com.fenreren.kf.DynamicFeatureLoader;
import com.fenreren.kf.DynamicLoaderNatives;
import com.fenreren.kf.IKernelFeatureLoader;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StandInKernel implements IKernelFeatureLoader {
    static {
        System.loadLibrary("dynamicloadernatives");
    }

    /** The signature that the features built for this kernel expect. */
    public static final byte[] SIGNATURE = "KERNEL-1".getBytes(StandardCharsets.US_ASCII);

    private final byte[] signature;
    private final int maxFeatures;
    private final Set<ByteBuffer> loadedSignatures = new HashSet<>();
    private byte[] checkedSignature;
    private int featuresHeader;

    public StandInKernel(byte[] signature, int maxFeatures) {
        this.signature = signature;
        this.maxFeatures = maxFeatures;
    }

    @Override
    public boolean canLoadDynamicFeature() {
        return loadedSignatures.size() < maxFeatures;
    }

    @Override
    public void checkLoadedFeature(byte[] kernelSignature, byte[] featureSignature)
            throws IncompatibleFeatureException, AlreadyLoadedFeatureException {
        if (!Arrays.equals(kernelSignature, signature)) {
            throw new IncompatibleFeatureException();
        }
        if (loadedSignatures.contains(ByteBuffer.wrap(featureSignature))) {
            throw new AlreadyLoadedFeatureException();
        }
        checkedSignature = featureSignature;
    }

    @Override
    public long loadFeatureByIndex(int featuresHeaderAddress, int index) {
        loadedSignatures.add(ByteBuffer.wrap(checkedSignature));
        featuresHeader = featuresHeaderAddress;
        return featuresHeaderAddress;
    }

    /**
     * Loads each file as a dynamic feature, prints its features header, then unloads them all.
     */
    public static void main(String... files) throws IOException {
        StandInKernel kernel = new StandInKernel(SIGNATURE, 4);
        DynamicFeatureLoader loader = new DynamicFeatureLoader();
        Map<String, Feature> loaded = new LinkedHashMap<>();
        for (String file : files) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
                byte[] signature = is.readNBytes(4);
                if (!loader.canLoad(signature)) {
                    System.out.println(file + ": not a feature");
                    continue;
                }
                loaded.put(file, loader.load(kernel, signature, is));
                int header = kernel.featuresHeader;
                StringBuilder line = new StringBuilder(file + ": features header at " + hex(header) + ":");
                for (int offset = 0; offset < 16; offset += 4) {
                    line.append(' ').append(hex(DynamicLoaderNatives.readU4(header, offset, true)));
                }
                System.out.println(line);
            } catch (IOException | InvalidFormatException | IncompatibleFeatureException
                    | AlreadyLoadedFeatureException e) {
                System.out.println(file + ": " + e);
            }
        }
        for (Map.Entry<String, Feature> entry : loaded.entrySet()) {
            loader.unload(entry.getValue());
            System.out.println(entry.getKey() + ": unloaded");
        }
    }

    private static String hex(int value) {
        return String.format("0x%08x", value);
    }
}
