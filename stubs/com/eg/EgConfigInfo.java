package com.eg;

/**
 * Stand-in for the agent's configuration class, which is not part of this project. It takes the
 * component's name; nothing more of it is called.
 */
public class EgConfigInfo {
    public EgConfigInfo(String component) {
    }
}
