/*
 * Stand-in for the device kernel's ej.kf.InvalidFormatException, which no machine here has:
 * a feature that can't be loaded, with the loader's code and optional information.
 */
package ej.kf;

public class InvalidFormatException extends Exception {
    public InvalidFormatException(int code) {
        super(String.valueOf(code));
    }

    public InvalidFormatException(int code, String information) {
        super(code + ": " + information);
    }
}
