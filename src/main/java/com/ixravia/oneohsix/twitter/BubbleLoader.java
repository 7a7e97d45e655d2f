/*
 * Declares an empty class with no fields or methods.
 */
package com.ixravia.oneohsix.twitter;

public class BubbleLoader {
}
