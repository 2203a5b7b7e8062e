/*
 * Checks how PhoneValidator normalises numbers and which code each broken rule raises. validate
 * runs prepare and then check before reading the formatted phone. rejection returns the
 * KDBizException message, which here is a bare code, with arguments in brackets where the rule has
 * any.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class PhoneValidatorTest {

    private static String validate(String phone) {
        PhoneValidator validator = new PhoneValidator(phone, false);
        // prepare must run before check, because check judges the prepared number.
        validator.prepare();
        validator.check();
        return validator.getFormattedPhone();
    }

    private static String rejection(String phone) {
        return assertThrows(KDBizException.class, () -> validate(phone)).getMessage();
    }

    @Test
    void normalisesADomesticMobileNumber() {
        // The +86 prefix, the dashes and the spaces are all dropped from a mobile number.
        assertEquals("13800138000", validate("+86-138 0013 8000"));
    }

    @Test
    void acceptsAnAreaCodeAndCutsATrailingDash() {
        // The +86 prefix goes but the dash after the area code stays, and a trailing dash is cut:
        // "0755-1234567-" gives "0755-1234567".
        assertEquals("010-12345678", validate("+86-010-12345678"));
        assertEquals("0755-1234567", validate("0755-1234567-"));
    }

    @Test
    void rejectsEachBrokenRule() {
        // Each input breaks a different rule. Only M00008 carries arguments, the bounds 6 and 15.
        assertEquals("M00006", rejection("138001380a0"));
        assertEquals("M00006", rejection(""));
        assertEquals("M00007", rejection("12345-1234567"));
        assertEquals("M00008 [6, 15]", rejection("12-123"));
        assertEquals("M00009", rejection("123"));
    }
}
