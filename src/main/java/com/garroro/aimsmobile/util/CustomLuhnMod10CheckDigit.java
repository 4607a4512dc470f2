package com.garroro.aimsmobile.util;

/**
 * Luhn mod 10 over ticket numbers that may hold letters: a digit counts as itself, a letter as
 * 10 for A up to 35 for Z, and each value's decimal digits enter the Luhn sum one by one. Other
 * characters are skipped. For digits only this is the usual Luhn check digit.
 */
public class CustomLuhnMod10CheckDigit
{
    public char GenerateCheckCharacter(String input)
    {
        StringBuilder digits = new StringBuilder();
        for (char c : input.toUpperCase().toCharArray())
        {
            if (c >= '0' && c <= '9')
            {
                digits.append(c);
            }
            else if (c >= 'A' && c <= 'Z')
            {
                digits.append(c - 'A' + 10);
            }
        }
        int sum = 0;
        // The check digit goes on the right, so the rightmost digit is doubled.
        for (int i = digits.length() - 1, pos = 0; i >= 0; i--, pos++)
        {
            int d = digits.charAt(i) - '0';
            if (pos % 2 == 0)
            {
                d *= 2;
                if (d > 9)
                {
                    d -= 9;
                }
            }
            sum += d;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }
}
