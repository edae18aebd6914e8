/*
 * Contract for finding the cardholder who holds a card ID at a given date, and for naming a
 * holder.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.linkserver.plugin.context.cardholders.Cardholder;

import java.util.Date;

public interface CardholderSearcher {
    public Cardholder getCradholder(String cardID, Date date);
    public String getHoldername(Cardholder holder);
}
