package com.renretec.aggregate.common.datatable.converter;

/**
 * 
 * An interface that we will use as a mark to parameters.
 *
 */
public interface ConverterParameters
{
}
