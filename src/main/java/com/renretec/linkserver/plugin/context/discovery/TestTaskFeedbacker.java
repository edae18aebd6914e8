/*
 * Uses a jMock mock to verify that TasksFeedbacker sends exactly one feedback string. The string
 * is the message, a space, then the percentage and the localized suffix in parentheses.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.context.ServerCallerData;

import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestTaskFeedbacker
{
  Mockery context = new JUnit4Mockery();

  @Test
  public void sendsFeedbackWhenRecievesFeedbackCurrentState()
  {
    @SuppressWarnings(
    {
        "unchecked", "rawtypes"
    })
    final CallerController<ServerCallerData> callerController = context.mock(CallerController.class);
    TasksFeedbacker feedbacker = new TasksFeedbacker(callerController);

    final String message = "some message";
    feedbacker.setMessage(message);

    context.checking(new Expectations()
    {
      {
        // No task count or completions are set, so the expected percentage is 0.
        oneOf(callerController).sendFeedback(new StringBuilder(message).append(" (0").append(Lres.get().getString("percentsCompleted"))
            .append(")").toString());
      }
    });
    // The JMock runner checks after the test that sendFeedback was called once with exactly this
    // string.
    feedbacker.feedbackCurrentState();
  }
}
