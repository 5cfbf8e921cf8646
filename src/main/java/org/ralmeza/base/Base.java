/*
 * Declares an empty abstract base type with no members or behavior.
 */
package org.ralmeza.base;

public abstract class Base {
}
