package com.E.L.I.lab.dev3939.andapps008;

/** Stand-in for the ad network's configuration: only the placements the screens name. */
public class AdConfig {
    public enum AdPlacement {
        CONTENT
    }
}
