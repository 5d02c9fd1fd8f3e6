/*
 * Declares an empty class with no fields or methods.
 */
package com.zennonex.qmail;

public class GMailReader
{	
}
