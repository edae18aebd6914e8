/*
 * Tests cardholder lookup by card ID and card selection by date window. The lookup tests use two
 * mocked cardholder contexts whose card lists are stubbed per test through addExpectation. setUp
 * runs the server fixture setup first, then builds a fresh mockery and fresh mocks, so each test
 * starts with no expectations. getCardsList and addCard build cards whose activation and
 * deactivation dates place them before, inside or after TODAY.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestCardholders extends ServerTestCase
{
  private JUnit4Mockery context;
  
  public static final String NAME1 = "cardHolder1";
  
  public static final String NAME2 = "cardHolder2";
  
  private static final String FIRST_CARD = "234";
  
  private static final String SECOND_CARD = "111";
  
  private static final String NORMAL_MODE = "normal";
  private static final String DEACTIVATED_MODE = "deactivated";
  private static final String NOT_ACTIVATED_YET_MODE = "notActivatedYet";
  
  /**
   * Mock whose card list holds FIRST_CARD, so it is the expected match in lookups.
   */
  private CardholderContext withCard;
  
  private CardholderContext another;
  
  private List<CardholderContext> cardHolders;
  
  public static final Date TODAY = new Date();
  /**
   * One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the product does not
   * overflow before it is combined with the long time.
   */
  public static final Date YESTERDAY = new Date(TODAY.getTime() - 24 * 60 * 60 * 1000);
  private static final Date TOMORROW = new Date(TODAY.getTime() + 24 * 60 * 60 * 1000);
  
  @Override
  @Before
  public void setUp()
  {
    try
    {
      super.setUp();
    }
    catch (Exception e)
    {
      // setUp declares no checked exceptions, so a failure in the fixture setup is rethrown
      // unchecked and fails the test.
      throw new IllegalStateException(e);
    }
    context = new JUnit4Mockery()
    {
      {
        // Replaces jMock's default imposteriser, which can only mock interfaces.
        setImposteriser(ChaetalClassImposteriser.INSTANCE);
      }
    };
    
    // Both mocks have the same type, so jMock needs a distinct name for each.
    another = context.mock(CardholderContext.class, NAME1);
    withCard = context.mock(CardholderContext.class, NAME2);
    
    cardHolders = new LinkedList<CardholderContext>();
    cardHolders.add(another);
    cardHolders.add(withCard);
  }
  
  public TestCardholders()
  {
    super(SetupType.NORMAL);
    getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.cardholders");
  }
  
  public void testCreation() throws Exception
  {
    Cardholder ch = new Cardholder("test");
    
    getServerContext("cardholders").callFunction("create", Server.getCallerController(), ch.toDataTable());
  }
  
  @Test
  public void testCardHolderGetOnDeactivated()
  {
    // Nothing is expected to be found, because the matching card was deactivated YESTERDAY, before
    // TODAY.
    addExpectation(DEACTIVATED_MODE);
    Cardholder found = CardholdersHelper.getCardholderByCardID(FIRST_CARD, cardHolders, TODAY);
    assertTrue(found == null);
    addExpectation(NOT_ACTIVATED_YET_MODE);
    found = CardholdersHelper.getCardholderByCardID(FIRST_CARD, cardHolders, TODAY);
    assertTrue(found == null);
  }
  
  @Test
  public void testCardHolderGetOnNotActivated()
  {
    // The matching card activates only TOMORROW, so no cardholder is expected for TODAY.
    addExpectation(NOT_ACTIVATED_YET_MODE);
    Cardholder found = CardholdersHelper.getCardholderByCardID(FIRST_CARD, cardHolders, TODAY);
    assertTrue(found == null);
  }
  
  @Test
  public void testCardHolderGet()
  {
    addExpectation(NORMAL_MODE);
    Cardholder found = CardholdersHelper.getCardholderByCardID(FIRST_CARD, cardHolders, TODAY);
    assertTrue(found != null);
    assertEquals(NAME2, found.getName());
  }
  
  /**
   * allowing lets each stubbed method be called any number of times, including zero. Both mocks
   * get cards in the same mode.
   */
  public void addExpectation(final String mode)
  {
    context.checking(new Expectations()
    {
      {
        allowing(withCard).getCards();
        will(returnValue(getCardsList(FIRST_CARD, mode)));
        allowing(another).getCards();
        will(returnValue(getCardsList(SECOND_CARD, mode)));
        
        allowing(withCard).getCardholder();
        will(returnValue(new Cardholder(NAME2)));
        allowing(another).getCardholder();
        will(returnValue(new Cardholder(NAME1)));
        
      }
    });
  }
  
  /**
   * NORMAL_MODE leaves both dates null, so neither setter is called. DEACTIVATED_MODE sets only
   * deactivation, to YESTERDAY. NOT_ACTIVATED_YET_MODE sets only activation, to TOMORROW.
   */
  private static List<Card> getCardsList(String cardId, String mode)
  {
    List<Card> list = new LinkedList<Card>();
    
    Date deactive = null;
    Date active = null;
    
    if (mode.equals(DEACTIVATED_MODE))
    {
      deactive = YESTERDAY;
    }
    if (mode.equals(NOT_ACTIVATED_YET_MODE))
    {
      active = TOMORROW;
    }
    addCard(list, cardId, active, deactive);
    return list;
  }
  
  private static void addCard(List<Card> list, String cardId, Date activationDate, Date deactivationDate)
  {
    Card card = new Card(cardId);
    if (deactivationDate != null)
    {
      card.setDeactivationDate(deactivationDate);
    }
    if (activationDate != null)
    {
      card.setActivationDate(activationDate);
    }
    list.add(card);
  }
  
  @Test
  public void testBadgesGet()
  {
    List<Card> cards = new LinkedList<Card>();
    // FIRST_CARD spans YESTERDAY to TODAY+4h and SECOND_CARD spans TODAY to TOMORROW. The window
    // TODAY to TODAY+2h lies inside both spans, so both cards are expected.
    addCard(cards, FIRST_CARD, YESTERDAY, new Date(TODAY.getTime() + 4 * 60 * 60 * 1000));
    addCard(cards, SECOND_CARD, TODAY, TOMORROW);
    List<Card> found = CardholdersHelper.getBadgesForDates(TODAY, new Date(TODAY.getTime() + 2 * 60 * 60 * 1000), cards);
    assertEquals(2, found.size());
    
    // The window start TODAY+6h is past FIRST_CARD's end at TODAY+4h, so only SECOND_CARD is
    // expected.
    found = CardholdersHelper.getBadgesForDates(new Date(TODAY.getTime() + 6 * 60 * 60 * 1000), new Date(TODAY.getTime() + 2 * 60 * 60 * 1000), cards);
    assertEquals(1, found.size());
    assertEquals(SECOND_CARD, found.get(0).getId());
    
    // YESTERDAY to YESTERDAY+6h ends before SECOND_CARD activates at TODAY, leaving only
    // FIRST_CARD.
    found = CardholdersHelper.getBadgesForDates(YESTERDAY, new Date(YESTERDAY.getTime() + 6 * 60 * 60 * 1000), cards);
    assertEquals(1, found.size());
    assertEquals(FIRST_CARD, found.get(0).getId());
    
    // Windows after TOMORROW or before YESTERDAY lie outside both spans, so nothing is expected.
    found = CardholdersHelper.getBadgesForDates(new Date(TOMORROW.getTime() + 2 * 60 * 60 * 1000), new Date(TOMORROW.getTime() + 6 * 60 * 60 * 1000), cards);
    assertEquals(0, found.size());
    found = CardholdersHelper.getBadgesForDates(new Date(YESTERDAY.getTime() - 6 * 60 * 60 * 1000), new Date(YESTERDAY.getTime() - 2 * 60 * 60 * 1000), cards);
    assertEquals(0, found.size());
    
  }
  
}
