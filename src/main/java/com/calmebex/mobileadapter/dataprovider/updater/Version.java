/*
 * Parses a dotted numeric version string into integer parts for ordering, and keeps the original
 * text for equality and display.
 */
package com.calmebex.mobileadapter.dataprovider.updater;

public class Version {
    private String version;
    private int[] parts;

    /**
     * Every dot-separated piece must be a decimal integer, or parseInt throws
     * NumberFormatException; "1.10.2" gives [1, 10, 2].
     */
    public Version(String ver) {
        version = ver;
        String[] sparts = ver.split("\\.");
        parts = new int[sparts.length];
        for (int i = 0; i < sparts.length; i++) {
            parts[i] = Integer.parseInt(sparts[i]);
        }
    }

    /**
     * Takes the text after the first underscore, so "app_1.2.3" yields version 1.2.3.
     */
    public static Version fromFilename(String path) {
        String file = path.split("_")[1];
        return new Version(file);
    }

    /**
     * Compares numerically part by part, so 1.10 is greater than 1.9. When the shared parts match,
     * the longer one wins: 1.2.0 is greater than 1.2.
     */
    public boolean greaterThan(Version v) {
        if (v == null)
            return false;

        for (int i = 0; i < Math.min(parts.length, v.parts.length); ++i) {
            if (parts[i] != v.parts[i]) {
                return parts[i] > v.parts[i];
            }
        }

        return parts.length > v.parts.length;
    }

    /**
     * Compares the original text, so "1.02" and "1.2" are unequal although neither is greater.
     */
    public boolean equals(Version v) {
        if (v == null)
            return false;

        return version.equals(v.version);
    }

    @Override
    public String toString() {
        return version;
    }
}
