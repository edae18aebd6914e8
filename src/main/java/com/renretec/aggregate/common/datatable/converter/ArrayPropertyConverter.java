/*
 * Declares no members and carries no state or behaviour.
 */
package com.renretec.aggregate.common.datatable.converter;

public class ArrayPropertyConverter
{
}
