package com.renretec.linkserver.tests;

public class ServerFixture
{
}
