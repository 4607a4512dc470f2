/*
 * Checks CustomLuhnMod10CheckDigit.GenerateCheckCharacter on an all-digit input and on one that
 * holds a letter.
 */
package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CustomLuhnMod10CheckDigitTest {
    @Test
    public void digitsGiveTheLuhnCheckDigit() {
        // From the right, every other digit is doubled starting with the last, giving
        // 2+7+7+9+6+7+4+9+9+7 = 67, so the check is (10 - 7) = 3.
        assertEquals('3', new CustomLuhnMod10CheckDigit().GenerateCheckCharacter("7992739871"));
    }

    @Test
    public void lettersCountAsTenToThirtyFive() {
        // "A7" is read as the digits 1, 0, 7: 7*2 = 14 -> 5, plus 0, plus 1*2 = 2, sum 7, check 3.
        assertEquals('3', new CustomLuhnMod10CheckDigit().GenerateCheckCharacter("a7"));
    }
}
