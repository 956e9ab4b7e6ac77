/*
 * Subclasses DAL without adding anything, so it behaves exactly as DAL does.
 */
package org.dorveza.masterkick;

import org.dorveza.shark.DAL;

public class App extends DAL {
}
