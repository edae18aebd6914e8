/*
 * Overrides only readLicense, returning the License given to the constructor on every call, so
 * whatever SecurityDirector does with a licence it does with that one object.
 */
package com.renretec.linkserver.tests;

import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.SecurityDirector;

/**
 * The security director of the test server: its licence is the one the fixture builds in code,
 * not a licence file. Only ServerFixture installs it, so no start of the product uses it.
 */
public class FixtureSecurityDirector extends SecurityDirector
{
  private final License fixtureLicense;
  
  public FixtureSecurityDirector(License fixtureLicense)
  {
    this.fixtureLicense = fixtureLicense;
  }
  
  @Override
  protected License readLicense()
  {
    return fixtureLicense;
  }
}
