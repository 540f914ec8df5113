/*
 * Drives DynamicFeatureLoader end to end against a kernel subclass that records the features
 * header address it is given, and reads the relocated header words back from native memory. Each
 * test starts by loading and unloading the sample once to learn where its header lands. A later
 * load that lands elsewhere means memory was kept, which is how unload and failed loads are
 * checked to free everything. Features left loaded are unloaded after each test.
 */
package com.fenreren.kf;

import static com.fenreren.ElfBuilder.withSectionField;
import static com.fenreren.ElfBuilder.withSectionWord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.ElfBuilder;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import kernel.StandInKernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicFeatureLoaderTest {
    private static final byte[] FEATURE = ElfBuilder.feature(true, true, "").build();

    /**
     * Not final: loadTraced swaps in an instance built while the debug property is set.
     */
    private DynamicFeatureLoader loader = new DynamicFeatureLoader();
    private final List<Feature> loaded = new ArrayList<>();
    /** The features header address the last kernel was given. */
    private int header;
    /** Where the sample feature's header lands with nothing rejected before it. */
    private int expectedLanding;

    /** The stand-in kernel, telling the test where the features header is. */
    private class Kernel extends StandInKernel {
        Kernel(int maxFeatures) {
            super(StandInKernel.SIGNATURE, maxFeatures);
        }

        @Override
        public long loadFeatureByIndex(int featuresHeaderAddress, int index) {
            // Recorded before delegating; StandInKernel returns the address itself as the
            // descriptor.
            header = featuresHeaderAddress;
            return super.loadFeatureByIndex(featuresHeaderAddress, index);
        }
    }

    @BeforeEach
    void land() throws Exception {
        // Measured before each test with nothing loaded, as the baseline for assertFails.
        expectedLanding = landing();
    }

    @AfterEach
    void unload() {
        loaded.forEach(loader::unload);
    }

    private Feature load(IKernelFeatureLoader kernel, byte[] elf) throws Exception {
        Feature feature = loader.load(kernel, Arrays.copyOf(elf, 4), new ByteArrayInputStream(elf, 4, elf.length - 4));
        loaded.add(feature);
        return feature;
    }

    /** Loads with the debug trace on; returns the symbol addresses it printed. */
    private Map<String, Integer> loadTraced(byte[] elf) throws Exception {
        // The property is cleared before load, so the loader must read it when constructed.
        System.setProperty("com.fenreren.kf.debug", "true");
        loader = new DynamicFeatureLoader();
        System.clearProperty("com.fenreren.kf.debug");
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captures the trace; autoflush, so nothing is lost when System.out is restored.
        System.setOut(new PrintStream(trace, true));
        try {
            load(new Kernel(1), elf);
        } finally {
            System.setOut(out);
        }
        Map<String, Integer> symbols = new HashMap<>();
        // A trace line: the name, the address in decimal, and the same address as eight hex
        // digits.
        Pattern line = Pattern.compile("(\\S+) = (-?\\d+) / 0x([0-9a-f]{8})");
        for (String printed : trace.toString().split(System.lineSeparator())) {
            Matcher m = line.matcher(printed);
            assertTrue(m.matches(), printed);
            // Both forms must be one 32-bit value; parseUnsignedInt accepts addresses whose
            // decimal form is negative, for example ffff0000 is -65536.
            assertEquals(Integer.parseInt(m.group(2)), Integer.parseUnsignedInt(m.group(3), 16));
            symbols.put(m.group(1), Integer.parseInt(m.group(2)));
        }
        return symbols;
    }

    private void assertHeaderWords(boolean lsb, int... words) {
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], DynamicLoaderNatives.readU4(header, 4 * i, lsb), "word " + i);
        }
    }

    @Test
    void recognizesAFeatureByItsSignature() {
        assertTrue(loader.canLoad(Arrays.copyOf(FEATURE, 4)));
        assertFalse(loader.canLoad(new byte[] {0x7f, 'E', 'L', 'G'}));
        assertFalse(loader.canLoad(new byte[] {0x7f, 'E', 'L'}));
    }

    @Test
    void loadsAFeatureAndRelocatesItsHeader() throws Exception {
        Map<String, Integer> symbols = loadTraced(FEATURE);

        // Only the global symbols are printed; the local type_entry is not.
        assertEquals(Set.of("_java_signature_start", "_java_kernel_signature_start", "_java_header_types_start",
                "_java_features_start", "feature_data"), symbols.keySet());
        assertEquals(header, symbols.get("_java_features_start"));
        assertEquals(header - 16, symbols.get("_java_header_types_start"));
        // Word 0 keeps its value under the type 0 relocation, word 1 is feature_data plus the RELA
        // addend 8, and word 2 becomes 4 | 1 from the type 3 relocation with addend 1.
        assertHeaderWords(true, 0x11111111, symbols.get("feature_data") + 8, 4 | 1, 0x600df00d);
    }

    @Test
    void relocationsWithoutAddendTakeTheStoredWord() throws Exception {
        // Big-endian with REL: the addend 8 comes from word 1 in the file, and with no type 3
        // relocation word 2 keeps 0xfffc.
        Map<String, Integer> symbols = loadTraced(ElfBuilder.feature(false, false, "").build());

        assertHeaderWords(false, 0x11111111, symbols.get("feature_data") + 8, 0xfffc, 0x600df00d);
    }

    /** Loads and unloads the sample feature; returns where its features header was. */
    private int landing() throws Exception {
        Feature feature = load(new Kernel(1), FEATURE);
        // Removed from loaded so the AfterEach step does not unload it twice.
        loaded.remove(feature);
        assertTrue(loader.unload(feature));
        return header;
    }

    @Test
    void unloadGivesTheMemoryBack() throws Exception {
        assertEquals(expectedLanding, landing());
    }

    /** Asserts that a load fails, and gives back all that it took. */
    private void assertFails(Class<? extends Exception> failure, String message, IKernelFeatureLoader kernel,
            byte[] elf) throws Exception {
        assertEquals(message, assertThrows(failure, () -> load(kernel, elf)).getMessage());
        // Loading the sample again must land where it did before, so the failed load gave back its
        // memory.
        assertEquals(expectedLanding, landing(), "memory kept after " + failure.getSimpleName() + " " + message);
    }

    private void assertFails(String message, IKernelFeatureLoader kernel, byte[] elf) throws Exception {
        assertFails(InvalidFormatException.class, message, kernel, elf);
    }

    @Test
    void failsWithTheLoaderCodes() throws Exception {
        // A loader error comes through as code 2 with the ElfLoaderError message.
        assertFails("2: ELF ERROR[2](9)", new Kernel(1), withSectionField(FEATURE, ElfBuilder.RELOCATIONS, 36, 8));
        // Prefix P while the loader expects none: the unprefixed signature symbol is missing,
        // giving code 50.
        assertFails("50: _java_signature_start", new Kernel(1), ElfBuilder.feature(true, true, "P").build());
        // the types header symbol, global, of section SHN_UNDEF
        byte[] undefined = withSectionWord(FEATURE, ElfBuilder.SYMBOLS, 4 * 16 + 12, 0x11);
        assertFails("51: _java_header_types_start", new Kernel(1), undefined);
        // Zeroing the word that the type 3 relocation rewrites gives 52.
        assertFails("52", new Kernel(1), withSectionWord(FEATURE, ElfBuilder.TEXT, ElfBuilder.FEATURES_HEADER + 8, 0));
        // Setting entry 2's addend field to 4 gives 53.
        assertFails("53", new Kernel(1), withSectionWord(FEATURE, ElfBuilder.RELOCATIONS, 2 * 12 + 8, 4));
        // A .bss alignment of 0 gives 55 with the value.
        assertFails("55: 0", new Kernel(1), withSectionField(FEATURE, ElfBuilder.BSS, 32, 0));
        // A .bss of 0x10000 bytes gives 57.
        assertFails("57", new Kernel(1), withSectionField(FEATURE, ElfBuilder.BSS, 20, 0x10000));
        // A kernel that admits no dynamic feature gives 58.
        assertFails("58", new Kernel(0), FEATURE);
        assertFails("54: -1", new Kernel(1) {
            @Override
            public long loadFeatureByIndex(int featuresHeaderAddress, int index) {
                return -1;
            }
        }, FEATURE);
    }

    @Test
    void kernelRefusesForeignAndAlreadyLoadedFeatures() throws Exception {
        byte[] otherKernel = "KERNEL-2".getBytes(StandardCharsets.US_ASCII);
        // Another kernel signature; these exceptions carry no message.
        assertFails(IncompatibleFeatureException.class, null, new StandInKernel(otherKernel, 1), FEATURE);
        Kernel kernel = new Kernel(2);
        load(kernel, FEATURE);
        // Re-measured while the first copy stays loaded and holds its memory.
        expectedLanding = landing();
        assertFails(AlreadyLoadedFeatureException.class, null, kernel, FEATURE);
    }

    @Test
    void startLoadsTheFeaturesWhoseSymbolsHaveThePrefix(@TempDir Path dir) throws Exception {
        Path prefixed = Files.write(dir.resolve("prefixed.o"), ElfBuilder.feature(true, true, "P").build());
        // A child JVM with this class path and library path, so the prefix property set on its
        // command line applies only there.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dcom.fenreren.kf.symprefix=P", StandInKernel.class.getName(),
                prefixed.toString(), "stubs" + File.separator + "feature.o").redirectErrorStream(true).start();
        String[] lines = new String(start.getInputStream().readAllBytes()).split(System.lineSeparator());
        assertEquals(0, start.waitFor());

        // One line per file plus one unload line, since only the prefixed file loaded.
        assertEquals(3, lines.length, String.join("\n", lines));
        assertTrue(lines[0].matches(Pattern.quote(prefixed + ": features header at 0x")
                + "[0-9a-f]{8}: 0x11111111 0x[0-9a-f]{8} 0x00000005 0x600df00d"), lines[0]);
        assertEquals("stubs" + File.separator + "feature.o: ej.kf.InvalidFormatException: 50: P_java_signature_start",
                lines[1]);
        assertEquals(prefixed + ": unloaded", lines[2]);
    }
}
