/*
 * Picks a card processor from configuration and runs a sale through it, with IPaymentGateway as
 * the shared contract each processor implements. RunCreditCard reads the configured gateway name
 * and uses TrustCommerce only on an exact match with that enum constant's name. Any other value,
 * or no configured value, falls back to TransFirst.
 */
package com.garroro.aimsmobile.algorithms.credit_cards;

import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.data.CreditCardResult;

import java.math.BigDecimal;

public class PaymentGateway
{

    public enum PaymentGateways
    {
        TransFirst,
        TrustCommerce
    }

    public interface IPaymentGateway
    {
        CreditCardResult RunCreditCard(CreditCard creditCard, String ticketNumber, BigDecimal amount);
    }

    public static CreditCardResult RunCreditCard(CreditCard creditCard, String ticketNumber, BigDecimal amount)
    {
        IPaymentGateway paymentGateway;
        String configPaymentGateway = Config.getPOSCreditCardGateway();

        if(configPaymentGateway != null)
        {
            // compareTo is case-sensitive, so a configured value of "trustcommerce" does not match
            // and selects TransFirst.
            if(configPaymentGateway.compareTo(PaymentGateways.TrustCommerce.toString()) == 0)
                paymentGateway = new TrustCommerce();
            else
                paymentGateway = new TransFirst();

            return paymentGateway.RunCreditCard(creditCard, ticketNumber, amount);
        }
        else
        {
            paymentGateway = new TransFirst();
            return paymentGateway.RunCreditCard(creditCard, ticketNumber, amount);
        }

    }

}
