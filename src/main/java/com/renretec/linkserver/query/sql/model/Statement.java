package com.renretec.linkserver.query.sql.model;

/**
 * A Statement of whatever type. Makes no sense by itself but provides type
 * safety.
 */

public interface Statement {

}
