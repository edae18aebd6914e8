/*
 * Static queries over cardholder contexts and their cards. ContextMaskResolver turns a context
 * mask into contexts for a caller, getCardholders casts them and optionally drops disabled
 * cardholders, and the All variants merge the cardholders and organizations trees. The card
 * methods filter by status and validity window, treating a null date on either side as unbounded.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CardholdersHelper {
  
  /**
   * Keeps active cards whose activation is strictly before endDate and whose deactivation is at or
   * after startDate; a null bound or null card date skips that check. Example: with start 10:00
   * and end 12:00, a card valid from 09:00 to 10:00 passes, while one activated at 12:00 does not.
   */
  public static List<Card> getBadgesForDates(Date startDate, Date endDate, List<Card> cards) {
    List<Card> list = new LinkedList<Card>();
    for (Card badge : cards) {
      if ((endDate == null || badge.getActivationDate() == null || badge.getActivationDate().getTime() < endDate.getTime()) &&
          (badge.getStatus() == CardholderContext.CARD_STATUS_ACTIVE) &&
          (badge.getDeactivationDate() == null || startDate == null || 
          badge.getDeactivationDate().getTime() >= startDate.getTime()))
      {
        // Inserting at the front reverses the input order, so the last qualifying card in cards
        // comes first.
        list.add(0, badge);    
      }
    }
    
    return list;
  }

  public static Card getActiveCard(List<Card> cards) {
    // Passing now as both bounds asks which active cards are valid at this instant; because of the
    // reversed order, the chosen card is the last such card in the list.
    List<Card> badges = getBadgesForDates(new Date(), new Date(), cards);
    return (badges.size() > 0) ? badges.get(0) : null;
  }
  
  /**
   * Unlike getBadgesForDates, both bounds are inclusive and status is not checked; the first
   * holder in iteration order that has a matching card valid at date, or at now when date is null,
   * wins.
   */
  public static Cardholder getCardholderByCardID(String cardID, Collection<CardholderContext> cardholders, Date date) {
    long time;
    if (date != null)
      time = date.getTime();
    else
      time = System.currentTimeMillis();
    
    for (CardholderContext holder : cardholders) {
      for (Card card :  holder.getCards())
        if(card.getId().equals(cardID)) {
          if ((card.getActivationDate() == null || card.getActivationDate().getTime() <= time) && 
              (card.getDeactivationDate() == null || card.getDeactivationDate().getTime() >= time)) {
            return holder.getCardholder();
          }
        }
    }
    return null;
  }
    
  public static List<CardholderContext> getCardholders(List<Context> contexts, boolean enabledOnly) {
    List<CardholderContext> res = new LinkedList<CardholderContext>();
    for (Context con : contexts) {
      // The cast assumes every context is a CardholderContext, the class resolveMask asks for;
      // anything else throws ClassCastException.
      CardholderContext chCon = (CardholderContext) con;
      Cardholder ch = chCon.getCardholder();
      if (ch.isDisabled() && enabledOnly) {
        continue;
      }
      
      res.add(chCon);
    }
    
    return res;
  }
  
  public static List<CardholderContext> getAllCardholders(CallerController caller) {
    ContextMaskResolver resolver = new ContextMaskResolver(caller);
    return getAllCardholders(resolver);
  }

  public static List<CardholderContext> getAllCardholders(ContextMaskResolver resolver) {
    List<CardholderContext> cardholders = new LinkedList<CardholderContext>();
    // Only enabled cardholders are returned, from the cardholders mask first and then
    // organizations, with no removal of duplicates.
    cardholders.addAll(getCardholders(resolver.resolveMask(CardholdersContext.CTX_CARDHOLDERS), true));
    cardholders.addAll(getCardholders(resolver.resolveMask("organizations"), true));
    return cardholders;
  }
  
  public static Map<Cardholder, CardholderContext> getCardholdersMap(String contextMask, CallerController caller, boolean enabledOnly) {
    ContextMaskResolver resolver = new ContextMaskResolver(caller);
    List<CardholderContext> cons = getCardholders(resolver.resolveMask(contextMask), enabledOnly);
    
    Map<Cardholder, CardholderContext> res = new LinkedHashMap<Cardholder, CardholderContext>();
    for (CardholderContext con : cons) {
      // Two contexts with equal Cardholder keys leave only the later one.
      res.put(con.getCardholder(), con);
    }
    
    return res;
  }
  
  public static Map<Cardholder, CardholderContext> getAllCardholdersMap(CallerController caller) {
    Map<Cardholder, CardholderContext> cardholders = new LinkedHashMap<Cardholder, CardholderContext>();
    cardholders.putAll(getCardholdersMap(CardholdersContext.CTX_CARDHOLDERS, caller, true));
    // putAll for organizations runs second, so on an equal key its context replaces the
    // cardholders one while the key keeps its first position.
    cardholders.putAll(getCardholdersMap("organizations", caller, true));
    return cardholders;
  }  
}
