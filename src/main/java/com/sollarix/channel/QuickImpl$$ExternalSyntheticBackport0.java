/*
 * Declares an empty final class with no fields or methods.
 */
package com.sollarix.channel;

public final class QuickImpl$$ExternalSyntheticBackport0 {
}
