/*
 * Declares an empty package-private class with no members.
 */
package com.drarator.rebuilt;

final class OldPlayerActivityRetired { }
