/*
 * Declares an empty final class with no members or behavior.
 */
package com.evnotia.android;

public final class EvnoTiaApp_ComponentTreeDeps {
}
