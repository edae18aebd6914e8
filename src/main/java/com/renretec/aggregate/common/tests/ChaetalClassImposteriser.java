/*
 * Sends each mock request to one of jMock's two imposterisers: reflection proxies when only
 * interfaces are involved, generated subclasses otherwise. The class is a singleton, reached
 * through INSTANCE.
 */
package com.renretec.aggregate.common.tests;

import org.jmock.api.Imposteriser;
import org.jmock.api.Invokable;
import org.jmock.lib.JavaReflectionImposteriser;
import org.jmock.lib.legacy.ClassImposteriser;

/**
 * jMock imposteriser that mocks classes as well as interfaces. Interfaces get plain
 * java.lang.reflect proxies, so only class mocks need generated subclasses.
 */
public class ChaetalClassImposteriser implements Imposteriser
{
  public static final Imposteriser INSTANCE = new ChaetalClassImposteriser();
  
  private ChaetalClassImposteriser()
  {
  }
  
  public boolean canImposterise(Class<?> type)
  {
    if (type.isInterface())
    {
      return JavaReflectionImposteriser.INSTANCE.canImposterise(type);
    }
    
    return ClassImposteriser.INSTANCE.canImposterise(type);
  }
  
  public <T> T imposterise(Invokable mockObject, Class<T> mockedType, Class<?>... ancilliaryTypes)
  {
    // A java.lang.reflect proxy can only implement interfaces, so a single class among the mocked
    // and extra types sends the whole request to ClassImposteriser.
    if (mockedType.isInterface() && allInterfaces(ancilliaryTypes))
    {
      return JavaReflectionImposteriser.INSTANCE.imposterise(mockObject, mockedType, ancilliaryTypes);
    }
    
    return ClassImposteriser.INSTANCE.imposterise(mockObject, mockedType, ancilliaryTypes);
  }
  
  private static boolean allInterfaces(Class<?>[] types)
  {
    // An empty array passes as all interfaces, so a lone interface mock gets a proxy.
    for (Class<?> type : types)
    {
      if (!type.isInterface())
      {
        return false;
      }
    }
    
    return true;
  }
}
