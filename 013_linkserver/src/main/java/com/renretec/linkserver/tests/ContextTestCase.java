package com.renretec.linkserver.tests;

public abstract class ContextTestCase extends ServerTestCase
{
}
