/*
 * Checks that a VirtualMachineHBA can be built around a mocked virtual machine and that it reports
 * that machine as its owner.
 */
package com.renretec.linkserver.plugin.context.netmanagement.vmware;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestVirtualMachineHBA
{

  protected static final Object VM_NAME = "Test VM Name";
  protected static final Object VM_ID = 10101;
  protected static final Object HBA_INDEX = 303;
  private JUnit4Mockery mockery;
  private ServerContext context;
  private VirtualMachine vm;
  private VirtualMachineInformation hba;

  @Before
  public void setUp()
  {
    // Sets the imposteriser in an instance initializer of an anonymous subclass, so it is in place
    // before setUp creates any mock.
    mockery = new JUnit4Mockery()
    {
      {
        setImposteriser(ChaetalClassImposteriser.INSTANCE);
      }
    };

    vm = mockery.mock(VirtualMachine.class);
    context = (ServerContext) mockery.mock(DeviceContext.class);
    // Passes null as the third argument; the assertions only look at the object itself and its
    // owner.
    hba = new VirtualMachineHBA(vm, context, null);
  }

  @Test
  public void testCreation()
  {
    MatcherAssert.assertThat(hba, Matchers.notNullValue());
    MatcherAssert.assertThat(hba.getOwner(), Matchers.is(vm));
  }

}
