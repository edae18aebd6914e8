/*
 * Declares Resource, a public class with no fields or methods.
 */
package com.renretec.aggregate.resource;

public class Resource
{
}
