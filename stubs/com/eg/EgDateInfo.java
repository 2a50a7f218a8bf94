package com.eg;

import java.util.Date;

/**
 * Stand-in for the agent's date class, which is not part of this project.
 */
public class EgDateInfo {
    /** Returns the current date and time as text. */
    public String egetDate() {
	return new Date().toString();
    }
}
